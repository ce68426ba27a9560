package com.cyvevex.digipass.sdk.utils.utilities;

import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessageGenerator;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessageParser;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.UtilitiesSDKWhiteBoxCryptography;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.WBCTable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class UtilitiesSDK implements UtilitiesSDKConstants {
    /**
     * Version string for the current release of the SDK.
     */
    public static final String VERSION = "4.26.4";

    /**
     * This class will never need to be instantiated.
     */
    private UtilitiesSDK() {
    }

    /**
     * Validates the parameters of an encryption or decryption.
     * Algorithms: 1 = DES, 2 = triple DES, 3 = AES. Operation modes: 1 to 4, where 4 requires an IV.
     *
     * @param algo_id the entered algorithm ID
     * @param operationMode the entered operation mode
     * @param key  the entered key
     * @param IV the entered initialization vector
     * @param data the entered data array
     * @return an integer error code if any of the validations fail, 0 otherwise.
     */
    private static int validateCipherParameters(byte algo_id, byte operationMode, byte[] key,
                               byte[] IV, byte[] data) {
        if (key == null) {
            return -4203;
        }
        if (data == null) {
            return -4205;
        }
        switch (algo_id) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                return -4201;
        }
        switch (operationMode) {
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                return -4202;
        }
        Integer result;
        switch (algo_id) {
            case 1:
                result = validateDesParameters(operationMode, key, IV, data);
                if (result != null) {
                    return result;
                }
                break;
            case 2:
                result = validateTripleDesParameters(operationMode, key, IV, data);
                if (result != null) {
                    return result;
                }
                break;
            default:
                result = validateAesParameters(operationMode, key, IV, data);
                if (result != null) {
                    return result;
                }
                break;
        }
        // Mode 4 cannot work without an IV
        if ((operationMode == 4)
                && (IV == null)) {
            return -4232;
        }
        return 0;
    }


    /**
     * @param key  the entered key
     * @param IV   the entered initialization vector
     * @param data the entered data array
     * @return an integer error code if any of the validations fail.
     */
    private static Integer validateDesParameters(byte operationMode, byte[] key,
                                                 byte[] IV, byte[] data) {
        if (key.length != 8) {
            return -4204;
        }
        if ((operationMode != 4) && ((operationMode != 3))
                && (data.length % 8 != 0)) {
            return -4206;
        }
        if (((operationMode == 2)
                || (operationMode == 3)
                || (operationMode == 4))
                && (IV != null)
                && (IV.length != 8)) {
            return -4207;
        }
        return null;
    }

    /**
     * This function converts a byte array into a hexadecimal string.
     *
     * @param byteArray The byte array to convert into a hexadecimal string.
     * @return The hexadecimal equivalent to the entered byte array, or null.
     */
    @Deprecated
    public static String bytesToHexa(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (int a : byteArray) {
            String hex = Integer.toHexString(a & 0xFF);
            if (hex.length() == 1) {
                result.append('0');
            }
            result.append(hex);
        }
        return result.toString().toUpperCase();
    }

    /**
     * @param key  the entered key
     * @param IV   the entered initialization vector
     * @param data the entered data array
     * @return an integer error code if any of the validations fail.
     */
    private static Integer validateTripleDesParameters(byte operationMode, byte[] key,
                                                       byte[] IV, byte[] data) {
        if ((key.length != 16) && (key.length != 24)) {
            return -4204;
        }
        if ((operationMode != 4) && ((operationMode != 3))
                && (data.length % 8 != 0)) {
            return -4206;
        }
        if (((operationMode == 2)
                || (operationMode == 3)
                || (operationMode == 4))
                && (IV != null)
                && (IV.length != 8)) {
            return -4207;
        }
        return null;
    }

    /**
     * Decrypts an array of bytes using the selected encryption algorithm.
     *
     * @param algo_id   The desired algorithm ID.
     * @param operationMode The desired operation mode.
     * @param key       The key to use to decrypt.
     * @param IV        The initialization vector to use with the selected operation mode.
     * @param inputData The encrypted data array to be decrypted.
     * @return The decrypted array of bytes, encapsulated in a {@link UtilitiesSDKCryptoResponse} response object.
     */
    public static UtilitiesSDKCryptoResponse decrypt(byte algo_id, byte operationMode, byte[] key,
                                                     byte[] IV, byte[] inputData) {
        int rc = validateCipherParameters(algo_id, operationMode, key, IV, inputData);
        if (rc != 0) {
            return new UtilitiesSDKCryptoResponse(rc);
        }
        try {
            return new UtilitiesSDKCryptoResponse(rc, crypt(false, algo_id, operationMode, key, IV, inputData));
        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        }
    }

    /**
     * Decrypt data with AES in CTR mode.
     *
     * @param key     The WBC table to use.
     * @param data    The encrypted data array to be decrypted.
     * @param counter The counter to use.
     * @return The decrypted data, encapsulated in an {@link com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse} response object.
     */
    public static UtilitiesSDKCryptoResponse decryptAESCTR(WBCTable key, byte[] data, byte[] counter) {
        return UtilitiesSDKWhiteBoxCryptography.decryptAESCTR(key, data, counter);
    }

    /**
     * Decrypt data with a white box AES cipher key in CTR mode.
     * Unlike {@link #decryptAESCTR(WBCTable, byte[], byte[])}, this method does not take a WBC table as
     * parameter, but uses the master key.
     *
     * @param data   The encrypted data to be decrypted.
     * @param counter The counter to use.
     * @return The decrypted data, encapsulated in an {@link com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse} response object.
     */
    public static UtilitiesSDKCryptoResponse decryptAESCTRWithMasterKey(byte[] data, byte[] counter) {
        return UtilitiesSDKWhiteBoxCryptography.decryptAESCTRWithMasterKey(data, counter);
    }

    /**
     * Generates a derived key from the specified list of parameters that respects the PBKDF2 definition.
     *
     * @param algoID          Must be 3.
     * @param salt          The salt to improve the strength of the key.
     * @param numberOfRound The number of rounds to apply.
     * @param outputSize    The desired size of the final key.
     * @param password      The password to add in the derivation function.
     * @return A derived key encapsulated in a {@link com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse} object.
     */
    public static UtilitiesSDKCryptoResponse deriveKey(byte algoID, byte[] password, byte[] salt, int numberOfRound, int outputSize) {

        if (algoID != 3){
            return new UtilitiesSDKCryptoResponse(-4201);
        }

        if (password == null) {
            return new UtilitiesSDKCryptoResponse(-4210);
        }

        if (salt == null) {
            return new UtilitiesSDKCryptoResponse(-4211);
        }

        if (numberOfRound <= 0) {
            return new UtilitiesSDKCryptoResponse(-4212);
        }

        if (outputSize <= 0) {
            return new UtilitiesSDKCryptoResponse(-4209);
        }

        PBKDF2_HMAC_SHA256 pbkdf2 = new PBKDF2_HMAC_SHA256();

        return new UtilitiesSDKCryptoResponse(0, pbkdf2.generateDerivedKey(password, salt, numberOfRound, outputSize));
    }

    /**
     * Encrypts an array of bytes using the selected encryption algorithm.
     *
     * @param algo_id   The desired algorithm ID.
     * @param operationMode The desired operation mode.
     * @param key       The key to use to encrypt.
     * @param IV        The initialization vector to use with the selected operation mode.
     * @param inputData The data to encrypt.
     * @return The encrypted array, encapsulated in an {@link UtilitiesSDKCryptoResponse} object.
     */
    public static UtilitiesSDKCryptoResponse encrypt(byte algo_id, byte operationMode, byte[] key,
                                                     byte[] IV, byte[] inputData) {
        int utilitiesSDKReturnCode = validateCipherParameters(algo_id, operationMode, key, IV, inputData);
        if (utilitiesSDKReturnCode != 0) {
            return new UtilitiesSDKCryptoResponse(utilitiesSDKReturnCode);
        }
        try {
            return new UtilitiesSDKCryptoResponse(utilitiesSDKReturnCode, crypt(true, algo_id, operationMode, key, IV, inputData));
        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        }
    }

    /**
     * This method encrypts one AES block of data.
     *
     * @param key  The WBC table to use.
     * @param data The data to encrypt.
     * @return The encrypted data, encapsulated in a {@link com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse} object.
     */
    public static UtilitiesSDKCryptoResponse encryptAESBlock(WBCTable key, byte[] data) {
        return UtilitiesSDKWhiteBoxCryptography.encryptAESBlock(key, data);
    }

    /**
     * Encrypt data with AES in CTR mode.
     *
     * @param tableId The WBC table to use.
     * @param data    The data to encrypt.
     * @param counter The counter to use.
     * @return The encrypted data, encapsulated in an {@link UtilitiesSDKCryptoResponse} response object.
     */
    public static UtilitiesSDKCryptoResponse encryptAESCTR(WBCTable tableId, byte[] data, byte[] counter) {
        return UtilitiesSDKWhiteBoxCryptography.encryptAESCTR(tableId, data, counter);
    }

    /**
     * Encrypt data with a white box AES cipher key in CTR mode.
     * Unlike {@link #encryptAESCTR(WBCTable, byte[], byte[])}, this method does not take a WBC table as
     * parameter, but uses the master key.
     *
     * @param message The data to encrypt.
     * @param counter The counter to use.
     * @return The encrypted data, encapsulated in an {@link com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse} object.
     */
    public static UtilitiesSDKCryptoResponse encryptAESCTRWithMasterKey(byte[] message, byte[] counter) {
        return UtilitiesSDKWhiteBoxCryptography.encryptAESCTRWithMasterKey(message, counter);
    }

    /**
     * Generates an array of random bytes.
     *
     * @param nbBits The requested size.
     * @return The random byte array, encapsulated in a {@link com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse} object.
     */
    public static UtilitiesSDKCryptoResponse generateRandomByteArray(int nbBits) {
        return UtilitiesSDKCrypto.generateRandomBytes(nbBits);
    }

    /**
     * Generate a secure channel message.
     *
     * @param request The request values <code>Class</code> to generate the message from.
     * @return A <code>Class</code> containing the generated message or an error code.
     */
    public static UtilitiesSDKSecureChannelGenerateResponse generateSecureChannelMessage(UtilitiesSDKSecureChannelMessage request) {
        return UtilitiesSDKSecureChannelMessageGenerator.generateSecureChannelMessage(request);
    }

    /**
     * Returns the hash of an array of bytes.
     *
     * @param algo_id    The chosen algorithm ID.
     * @param inputBytes The data to hash.
     * @return The hash array of bytes, encapsulated in a {@link UtilitiesSDKCryptoResponse} response object.
     */
    public static UtilitiesSDKCryptoResponse hash(byte algo_id, byte[] inputBytes) {
        return UtilitiesSDKCrypto.hash(algo_id, inputBytes);
    }

    /**
     * This function converts the hexadecimal string to a byte array.
     *
     * @param hexString The hexadecimal string to convert into a byte array.
     * @param array     The byte array in which the result will be returned.
     * @param offset    The offset in the array where the result will be written.
     * @return The number of bytes in the data.
     */
    @Deprecated
    public static int hexaToBytes(String hexString, byte[] array, int offset) {
        int nbOfBytes = hexString.length() / 2;
        for (int i = 0; i < nbOfBytes; i++) {
            array[i + offset] = (byte) (((UtilitiesSDK.hexDigitToByte(hexString.charAt(i * 2)) << 4) +
                    (UtilitiesSDK.hexDigitToByte(hexString.charAt((i * 2) + 1)) & 0xFF)));
        }
        return nbOfBytes;
    }

    /**
     * Returns the MAC of an array of bytes.
     *
     * @param algoID The desired algorithm.
     * @param key   The key to use.
     * @param data   The data to hash.
     * @return The MAC array of bytes encapsulated in a {@link UtilitiesSDKCryptoResponse} object or an error code if
     * any of the validations fail.
     */
    public static UtilitiesSDKCryptoResponse hmac(byte algoID, byte[] key, byte[] data) {
        return UtilitiesSDKCrypto.hmac(algoID, key, data);
    }

    /**
     * This function verifies if the string is alphanumeric.
     *
     * @param inputString The string to check if it is alphanumeric.
     * @return {@code true} if the string passed in parameter is alphanumeric, {@code false} otherwise.
     */
    @Deprecated
    public static boolean isAlphanumeric(String inputString) {
        if (UtilitiesSDK.isNullOrEmpty(inputString)) {
            return true;
        }
        for (int i = 0; i < inputString.length(); i++) {
            char c = inputString.charAt(i);
            if (!((c >= '0') && (c <= '9') || (c >= 'A') && (c <= 'Z') || (c >= 'a') && (c <= 'z'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * This function verifies if the provided array of bytes contains only decimal characters.
     * If the array of bytes is {@code null}, the result is {@code true}.
     *
     * @param inputBytes The array of bytes to check if it is decimal.
     * @return {@code true} if the array passed in parameter is decimal, {@code false} otherwise.
     */
    @Deprecated
    public static boolean isByteArrayDecimal(byte[] inputBytes) {
        if (UtilitiesSDK.isNullOrEmpty(inputBytes)) {
            return true;
        }
        for (byte c : inputBytes) {
            if (!((c >= '0') && (c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * This function verifies if the provided array of bytes contains a contiguous or repetitive pattern representing a weak password.
     * <p>In this function, we will consider that the array of bytes contains a weak password if:</p>
     * <ul>
     * <li>Exactly one of the first and the last byte is {@code 0x30} (the digit 0 in ASCII), and all bytes but one
     * are {@code 0x30}.</li>
     * <li>The difference between each pair of successive bytes is the same for the whole array. For example,
     * for the array of bytes 1 2 3 4 5 6 7, each value is 1 higher than the previous value, and for the array of
     * bytes 8 6 4 2 0, each value is 2 lower than the previous value. An array with all values equal is weak too.</li>
     * </ul>
     * <p>An array such as 1 1 1 1 2 3 4 is not considered as weak.</p>
     * <p>If the array of bytes is {@code null}, empty or contains only zero bytes, the result is {@code true}.</p>
     *
     * @param inputBytes The array of bytes of the password.
     * @return {@code true} if the array passed in parameter represents a weak password, {@code false} otherwise.
     */
    @Deprecated
    public static boolean isBytePasswordWeak(byte[] inputBytes) {

        if (UtilitiesSDK.isNullOrEmpty(inputBytes)) {
            return true;
        }

        char zero = '0';

        // True if exactly one of the first and the last byte is the digit 0
        boolean isZeroPassword = inputBytes[0] == zero ^ inputBytes[inputBytes.length - 1] == zero;
        if (isZeroPassword && countZeroBytes(inputBytes) == inputBytes.length - 1) {
            return true;
        }

        // We will start by calculating all the difference between each byte in the inputBytes
        // We will stop once one difference is not equal to the previous difference
        int[] passwordDifferences = new int[inputBytes.length - 1];

        for (int i = 0; i < inputBytes.length - 1; i++) {
            passwordDifferences[i] = inputBytes[i] - inputBytes[i + 1];
        }

        for (int i = 0; i < passwordDifferences.length - 1; i++) {
            if (passwordDifferences[i] != passwordDifferences[i + 1]) {
                return false;
            }
        }

        return true;
    }

    /**
     * This method returns the number of zeros in a byte array.
     *
     * @param inputBytes The array of bytes that may contain the zeros.
     * @return The number of zeros in the array.
     */
    private static int countZeroBytes(byte[] inputBytes) {

        char zero = '0';

        int counter = 0;

        for (int i = 0; i < inputBytes.length; i++) {
            if (inputBytes[i] == zero) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * This function verifies if the string is decimal.
     *
     * @param inputString The string to check if it is decimal.
     * @return {@code true} if the string passed in parameter is decimal, {@code false} otherwise.
     */
    @Deprecated
    public static boolean isDecimal(String inputString) {
        byte[] inputBytes = inputString != null ? inputString.getBytes() : null;
        boolean isByteArrayDecimal = UtilitiesSDK.isByteArrayDecimal(inputBytes);
        //why clean inputBytes ? String conversion to byte array creates a copy of the initial array => clean it manually
        UtilitiesSDK.resetBytesArray(inputBytes);
        return isByteArrayDecimal;
    }

    /**
     * This function verifies if the string is hexadecimal.
     *
     * @param inputString The string to check if it is hexadecimal.
     * @return {@code true} if the string passed in parameter is hexadecimal, {@code false} otherwise.
     */
    @Deprecated
    public static boolean isHexaDecimal(String inputString) {
        if (UtilitiesSDK.isNullOrEmpty(inputString)) {
            return true;
        }
        for (int i = 0; i < inputString.length(); i++) {
            char c = inputString.charAt(i);
            if (!((c >= '0') && (c <= '9') || (c >= 'A') && (c <= 'F') || (c >= 'a') && (c <= 'f'))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Verifies if the byte array is {@code null} or empty or filled with 0.
     *
     * @param byteArray The byte array to check.
     * @return {@code true} if the byte array is {@code null}/empty/contains only zeros, {@code false} otherwise.
     */
    @Deprecated
    public static boolean isNullOrEmpty(byte[] byteArray) {
        if (byteArray != null) {
            if (byteArray.length == 0) {
                return true;
            } else {
                for (byte b : byteArray) {
                    if (b != 0) {
                        return false;
                    }
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Verifies if the string is {@code null} or empty.
     *
     * @param inputString The string to check.
     * @return {@code true} if the string is {@code null} or empty, {@code false} otherwise.
     */
    public static boolean isNullOrEmpty(String inputString) {
        return inputString == null || inputString.length() == 0;
    }

    /**
     * Detects whether a string is weak as a password.
     *
     * @param inputString The string to detect the password strength on.
     * @return {@code true} if the string is weak, {@code false} otherwise.
     */
    @Deprecated
    public static boolean isPasswordWeak(String inputString) {
        byte[] inputBytes = inputString != null ? inputString.getBytes() : null;
        boolean isBytePasswordWeak = isBytePasswordWeak(inputBytes, inputString != null ? inputString.length() : 0);
        //why clean inputBytes ? String conversion to byte array creates a copy of the initial array => clean it manually
        UtilitiesSDK.resetBytesArray(inputBytes);
        return isBytePasswordWeak;
    }

    /**
     * @param byteArray  the entered byte array
     * @param byteLength the length of the byte array
     * @return {@code true} if the byte array is {@code null} or below the minimum length, and {@code false} otherwise.
     */
    private static boolean isBelowMinimumLength(byte[] byteArray, int byteLength) {
        return (UtilitiesSDK.isNullOrEmpty(byteArray)
                && byteLength < 0)
                || (!UtilitiesSDK.isNullOrEmpty(byteArray) && byteLength < 1);
    }

    /**
     * Detects whether a byte array is an acceptable password.
     *
     * @param byteArray  The byte array on which the password strength is detected.
     * @param byteLength The length of the password.
     * @return {@code true} if the password is not acceptable, and {@code false} otherwise.
     */
    @Deprecated
    public static boolean isBytePasswordWeak(byte[] byteArray, int byteLength) {
        // a password is weak if at least one of these conditions is true:
        // 1: it is null, empty or contains only zero bytes
        // 2: its length is < 4
        // 3: its length does not match the byte array
        // 4: it is contiguous
        // 5: it has the pattern checked by isBytePasswordWeak(byte[])
        if (UtilitiesSDK.isNullOrEmpty(byteArray)) {
            return true;
        } else if (byteLength < 4) {
            return true;
        } else if (isBelowMinimumLength(byteArray, byteLength)) {
            return true;
        } else if (isAboveMaximumLength(byteArray, byteLength)) {
            return true;
        } else //noinspection RedundantIfStatement
            if (UtilitiesSDK.isBytePasswordWeak(byteArray)) {
                return true;
            } else {
                return false;
            }
    }

    /**
     * @param byteArray  the entered byte array
     * @param byteLength the length of the byte array
     * @return {@code true} if the byte array is {@code null} or above the maximum length, and {@code false} otherwise.
     */
    private static boolean isAboveMaximumLength(byte[] byteArray, int byteLength) {
        return (UtilitiesSDK.isNullOrEmpty(byteArray)
                && byteLength > 0)
                || (!UtilitiesSDK.isNullOrEmpty(byteArray) && byteLength > byteArray.length);
    }

    /**
     * Detects whether a string is acceptable for creating a password.
     * The string is considered as weak if at least one of these conditions is <code>true</code>:
     * <ul>
     * <li>it is null</li>
     * <li>its length is less than 4</li>
     * <li>it contains a character that is not a letter or a digit</li>
     * <li>exactly one of its first and last characters is 0 and all characters but one are 0's</li>
     * <li>it is contiguous or has only one different value</li>
     * </ul>
     *
     * @param inputString The string on which the password strength is detected.
     * @return {@code true} if the password is weak, {@code false} otherwise.
     */
    public static boolean isPasswordWeak(final CharSequence inputString) {

        if (inputString == null) {
            return true;
        }
        if (inputString.length() < 4) {
            return true;
        }

        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < inputString.length(); i++) {
            if (!Character.isLetterOrDigit(inputString.charAt(i))) {
                return true;
            }
        }

        final char zero = '0';

        // True if exactly one of the first and the last character is 0
        final boolean isZeroPassword = inputString.charAt(0) == zero ^ inputString.charAt(inputString.length() - 1) == zero;
        if (isZeroPassword && countZeroChars(inputString) == inputString.length() - 1) {
            return true;
        }

        // We will start by calculating all the difference between each char in the inputString
        // We will stop once one difference is not equal to the previous difference
        final int[] passwordDifferences = new int[inputString.length() - 1];

        for (int i = 0; i < inputString.length() - 1; i++) {
            passwordDifferences[i] = inputString.charAt(i) - inputString.charAt(i + 1);
        }

        for (int i = 0; i < passwordDifferences.length - 1; i++) {
            if (passwordDifferences[i] != passwordDifferences[i + 1]) {
                return false;
            }
        }

        return true;
    }

    /**
     * This method returns the number of zeros in a string.
     *
     * @param inputString The string which may contain the zeros.
     * @return The number of zeros in the string.
     */
    private static int countZeroChars(final CharSequence inputString) {

        final char zero = '0';

        int counter = 0;

        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < inputString.length(); i++) {
            if (inputString.charAt(i) == zero) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * @param operationMode  the entered operation mode
     * @param key          the entered key
     * @param IV           the entered initialization vector
     * @param inputDataByte the entered data byte
     * @return an integer error code if any of the validations fail.
     */
    private static Integer validateAesParameters(byte operationMode, byte[] key, byte[] IV, byte[] inputDataByte) {
        if ((key.length != 16)
                && (key.length != 24)
                && (key.length != 32)) {
            return -4204;
        }
        if ((operationMode != 4) && ((operationMode != 3))
                && (inputDataByte.length % 16 != 0)) {
            return -4206;
        }
        if (((operationMode == 2)
                || (operationMode == 3)
                || (operationMode == 4))
                && (IV != null)
                && (IV.length != 16)) {
            return -4207;
        }
        return null;
    }


    /**
     * This function converts a hexadecimal string to an array of bytes.
     *
     * @param hexaString The hexadecimal string to convert into a byte array.
     * @return The decimal equivalent to the entered hexadecimal string, or null.
     */
    @Deprecated
    public static byte[] hexaToBytes(String hexaString) {
        if (hexaString == null) {
            return null;
        }
        byte[] buffer = new byte[hexaString.length() / 2];
        UtilitiesSDK.hexaToBytes(hexaString, buffer, 0);
        return buffer;
    }

    /**
     * @param encrypt       encrypts the data if true, and decrypts the data otherwise
     * @param algo_id       the encryption algorithm ID
     * @param operationMode the desired operation mode
     * @param key         the entered key
     * @param IV          the entered initialization vector
     * @param inputData   the entered input bytes
     * @return the encrypted or decrypted byte array.
     * @throws UtilitiesSDKException if the encryption/decryption fails.
     */
    private static byte[] crypt(boolean encrypt, byte algo_id, byte operationMode, byte[] key, byte[] IV, byte[] inputData)
            throws UtilitiesSDKException {
        return UtilitiesSDKCrypto.cipher(encrypt, algo_id, operationMode, key, IV, inputData);
    }

    /**
     * @param character the character to convert to a byte. The character should be a representation of a hexadecimal
     *                  number (from 0 to F).
     * @return a byte value corresponding to a hexadecimal representation of the entered character.
     */
    @Deprecated
    private static byte hexDigitToByte(char character) {
        byte b;
        if (character < 'a') {
            if (character < 'A') {
                b = (byte) (character - '0');
            } else {
                b = (byte) (character - 'A' + 10);
            }
        } else {
            b = (byte) (character - 'a' + 10);
        }
        return b;
    }

    /**
     * Fills the byte array values with zeroes.
     *
     * @param byteArray The byte array that we want to fill with zeroes.
     */
    @Deprecated
    public static void resetBytesArray(byte[] byteArray) {
        if (byteArray != null) {
            Arrays.fill(byteArray, (byte) 0);
        }
    }

    /*
     * Split 256 bit key array
     */

    // Key part 1
    private static final byte[] keyPart1 = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    // Key part 2
    private static final byte[] keyPart2 = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    // Key part 3
    private static final byte[] keyPart3 = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    // Key part 4
    private static final byte[] keyPart4 = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /*
     * Split 128 bit IV array
     */

    // IV part 1
    private static final byte[] ivPart1 = new byte[] { 0x2d, (byte) 0x91, 0x6b, (byte) 0x88, (byte) 0xc3, 0x24, (byte) 0xfb, (byte) 0xdc };
    // IV part 2
    private static final byte[] ivPart2 = new byte[] { 0x01, (byte) 0x92, (byte) 0xb4, (byte) 0xb8, 0x55, 0x57, 0x35, (byte) 0x82 };

    /**
     * Decrypts a hexadecimal string with the embedded key and IV.
     *
     * @param hexaStringEncrypted The data to decrypt.
     * @return The decrypted data as a <code>String</code>, or null if the decryption fails.
     */
    public static String decryptWithEmbeddedKey(String hexaStringEncrypted) {
        //Rebuild the embedded key
        byte[] key = new byte[256 / 8];

        System.arraycopy(keyPart1, 0, key, 0, keyPart1.length);
        System.arraycopy(keyPart2, 0, key, 8, keyPart2.length);
        System.arraycopy(keyPart3, 0, key, 16, keyPart3.length);
        System.arraycopy(keyPart4, 0, key, 24, keyPart4.length);

        //Rebuild the embedded IV
        byte[] iv = new byte[128 / 8];

        System.arraycopy(ivPart1, 0, iv, 0, ivPart1.length);
        System.arraycopy(ivPart2, 0, iv, 8, ivPart2.length);

        //Decrypt the data with AES (3) in operation mode 4
        UtilitiesSDKCryptoResponse crypto = decrypt((byte) 3, (byte) 4, key, iv, hexaToBytes(hexaStringEncrypted));

        if (crypto.getReturnCode() != 0) {
            return null;
        }

        return new String(crypto.getOutputData(), StandardCharsets.UTF_8);
    }

}
