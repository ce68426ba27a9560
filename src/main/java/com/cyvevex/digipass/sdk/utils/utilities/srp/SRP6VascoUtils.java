package com.cyvevex.digipass.sdk.utils.utilities.srp;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;

import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * SRP-6a helpers: the client evidence message and the keys derived from the
 * session key.
 * <p>Numbers enter hashes as unsigned big-endian bytes without leading zeros;
 * PAD(x) writes them on the byte length of N. "|" is concatenation.</p>
 */
public final class SRP6VascoUtils {
    private SRP6VascoUtils() {
    }

    /**
     * Computes the client evidence message M1 = H(H(N) xor H(g) | H(I) | s | A | B | K).
     *
     * @param hashAlgo The hash algorithm ID (3 = SHA-256).
     * @param N        The prime.
     * @param g        The generator.
     * @param A        The client's public value.
     * @param B        The server's public value.
     * @param K        The session key.
     * @param I        The identity (login).
     * @param s        The salt.
     * @return M1, encapsulated in a {@link UtilitiesSDKCryptoResponse} object, or an error code.
     */
    public static UtilitiesSDKCryptoResponse calculateClientEvidenceMessage(byte hashAlgo, BigInteger N, BigInteger g,
            BigInteger A, BigInteger B, byte[] K, byte[] I, byte[] s) {
        try {
            byte[] hN = hash(hashAlgo, BigIntegers.asUnsignedByteArray(N));
            byte[] hG = hash(hashAlgo, BigIntegers.asUnsignedByteArray(g));
            for (int i = 0; i < hN.length; i++) {
                hN[i] ^= hG[i];
            }
            return new UtilitiesSDKCryptoResponse(0, hash(hashAlgo, hN, hash(hashAlgo, I), s,
                    BigIntegers.asUnsignedByteArray(A), BigIntegers.asUnsignedByteArray(B), K));
        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        }
    }

    /**
     * Derives a 32-byte key from the session key: SHA-256(K | label).
     *
     * @param K     The session key.
     * @param label The label byte of the key (e.g. 0xb0 for the cipher key, 0xb2 for the MAC key).
     * @return The derived key, encapsulated in a {@link UtilitiesSDKCryptoResponse} object, or an error code.
     */
    public static UtilitiesSDKCryptoResponse deriveKey(byte[] K, byte label) {
        try {
            return new UtilitiesSDKCryptoResponse(0, hash((byte) 3, K, new byte[] {label}));
        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        }
    }

    /**
     * Hashes the concatenation of the given parts.
     *
     * @throws UtilitiesSDKException with the hash's return code if it fails.
     */
    static byte[] hash(byte hashAlgo, byte[]... parts) throws UtilitiesSDKException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            os.write(part, 0, part.length);
        }
        UtilitiesSDKCryptoResponse response = UtilitiesSDK.hash(hashAlgo, os.toByteArray());
        if (response.getReturnCode() != 0) {
            throw new UtilitiesSDKException(response.getReturnCode());
        }
        return response.getOutputData();
    }

    /**
     * PAD(x): the unsigned bytes of x on the byte length of N.
     */
    static byte[] pad(BigInteger x, BigInteger N) {
        return BigIntegers.asUnsignedByteArray((N.bitLength() + 7) / 8, x);
    }
}
