package com.cyvevex.digipass.sdk.utils.utilities.wbc;

/**
 * A white-box cryptography table: the AES key that the white-box operations of
 * {@link UtilitiesSDKWhiteBoxCryptography} use.
 */
public class WBCTable {

    /**
     * The AES key of this table (16, 24 or 32 bytes).
     */
    final byte[] key;

    /**
     * Initializes a table for the given AES key.
     *
     * @param key The AES key (16, 24 or 32 bytes).
     */
    public WBCTable(byte[] key) {
        this.key = key;
    }
}
