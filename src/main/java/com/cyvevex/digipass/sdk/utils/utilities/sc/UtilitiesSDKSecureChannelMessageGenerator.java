package com.cyvevex.digipass.sdk.utils.utilities.sc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Generates secure channel messages. Format, in bytes (the raw data is their upper-case hexadecimal text):
 * <pre>
 * 1   version: 1
 * 1   message type
 * 1   protection: 0 = body in clear, no MAC; 1 = body encrypted, MAC at the end
 * 1   n = serial number length
 * n   serial number, ASCII
 * 8   nonce
 * 2   m = body length, big-endian
 * m   body; protected: AES-128-CTR (UtilitiesSDK.encrypt 3, 4), key bytes 0-15, counter block nonce | 8 zeros
 * 32  protected only: HMAC-SHA256 with key bytes 16-31 over all the bytes before it
 * </pre>
 * Return codes: -4250 invalid request, -4251 invalid raw data, -4252 wrong MAC.
 */
public final class UtilitiesSDKSecureChannelMessageGenerator {

    private UtilitiesSDKSecureChannelMessageGenerator() {
    }

    /**
     * @param request The message values.
     * @return The request with its nonce and raw data set, or an error code.
     */
    public static UtilitiesSDKSecureChannelGenerateResponse generateSecureChannelMessage(
            UtilitiesSDKSecureChannelMessage request) {
        byte[] serial = request == null || request.serialNumber == null ? null
                : request.serialNumber.getBytes(StandardCharsets.US_ASCII);
        if (serial == null || serial.length > 255 || request.body == null || request.body.length > 0xFFFF
                || (request.nonce != null && request.nonce.length != 8)
                || (request.key != null && request.key.length != 32)) {
            return new UtilitiesSDKSecureChannelGenerateResponse(-4250, null);
        }
        if (request.nonce == null) {
            request.nonce = UtilitiesSDK.generateRandomByteArray(8).getOutputData();
        }
        request.protectedBody = request.key != null;
        byte[] body = request.body;
        if (request.protectedBody) {
            UtilitiesSDKCryptoResponse encrypted = UtilitiesSDK.encrypt((byte) 3, (byte) 4,
                    Arrays.copyOf(request.key, 16), Arrays.copyOf(request.nonce, 16), body);
            if (encrypted.getReturnCode() != 0) {
                return new UtilitiesSDKSecureChannelGenerateResponse(encrypted.getReturnCode(), null);
            }
            body = encrypted.getOutputData();
        }
        ByteBuffer raw = ByteBuffer.allocate(14 + serial.length + body.length + (request.protectedBody ? 32 : 0));
        raw.put((byte) 1).put(request.messageType).put((byte) (request.protectedBody ? 1 : 0))
                .put((byte) serial.length).put(serial).put(request.nonce).putShort((short) body.length).put(body);
        if (request.protectedBody) {
            raw.put(mac(request.key, Arrays.copyOf(raw.array(), raw.position())));
        }
        request.rawData = UtilitiesSDK.bytesToHexa(raw.array());
        return new UtilitiesSDKSecureChannelGenerateResponse(0, request);
    }

    /**
     * @return HMAC-SHA256 of the data with key bytes 16-31.
     */
    static byte[] mac(byte[] key, byte[] data) {
        return UtilitiesSDK.hmac((byte) 3, data, Arrays.copyOfRange(key, 16, 32)).getOutputData();
    }
}
