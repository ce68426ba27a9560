/* Stands in for the vendor OTP SDK class of this name (not in the project); see DigipassSDK. */
package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a secure channel message decryption: return code (0 on success) and body as hexadecimal text.
 */
public class SecureChannelDecryptionResponse {

    private final int returnCode;
    private final String messageBody;

    public SecureChannelDecryptionResponse(int returnCode, String messageBody) {
        this.returnCode = returnCode;
        this.messageBody = messageBody;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getMessageBody() {
        return messageBody;
    }
}
