package com.cyvevex.digipass.sdk.utils.utilities;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptographic primitives behind {@link UtilitiesSDK}.
 * <p>Algorithm IDs: 1 = DES, 2 = triple DES, 3 = AES (hash and HMAC: 3 = SHA-256).
 * Operation modes: 1 = ECB, 2 = CBC, 3 = CFB (any data length), 4 = CTR (any data length, the IV is the
 * initial counter block). A null IV is taken as an all-zero IV.</p>
 * <p>Return codes: -4200 general error, -4201 invalid algorithm, -4203 null key, -4205 null data,
 * -4209 invalid size.</p>
 */
public final class UtilitiesSDKCrypto {

    private static final String[] ALGORITHMS = {"DES", "DESede", "AES"};
    private static final String[] MODES = {"ECB", "CBC", "CFB", "CTR"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private UtilitiesSDKCrypto() {
    }

    /**
     * Encrypts or decrypts data. The parameters must have been validated by the caller.
     *
     * @param encrypt       true to encrypt, false to decrypt.
     * @param algo_id       The algorithm ID (1 to 3).
     * @param operationMode The operation mode (1 to 4).
     * @param key           The key; a 16-byte triple DES key is used as K1 K2 K1.
     * @param IV            The initialization vector, or null for an all-zero one. Ignored in mode 1.
     * @param data          The data.
     * @return The encrypted or decrypted data.
     * @throws UtilitiesSDKException with -4200 if the cipher fails.
     */
    public static byte[] cipher(boolean encrypt, byte algo_id, byte operationMode, byte[] key, byte[] IV, byte[] data)
            throws UtilitiesSDKException {
        try {
            byte[] cipherKey = key;
            if (algo_id == 2 && key.length == 16) {
                cipherKey = new byte[24];
                System.arraycopy(key, 0, cipherKey, 0, 16);
                System.arraycopy(key, 0, cipherKey, 16, 8);
            }
            String algorithm = ALGORITHMS[algo_id - 1];
            Cipher cipher = Cipher.getInstance(algorithm + "/" + MODES[operationMode - 1] + "/NoPadding");
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            SecretKeySpec keySpec = new SecretKeySpec(cipherKey, algorithm);
            if (operationMode == 1) {
                cipher.init(mode, keySpec);
            } else {
                cipher.init(mode, keySpec, new IvParameterSpec(IV != null ? IV : new byte[cipher.getBlockSize()]));
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new UtilitiesSDKException(-4200);
        }
    }

    /**
     * Hashes data.
     *
     * @param algo_id The algorithm ID, 3 (SHA-256).
     * @param data    The data to hash.
     * @return The hash, or an error code.
     */
    public static UtilitiesSDKCryptoResponse hash(byte algo_id, byte[] data) {
        if (algo_id != 3) {
            return new UtilitiesSDKCryptoResponse(-4201);
        }
        if (data == null) {
            return new UtilitiesSDKCryptoResponse(-4205);
        }
        SHA256Digest digest = new SHA256Digest();
        byte[] output = new byte[digest.getDigestSize()];
        digest.update(data, 0, data.length);
        digest.doFinal(output, 0);
        return new UtilitiesSDKCryptoResponse(0, output);
    }

    /**
     * Computes an HMAC. {@link UtilitiesSDK#hmac} hands its arguments on in the order its callers give them:
     * the message second and the key third. An empty key is allowed.
     *
     * @param algo_id The algorithm ID, 3 (HMAC-SHA256).
     * @param data    The message.
     * @param key     The key.
     * @return The MAC, or an error code.
     */
    public static UtilitiesSDKCryptoResponse hmac(byte algo_id, byte[] data, byte[] key) {
        if (algo_id != 3) {
            return new UtilitiesSDKCryptoResponse(-4201);
        }
        if (key == null) {
            return new UtilitiesSDKCryptoResponse(-4203);
        }
        if (data == null) {
            return new UtilitiesSDKCryptoResponse(-4205);
        }
        HMac mac = new HMac(new SHA256Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] output = new byte[mac.getMacSize()];
        mac.doFinal(output, 0);
        return new UtilitiesSDKCryptoResponse(0, output);
    }

    /**
     * Generates random bytes from {@link SecureRandom}.
     *
     * @param nbBits The number of bytes to generate (the callers pass a byte count: 16 for an IV, 32 for a key).
     * @return The random bytes, or -4209 if the size is not positive.
     */
    public static UtilitiesSDKCryptoResponse generateRandomBytes(int nbBits) {
        if (nbBits <= 0) {
            return new UtilitiesSDKCryptoResponse(-4209);
        }
        byte[] output = new byte[nbBits];
        RANDOM.nextBytes(output);
        return new UtilitiesSDKCryptoResponse(0, output);
    }
}
