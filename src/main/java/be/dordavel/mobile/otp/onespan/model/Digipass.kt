/*
 * Keeps one device's authenticator state (a static and a dynamic vector) in SecureStorage and
 * passes it through DigipassSDK and DSAPPClient for activation, one-time responses, signatures and
 * secure channel messages. Setup starts with the SRP exchange, whose fields are shared and must be
 * filled in order: generateEphemeralKey, then generateSRPSessionKey, then
 * verifySRPServerEvidenceMessage and decryptSRPData. Then activateLicense stores the first
 * vectors, and activateInstance uses a password stored earlier through savePassword. Most vector
 * operations rebuild the fingerprint from dynamicSalt, read both vectors, call the SDK, turn a
 * nonzero returnCode into OTPModuleException and, where the SDK returns a new dynamic vector, save
 * and persist it.
 */
package be.dordavel.mobile.otp.onespan.model

import android.content.Context
import android.util.Log

import be.dordavel.mobile.otp.onespan.exception.OTPModuleException
import be.dordavel.mobile.otp.onespan.util.DigipassUtil

import com.cyvevex.digipass.sdk.DigipassSDK
import com.cyvevex.digipass.sdk.models.SecureChannelMessage
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK
import com.cyvevex.dsapp.client.DSAPPClient
import com.cyvevex.dsapp.client.exceptions.DSAPPException
import com.cyvevex.dsapp.client.responses.SRPClientEphemeralKeyResponse
import com.cyvevex.dsapp.client.responses.SRPSessionKeyResponse

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * The constructor opens the storage at once, so a Digipass can only be built once the device
 * fingerprint can be made. Every failure in this class is logged and rethrown as a plain
 * OTPModuleException, and the SDK error code only appears in the log.
 */
class Digipass @Throws(OTPModuleException::class) constructor(
    context: Context?,
    private val staticVectorInput: String,
    private val dynamicSalt: String,
    fileName: String?) {
    /**
     * Assigned only in init, from the fingerprint of that moment; every vector and the stored
     * password go through this instance.
     */
    private var secureStorage: SecureStorage
    /**
     * Filled by generateEphemeralKey and read again by generateSRPSessionKey, so both calls must
     * run on the same instance.
     */
    private var activationUserPassword: String? = null
    /**
     * This key pair is written only by generateEphemeralKey. Until then it is null, and the SRP
     * calls that follow receive null.
     */
    private var clientEphemeralPrivateKey: String? = null
    private var clientEphemeralPublicKey: String? = null
    /**
     * Set by generateSRPSessionKey and used by verifySRPServerEvidenceMessage.
     */
    private var clientEvidenceMessage: String? = null
    /**
     * This session key comes from generateSRPSessionKey and is the key decryptSRPData decrypts
     * with.
     */
    private var clientSessionKey: String? = null
    private var registrationUserId: String? = null

    companion object {
        /**
         * The storage keys of the password and of the two vectors share one SecureStorage, so each
         * must stay distinct.
         */
        private const val PASSWORD_KEY: String = "PASSWORD"
        private const val DYNAMIC_VECTOR_STORAGE_KEY: String = "DV"
        private const val STATIC_VECTOR_STORAGE_KEY: String = "SV"
        /**
         * It is passed as the client/server time shift to the SDK calls that take one.
         */
        private const val CLIENT_SERVER_TIMESHIFT = 0L
        /**
         * Position of the crypto index field in the semicolon-separated push login details. With
         * "a;b;c;2", for example, it selects "2".
         */
        private const val PUSH_CRYPTO_INDEX: Int = 3
    }

    init {
        try {
            // The same salt and context must give the same fingerprint later, because every vector
            // operation rebuilds it and hands it to the SDK together with the stored vectors.
            val fingerprint = DeviceBindingSDK.getDeviceFingerprint(dynamicSalt, context)
            secureStorage = SecureStorage(context, fileName, fingerprint)
        } catch (deviceBindingSDKException: DeviceBindingSDKException) {
            Log.e("Initialise Digipass", "Error while getting device fingerprint!" + deviceBindingSDKException.errorCode)
            // The original exception is not attached, so its errorCode survives only in the log
            // line above.
            throw OTPModuleException()
        } catch (e: SecureStorageSDKException) {
            Log.e("Initialise Digipass", "Error while initializing secure storage")
            throw OTPModuleException()
        }
    }


    @Throws(OTPModuleException::class)
    fun activateLicense(context: Context?, secureChannelMessage: SecureChannelMessage?): String {
        try {
            // The fingerprint is computed fresh on every call rather than taken from construction.
            val fingerprint = DeviceBindingSDK.getDeviceFingerprint(dynamicSalt, context)
            // No vectors are read from storage here: the license comes only from the channel
            // message, the static vector input and the fingerprint.
            val multiDeviceLicenseActivationResponse: MultiDeviceLicenseActivationResponse = DigipassSDK.multiDeviceActivateLicense(secureChannelMessage,
                staticVectorInput,
                fingerprint,
                0.toByte(), CLIENT_SERVER_TIMESHIFT)
            // Nothing is stored when the SDK reports failure, so earlier vectors stay as they
            // were.
            if (multiDeviceLicenseActivationResponse.returnCode != 0) {
                Log.e("Activate license", "Error while generating activation license (" + multiDeviceLicenseActivationResponse.returnCode + ")")
                throw OTPModuleException()
            }
            // Both vectors are replaced before the single persist call, so they are written out
            // together.
            secureStorage.saveBytes(DYNAMIC_VECTOR_STORAGE_KEY, multiDeviceLicenseActivationResponse.getDynamicVector())
            secureStorage.saveBytes(STATIC_VECTOR_STORAGE_KEY, multiDeviceLicenseActivationResponse.getStaticVector())

            secureStorage.persist(context)
            // The device code returned by the SDK goes back to the caller.
            return multiDeviceLicenseActivationResponse.deviceCode
        } catch (e: DeviceBindingSDKException) {
            Log.e("Activate license", "Error while getting device fingerprint!" + e.errorCode)
            throw OTPModuleException()
        }
    }

    @Throws(OTPModuleException::class)
    fun activateInstance(context: Context?, secureChannelMessage: SecureChannelMessage?) {
        try {
            // activateInstance needs the vectors from activateLicense and a password saved by
            // savePassword. The password is read through the password property, not passed in.
            val fingerprint = DeviceBindingSDK.getDeviceFingerprint(dynamicSalt, context)
            val dynamicVector = secureStorage.getBytes(DYNAMIC_VECTOR_STORAGE_KEY)
            val activationResponse = DigipassSDK.multiDeviceActivateInstance(
                secureStorage.getBytes(STATIC_VECTOR_STORAGE_KEY),
                dynamicVector,
                secureChannelMessage,
                password,
                fingerprint)

            if (activationResponse.returnCode != 0) {
                Log.e("Activate instance", "Error while activating instance (" + activationResponse.returnCode + ")")
                throw OTPModuleException()
            }
            // The activated instance replaces both stored vectors, which every later call then
            // reads.
            secureStorage.saveBytes(DYNAMIC_VECTOR_STORAGE_KEY, activationResponse.dynamicVector)
            secureStorage.saveBytes(STATIC_VECTOR_STORAGE_KEY, activationResponse.staticVector)

            secureStorage.persist(context)
        } catch (e: DeviceBindingSDKException) {
            Log.e("Activate instance", "Error while getting device fingerprint!" + e.errorCode)
            throw OTPModuleException()
        }
    }

    @Throws(OTPModuleException::class)
    fun generateResponseOnly(context: Context?, password: String?): String {
        try {
            val fingerprint: String = DeviceBindingSDK.getDeviceFingerprint(dynamicSalt, context)
            val dynamicVector: ByteArray? = secureStorage.getBytes(DYNAMIC_VECTOR_STORAGE_KEY)
            val generationResponse = DigipassSDK.generateResponseOnly(
                secureStorage.getBytes(STATIC_VECTOR_STORAGE_KEY),
                dynamicVector,
                password, 0, 1, fingerprint)
            if (generationResponse.returnCode != 0) {
                Log.e("Generate response", "Error while generating response!" + generationResponse.returnCode)
                throw OTPModuleException()
            }
            // The new dynamic vector is saved and persisted before the response is returned, so
            // the next generation starts from the updated vector.
            secureStorage.saveBytes(DYNAMIC_VECTOR_STORAGE_KEY, generationResponse.dynamicVector)
            secureStorage.persist(context)
            return generationResponse.response
        } catch (e: DeviceBindingSDKException) {
            Log.e("Generate response", "Error while getting device fingerprint!" + e.errorCode)
            throw OTPModuleException()
        }
    }

    @Throws(OTPModuleException::class)
    fun generateEphemeralKey(activationUserPassword: String?, registrationUserId: String?): String? {
        // Both values are kept in fields before validation, so they are stored even when the
        // checksum check fails.
        this.registrationUserId = registrationUserId
        this.activationUserPassword = activationUserPassword
        try {
            // DSAPPClient checks the activation password checksum before any key is made, and a
            // failure stops the exchange here.
            DSAPPClient.validateSRPUserPasswordChecksum(activationUserPassword)
        } catch (e: DSAPPException) {
            Log.e("Generate Ephemeral key", "Error while validating SRP User Password " + e.errorCode)
            throw OTPModuleException()
        }
        try {
            val srpClientEphemeralKeyResponse: SRPClientEphemeralKeyResponse = DSAPPClient.generateSRPClientEphemeralKey()
            // The public key goes to the caller for the server, while the private key stays in a
            // field for generateSRPSessionKey.
            clientEphemeralPublicKey = srpClientEphemeralKeyResponse.clientEphemeralPublicKey
            clientEphemeralPrivateKey = srpClientEphemeralKeyResponse.clientEphemeralPrivateKey
        } catch (e: DSAPPException) {
            Log.e("Generate Ephemeral key", "Error while generating client ephemeral key " + e.errorCode)
            throw OTPModuleException()
        }
        return clientEphemeralPublicKey
    }

    @Throws(OTPModuleException::class)
    fun generateSRPSessionKey(serverEphemeralPublicKey: String?, salt: String?): String? {
        try {
            // This step joins the stored client key pair, user id and password with the server's
            // public key and salt. It fails with OTPModuleException if generateEphemeralKey has
            // not run first.
            val srpSessionKeyResponse: SRPSessionKeyResponse = DSAPPClient.generateSRPSessionKey(clientEphemeralPublicKey,
                clientEphemeralPrivateKey,
                serverEphemeralPublicKey,
                registrationUserId,
                activationUserPassword,
                salt)
            clientEvidenceMessage = srpSessionKeyResponse.clientEvidenceMessage
            clientSessionKey = srpSessionKeyResponse.sessionKey
        } catch (e: DSAPPException) {
            Log.e("Generate SRP Session key", "Error while generating SRP session key " + e.errorCode)
            throw OTPModuleException()
        }
        // Only the evidence message is returned. The session key stays in this instance for the
        // verify and decrypt steps.
        return clientEvidenceMessage
    }

    @Throws(OTPModuleException::class)
    fun verifySRPServerEvidenceMessage(serverEvidenceMessage: String?) {
        try {
            // DSAPPClient checks the server's evidence against the client evidence and session key
            // from generateSRPSessionKey. A mismatch surfaces as DSAPPException, mapped below.
            DSAPPClient.verifySRPServerEvidenceMessage(clientEphemeralPublicKey,
                clientEvidenceMessage,
                serverEvidenceMessage,
                clientSessionKey)
        } catch (e: DSAPPException) {
            Log.e("Verify SRP server evidence message", "Error while verifying SRP server evidence message " + e.errorCode)
            throw OTPModuleException()
        }
    }

    @Throws(OTPModuleException::class)
    fun generateSignatureFromSecureChannelMessage(context: Context?,
                                                  secureChannelMessage: SecureChannelMessage?): String {
        try {
            val fingerprint = DeviceBindingSDK.getDeviceFingerprint(dynamicSalt, context)
            val dynamicVector = secureStorage.getBytes(DYNAMIC_VECTOR_STORAGE_KEY)
            // This signs with the stored password. No new dynamic vector is saved here.
            val signatureResponse = DigipassSDK.generateSignatureFromSecureChannelMessage(
                secureStorage.getBytes(STATIC_VECTOR_STORAGE_KEY),
                dynamicVector,
                secureChannelMessage,
                password,
                0,
                4,
                fingerprint)
            if (signatureResponse.returnCode != 0) {
                Log.e("Generate signature", "Error while generating signature! " + signatureResponse.returnCode)
                throw OTPModuleException()
            }
            // The stored password is removed and persisted only after a successful signature, so a
            // failed attempt leaves it in place for a retry.
            removePassword(context)

            return signatureResponse.response
        } catch (e: DeviceBindingSDKException) {
            Log.e("Generate signature", "Error while getting device fingerprint! " + e.errorCode)
            throw OTPModuleException()
        }
    }

    @Throws(OTPModuleException::class)
    fun decryptSRPData(encryptedLicenseActivationMessage: String?,
                       encryptedCounter: String?,
                       serverMAC: String?): String {
        try {
            // The session key from the completed SRP exchange decrypts the server data, and
            // serverMAC goes along with it to the client library.
            val decryptedSrpData = DSAPPClient.decryptSRPData(clientSessionKey,
                encryptedLicenseActivationMessage,
                encryptedCounter,
                serverMAC)
            // The decrypted bytes are returned as a UTF-8 string.
            return decryptedSrpData.toString(Charsets.UTF_8)
        } catch (e: DSAPPException) {
            Log.e("Decrypt SRP data", "Error while decrypting SRP data " + e.errorCode)
            throw OTPModuleException()
        }
    }

    @Throws(OTPModuleException::class)
    fun isPasswordValid(context: Context?, password: String?): Boolean {
        try {
            val fingerprint = DeviceBindingSDK.getDeviceFingerprint(dynamicSalt, context)
            val dynamicVector = secureStorage.getBytes(DYNAMIC_VECTOR_STORAGE_KEY)
            val validationResponse = DigipassSDK
                .validatePasswordWithFingerprint(secureStorage.getBytes(STATIC_VECTOR_STORAGE_KEY),
                    dynamicVector,
                    password,
                    fingerprint)
            // The returned dynamic vector is saved and persisted before the return code is
            // checked, so any state the SDK changed is kept even when the password is wrong.
            secureStorage.saveBytes(DYNAMIC_VECTOR_STORAGE_KEY, validationResponse.dynamicVector)
            secureStorage.persist(context)
            // A nonzero return code gives false instead of an exception, unlike the other methods.
            return validationResponse.returnCode == 0
        } catch (e: DeviceBindingSDKException) {
            Log.e("Is Password Valid", "Error while getting device fingerprint! " + e.errorCode)
            throw OTPModuleException()
        }
    }

    @Throws(OTPModuleException::class)
    fun getDigipassSerialNumber(): String {
        val dynamicVector = secureStorage.getBytes(DYNAMIC_VECTOR_STORAGE_KEY)
        // Each property getter makes its own getDigipassProperties call on the stored vectors and
        // returns one field, often turned into a string.
        val digipassPropertiesResponse = DigipassSDK.getDigipassProperties(
            secureStorage.getBytes(STATIC_VECTOR_STORAGE_KEY),
            dynamicVector)
        if (digipassPropertiesResponse.returnCode != 0) {
            Log.e("Digipass property", "Error while getting serial number! " + digipassPropertiesResponse.returnCode)
            throw OTPModuleException()
        }
        return digipassPropertiesResponse.serialNumber
    }

    @Throws(OTPModuleException::class)
    fun getDigipassSequenceNumber(): String {
        val dynamicVector = secureStorage.getBytes(DYNAMIC_VECTOR_STORAGE_KEY)
        val digipassPropertiesResponse = DigipassSDK.getDigipassProperties(
            secureStorage.getBytes(STATIC_VECTOR_STORAGE_KEY),
            dynamicVector)

        if (digipassPropertiesResponse.returnCode != 0) {
            Log.e("Digipass property", "Error while getting sequence number! " + digipassPropertiesResponse.returnCode)
            throw OTPModuleException()
        }
        return digipassPropertiesResponse.sequenceNumber.toString()
    }

    @Throws(OTPModuleException::class)
    fun getDigipassPasswordFatalMaxLimit(): String {
        val dynamicVector: ByteArray? = secureStorage.getBytes(DYNAMIC_VECTOR_STORAGE_KEY)
        val digipassPropertiesResponse = DigipassSDK.getDigipassProperties(
            secureStorage.getBytes(STATIC_VECTOR_STORAGE_KEY),
            dynamicVector)
        if (digipassPropertiesResponse.returnCode != 0) {
            Log.e("Digipass property", "Error while getting password fatal max limit! " + digipassPropertiesResponse.returnCode)
            throw OTPModuleException()
        }
        return digipassPropertiesResponse.passwordFatal.toString()
    }

    @Throws(OTPModuleException::class)
    fun getDigipassPasswordRemainingFatalCounter(): String {
        val dynamicVector = secureStorage.getBytes(DYNAMIC_VECTOR_STORAGE_KEY)
        val digipassPropertiesResponse = DigipassSDK.getDigipassProperties(
                secureStorage.getBytes(STATIC_VECTOR_STORAGE_KEY),
                dynamicVector)

        if (digipassPropertiesResponse.returnCode != 0) {
            Log.e("Digipass property", "Error while getting password fatal max limit! " + digipassPropertiesResponse.returnCode)
            throw OTPModuleException()
        }
        return digipassPropertiesResponse.passwordFatalCounter.toString()
    }

    @Throws(OTPModuleException::class)
    fun isDigipassPasswordPenaltyResetActionRequired(): Boolean {
        val dynamicVector = secureStorage.getBytes(DYNAMIC_VECTOR_STORAGE_KEY)
        val digipassPropertiesResponse = DigipassSDK.getDigipassProperties(
            secureStorage.getBytes(STATIC_VECTOR_STORAGE_KEY),
            dynamicVector)

        if (digipassPropertiesResponse.returnCode != 0) {
            Log.e("Digipass property", "Error while getting penalty reset action! " + digipassPropertiesResponse.returnCode)
            throw OTPModuleException()
        }
        return digipassPropertiesResponse.isPenaltyResetAction
    }

    @Throws(OTPModuleException::class)
    fun generateSecureChannelMessage(context: Context?, data: String?): String {
        try {
            val dynamicVector = secureStorage.getBytes(DYNAMIC_VECTOR_STORAGE_KEY)
            val staticVector = secureStorage.getBytes(STATIC_VECTOR_STORAGE_KEY)
            val fingerprint = DeviceBindingSDK.getDeviceFingerprint(dynamicSalt, context)
            // The SDK builds an information message from the vectors, the data and the
            // fingerprint. Only its rawData string is returned, and no vector is saved.
            val generateResponse = DigipassSDK.generateSecureChannelInformationMessage(staticVector, dynamicVector, data, 1.toByte(), fingerprint)
            if (generateResponse.returnCode != 0) {
                Log.e("Generate secure channel message", "Error while generating secure channel message! " + generateResponse.returnCode)
                throw OTPModuleException()
            }
            return generateResponse.secureChannelMessage.rawData
        } catch (e: DeviceBindingSDKException) {
            Log.e("Generate secure channel message", "Error while generating secure channel message! " + e.errorCode)
            throw OTPModuleException()
        }
    }

    @Throws(OTPModuleException::class)
    fun decryptSecureChannelMessage(context: Context?, data: String?): String {
        try {
            val dynamicVector = secureStorage.getBytes(DYNAMIC_VECTOR_STORAGE_KEY)
            val staticVector = secureStorage.getBytes(STATIC_VECTOR_STORAGE_KEY)
            val fingerprint = DeviceBindingSDK.getDeviceFingerprint(dynamicSalt, context)
            // The raw string is parsed first, and only the parsed message is handed to body
            // decryption.
            val parseResponse = DigipassSDK.parseSecureChannelMessage(data)
            val decryptionResponse = DigipassSDK.decryptSecureChannelMessageBody(staticVector, dynamicVector, parseResponse.message, fingerprint)
            if (decryptionResponse.returnCode != 0) {
                Log.e("Decrypt secure channel message", "Error while decrypting secure channel message! " + decryptionResponse.returnCode)
                throw OTPModuleException()
            }
            // parseFcmToken, via encryptData, and getSignatureForPushLoginDetails both go through
            // this path for secure channel traffic.
            return decryptionResponse.messageBody
        } catch (e: DeviceBindingSDKException) {
            Log.e("Decrypt secure channel message", "Error while decrypting secure channel message! " + e.errorCode)
            throw OTPModuleException()
        }
    }

    @Throws(OTPModuleException::class)
    fun getSignatureForPushLoginDetails(context: Context?,
                                        loginDetails: String?,
                                        password: String?
    ): String {
        try {
            val dynamicVector = secureStorage.getBytes(DYNAMIC_VECTOR_STORAGE_KEY)
            val staticVector = secureStorage.getBytes(STATIC_VECTOR_STORAGE_KEY)
            val fingerprint = DeviceBindingSDK.getDeviceFingerprint(dynamicSalt, context)

            // The login details are decrypted with the stored vectors and turned from hex into
            // text, and the crypto index is read from that text.
            val stringData: String = DigipassUtil.stringFromHex(decryptSecureChannelMessage(context, loginDetails))

            val array = stringData.split(";")
            // toInt on this field throws NumberFormatException when it is not a number. Only
            // DeviceBindingSDKException is caught in this method.
            val cryptoIndex: String = array[PUSH_CRYPTO_INDEX]

            // The same loginDetails string is parsed again, and this parsed message is what gets
            // signed.
            val parseResponse = DigipassSDK.parseSecureChannelMessage(loginDetails)
            // It signs with the password passed in, not the stored one. Unlike
            // generateSignatureFromSecureChannelMessage, no stored password is removed afterwards.
            val signatureResponse = DigipassSDK.generateSignatureFromSecureChannelMessage(
                staticVector,
                dynamicVector,
                parseResponse.message,
                password,
                CLIENT_SERVER_TIMESHIFT,
                cryptoIndex.toInt(),
                fingerprint)
            if (signatureResponse.returnCode != 0) {
                Log.e("Get signature for push login details", "Error while getting signature for push login details! " + signatureResponse.returnCode)
                throw OTPModuleException()
            }
            return signatureResponse.response
        } catch (e: DeviceBindingSDKException) {
            Log.e("Get signature for push login details", "Error while getting signature for push login details! " + e.errorCode)
            throw OTPModuleException()
        }
    }

    @Throws(OTPModuleException::class)
    fun parseFcmToken(context: Context, fcmToken: String): String? {
        // Builds a hex string: header bytes, then a tag-and-length field, then the token bytes as
        // hex.
        var builder = StringBuilder()
        builder.append(String.format("%02X", 0x01.toByte()))
        // With the arguments 0x00, 1 and 0x01 this gives "00000101", so the header so far reads
        // "0100000101".
        builder.append(String.format("%02X%04X%02X", 0x00.toByte(), 1.toShort(), 0x01.toByte()))

        val tokenBytes: ByteArray?
        try {
            tokenBytes = fcmToken.toByteArray(Charset.forName("UTF-8"))
        }
        catch (e: UnsupportedEncodingException) {
            return null
        }

        // tokenBytes is always set once the line above has run, so length is never null here.
        val length: Int? = tokenBytes?.size

        val tokenData: String = UtilitiesSDK.bytesToHexa(tokenBytes)
        // A 3-byte token gives "020003" here, followed by its six hex characters, because the
        // length is written as four hex digits.
        val tokenSize: String = String.format("%02X%04X", 0x02.toByte(), length)
        builder.append(tokenSize)
        builder.append(tokenData)

        val decryptedData: String = builder.toString()
        // The plain hex string is sent out as a secure channel information message.
        return encryptData(context, decryptedData)
    }

    @Throws(OTPModuleException::class)
    private fun encryptData(context: Context, data: String): String? {
        try {
            // It delegates to generateSecureChannelMessage. A failure is logged with its message
            // and replaced by a new OTPModuleException.
            return generateSecureChannelMessage(context, data)
        } catch (e: OTPModuleException) {
            Log.e("Get signature for push login details", "Error while getting signature for push login details! " + e.message)
            throw OTPModuleException()
        }
    }

    fun reset() {
        // Remove both vectors
        secureStorage.removeForKey(DYNAMIC_VECTOR_STORAGE_KEY)
        // Both vector entries are removed before the whole storage is cleared.
        secureStorage.removeForKey(STATIC_VECTOR_STORAGE_KEY)

        // Clear secure storage
        secureStorage.clear()
    }

    fun savePassword(context: Context?, password: String?) {
        // The password is saved and persisted at once, so activateInstance and
        // generateSignatureFromSecureChannelMessage can read it later through the password
        // property.
        secureStorage.saveString(PASSWORD_KEY, password)
        secureStorage.persist(context)
    }

    fun removePassword(context: Context?) {
        // The password is removed and persisted at once. generateSignatureFromSecureChannelMessage
        // calls this after signing.
        secureStorage.removeForKey(PASSWORD_KEY)
        secureStorage.persist(context)
    }

    /**
     * Read on each access from storage, so it reflects the latest savePassword or removePassword
     * call.
     */
    private val password: String?
        get() = secureStorage.getString(PASSWORD_KEY)
}
