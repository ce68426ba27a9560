package com.cyvevex.digipass.sdk.utils.utilities.responses;

import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

/**
 * Result of a secure channel message parsing: a return code (0 on success)
 * and the message (null on an error).
 */
public class UtilitiesSDKSecureChannelParseResponse {

    private final int returnCode;
    private final UtilitiesSDKSecureChannelMessage message;

    public UtilitiesSDKSecureChannelParseResponse(int returnCode, UtilitiesSDKSecureChannelMessage message) {
        this.returnCode = returnCode;
        this.message = message;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public UtilitiesSDKSecureChannelMessage getMessage() {
        return message;
    }
}
