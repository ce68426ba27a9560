package com.cyvevex.digipass.sdk.utils.securestorage;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Secure storage for settings and other values, persisted in the app's no-backup files directory.
 *
 * Entries are kept encrypted in memory with a random session key. The storage file is encrypted and
 * authenticated with a key derived from the supplied password and iteration count.
 */
public class SecureStorageSDK {
    public final String storageKey;

    public byte[] masterKey;

    /**
     * Keyed by entry key, with values encrypted under masterKey. A key is in at most one of the
     * two maps.
     */
    public Map<String, EncryptedValue> stringEntries;
    public Map<String, EncryptedValue> byteEntries;

    public static String packageName;

    public static final String VERSION = "4.27.1";

    public static final int FILENAME_MAX_LENGTH = 100;
    public static final int STORAGE_KEY_MAX_LENGTH = 100;

    public static final String ENTRY_SEPARATOR;
    public static final String FIELD_SEPARATOR;

    /** Encrypted value together with its IV */
    public class EncryptedValue {
        /**
         * 16 random bytes, generated anew for every encrypted value.
         */
        public byte[] iv;
        public byte[] data;

        public EncryptedValue(byte[] iv, byte[] data) {
            this.iv = iv;
            this.data = data;
        }
    }

    // Key derivation salt parts (placeholder values)
    public final static byte[] SALT_A = new byte[16];

    public final static byte[] SALT_B = new byte[16];

    public final static byte[] SALT_C = new byte[16];

    public final static byte[] SALT_D = new byte[16];

    // HMAC key parts for the legacy file format (placeholder values)
    public final static byte[] LEGACY_KEY_A = new byte[16];
    public final static byte[] LEGACY_KEY_B = new byte[16];
    public final static byte[] LEGACY_KEY_C = new byte[16];
    public final static byte[] LEGACY_KEY_D = new byte[16];

    // Key derivation salt parts for the current file format (placeholder values)
    public final static byte[] WRAP_KEY_A = new byte[16];
    public final static byte[] WRAP_KEY_B = new byte[16];
    public final static byte[] WRAP_KEY_C = new byte[16];
    public final static byte[] WRAP_KEY_D = new byte[16];

    // HMAC key parts for the file authentication (placeholder values)
    public final static byte[] ALT_WRAP_KEY_A = new byte[16];
    public final static byte[] ALT_WRAP_KEY_B = new byte[16];
    public final static byte[] ALT_WRAP_KEY_C = new byte[16];
    public final static byte[] ALT_WRAP_KEY_D = new byte[16];

    public final static String FORMAT_MARKER;
    public final static String LEGACY_MARKER;
    public final static String ALT_MARKER;
    public final static String OTHER_MARKER;
    public final static String DEFAULT_MARKER;

    public final static String FILE_MARKER;

    public final static String FILE_PREFIX = new String(new byte[]{(byte)(86), (byte)(68), (byte)(83), (byte)(95)});

    /**
     * KeyGenParameterSpec and KeyInfo need API 23, so every keystore path checks this first.
     */
    public static boolean SECURE_HARDWARE_SUPPORTED = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;

    public final static String KEYSTORE_PROVIDER;
    public final static String MAC_ALGORITHM;

    static {
        byte[] entrySeparator = new byte[2];
        int[] entrySeparatorCodes = {126, 100};
        for (int index = 0; index < 2; index++) {
            entrySeparator[index] = (byte) (entrySeparatorCodes[index] - 148 - 40);
        }
        ENTRY_SEPARATOR = new String(entrySeparator);

        byte[] fieldSeparator = new byte[2];
        int[] fieldSeparatorCodes = {2, 231};
        for (int index = 0; index < 2; index++) {
            fieldSeparator[index] = (byte) (fieldSeparatorCodes[index] + 186 - 250);
        }
        FIELD_SEPARATOR = new String(fieldSeparator);

        byte[] formatMarker = new byte[4];
        int[] formatMarkerCodes = {74, 73, 72, 70};
        for (int index = 0; index < 4; index++) {
            formatMarker[index] = (byte) ((formatMarkerCodes[index] + index ^ 0x3f) - 245 - 80);
        }
        FORMAT_MARKER = new String(formatMarker);

        byte[] legacyMarker = new byte[4];
        int[] legacyMarkerCodes = {59, 59, 59, 61};
        for (int index = 0; index < 4; index++) {
            legacyMarker[index] = (byte) (legacyMarkerCodes[index] - 11 ^ index ^ index);
        }
        LEGACY_MARKER = new String(legacyMarker);

        byte[] altMarker = new byte[4];
        int[] altMarkerCodes = {23, 24, 25, 29};
        for (int index = 0; index < 4; index++) {
            altMarker[index] = (byte) (altMarkerCodes[index] - index + 67 - 42);
        }
        ALT_MARKER = new String(altMarker);

        byte[] otherMarker = new byte[4];
        int[] otherMarkerCodes = {80, 80, 80, 88};
        for (int index = 0; index < 4; index++) {
            int code = otherMarkerCodes[index];
            otherMarker[index] = (byte) ((((code & 0xff) >> 1 | code << 7) & 0xff) + 8);
        }
        OTHER_MARKER = new String(otherMarker);

        byte[] defaultMarker = new byte[4];
        int[] defaultMarkerCodes = {101, 101, 101, 90};
        for (int index = 0; index < 4; index++) {
            defaultMarker[index] = (byte) ((defaultMarkerCodes[index] ^ 0x44) + 157 ^ 0x8e);
        }
        DEFAULT_MARKER = new String(defaultMarker);

        // Writes always use this marker, so newly written files are read through readFile's
        // default branch: a keystore-aware file key and a MAC keyed from that file key.
        FILE_MARKER = DEFAULT_MARKER;

        byte[] keystoreProvider = new byte[15];
        int[] keystoreProviderCodes = {227, 204, 198, 208, 205, 203, 198, 233, 199, 219, 241, 214, 205, 208, 199};
        for (int index = 0; index < 15; index++) {
            keystoreProvider[index] = (byte) ((keystoreProviderCodes[index] ^ 0x85 ^ 0x27) - index + index);
        }
        KEYSTORE_PROVIDER = new String(keystoreProvider);

        byte[] macAlgorithm = new byte[10];
        int[] macAlgorithmCodes = {9, 205, 108, 204, 234, 169, 232, 39, 167, 231};
        for (int index = 0; index < 10; index++) {
            int code = macAlgorithmCodes[index];
            macAlgorithm[index] = (byte) ((((code & 0xff) >> 5 | code << 3) & 0xff) - index);
        }
        MAC_ALGORITHM = new String(macAlgorithm);
    }

    public static void checkContext(Context context) throws SecureStorageSDKException{
        if (context == null) {
            throw new SecureStorageSDKException(-4306);
        }
    }

    public static byte[] generateRandomBytes(int size) throws SecureStorageSDKException {
        UtilitiesSDKCryptoResponse ucr = UtilitiesSDK.generateRandomByteArray(size);
        if (ucr.getReturnCode() != 0) {
            throwError(ucr.getReturnCode());
        }

        return ucr.getOutputData();
    }

    public static void validateStorageKey(String storageKey) throws SecureStorageSDKException {
        if (storageKey == null) {
            throw new SecureStorageSDKException(-4301);
        } else {
            // '-', '_' and '.' are allowed besides alphanumerics and are replaced only for the
            // character check. Length is checked afterwards, so a bad character (-4303) is
            // reported before a bad length (-4302).
            String valid = storageKey.replace('-', 'x').replace('_', 'x').replace('.', 'x');
            if (!UtilitiesSDK.isAlphanumeric(valid)) {
                throw new SecureStorageSDKException(-4303);
            }

            if (storageKey.length() == 0 || storageKey.length() > STORAGE_KEY_MAX_LENGTH) {
                throw new SecureStorageSDKException(-4302);
            }
        }
    }

    /**
     * Deletes a secure storage instance
     *
     * @param storageKey The storage key used to store the data.
     * @param context The context to access the app.
     *
     * @throws SecureStorageSDKException StorageKeyInvalid if the supplied storage key is not valid.
     * @throws SecureStorageSDKException ContextNullException if the supplied context is null.
     * @throws SecureStorageSDKException GeneralError.
     * @throws SecureStorageSDKException StoreDoesNotExist: The storage file does not exist.
     */
    public static void delete(String storageKey, Context context) throws SecureStorageSDKException {
        try {
            validateStorageKey(storageKey);
            checkContext(context);

            // Existence is checked in the directory listing, so a missing store raises -4304
            // instead of passing silently.
            String fileName = context.getNoBackupFilesDir().getAbsolutePath() + "/" + toFileName(storageKey);
            boolean storeExists = false;
            String fileList[] = context.getNoBackupFilesDir().list();
            if (fileList != null && fileList.length > 0) {
                for (String file : fileList) {
                    if (file.equals(toFileName(storageKey))) {
                        storeExists = true;
                        break;
                    }
                }
            }
            if (!storeExists) {
                throw new SecureStorageSDKException(-4304);
            }
            File file = new File(fileName);
            file.delete();

        } catch (SecureStorageSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Initializes a new secure storage object. If the storage file does not exist, an empty storage is created.
     *
     * @param storageKey The storage key used to store the data.
     * @param password The password used to encrypt the data. A null password is treated as empty.
     * @param iterationCount The iteration count used to encrypt the data. Must be positive.
     * @param context The context to access the app.
     *
     * @throws SecureStorageSDKException StorageKeyInvalid if the supplied storage key is not valid.
     * @throws SecureStorageSDKException ContextNullException if the supplied context is null.
     * @throws SecureStorageSDKException InvalidIterationCount if zero or less is supplied for the iteration count.
     * @throws SecureStorageSDKException GeneralError.
     *
     */
    public SecureStorageSDK(String storageKey, String password, int iterationCount, Context context) throws SecureStorageSDKException {
        try {
            checkContext(context);
            validateStorageKey(storageKey);
            validatePositive(iterationCount);

            // Migration runs before hasStorageFile, so a file still in the old files directory is
            // found and loaded instead of an empty storage being started.
            migrateFile(context, storageKey);

            // Must be set before readFile, because ALT_MARKER files use the package name as their
            // keystore alias.
            packageName = context.getPackageName();

            this.storageKey = storageKey;

            // The session key must exist before readFile, because parseEntries re-encrypts every
            // loaded value with it. It is random per instance and never written out, so an
            // EncryptedValue is only meaningful inside the instance that made it.
            masterKey = generateRandomBytes(32);

            if (hasStorageFile(storageKey, context)) {
                // readFile returns true when the keystore key was mixed into the file key but its
                // KeyInfo could not be read. The entry is then deleted and the file rewritten at
                // once, so write can create a fresh keystore key and store the loaded entries
                // under it.
                if(readFile(password, iterationCount, storageKey, context)) {
                    deleteKeystoreEntry();
                    write(password, iterationCount, context);
                }

            } else {
                // No file is created here; nothing is persisted until write is called.
                stringEntries = new HashMap<String, EncryptedValue>();
                byteEntries = new HashMap<String, EncryptedValue>();
            }
        } catch (SecureStorageSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
        return;
    }

    public static void validatePositive(int iterationCount) throws SecureStorageSDKException {
        if (iterationCount <= 0) {
            throw new SecureStorageSDKException(-4307);
        }
    }

    /**
     * 64 bytes from four 16-byte parts, used as the derivation salt for the current formats. A new
     * array is returned on each call, so callers may zero it.
     */
    public final byte[] buildWrapKey() {
        byte[] wrapKey = new byte[64];
        System.arraycopy(WRAP_KEY_A, 0, wrapKey, 0, WRAP_KEY_A.length);
        System.arraycopy(WRAP_KEY_B, 0, wrapKey, 16, WRAP_KEY_B.length);
        System.arraycopy(WRAP_KEY_C, 0, wrapKey, 32, WRAP_KEY_C.length);
        System.arraycopy(WRAP_KEY_D, 0, wrapKey, 48, WRAP_KEY_D.length);
        return wrapKey;
    }

    /**
     * Same layout as buildWrapKey. Used as the fixed MAC key for ALT_MARKER and OTHER_MARKER files
     * and as the prefix of the hashed MAC key material.
     */
    public final byte[] buildAltWrapKey() {
        byte[] wrapKey = new byte[64];
        System.arraycopy(ALT_WRAP_KEY_A, 0, wrapKey, 0, ALT_WRAP_KEY_A.length);
        System.arraycopy(ALT_WRAP_KEY_B, 0, wrapKey, 16, ALT_WRAP_KEY_B.length);
        System.arraycopy(ALT_WRAP_KEY_C, 0, wrapKey, 32, ALT_WRAP_KEY_C.length);
        System.arraycopy(ALT_WRAP_KEY_D, 0, wrapKey, 48, ALT_WRAP_KEY_D.length);
        return wrapKey;
    }

    /**
     * Entry keys are stricter than storage keys: alphanumeric only, 1 to 100 characters. Null
     * gives -4308, length -4309, characters -4310.
     */
    public static void validateKey(String key) throws SecureStorageSDKException {
        if (key == null) {
            throw new SecureStorageSDKException(-4308);
        }
        if (key.length() > STORAGE_KEY_MAX_LENGTH || key.length() == 0) {
            throw new SecureStorageSDKException(-4309);
        }
        if (!UtilitiesSDK.isAlphanumeric(key)) {
            throw new SecureStorageSDKException(-4310);
        }
    }

    public static void validateValue(String value) throws SecureStorageSDKException {
        if (value == null) {
            throw new SecureStorageSDKException(-4312);
        }

        // String values are written raw between separators, so a value containing either separator
        // would split wrongly when read. Byte values skip this check because writeFile stores them
        // as hex text.
        if(value.contains(ENTRY_SEPARATOR)  || value.contains(FIELD_SEPARATOR)) {
            throw new SecureStorageSDKException(-4314);
        }
    }

    public static String toFileName(String key) {
        return FILE_PREFIX + key;
    }

    /**
     * Crypto library failures all surface as -4300, with the library's return code appended to the
     * message of the cause.
     */
    public static void throwError(int returnCode) throws SecureStorageSDKException {
        byte[] messageBytes = new byte[19];
        int[] messageCodes = {68, 106, 113, 97, 113, 102, 98, 102, 35, 85, 73, 59, 39, 99, 119, 120, 122, 94, 35};
        for (int index = 0; index < 19; index++) {
            messageBytes[index] = (byte) (messageCodes[index] + 5 ^ index);
        }
        throw new SecureStorageSDKException(-4300, new Throwable(new StringBuilder(new String(messageBytes)).append(returnCode).toString()));
    }

    public static boolean hasStorageFile(String storageKey, Context context) throws Exception {
        File[] files = context.getNoBackupFilesDir().listFiles();
        if(files == null || files.length == 0) {
            return false;
        }
        for (File file : files) {
            // A file shorter than a marker counts as absent, so the constructor starts an empty
            // storage rather than failing in readFile.
            if (file.exists() && file.getName().equals(toFileName(storageKey)) && file.length() >= FORMAT_MARKER.length()) {
                return true;
            }
        }
        return false;
    }

    /** Moves a storage file from the files directory to the no-backup files directory. */
    public final void migrateFile(Context context, String storageKey) {
        // Does nothing unless the old files directory holds a file for this storage key. Such a
        // file is moved into the no-backup directory, where all other methods look.
        String fileList[] = context.fileList();
        boolean oldFileExists = false;
        for (String file : fileList) {
            if (file.equals(toFileName(storageKey))) {
                String sourceFile = context.getFilesDir().getAbsolutePath() + "/" + toFileName(storageKey);
                File oldFile = new File(sourceFile);
                if (oldFile.exists()) {
                    oldFileExists = true;
                }
                break;
            }
        }
        if (oldFileExists) {
            String targetFile = context.getNoBackupFilesDir().getAbsolutePath() + "/" + toFileName(storageKey);
            String sourceFile = context.getFilesDir().getAbsolutePath() + "/" + toFileName(storageKey);
            File oldFile = new File(sourceFile);
            File newFile = new File(targetFile);
            oldFile.renameTo(newFile);
        }
    }

    /**
     * The alias is the hex of a hash over the storage key plus a fixed suffix. Each storage key
     * therefore has its own keystore entry, and the same storage key always maps to the same
     * alias.
     */
    public final String getKeyAlias() throws SecureStorageSDKException {
        UtilitiesSDKCryptoResponse ucr = UtilitiesSDK.hash((byte) 3, ((storageKey + "329D2D6C").getBytes()));
        if (ucr.getReturnCode() != 0) {
            throwError(ucr.getReturnCode());
        }

        return UtilitiesSDK.bytesToHexa(ucr.getOutputData());
    }

    public final boolean hasHardwareKey() throws SecureStorageSDKException {
        // Below API 23 the keystore is not queried at all.
        if (SECURE_HARDWARE_SUPPORTED) {
            return hardwareKeyExists(false);
        }
        return false;
    }

    public final void deleteKeystoreEntry() throws SecureStorageSDKException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            if (keyStore.containsAlias(getKeyAlias())) {
                keyStore.deleteEntry(getKeyAlias());
            }
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Derives the file key from the password with a salt built from four parts.
     *
     * @return true if a keystore key was applied but its key info could not be read
     */
    public final boolean deriveKeyFromParts(String password, int iterations, byte[] saltA, byte[] saltB, byte[] saltC, byte[] saltD, byte[] key)
            throws Exception {
        // The salt is four 16-byte parts at offsets 0, 16, 32 and 48, 64 bytes in all. The
        // keystore key is never mixed in, so this always returns false.
        byte[] salt = new byte[64];
        System.arraycopy(saltA, 0, salt, 0, saltA.length);
        System.arraycopy(saltB, 0, salt, 16, saltB.length);
        System.arraycopy(saltC, 0, salt, 32, saltC.length);
        System.arraycopy(saltD, 0, salt, 48, saltD.length);

        return deriveKeyAndCheckHardware(password, iterations, salt, false, false, key);
    }

    /**
     * Derives the file key from the password into {@code key}. When {@code alternativeValidation} is set, the derived
     * key is additionally passed through an HMAC with the keystore key.
     *
     * @return true if a keystore key was applied but its key info could not be read
     */
    public final boolean deriveKeyAndCheckHardware(String password, int iterations, byte[] salt, boolean alternativeValidation, boolean usePackageName,
                                              byte[] key) throws Exception {
        byte[] derivedKey;
        boolean keyInfoUnavailable = false;

        byte[] pass;
        if (password == null) {
            pass = new byte[] {};
        } else {
            pass = password.getBytes();
        }

        // Password-based derivation of 32 bytes with the given salt and iteration count. A null
        // password derives from an empty byte array. The password bytes are zeroed right after.
        UtilitiesSDKCryptoResponse ucr = UtilitiesSDK.deriveKey((byte) 3, pass, salt, iterations, 32);
        UtilitiesSDK.resetBytesArray(pass);

        if (ucr.getReturnCode() != 0) {
            throwError(ucr.getReturnCode());
        }
        derivedKey = ucr.getOutputData();
        // key is the caller's buffer, filled in place, and must hold at least 32 bytes.
        System.arraycopy(derivedKey, 0, key, 0, 32);

        // Callers enable this only after checking that the chosen alias exists in the keystore.
        if (alternativeValidation) {
            derivedKey = new byte[32];
            SecretKey secretKey = null;
            try {
                KeyStore keyStore;
                String provider = KEYSTORE_PROVIDER;
                keyStore = KeyStore.getInstance(provider);
                keyStore.load(null);

                String alias = usePackageName ? packageName : getKeyAlias();

                if (keyStore.containsAlias(alias)) {
                    secretKey = (SecretKey) keyStore.getKey(alias, null);

                    Mac mac = Mac.getInstance(MAC_ALGORITHM);
                    mac.init(secretKey);
                    // The file key becomes the first 32 bytes of the keystore-held HMAC over the
                    // password-derived key, so decrypting the file also needs that keystore entry.
                    System.arraycopy(mac.doFinal(key), 0, derivedKey, 0, 32);
                    // Set on use and cleared below once KeyInfo can be read, so a true return
                    // means the keystore key was used but its KeyInfo lookup failed.
                    keyInfoUnavailable = true;
                }
            } catch (UnrecoverableKeyException e) {
                // A key that exists but cannot be loaded gets its own code, -4317, separate from
                // general errors.
                throw new SecureStorageSDKException(-4317);
            } catch (Exception e) {
                throw new SecureStorageSDKException(-4300, e);
            }

            if (keyInfoUnavailable) {
                // The result is only reported when the key info of the keystore key cannot be read
                try {
                    SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), KEYSTORE_PROVIDER);
                    KeyInfo keyInfo;
                    keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
                    // The lookup only proves that KeyInfo can be read; its result is not used.
                    keyInfo.isInsideSecureHardware();
                    keyInfoUnavailable = false;
                } catch (Exception e) {
                }
            }
            System.arraycopy(derivedKey, 0, key, 0, 32);
        }

        return keyInfoUnavailable;
    }

    /**
     * Returns a list of all the stored entries.
     *
     * @return the map of all stored entries.
     *
     * @throws SecureStorageSDKException GeneralError: An error occurred.
     */
    public Map<String, Object> getAll() throws SecureStorageSDKException {
        try {
            HashMap result = new HashMap<String, Object>();
            for (Map.Entry<String, EncryptedValue> stringEntry: stringEntries.entrySet()) {
                byte[] bytes = decryptValue(stringEntry.getValue());
                // Strings are rebuilt with the platform default charset, the same one putString
                // used to encode them.
                result.put(stringEntry.getKey(), new String(bytes));
            }
            for (Map.Entry<String, EncryptedValue> byteEntry: byteEntries.entrySet()) {
                byte[] bytes = decryptValue(byteEntry.getValue());
                result.put(byteEntry.getKey(), bytes);
            }
            return result;
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Retrieves the byte array for the given key from the storage.
     *
     * @param key the key used to retrieve the item from the storage.
     *
     * @return the byte array with the given key from the store.
     *
     * @throws SecureStorageSDKException GeneralError: An error occurred.
     * @throws SecureStorageSDKException StringValueTypeError: The key does not mach a byte array.
     * @throws SecureStorageSDKException KeyNotFound: The given key was not found.
     * @throws SecureStorageSDKException KeyInvalid: The given key is invalid.
     */
    public byte[] getBytes(String key) throws SecureStorageSDKException {
        try {
            validateKey(key);
            // A key held as a string is a type mismatch (-4315), reported before not-found
            // (-4311).
            if (stringEntries.containsKey(key)) {
                throw new SecureStorageSDKException(-4315);
            } else if (byteEntries.containsKey(key)) {
                return decryptValue(byteEntries.get(key));
            } else {
                throw new SecureStorageSDKException(-4311);
            }
        } catch (SecureStorageSDKException e) {
            throw e;
        }catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Retrieves the String value for the given key from the storage.
     *
     * @param key the key used to retrieve the item from the storage.
     *
     * @return the string value with the given key from the store.
     *
     * @throws SecureStorageSDKException GeneralError: An error occurred.
     * @throws SecureStorageSDKException ByteArrayValueTypeError: The key does not match a string value.
     * @throws SecureStorageSDKException KeyNotFound: The given key was not found.
     * @throws SecureStorageSDKException KeyInvalid: The given key is invalid.
     */
    public String getString(String key) throws SecureStorageSDKException {
        try {
            validateKey(key);
            if (byteEntries.containsKey(key)) {
                throw new SecureStorageSDKException(-4315);
            } else if (stringEntries.containsKey(key)) {
                byte[] bytes = decryptValue(stringEntries.get(key));

                return (new String(bytes));
            } else {
                throw new SecureStorageSDKException(-4311);
            }
        } catch (SecureStorageSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Inserts the given byte value with the given key in the store.
     *
     * @param key the key used to store value in the storage.
     * @param value the byte array for the given key to be stored.
     *
     * @throws SecureStorageSDKException GeneralError: An error occurred.
     * @throws SecureStorageSDKException KeyInvalid: The given key is not valid.
     * @throws SecureStorageSDKException ValueInvalid: The byte array is null.
     */
    public void putBytes(String key, byte[] value) throws SecureStorageSDKException {
        try {
            validateKey(key);
            if (value == null) {
                throw new SecureStorageSDKException(-4312);
            }
            // A key lives in at most one of the two maps. Removing it from the other map means a
            // key overwritten with a new type is not reported as a type mismatch.
            if (stringEntries.containsKey(key)) {
                stringEntries.remove(key);
            }
            EncryptedValue encryptedValue = encryptValue(value);
            byteEntries.put(key, encryptedValue);
        } catch (SecureStorageSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    public final EncryptedValue encryptValue(byte[] value) throws SecureStorageSDKException {
        // A fresh random IV for every value, so equal values never share ciphertext in memory.
        byte[] iv = generateRandomBytes(16);

        UtilitiesSDKCryptoResponse ucr = UtilitiesSDK.encrypt((byte) 3, (byte) 4, masterKey, iv, value);

        if (ucr.getReturnCode() != 0) {
            throwError(ucr.getReturnCode());
        }

        return  new EncryptedValue(iv, ucr.getOutputData());
    }

    public final byte[] decryptValue(EncryptedValue entry) throws SecureStorageSDKException {
        UtilitiesSDKCryptoResponse ucr = UtilitiesSDK.decrypt((byte) 3, (byte) 4, masterKey, entry.iv, entry.data);

        if (ucr.getReturnCode() != 0) {
            throwError(ucr.getReturnCode());
        }

        byte[] result = ucr.getOutputData();

        // A null result is returned as an empty array, so callers never receive null.
        if (result == null) {
            result = new byte[]{};
        }

        return result;
    }

    /**
     * Inserts the given String value with the given key in the store.
     *
     * @param key the key used to store value in the storage.
     * @param value the String value for the given key to be stored.
     *
     * @throws SecureStorageSDKException GeneralError: An error occurred.
     * @throws SecureStorageSDKException StringValueCharacterSetError: The String value contains a separator sequence that is not supported.
     * @throws SecureStorageSDKException KeyInvalid: The given key is not valid.
     * @throws SecureStorageSDKException ValueInvalid: The String value is null.
     */
    public void putString(String key, String value) throws SecureStorageSDKException {
        try {
            validateKey(key);
            validateValue(value);

            if (byteEntries.containsKey(key)) {
                byteEntries.remove(key);
            }

            EncryptedValue encryptedValue = encryptValue(value.getBytes());
            stringEntries.put(key, encryptedValue);
        } catch (SecureStorageSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Removes the given key from the storage.
     *
     * @param key the key to remove.
     *
     * @throws SecureStorageSDKException GeneralError: An error occurred.
     * @throws SecureStorageSDKException KeyNotFound: The key is not found in the storage.
     * @throws SecureStorageSDKException KeyInvalid: The key is invalid.
     */
    public void remove(String key) throws SecureStorageSDKException {
        try {
            validateKey(key);
            if (stringEntries.containsKey(key)) {
                stringEntries.remove(key);
            }  else if (byteEntries.containsKey(key)) {
                byteEntries.remove(key);
            } else {
                throw new SecureStorageSDKException(-4311);
            }
        } catch (SecureStorageSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Erases the content of the secure storage object. Use the method write() to apply the modifications to the object contained in this instance.
     *
     * @throws SecureStorageSDKException GeneralError: An error occurred.
     */
    public void clear() throws SecureStorageSDKException {
        try {
            // Only the in-memory maps are emptied; the file keeps its content until write is
            // called.
            stringEntries.clear();
            byteEntries.clear();
            } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Returns the number of entries in this storage.
     *
     * @return the number of entries in this storage.
     *
     * @throws SecureStorageSDKException GeneralError: An error occurred.
     */
    public int size() throws SecureStorageSDKException {
        try {
            // The two counts never overlap, because the put methods remove a key from the other
            // map.
            return stringEntries.size() + byteEntries.size();
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * Indicates if the secure storage contains the given key.
     *
     * @param key the key whose presence in the secure storage is to be tested.
     *
     * @return true if this secure storage contains the key, false otherwise.
     *
     * @throws SecureStorageSDKException GeneralError: An error occurred.
     * @throws SecureStorageSDKException KeyInvalid: The key is not valid.
     */
    public boolean contains(String key) throws SecureStorageSDKException {
        try {
            validateKey(key);
            return (stringEntries.containsKey(key) || byteEntries.containsKey(key));
        } catch (SecureStorageSDKException e){
            throw e;
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    public static UtilitiesSDKCryptoResponse decryptFileContent(String fileContent, byte[] keyBytes) {
        // Layout after the 4-character marker: 32 hex characters of IV (16 bytes), then hex
        // ciphertext up to the last 64 characters, which hold the MAC. For example, a
        // 500-character file gives IV text at 4..36 and ciphertext text at 36..436.
        String ivStr = fileContent.substring(4, 36);
        String encryptedData = fileContent.substring(36, fileContent.length() - 64);
        UtilitiesSDKCryptoResponse ucr = UtilitiesSDK.decrypt((byte) 3, (byte) 3, keyBytes, UtilitiesSDK.hexaToBytes(ivStr), UtilitiesSDK.hexaToBytes(encryptedData));

        // The key is zeroed here, so callers must finish every other use of it before this call.
        UtilitiesSDK.resetBytesArray(keyBytes);

        return ucr;
    }

    public final void parseEntries(byte[] storeData) throws SecureStorageSDKException {
        try {
            stringEntries = new HashMap<String, EncryptedValue>();
            byteEntries = new HashMap<String, EncryptedValue>();

            // Both the data and the separators are read as ISO-8859-1, one char per byte, so the
            // split matches whole bytes only.
            String separator = Pattern.quote(new String(ENTRY_SEPARATOR.getBytes(), StandardCharsets.ISO_8859_1));
            String decrypted = new String(storeData, StandardCharsets.ISO_8859_1);
            String[] entries = decrypted.split(separator);

            // Empty plaintext, as written for a storage with no entries, splits into one empty
            // string and leaves both maps empty.
            if (entries.length == 1 && entries[0].length() == 0) {
                return;
            }

            for (String entry : entries) {
                String[] items = entry.split(Pattern.quote(new String(FIELD_SEPARATOR.getBytes(), StandardCharsets.ISO_8859_1)));
                // Any entry without exactly three fields makes the whole file invalid (-4305).
                if (items.length != 3) {
                    throw new SecureStorageSDKException(-4305);
                }
                byte[] keyBytes = items[0].getBytes(StandardCharsets.ISO_8859_1);
                byte[] valueBytes = items[1].getBytes(StandardCharsets.ISO_8859_1);
                String stringFlag = new String(items[2].getBytes(StandardCharsets.ISO_8859_1));

                // Flag "0" marks a string value stored as raw bytes. Any other flag is treated as
                // a byte value.
                if("0".equals(stringFlag)) {
                    EncryptedValue encryptedValue = encryptValue(valueBytes);
                    stringEntries.put(new String(keyBytes), encryptedValue);
                } else {
                    // Byte values are stored as hex text
                    EncryptedValue encryptedValue = encryptValue(UtilitiesSDK.hexaToBytes(new String(valueBytes)));
                    byteEntries.put(new String(keyBytes), encryptedValue);
                }

                UtilitiesSDK.resetBytesArray(keyBytes);
                UtilitiesSDK.resetBytesArray(valueBytes);
            }
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4305);
        } finally {
            // The decrypted plaintext is zeroed whether or not parsing succeeds.
            UtilitiesSDK.resetBytesArray(storeData);
        }
    }

    public final String hmacHex(byte[] message, byte[] keyBytes) throws SecureStorageSDKException {
        UtilitiesSDKCryptoResponse ucr = UtilitiesSDK.hmac((byte) 3, message, keyBytes);
        if (ucr.getReturnCode() != 0) {
            throwError(ucr.getReturnCode());
        }
        byte[] digest = ucr.getOutputData();
        return UtilitiesSDK.bytesToHexa(digest);
    }

    /** Computes the file HMAC with a key hashed from the fixed key and the file key. */
    public final String computeFileMac(byte[] encryptedPayload, byte[] fileKey) throws Exception {
        byte[] wrapKey = buildAltWrapKey();
        byte[] macKey = null;
        byte[] material = null;
        try {
            ByteArrayOutputStream macMaterial = new ByteArrayOutputStream();
            macMaterial.write(wrapKey);
            macMaterial.write(fileKey);
            material = macMaterial.toByteArray();
            UtilitiesSDKCryptoResponse ucr = UtilitiesSDK.hash((byte) 3, material);
            if (ucr.getReturnCode() != 0) {
                throwError(ucr.getReturnCode());
            }
            macKey = ucr.getOutputData();
            return hmacHex(encryptedPayload, macKey);
        } finally {
            UtilitiesSDK.resetBytesArray(wrapKey);
            UtilitiesSDK.resetBytesArray(macKey);
            UtilitiesSDK.resetBytesArray(material);
        }
    }

    /**
     * Writes the entries to the storage file as marker, hex IV, hex ciphertext and a 64 character hex HMAC.
     */
    public final void writeFile(byte[] fileKey, Context context) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] dataBytes;

        try {
            boolean firstEntry = true;
            Set<Map.Entry<String, EncryptedValue>> entrySet = stringEntries.entrySet();
            for (Map.Entry<String, EncryptedValue> aStringEntryEntry : entrySet) {
                String key = aStringEntryEntry.getKey();
                byte[] value = decryptValue(aStringEntryEntry.getValue());
                if(!firstEntry) {
                    outputStream.write(ENTRY_SEPARATOR.getBytes());
                } else {
                    firstEntry = false;
                }
                // Entry layout: key, FIELD_SEPARATOR, value, FIELD_SEPARATOR, then the type flag,
                // "0" for strings. Entries are joined by ENTRY_SEPARATOR, and parseEntries expects
                // exactly three fields per entry. String values are written raw, which is why
                // validateValue rejects both separators.
                outputStream.write(key.getBytes());
                outputStream.write(FIELD_SEPARATOR.getBytes());
                outputStream.write(value);
                outputStream.write(FIELD_SEPARATOR.getBytes());
                outputStream.write("0".getBytes());
            }

            entrySet = byteEntries.entrySet();
            for (Map.Entry<String, EncryptedValue> aStringEntryEntry : entrySet) {
                String key = aStringEntryEntry.getKey();
                byte[] value = decryptValue(aStringEntryEntry.getValue());
                if(!firstEntry) {
                    outputStream.write(ENTRY_SEPARATOR.getBytes());
                } else {
                    firstEntry = false;
                }
                outputStream.write(key.getBytes());
                outputStream.write(FIELD_SEPARATOR.getBytes());
                // Byte values are written as hex text with flag "1"; parseEntries hex-decodes them
                // back.
                outputStream.write(UtilitiesSDK.bytesToHexa(value).getBytes());
                outputStream.write(FIELD_SEPARATOR.getBytes());
                outputStream.write("1".getBytes());
            }

            dataBytes = outputStream.toByteArray();
            outputStream.flush();

        } catch (IOException e) {
            // The stream is in memory, so an IOException here is unexpected. It becomes -4300
            // without a cause.
            throw new SecureStorageSDKException(-4300);
        }

        byte[] iv = generateRandomBytes(16);

        UtilitiesSDKCryptoResponse ucr = UtilitiesSDK.encrypt((byte) 3, (byte) 3, fileKey, iv, dataBytes);
        // The plaintext serialization is zeroed as soon as it has been encrypted.
        UtilitiesSDK.resetBytesArray(dataBytes);

        if (ucr.getReturnCode() != 0) {
            throwError(ucr.getReturnCode());
        }

        String encryptedIv = UtilitiesSDK.bytesToHexa(iv);
        String encryptedData = UtilitiesSDK.bytesToHexa(ucr.getOutputData());

        // The MAC covers the marker, IV text and ciphertext text after hex decoding. readFile
        // decodes the same prefix the same way, so this string and that check must change
        // together.
        String macInput = FILE_MARKER + encryptedIv + encryptedData;
        String mac = computeFileMac(UtilitiesSDK.hexaToBytes(macInput), fileKey);
        String fileData = macInput + mac;

        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(context.getNoBackupFilesDir(), toFileName(storageKey));
            fileOutputStream = new FileOutputStream(file);
            // FileOutputStream truncates, so the file is replaced as a whole. The sync before
            // close forces the data to disk before write returns.
            fileOutputStream.write(fileData.getBytes());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.getFD().sync();
                } catch (IOException e) {
                    throw e;
                } finally {
                    fileOutputStream.close();
                }
            }
        }
    }

    /**
     * Reads and decrypts the storage file according to its format marker.
     *
     * @return true if a keystore key was applied but its key info could not be read
     */
    public final boolean readFile(String password, int iterationCount, String storageKey, Context context) throws Exception {
        boolean needsMigration;
        String fileContent;

        FileInputStream fileInputStream = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            File file = new File(context.getNoBackupFilesDir(), toFileName(storageKey));
            fileInputStream = new FileInputStream(file);
            while ((length = fileInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            fileContent = new String(outputStream.toByteArray());
        } catch (Exception e) {
            // Read failures are reported as invalid storage (-4305) rather than -4300.
            throw new SecureStorageSDKException(-4305, e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    throw e;
                }
            }
        }

        String format = fileContent.substring(0, 4);
        UtilitiesSDKCryptoResponse ucr;

        // Files with this marker have no trailing MAC field and no separate IV text. Everything
        // after the 4-character marker is hex ciphertext, decrypted with a null IV.
        if (format.equals(FORMAT_MARKER)) {
            byte[] key = new byte[32];
            // deriveKeyFromParts never uses the keystore key, so needsMigration is false for this
            // format and for the legacy one.
            needsMigration = deriveKeyFromParts(password, iterationCount, SALT_A, SALT_B, SALT_C, SALT_D, key);

            String dataToAuthenticate = fileContent.substring(4);
            ucr = UtilitiesSDK.decrypt((byte) 3, (byte) 3,
                    key, null, UtilitiesSDK.hexaToBytes(dataToAuthenticate));
            UtilitiesSDK.resetBytesArray(key);
        } else {
            byte[] keyBytes;
            String dataToAuthenticateMAC;
            String expectedMost;

            // Every format except FORMAT_MARKER ends with a 64-character hex MAC. The MAC covers
            // the hex-decoded text before it, marker included, the same way writeFile computes it.
            // Content shorter than 68 characters makes substring throw, which the constructor
            // reports as -4300.
            dataToAuthenticateMAC = fileContent.substring(0, fileContent.length() - 64);
            byte[] messageBytes = UtilitiesSDK.hexaToBytes(dataToAuthenticateMAC);
            if (format.equals(LEGACY_MARKER)) {
                keyBytes = new byte[32];
                // Legacy files use the same salt as FORMAT_MARKER files but are authenticated with
                // the fixed legacy MAC key.
                needsMigration = deriveKeyFromParts(password, iterationCount, SALT_A, SALT_B, SALT_C, SALT_D, keyBytes);

                byte[] legacyMac = new byte[64];
                System.arraycopy(LEGACY_KEY_A, 0, legacyMac, 0, LEGACY_KEY_A.length);
                System.arraycopy(LEGACY_KEY_B, 0, legacyMac, 16, LEGACY_KEY_B.length);
                System.arraycopy(LEGACY_KEY_C, 0, legacyMac, 32, LEGACY_KEY_C.length);
                System.arraycopy(LEGACY_KEY_D, 0, legacyMac, 48, LEGACY_KEY_D.length);
                expectedMost = hmacHex(messageBytes, legacyMac);
                UtilitiesSDK.resetBytesArray(legacyMac);
            } else {
                byte[] wrapKey = buildWrapKey();
                keyBytes = new byte[32];
                // The keystore key is mixed in only if its alias exists. ALT_MARKER files look
                // under the package name, all others under getKeyAlias. The writer made the same
                // choice, so a different choice here gives a different key and the MAC or
                // decryption fails.
                boolean alternativeValidation = (SECURE_HARDWARE_SUPPORTED && hardwareKeyExists(format.equals(ALT_MARKER)));
                needsMigration = deriveKeyAndCheckHardware(password, iterationCount, wrapKey, alternativeValidation, format.equals(ALT_MARKER), keyBytes);

                // ALT_MARKER and OTHER_MARKER files are authenticated with the fixed alternative
                // key, independent of the password.
                if (format.equals(ALT_MARKER) || format.equals(OTHER_MARKER)) {
                    byte[] altMacKey = buildAltWrapKey();
                    try {
                        expectedMost = hmacHex(messageBytes, altMacKey);
                    } finally {
                        UtilitiesSDK.resetBytesArray(altMacKey);
                    }
                } else {
                    // For the current format the MAC key depends on the file key, so a wrong
                    // password or keystore key fails the comparison below with -4316. This must
                    // run before decryptFileContent, which zeroes keyBytes.
                    expectedMost = computeFileMac(messageBytes, keyBytes);
                }

                UtilitiesSDK.resetBytesArray(wrapKey);
            }

            dataToAuthenticateMAC = fileContent.substring(fileContent.length() - 64, fileContent.length());

            // A mismatch rejects the file with -4316 before any decryption.
            if (!expectedMost.equals(dataToAuthenticateMAC)) {
                throw new SecureStorageSDKException(-4316);
            }

            // decryptFileContent zeroes keyBytes, so nothing after this call may use them.
            ucr = decryptFileContent(fileContent, keyBytes);
        }

        if (ucr.getReturnCode() != 0) {
            throwError(ucr.getReturnCode());
        }

        try {
            parseEntries(ucr.getOutputData());
        } catch (SecureStorageSDKException e) {
            // Only ALT_MARKER files get a second attempt. Their MAC was checked with the fixed
            // alternative key, so a wrong keystore-mixed file key passes authentication and only
            // shows up as unparsable plaintext (-4305). The retry uses the password-only key and
            // does not repeat the MAC check, which does not depend on the file key for this
            // format.
            if (e.getErrorCode() == -4305 && format.equals(ALT_MARKER)) {
                // Retry without the keystore key
                byte[] wrapKey = buildWrapKey();
                byte[] key = new byte[32];
                needsMigration = deriveKeyAndCheckHardware(password, iterationCount, wrapKey, false, false, key);
                UtilitiesSDK.resetBytesArray(wrapKey);
                ucr = decryptFileContent(fileContent, key);
                if (ucr.getReturnCode() != 0) {
                    throwError(ucr.getReturnCode());
                }
                parseEntries(ucr.getOutputData());
            } else {
                throw e;
            }
        }

        // Tells the constructor whether to drop the keystore entry and rewrite the file.
        return needsMigration;
    }

    public final void createHardwareKey() throws SecureStorageSDKException {
        try {
            // HMAC-SHA256 key of 512 bits for signing, with no user authentication, so it can be
            // used without prompting. Any failure becomes -4300 without a cause.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(getKeyAlias(), KeyProperties.PURPOSE_SIGN);
            builder.setKeySize(512);
            builder.setUserAuthenticationRequired(false);
            KeyGenParameterSpec params = builder.build();
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KEYSTORE_PROVIDER);
            keyGenerator.init(params);
            keyGenerator.generateKey();
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300);
        }
    }

    /**
     * Any keystore error counts as no key, which makes callers use the password-only key.
     */
    public final boolean hardwareKeyExists(boolean useClientPackageAsKey) throws SecureStorageSDKException {
        KeyStore keyStore;
        String alias;

        alias = useClientPackageAsKey ? packageName : getKeyAlias();

        try {
            keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Writes the content of this storage to its file, encrypted with a key derived from the given password.
     *
     * @param password The password used to encrypt the data. A null password is treated as empty.
     * @param iterationCount The iteration count used to encrypt the data. Must be positive.
     * @param context The context to access the app.
     *
     * @throws SecureStorageSDKException GeneralError: An error occurred.
     */
    public void write(String password, int iterationCount, Context context) throws SecureStorageSDKException {
        byte[] key = null;
        byte[] wrapKey = null;
        try {
            checkContext(context);
            // Same rule and code (-4307) as validatePositive.
            if (iterationCount <= 0) {
                throw new SecureStorageSDKException(-4307);
            }

            // A keystore key is created only when the keystore reports secure hardware and no key
            // exists yet. An existing key is reused, so files already written with it keep the
            // same file key.
            boolean hardwareBacked = isProtectedBySecureHardware() && !hardwareKeyExists(false);

            if (hardwareBacked) {
                createHardwareKey();
            }

            wrapKey = buildWrapKey();
            key = new byte[32];

            try {
                // A true result means the keystore key was applied but its KeyInfo could not be
                // read. The key is then recreated and the derivation repeated, and the second
                // result is not checked again.
                boolean reEncryptionNeeded = deriveKeyAndCheckHardware(password, iterationCount, wrapKey, hasHardwareKey(), false, key);
                if (reEncryptionNeeded) {
                    deleteKeystoreEntry();
                    createHardwareKey();
                    deriveKeyAndCheckHardware(password, iterationCount, wrapKey, hasHardwareKey(), false, key);
                }
            } catch (Exception e) {
                // Fall back to a key without the keystore key
                deleteKeystoreEntry();
                // The entry is deleted first because readFile mixes in the keystore key whenever
                // the alias exists. A file written with the password-only key would otherwise be
                // read with the wrong key.
                deriveKeyAndCheckHardware(password, iterationCount, wrapKey, false, false, key);
            }

            writeFile(key, context);
        } catch (SecureStorageSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new SecureStorageSDKException(-4300, e);
        } finally {
            UtilitiesSDK.resetBytesArray(key);
            UtilitiesSDK.resetBytesArray(wrapKey);
        }
    }

    /**
     * Indicates if keystore keys are kept inside secure hardware, by generating and deleting a temporary key.
     * The hardware secured storage is only available for Android 6.0 or newer.
     *
     * @return true if the temporary key is stored inside a secure hardware.
     */
    @Deprecated
    public static boolean isProtectedBySecureHardware() {
        // Probes with a throwaway key under a random 64-hex-character alias, so this storage's own
        // key is not touched. Any failure yields false.
        if (SECURE_HARDWARE_SUPPORTED) {
            try {
                String alias = UtilitiesSDK.bytesToHexa(generateRandomBytes(32));
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN);
                builder.setKeySize(512);
                builder.setUserAuthenticationRequired(false);
                KeyGenParameterSpec params = builder.build();
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KEYSTORE_PROVIDER);
                keyGenerator.init(params);
                SecretKey secretKey = keyGenerator.generateKey();
                SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), KEYSTORE_PROVIDER);
                KeyInfo keyInfo;
                keyInfo = (KeyInfo) factory.getKeySpec( secretKey, KeyInfo.class);

                boolean hardwareBacked = keyInfo.isInsideSecureHardware();

                KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                keyStore.load(null);
                keyStore.deleteEntry(alias);

                return hardwareBacked;

            } catch (Exception e)  {
            }
        }

        return false;
    }

    public boolean isSecureHardwareProtected() {
        if (SECURE_HARDWARE_SUPPORTED) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                keyStore.load(null);
                // When no entry exists, getKey returns null and the next line throws, so a missing
                // key reads as false.
                SecretKey secretKey = (SecretKey) keyStore.getKey(getKeyAlias(), null);
                SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), KEYSTORE_PROVIDER);
                KeyInfo keyInfo;
                keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
                return keyInfo.isInsideSecureHardware();
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Factory method that initializes a new secure storage object. If the storage file does not exist, an empty storage is created.
     *
     * @param storageKey The storage key used to store the data.
     * @param password The password used to encrypt the data. A null password is treated as empty.
     * @param iterationCount The iteration count used to encrypt the data. Must be positive.
     * @param context The context to access the app.
     *
     * @return a SecureStorage object.
     *
     * @throws SecureStorageSDKException StorageKeyInvalid if the supplied storage key is not valid.
     * @throws SecureStorageSDKException ContextNullException if the supplied context is null.
     * @throws SecureStorageSDKException InvalidIterationCount if zero or less is supplied for the iteration count.
     * @throws SecureStorageSDKException GeneralError.
     *
     */
    public static SecureStorageSDK init(String storageKey, String password, int iterationCount, Context context) throws SecureStorageSDKException {
        return new SecureStorageSDK(storageKey, password, iterationCount, context);
    }
}
