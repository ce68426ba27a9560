/* Stands in for the vendor OTP SDK class of this name (not in the project); see DigipassSDK. */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;

/**
 * Result of a secure channel message parsing: return code (0 on success) and message.
 */
public class SecureChannelParseResponse {

    private final int returnCode;
    private final SecureChannelMessage message;

    public SecureChannelParseResponse(int returnCode, SecureChannelMessage message) {
        this.returnCode = returnCode;
        this.message = message;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public SecureChannelMessage getMessage() {
        return message;
    }
}
