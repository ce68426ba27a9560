package com.cyvevex.digipass.sdk.utils.utilities.responses;

import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

/**
 * Result of a secure channel message generation: a return code (0 on success)
 * and the message (null on an error).
 */
public class UtilitiesSDKSecureChannelGenerateResponse {

    private final int returnCode;
    private final UtilitiesSDKSecureChannelMessage message;

    public UtilitiesSDKSecureChannelGenerateResponse(int returnCode, UtilitiesSDKSecureChannelMessage message) {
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
