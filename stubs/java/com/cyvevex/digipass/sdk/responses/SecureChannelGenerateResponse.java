/* Stands in for the vendor OTP SDK class of this name (not in the project); see DigipassSDK. */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;

/**
 * Result of a secure channel message generation: return code (0 on success) and message.
 */
public class SecureChannelGenerateResponse {

    private final int returnCode;
    private final SecureChannelMessage secureChannelMessage;

    public SecureChannelGenerateResponse(int returnCode, SecureChannelMessage secureChannelMessage) {
        this.returnCode = returnCode;
        this.secureChannelMessage = secureChannelMessage;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public SecureChannelMessage getSecureChannelMessage() {
        return secureChannelMessage;
    }
}
