package com.cyvevex.digipass.sdk.utils.utilities.sc;

/**
 * The values of a secure channel message (format: {@link UtilitiesSDKSecureChannelMessageGenerator}). A request
 * holds the body in clear and the key, if any; a parsed message holds the body as sent and no key.
 */
public class UtilitiesSDKSecureChannelMessage {

    byte messageType;
    boolean protectedBody;
    String serialNumber;
    byte[] nonce;
    byte[] body;
    byte[] key;
    String rawData;

    /**
     * @param messageType  The message type.
     * @param serialNumber The serial number, ASCII (at most 255 characters).
     * @param nonce        8 bytes, or null for random ones.
     * @param body         The body in clear (at most 65535 bytes).
     * @param key          32 bytes (AES key, then HMAC key) to protect the message, or null.
     */
    public UtilitiesSDKSecureChannelMessage(byte messageType, String serialNumber, byte[] nonce, byte[] body,
                                            byte[] key) {
        this.messageType = messageType;
        this.serialNumber = serialNumber;
        this.nonce = nonce;
        this.body = body;
        this.key = key;
        this.protectedBody = key != null;
    }

    public byte getMessageType() {
        return messageType;
    }

    public boolean isProtected() {
        return protectedBody;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * @return The message as upper-case hexadecimal text, once generated or parsed.
     */
    public String getRawData() {
        return rawData;
    }
}
