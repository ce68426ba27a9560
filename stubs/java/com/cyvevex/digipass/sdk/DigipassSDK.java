/*
 * Stands in for the vendor OTP SDK's main class, which is not in the project: a small working replacement
 * written from the app's calls, every value computed from the inputs through UtilitiesSDK.
 */
package com.cyvevex.digipass.sdk;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;
import com.cyvevex.digipass.sdk.responses.PropertiesResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelDecryptionResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;
import com.cyvevex.digipass.sdk.responses.VectorsResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessageParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Activation, one-time passwords, signatures, password checks and secure channel messages (their format:
 * UtilitiesSDKSecureChannelMessageGenerator). Event based: the time shift and jailbreak status are not used.
 * <pre>
 * Static vector given to initialize: 5 bytes as hex text, e.g. "0105060808": version 1 | password fatal limit
 *   | OTP length (1-18 digits) | signature length (1-18) | n crypto applications (indexes 1 to n).
 * License activation message: type 2, not protected, header serial number S,
 *   body = sequence number (1 byte) | device secret D (32) | secure channel key K (32).
 * SV (static vector kept) = those 5 bytes | sequence number | secret (D, then the instance secret I) | K | S.
 * DV (dynamic vector, 74 bytes) = state (1 license, 2 instance activated) | remaining fatal counter
 *   | event counter (8, big-endian) | HMAC(secret, password UTF-8) (32, zeros in state 1)
 *   | HMAC(fingerprint UTF-8, SV | the DV bytes before) (32): another fingerprint gives -4503.
 * HMAC = HMAC-SHA256(key, data). code(secret, index, data, digits) = the first 8 bytes of
 *   HMAC(secret, index byte | data) as a big-endian number, top bit cleared, modulo 10^digits, zero-padded.
 * Device code = code(D, 0, no data, OTP length).
 * Instance activation message: type 3, protected with K, header S, body = I (32 bytes). Sets the secret to I,
 *   the password, the remaining fatal counter to the limit and the event counter to 0.
 * OTP = code(I, index, event counter, OTP length); the counter then goes up by one.
 * Signature = code(I, index, SHA-256(message bytes), signature length) for a message protected with K
 *   whose header carries S.
 * Information message (to the server): the type given, protected with K, header S, body = the data's bytes.
 * A wrong password lowers the remaining fatal counter, a right one restores the limit; at 0 the password is
 *   locked (penalty reset flag) until an instance activation.
 * Return codes: 0 ok, -4501 invalid input, -4502 invalid static vector, -4503 invalid vectors or another
 *   fingerprint, -4504 wrong password, -4505 password locked, -4506 instance not activated, -4507 invalid
 *   message, -4508 invalid crypto application index.
 *
 * Server recipe, with SC(type, S, body, key) = UtilitiesSDK.generateSecureChannelMessage(
 *   new UtilitiesSDKSecureChannelMessage(type, S, null, body, key)).getMessage().getRawData():
 * - license: choose S, q, D, K; send SC(2, S, q | D | K, null) (its text as UTF-8 in the SRP envelope);
 *   the device code must be code(D, 0, no data, OTP length).
 * - instance: choose I; send raw = SC(3, S, I, K); the signature is code(I, 4, SHA-256(raw bytes), signature
 *   length); the k-th OTP then (k from 0) is code(I, 1, k as 8 bytes, OTP length).
 * - push: send raw = SC(any type, S, "a;b;challenge;c" as bytes, K); the login signature is
 *   code(I, c, SHA-256(raw bytes), signature length).
 * - from the device (encryptChallenge, parseFcmToken): UtilitiesSDKSecureChannelMessageParser.decryptBody(
 *   parseSecureChannelMessage(raw).getMessage(), K) gives the challenge's bytes, or for a token
 *   01 00 0001 01 02 length(2) token bytes.
 * </pre>
 */
public final class DigipassSDK {

    private DigipassSDK() {
    }

    /**
     * Activates the license from a license activation message.
     */
    public static MultiDeviceLicenseActivationResponse multiDeviceActivateLicense(SecureChannelMessage message,
            String staticVector, String fingerprint, byte jailbreakStatus, long clientServerTimeShift) {
        try {
            require(message != null && fingerprint != null && staticVector != null, -4501);
            require(staticVector.length() == 10 && UtilitiesSDK.isHexaDecimal(staticVector), -4502);
            byte[] settings = UtilitiesSDK.hexaToBytes(staticVector);
            require(settings[0] == 1 && settings[1] != 0 && settings[2] > 0 && settings[2] <= 18 && settings[3] > 0
                    && settings[3] <= 18 && settings[4] != 0, -4502);
            UtilitiesSDKSecureChannelMessage values = message.getValues();
            require(values.getMessageType() == 2 && !values.isProtected() && values.getBody().length == 65, -4507);
            byte[] serial = values.getSerialNumber().getBytes(StandardCharsets.US_ASCII);
            byte[] sv = ByteBuffer.allocate(70 + serial.length).put(settings).put(values.getBody()).put(serial).array();
            return new MultiDeviceLicenseActivationResponse(0, sv, newDv(sv, 1, new byte[32], fingerprint),
                    code(secret(sv), 0, new byte[0], sv[2]));
        } catch (Failure f) {
            return new MultiDeviceLicenseActivationResponse(f.code, null, null, null);
        }
    }

    /**
     * Activates the instance from an instance activation message; the password becomes the one checked.
     */
    public static VectorsResponse multiDeviceActivateInstance(byte[] sv, byte[] dv, SecureChannelMessage message,
            String password, String fingerprint) {
        try {
            check(sv, dv, fingerprint);
            require(password != null, -4501);
            byte[] secret = open(sv, message);
            require(message.getValues().getMessageType() == 3 && secret.length == 32, -4507);
            byte[] newSv = sv.clone();
            System.arraycopy(secret, 0, newSv, 6, 32);
            return new VectorsResponse(0, newSv,
                    newDv(newSv, 2, hmac(secret, password.getBytes(StandardCharsets.UTF_8)), fingerprint), null);
        } catch (Failure f) {
            return new VectorsResponse(f.code, null, null, null);
        }
    }

    /**
     * Generates a one-time password; the event counter goes up.
     */
    public static VectorsResponse generateResponseOnly(byte[] sv, byte[] dv, String password,
            long clientServerTimeShift, int cryptoApplicationIndex, String fingerprint) {
        return generate(sv, dv, false, null, password, cryptoApplicationIndex, fingerprint);
    }

    /**
     * Generates a signature over a secure channel message.
     */
    public static VectorsResponse generateSignatureFromSecureChannelMessage(byte[] sv, byte[] dv,
            SecureChannelMessage message, String password, long clientServerTimeShift, int cryptoApplicationIndex,
            String fingerprint) {
        return generate(sv, dv, true, message, password, cryptoApplicationIndex, fingerprint);
    }

    /**
     * Checks the password; the new dynamic vector records the result.
     */
    public static VectorsResponse validatePasswordWithFingerprint(byte[] sv, byte[] dv, String password,
            String fingerprint) {
        try {
            check(sv, dv, fingerprint);
        } catch (Failure f) {
            return new VectorsResponse(f.code, null, null, null);
        }
        byte[] newDv = dv.clone();
        int rc = checkPassword(sv, newDv, password);
        return new VectorsResponse(rc, null, seal(sv, newDv, fingerprint), null);
    }

    /**
     * Reads the properties from the vectors.
     */
    public static PropertiesResponse getDigipassProperties(byte[] sv, byte[] dv) {
        if (sv == null || dv == null || sv.length <= 70 || dv.length != 74) {
            return new PropertiesResponse(-4503, null, 0, 0, 0);
        }
        return new PropertiesResponse(0, serial(sv), sv[5] & 0xFF, sv[1] & 0xFF, dv[1] & 0xFF);
    }

    /**
     * Parses a secure channel message given as hexadecimal text.
     */
    public static SecureChannelParseResponse parseSecureChannelMessage(String rawData) {
        UtilitiesSDKSecureChannelParseResponse parsed =
                UtilitiesSDKSecureChannelMessageParser.parseSecureChannelMessage(rawData);
        return new SecureChannelParseResponse(parsed.getReturnCode(),
                parsed.getReturnCode() == 0 ? new SecureChannelMessage(parsed.getMessage()) : null);
    }

    /**
     * Generates a secure channel message to the server carrying the data (hexadecimal text).
     */
    public static SecureChannelGenerateResponse generateSecureChannelInformationMessage(byte[] sv, byte[] dv,
            String data, byte messageType, String fingerprint) {
        try {
            check(sv, dv, fingerprint);
            require(data != null && data.length() % 2 == 0 && UtilitiesSDK.isHexaDecimal(data), -4501);
            UtilitiesSDKSecureChannelGenerateResponse generated = UtilitiesSDK.generateSecureChannelMessage(
                    new UtilitiesSDKSecureChannelMessage(messageType, serial(sv), null, UtilitiesSDK.hexaToBytes(data),
                            Arrays.copyOfRange(sv, 38, 70)));
            require(generated.getReturnCode() == 0, generated.getReturnCode());
            return new SecureChannelGenerateResponse(0, new SecureChannelMessage(generated.getMessage()));
        } catch (Failure f) {
            return new SecureChannelGenerateResponse(f.code, null);
        }
    }

    /**
     * Decrypts the body of a secure channel message from the server; the body comes back as hexadecimal text.
     */
    public static SecureChannelDecryptionResponse decryptSecureChannelMessageBody(byte[] sv, byte[] dv,
            SecureChannelMessage message, String fingerprint) {
        try {
            check(sv, dv, fingerprint);
            return new SecureChannelDecryptionResponse(0, UtilitiesSDK.bytesToHexa(open(sv, message)));
        } catch (Failure f) {
            return new SecureChannelDecryptionResponse(f.code, null);
        }
    }

    /**
     * The rule of {@link UtilitiesSDK#isPasswordWeak(String)}.
     */
    public static boolean isPasswordWeak(String password) {
        return UtilitiesSDK.isPasswordWeak(password);
    }

    private static VectorsResponse generate(byte[] sv, byte[] dv, boolean signature, SecureChannelMessage message,
            String password, int index, String fingerprint) {
        try {
            check(sv, dv, fingerprint);
            require(index > 0 && index <= (sv[4] & 0xFF), -4508);
            if (signature) {
                open(sv, message);
            }
        } catch (Failure f) {
            return new VectorsResponse(f.code, null, null, null);
        }
        byte[] newDv = dv.clone();
        int rc = checkPassword(sv, newDv, password);
        String response = null;
        if (rc == 0 && signature) {
            byte[] hash = UtilitiesSDK.hash((byte) 3, UtilitiesSDK.hexaToBytes(message.getRawData())).getOutputData();
            response = code(secret(sv), index, hash, sv[3]);
        } else if (rc == 0) {
            response = code(secret(sv), index, Arrays.copyOfRange(newDv, 2, 10), sv[2]);
            ByteBuffer.wrap(newDv).putLong(2, ByteBuffer.wrap(newDv).getLong(2) + 1);
        }
        return new VectorsResponse(rc, null, seal(sv, newDv, fingerprint), response);
    }

    /**
     * Checks the password, and sets the remaining fatal counter in dv by the result.
     */
    private static int checkPassword(byte[] sv, byte[] dv, String password) {
        if (dv[0] != 2) {
            return -4506;
        }
        if (dv[1] == 0) {
            return -4505;
        }
        if (password == null) {
            return -4501;
        }
        boolean right = MessageDigest.isEqual(Arrays.copyOfRange(dv, 10, 42),
                hmac(secret(sv), password.getBytes(StandardCharsets.UTF_8)));
        dv[1] = right ? sv[1] : (byte) (dv[1] - 1);
        return right ? 0 : -4504;
    }

    private static void check(byte[] sv, byte[] dv, String fingerprint) throws Failure {
        require(sv != null && dv != null && fingerprint != null, -4501);
        require(sv.length > 70 && dv.length == 74 && MessageDigest.isEqual(seal(sv, dv, fingerprint), dv), -4503);
    }

    /**
     * @return The body in clear of a message protected with the vectors' key for their serial number.
     */
    private static byte[] open(byte[] sv, SecureChannelMessage message) throws Failure {
        require(message != null, -4501);
        UtilitiesSDKSecureChannelMessage values = message.getValues();
        require(values.isProtected() && values.getSerialNumber().equals(serial(sv)), -4507);
        UtilitiesSDKCryptoResponse body =
                UtilitiesSDKSecureChannelMessageParser.decryptBody(values, Arrays.copyOfRange(sv, 38, 70));
        require(body.getReturnCode() == 0, -4507);
        return body.getOutputData();
    }

    /**
     * @return A sealed dynamic vector in the given state, with the password check value and a full counter.
     */
    private static byte[] newDv(byte[] sv, int state, byte[] passwordCheck, String fingerprint) {
        byte[] dv = new byte[74];
        dv[0] = (byte) state;
        dv[1] = sv[1];
        System.arraycopy(passwordCheck, 0, dv, 10, 32);
        return seal(sv, dv, fingerprint);
    }

    /**
     * @return A copy of dv whose last 32 bytes are its MAC keyed by the fingerprint.
     */
    private static byte[] seal(byte[] sv, byte[] dv, String fingerprint) {
        byte[] sealed = Arrays.copyOf(sv, sv.length + 74);
        System.arraycopy(dv, 0, sealed, sv.length, 42);
        byte[] mac = hmac(fingerprint.getBytes(StandardCharsets.UTF_8), Arrays.copyOf(sealed, sv.length + 42));
        System.arraycopy(mac, 0, sealed, sv.length + 42, 32);
        return Arrays.copyOfRange(sealed, sv.length, sealed.length);
    }

    private static String code(byte[] secret, int index, byte[] data, int digits) {
        byte[] input = new byte[data.length + 1];
        input[0] = (byte) index;
        System.arraycopy(data, 0, input, 1, data.length);
        long value = ByteBuffer.wrap(hmac(secret, input)).getLong() & Long.MAX_VALUE;
        return String.format("%0" + digits + "d", value % (long) Math.pow(10, digits));
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        return UtilitiesSDK.hmac((byte) 3, data, key).getOutputData();
    }

    private static byte[] secret(byte[] sv) {
        return Arrays.copyOfRange(sv, 6, 38);
    }

    private static String serial(byte[] sv) {
        return new String(sv, 70, sv.length - 70, StandardCharsets.US_ASCII);
    }

    private static void require(boolean condition, int code) throws Failure {
        if (!condition) {
            throw new Failure(code);
        }
    }

    /**
     * Carries a return code out of a failed step.
     */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }
}
