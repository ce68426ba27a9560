package com.cyvevex.digipass.sdk.utils.utilities.srp;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;

import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Client side of SRP-6a (see {@link SRP6VascoUtils} for the notation):
 * k = H(PAD(N) | PAD(g)), u = H(PAD(A) | PAD(B)), x = H(s | H(I | ":" | P)),
 * S = (B - k * g^x)^(a + u * x) mod N, K = H(PAD(S)), M2 = H(A | M1 | K).
 */
public class SRP6VascoClient {
    private BigInteger N;
    private BigInteger g;
    private byte hashAlgo;
    private SecureRandom random;
    private BigInteger privA;

    /**
     * Initializes the client.
     *
     * @param N        The prime.
     * @param g        The generator.
     * @param hashAlgo The hash algorithm ID (3 = SHA-256).
     * @param random   The random source of the private value.
     */
    public void init(BigInteger N, BigInteger g, byte hashAlgo, SecureRandom random) {
        this.N = N;
        this.g = g;
        this.hashAlgo = hashAlgo;
        this.random = random;
    }

    /**
     * Draws the private value a in [1, N - 1] and returns the public value A = g^a mod N.
     *
     * @return A.
     */
    public BigInteger generateClientCredentials() {
        privA = BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), random);
        return g.modPow(privA, N);
    }

    /**
     * @return The private value a drawn by {@link #generateClientCredentials()}.
     */
    public BigInteger getPrivA() {
        return privA;
    }

    /**
     * Computes the session key K.
     *
     * @param B        The server's public value.
     * @param A        The client's public value.
     * @param a        The client's private value.
     * @param salt     The salt s.
     * @param identity The identity I.
     * @param password The password P.
     * @return K, encapsulated in a {@link UtilitiesSDKCryptoResponse} object, or an error code.
     */
    public UtilitiesSDKCryptoResponse calculateHashedSecret(BigInteger B, BigInteger A, BigInteger a, byte[] salt,
            byte[] identity, byte[] password) {
        try {
            BigInteger k = new BigInteger(1, SRP6VascoUtils.hash(hashAlgo, SRP6VascoUtils.pad(N, N),
                    SRP6VascoUtils.pad(g, N)));
            BigInteger u = new BigInteger(1, SRP6VascoUtils.hash(hashAlgo, SRP6VascoUtils.pad(A, N),
                    SRP6VascoUtils.pad(B, N)));
            BigInteger x = new BigInteger(1, SRP6VascoUtils.hash(hashAlgo, salt,
                    SRP6VascoUtils.hash(hashAlgo, identity, new byte[] {':'}, password)));
            BigInteger S = B.subtract(k.multiply(g.modPow(x, N))).mod(N).modPow(a.add(u.multiply(x)), N);
            return new UtilitiesSDKCryptoResponse(0, SRP6VascoUtils.hash(hashAlgo, SRP6VascoUtils.pad(S, N)));
        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        }
    }

    /**
     * Checks the server evidence message: M2 = H(A | M1 | K).
     *
     * @param M2 The server evidence message.
     * @param M1 The client evidence message.
     * @param A  The client's public value.
     * @param K  The session key.
     * @return true if M2 is the expected one.
     * @throws UtilitiesSDKException if the hash fails.
     */
    public boolean verifyServerEvidenceMessage(byte[] M2, byte[] M1, BigInteger A, byte[] K)
            throws UtilitiesSDKException {
        return MessageDigest.isEqual(M2, SRP6VascoUtils.hash(hashAlgo, BigIntegers.asUnsignedByteArray(A), M1, K));
    }
}
