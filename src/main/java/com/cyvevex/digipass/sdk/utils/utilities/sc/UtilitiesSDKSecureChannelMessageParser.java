/*
 * Turns the hexadecimal text of a secure channel message back into its fields, then, in a separate
 * step, gives its body in clear. Call parseSecureChannelMessage first; decryptBody then rebuilds
 * the raw bytes from the message's rawData to check the MAC, so that text must stay as parsed.
 */
package com.cyvevex.digipass.sdk.utils.utilities.sc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Reads secure channel messages (format and return codes: {@link UtilitiesSDKSecureChannelMessageGenerator}).
 */
public final class UtilitiesSDKSecureChannelMessageParser {

    private UtilitiesSDKSecureChannelMessageParser() {
    }

    /**
     * @param rawData The message as hexadecimal text.
     * @return The message, its body as sent (the MAC is checked by {@link #decryptBody}), or -4251.
     */
    public static UtilitiesSDKSecureChannelParseResponse parseSecureChannelMessage(String rawData) {
        // Each byte is two hex digits, so an odd length cannot be a message.
        if (UtilitiesSDK.isNullOrEmpty(rawData) || rawData.length() % 2 != 0
                || !UtilitiesSDK.isHexaDecimal(rawData)) {
            return new UtilitiesSDKSecureChannelParseResponse(-4251, null);
        }
        ByteBuffer raw = ByteBuffer.wrap(UtilitiesSDK.hexaToBytes(rawData));
        try {
            // Fields are read in format order; a message too short for any of them raises
            // BufferUnderflowException, caught below as -4251.
            byte version = raw.get();
            byte messageType = raw.get();
            byte protection = raw.get();
            // Masking keeps lengths unsigned: serial 0 to 255 bytes, body 0 to 65535.
            byte[] serial = new byte[raw.get() & 0xFF];
            byte[] nonce = new byte[8];
            raw.get(serial).get(nonce);
            byte[] body = new byte[raw.getShort() & 0xFFFF];
            raw.get(body);
            // Protection must be 0 or 1, and exactly protection * 32 bytes may follow the body.
            // For example, protection 1 with 31 trailing bytes gives -4251.
            if (version != 1 || (protection & 0xFE) != 0 || raw.remaining() != protection * 32) {
                return new UtilitiesSDKSecureChannelParseResponse(-4251, null);
            }
            UtilitiesSDKSecureChannelMessage message = new UtilitiesSDKSecureChannelMessage(messageType,
                    new String(serial, StandardCharsets.US_ASCII), nonce, body, null);
            // The constructor set protectedBody to false because the key is null, so the parsed
            // flag replaces it.
            message.protectedBody = protection == 1;
            message.rawData = rawData.toUpperCase();
            return new UtilitiesSDKSecureChannelParseResponse(0, message);
        } catch (BufferUnderflowException e) {
            return new UtilitiesSDKSecureChannelParseResponse(-4251, null);
        }
    }

    /**
     * @param message A parsed message.
     * @param key     The 32-byte key that protects it.
     * @return The body in clear (a protected one after its MAC check), or an error code.
     */
    public static UtilitiesSDKCryptoResponse decryptBody(UtilitiesSDKSecureChannelMessage message, byte[] key) {
        if (message == null || message.rawData == null
                || (message.protectedBody && (key == null || key.length != 32))) {
            return new UtilitiesSDKCryptoResponse(-4250);
        }
        if (!message.protectedBody) {
            return new UtilitiesSDKCryptoResponse(0, message.body);
        }
        byte[] raw = UtilitiesSDK.hexaToBytes(message.rawData);
        // For a protected parsed message, the MAC covers every byte before the last 32.
        byte[] mac = UtilitiesSDKSecureChannelMessageGenerator.mac(key, Arrays.copyOf(raw, raw.length - 32));
        if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(raw, raw.length - 32, raw.length))) {
            return new UtilitiesSDKCryptoResponse(-4252);
        }
        // The counter block is the nonce followed by 8 zeros, as in the generator.
        return UtilitiesSDK.decrypt((byte) 3, (byte) 4, Arrays.copyOf(key, 16), Arrays.copyOf(message.nonce, 16),
                message.body);
    }
}
