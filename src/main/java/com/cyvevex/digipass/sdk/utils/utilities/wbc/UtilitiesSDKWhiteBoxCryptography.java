package com.cyvevex.digipass.sdk.utils.utilities.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

/**
 * White-box AES: CTR mode encryption and decryption and one-block encryption, with the key of a
 * {@link WBCTable} or with the embedded master key. The counter is the 16-byte initial counter block.
 * Return codes are those of {@link UtilitiesSDK#encrypt}, plus -4203 for a null table and -4206 for a
 * block that is not 16 bytes long.
 */
public final class UtilitiesSDKWhiteBoxCryptography {

    // Embedded master key (placeholder value)
    private static final byte[] MASTER_KEY = new byte[16];

    private UtilitiesSDKWhiteBoxCryptography() {
    }

    /**
     * Encrypts data with AES in CTR mode with the key of a table.
     *
     * @param table   The WBC table.
     * @param data    The data to encrypt.
     * @param counter The initial counter block.
     * @return The encrypted data, or an error code.
     */
    public static UtilitiesSDKCryptoResponse encryptAESCTR(WBCTable table, byte[] data, byte[] counter) {
        if (table == null) {
            return new UtilitiesSDKCryptoResponse(-4203);
        }
        return UtilitiesSDK.encrypt((byte) 3, (byte) 4, table.key, counter, data);
    }

    /**
     * Decrypts data with AES in CTR mode with the key of a table.
     *
     * @param table   The WBC table.
     * @param data    The data to decrypt.
     * @param counter The initial counter block.
     * @return The decrypted data, or an error code.
     */
    public static UtilitiesSDKCryptoResponse decryptAESCTR(WBCTable table, byte[] data, byte[] counter) {
        if (table == null) {
            return new UtilitiesSDKCryptoResponse(-4203);
        }
        return UtilitiesSDK.decrypt((byte) 3, (byte) 4, table.key, counter, data);
    }

    /**
     * Encrypts data with AES in CTR mode with the embedded master key.
     *
     * @param data    The data to encrypt.
     * @param counter The initial counter block.
     * @return The encrypted data, or an error code.
     */
    public static UtilitiesSDKCryptoResponse encryptAESCTRWithMasterKey(byte[] data, byte[] counter) {
        return UtilitiesSDK.encrypt((byte) 3, (byte) 4, MASTER_KEY, counter, data);
    }

    /**
     * Decrypts data with AES in CTR mode with the embedded master key.
     *
     * @param data    The data to decrypt.
     * @param counter The initial counter block.
     * @return The decrypted data, or an error code.
     */
    public static UtilitiesSDKCryptoResponse decryptAESCTRWithMasterKey(byte[] data, byte[] counter) {
        return UtilitiesSDK.decrypt((byte) 3, (byte) 4, MASTER_KEY, counter, data);
    }

    /**
     * Encrypts one AES block with the key of a table.
     *
     * @param table The WBC table.
     * @param data  The 16-byte block.
     * @return The encrypted block, or an error code.
     */
    public static UtilitiesSDKCryptoResponse encryptAESBlock(WBCTable table, byte[] data) {
        if (table == null) {
            return new UtilitiesSDKCryptoResponse(-4203);
        }
        if (data != null && data.length != 16) {
            return new UtilitiesSDKCryptoResponse(-4206);
        }
        return UtilitiesSDK.encrypt((byte) 3, (byte) 1, table.key, null, data);
    }
}
