package com.cyvevex.digipass.sdk.utils.utilities;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;

/**
 * This class implements the PBKDF2 key derivation algorithm (PKCS#5) with an HMAC as pseudorandom function.
 * The derived key may have any requested length.
 */
public class PBKDF2_HMAC_SHA256 {

    private final Mac hmac = new HMac(new SHA256Digest());
    private final int macSize = hmac.getMacSize();

    // Initialize the last block to an array of zeros of the hash size.
    private byte[] lastBlock = new byte[macSize];

    /**
     * Converts an integer to a byte array (big-endian) and places it in the first 4 bytes of the input array.
     *
     * @param v The integer to be converted.
     * @param b The byte array where the converted integer will be placed.
     */
    private void intToBigEndian(int v, byte[] b) {
        b[0] = (byte) (v >>> 24);
        b[1] = (byte) (v >>> 16);
        b[2] = (byte) (v >>> 8);
        b[3] = (byte) v;
    }

    /**
     * Generates a derived key from the specified list of parameters.
     *
     * @param P The password used by the key derivation algorithm.
     * @param S The salt used by the key derivation algorithm.
     * @param c The number of iterations used in the key derivation algorithm.
     * @param dkLen The desired length of the derived key.
     * @return A derived key.
     */
    public byte[] generateDerivedKey(byte[] P, byte[] S, int c, int dkLen) {

        // Number of MAC-sized blocks needed to cover dkLen bytes.
        int l = (dkLen + macSize - 1) / macSize;
        byte[] i = new byte[4];
        byte[] U = new byte[l * macSize];
        // Compute each block T_j of the derived key.
        for (int j = 1; j <= l; j++) {
            intToBigEndian(j, i);
            computeBlock(P, S, c, i, U, (j - 1) * macSize);
        }
        byte[] dk = new byte[dkLen];
        // Truncate the concatenated blocks to the requested length.
        System.arraycopy(U, 0, dk, 0, dkLen);
        return dk;
    }

    /**
     * This method implements the F function of PBKDF2.
     *
     * @param P The password used by the key derivation algorithm.
     * @param S The salt used by the key derivation algorithm.
     * @param c The number of iterations used in the key derivation algorithm.
     * @param i The encoded block index from the generateDerivedKey(...) method.
     * @param U The byte array where the result will be placed.
     * @param pos The position from where to write the result.
     */
    private void computeBlock(byte[] P, byte[] S, int c, byte[] i, byte[] U, int pos) {
        byte[] saltWithBlock = new byte[S.length + i.length];
        // set to the concatenation of the salt and the encoded integer
        System.arraycopy(S, 0, saltWithBlock, 0, S.length);
        System.arraycopy(i, 0, saltWithBlock, S.length, i.length);
        // First iteration U_1 over the salt and the encoded block index.
        lastBlock = UtilitiesSDK.hmac((byte) 3, saltWithBlock, P)
                .getOutputData();
        System.arraycopy(lastBlock, 0, U, pos, lastBlock.length);
        int j = 1;
        while (j < c) {
            lastBlock = UtilitiesSDK.hmac((byte) 3, lastBlock, P)
                    .getOutputData();
            // "U_i = PRF (P, U_{i-1});"
            for (int k = 0; k != lastBlock.length; k++) {
                // XOR U_i into the block result.
                U[pos + k] ^= lastBlock[k];
            }
            j++;
        }
    }

}
