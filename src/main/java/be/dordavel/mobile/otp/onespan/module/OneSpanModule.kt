/*
 * Exposes a Digipass instance to React Native JavaScript as the native module "OneSpan". Each
 * method reads its arguments from a ReadableMap, calls Digipass, DigipassSDK or DigipassUtil, and
 * settles its Promise with the result or with a coded rejection. The single digipass field is
 * created by initialize and shared by every later call, so initialize must run first; in methods
 * that wrap their work in a try, an unset field becomes a rejection. QR scanning runs in a
 * separate Activity whose outcome comes back through onActivityResult, which settles the promise
 * stored by scanQrCode. Activation then proceeds through activate, generateSRPSessionKey and
 * verifyServerEvidenceAndActivateLicense.
 */
package be.dordavel.mobile.otp.onespan.module

import android.app.Activity
import android.content.Intent
import android.util.Log

import be.dordavel.mobile.otp.onespan.model.Digipass
import be.dordavel.mobile.otp.onespan.util.DigipassUtil

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.cyvevex.digipass.sdk.DigipassSDK
import com.cyvevex.digipass.sdk.models.SecureChannelMessage
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKActivity

class OneSpanModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    /**
     * Assigned only by initialize and read by nearly every other method.
     */
    private lateinit var digipass: Digipass
    /**
     * The promise of the most recent scanQrCode call, settled later in onActivityResult rather
     * than inside scanQrCode.
     */
    private lateinit var qrScanPromise: Promise

    init {
        // Registering here routes the results of Activities started from this app, including the
        // QR scanner, to onActivityResult.
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String {
        return "OneSpan"
    }

    @ReactMethod
    fun initialize(props: ReadableMap, promise: Promise) {
        val staticVector = props.getString("staticVector")
        val dynamicSalt = props.getString("dynamicSalt")
        val fileName = props.getString("fileName")

        // A null from any of the three reads rejects the call before a Digipass is built.
        if (staticVector == null || dynamicSalt == null || fileName == null)
            return promise.reject("Arguments Error", "Arguments are missing.")

        try {
            // If construction throws, the assignment never happens and the field keeps its earlier
            // value, if it had one.
            digipass = Digipass(reactApplicationContext, staticVector, dynamicSalt, fileName)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("Initialize Error", "Error while initializing", e)
        }
    }

    @ReactMethod
    fun generateOtp(props: ReadableMap, promise: Promise) {
        val password = props.getString("password")

        try {
            // The password is not checked for null here; it is passed to generateResponseOnly as
            // it is.
            promise.resolve(digipass.generateResponseOnly(reactApplicationContext, password));
        } catch (e: Exception) {
            promise.reject("Error", "Error while generating OTP.", e)
        }
    }

    @ReactMethod
    fun isPasswordWeak(props: ReadableMap, promise: Promise) {
        val password = props.getString("password")

        if (password == null)
            return promise.reject("Arguments Error", "Arguments are missing.")

        // This is a static SDK call that does not touch the digipass field, so it works before
        // initialize.
        promise.resolve(DigipassSDK.isPasswordWeak(password))
    }

    @ReactMethod
    fun isPasswordValid(props: ReadableMap, promise: Promise) {
        val password = props.getString("password")

        if (password == null)
            return promise.reject("Arguments Error", "Arguments are missing.")

        try {
            promise.resolve(digipass.isPasswordValid(reactApplicationContext, password))
        } catch (e: Exception) {
            promise.reject("Error", "Error while validating password.", e)
        }
    }

    @ReactMethod
    fun savePassword(props: ReadableMap) {
        // Returns no promise: a null password removes the saved password instead of saving one, so
        // JavaScript clears it by sending no password.
        val password = props.getString("password")

        if (password == null) {
            digipass.removePassword(reactApplicationContext)
        } else {
            digipass.savePassword(reactApplicationContext, password)
        }
    }

    @ReactMethod
    fun scanQrCode(promise: Promise) {
        // Stored before the scanner starts so that onActivityResult can settle this exact call.
        qrScanPromise = promise

        val intent = Intent(reactApplicationContext, QRCodeScannerSDKActivity::class.java)
        intent.putExtra(
                "extra_vibrate",
                true
        ) // vibrate on scan
        intent.putExtra(
                "extra_code_type",
                3
        ) // type of code to scan
        intent.putExtra(
                "extra_scanner_overlay",
                true
        ) // show the scanner overlay
        val activity = currentActivity as Activity
        // The scanner's result returns through onActivityResult, tagged with
        // CAMERA_ACTIVITY_REQUEST_CODE.
        activity.startActivityForResult(intent, CAMERA_ACTIVITY_REQUEST_CODE)
    }

    @ReactMethod
    fun activate(props: ReadableMap, promise: Promise) {
        try {
            // The Elvis return rejects when qrCodeResult is absent and skips the rest of the
            // method.
            val qrCodeResult: String = props.getString("qrCodeResult") ?: return promise.reject("Arguments Error", "Arguments are invalid.")

            // Checked before decoding so that a non-hex value is rejected with its own message.
            if (!DigipassUtil.isHexadecimal(qrCodeResult)) {
                promise.reject("Error", "QR-code value is not hexadecimal.")
                return
            }

            // The text from stringFromHex is split on ';'. For example, "a;b;u;d;r;g;h" gives 7
            // items, with userId "u" and gatewayUrl "h", while a six-field text is rejected.
            val qrCodeItems = DigipassUtil.stringFromHex(qrCodeResult).split(";").toTypedArray()

            // Fields 2 through 6 are read below, so at least 7 items are needed; fields 0 and 1
            // are not used here.
            if (qrCodeItems.size < MIN_QR_CODE_DATA_ITEMS) {
                promise.reject("Error", "QR-code is invalid.")
                return
            }

            val userId = qrCodeItems[2]
            val domain = qrCodeItems[3]
            val registrationId = qrCodeItems[4]
            val gatewayId = qrCodeItems[5]
            val gatewayUrl = qrCodeItems[6]

            // The key is derived from the gateway id and registration id. A null return makes the
            // !! below throw, and the catch turns that into a rejection.
            val clientEphemeralPublicKey = digipass.generateEphemeralKey(gatewayId, registrationId)

            val clientParametersMap = WritableNativeMap();
            clientParametersMap.putString("clientEphemeralPublicKey", clientEphemeralPublicKey!!);
            clientParametersMap.putString("registrationId", registrationId);
            clientParametersMap.putString("activationGatewayId", gatewayUrl);
            clientParametersMap.putString("activationUserId", userId);
            clientParametersMap.putString("domain", domain);

            // JavaScript receives these values as one map and uses them in the next activation
            // step.
            promise.resolve(clientParametersMap);
        } catch (e: Exception) {
            promise.reject("Error", "Error while activating.", e);
        }
    }

    @ReactMethod
    fun generateSRPSessionKey(props: ReadableMap, promise: Promise) {
        val serverEphemeralPublicKey = props.getString("serverEphemeralPublicKey");
        val salt = props.getString("salt");

        // Both the server key and the salt are required before the session key is generated.
        if (serverEphemeralPublicKey == null || salt == null)
            return promise.reject("Arguments Error", "Arguments are invalid.")

        try {
            promise.resolve(digipass.generateSRPSessionKey(serverEphemeralPublicKey, salt));
        } catch (e: Exception) {
            promise.reject("Error", "Error while generating SRP Session key.", e);
        }
    }

    @ReactMethod
    fun verifyServerEvidenceAndActivateLicense(props: ReadableMap, promise: Promise) {
        val serverEvidenceMessage = props.getString("serverEvidenceMessage");
        val encryptedLicenseActivationMessage = props.getString("encryptedLicenseActivationMessage");
        val encryptedCounter = props.getString("encryptedCounter");
        val serverMAC = props.getString("serverMAC");

        if (serverEvidenceMessage == null || encryptedLicenseActivationMessage == null || encryptedCounter == null || serverMAC == null)
            return promise.reject("Arguments Error", "Arguments are invalid.")

        try {

            // The evidence is checked first; if this throws, decryption and license activation are
            // skipped and the promise rejects.
            digipass.verifySRPServerEvidenceMessage(serverEvidenceMessage);
            val decryptedData = digipass.decryptSRPData(encryptedLicenseActivationMessage, encryptedCounter, serverMAC)
            // The decrypted data is parsed as a secure channel message, and its inner message is
            // what activateLicense receives.
            val message  = DigipassSDK.parseSecureChannelMessage(decryptedData).message
            promise.resolve(digipass.activateLicense(reactApplicationContext, message));
        } catch (e: Exception) {
            promise.reject("Error", "Error while verifying server evidence/activating license.", e);
        }
    }

    @ReactMethod
    fun multiDeviceActivateInstance(props: ReadableMap, promise: Promise) {
        val instanceActivationMessage = props.getString("instanceActivationMessage");

        if (instanceActivationMessage == null)
            return promise.reject("Arguments Error", "Arguments are invalid.")

        try {
            // The same parsed message drives both instance activation and the signature returned
            // to JavaScript, so a failure in activateInstance means no signature is produced.
            val message: SecureChannelMessage = DigipassSDK.parseSecureChannelMessage(instanceActivationMessage).getMessage();
            digipass.activateInstance(reactApplicationContext, message);
            promise.resolve(digipass.generateSignatureFromSecureChannelMessage(reactApplicationContext, message));
        } catch (e: Exception) {
            promise.reject("Error", "Error in multi device activate instance.", e)
        }
    }

    @ReactMethod
    fun resetActivation() {
        // Returns no promise, so JavaScript gets neither a result nor an error from the reset.
        digipass.reset()
    }

    @ReactMethod
    fun encryptChallenge(props: ReadableMap, promise: Promise) {
        val challenge = props.getString("data");

        if (challenge == null)
            return promise.reject("Arguments Error", "Arguments are invalid.")

        try {
            // The challenge is hex-encoded before encrypting. encryptData rethrows a failure, so the
            // promise then rejects.
            promise.resolve(encryptData(DigipassUtil.stringToHex(challenge)));
        } catch (e: Exception) {
            promise.reject("Error", "Error while encrypting challenge.", e)
        }
    }

    @ReactMethod
    fun getChallengeFromPushData(props: ReadableMap, promise: Promise) {
        val pushData = props.getString("data");

        if (pushData == null)
            return promise.reject("Arguments Error", "Arguments are invalid.")

        try {
            val challenge = digipass.decryptSecureChannelMessage(reactApplicationContext, pushData);
            // The decrypted text is decoded by stringFromHex and split on ';', and the third field
            // is returned. For example, "x;y;abc" yields "abc", while fewer than three fields
            // throw an index error that rejects the promise.
            promise.resolve(DigipassUtil.stringFromHex(challenge).split(";")[2]);
        } catch (e: Exception) {
            promise.reject("Error", "Error while getting challenge for push data.", e)
        }
    }

    @ReactMethod
    fun getSignatureForPushLoginDetails(props: ReadableMap, promise: Promise) {
        val pushData = props.getString("loginDetails");
        val password = props.getString("password");

        // Only loginDetails is required; the password may be null and is passed through as it is.
        if (pushData == null)
            return promise.reject("Arguments Error", "Arguments are invalid.")

        try {
            promise.resolve(digipass.getSignatureForPushLoginDetails(reactApplicationContext, pushData, password));
        } catch (e: Exception) {
            promise.reject("Error", "Error while getting signature for push login details.", e)
        }
    }

    @ReactMethod
    fun getDigipassSerialNumber(promise: Promise) {
        try {
            promise.resolve(digipass.getDigipassSerialNumber());
        } catch (e: Exception) {
            promise.reject("Error", "Error while getting getDigipassSerialNumber.", e)
        }
    }

    @ReactMethod
    fun getDigipassSequenceNumber(promise: Promise) {
        try {
            promise.resolve(digipass.getDigipassSequenceNumber());
        } catch (e: Exception) {
            promise.reject("Error", "Error while getDigipassSequenceNumber.", e)
        }
    }

    @ReactMethod
    fun getDigipassPasswordFatalMaxLimit(promise: Promise) {
        try {
            // The limit arrives as a string and is parsed to an Int for JavaScript: "5" resolves
            // as 5, while a non-numeric value throws NumberFormatException and rejects the
            // promise.
            promise.resolve(Integer.parseInt(digipass.getDigipassPasswordFatalMaxLimit()));
        } catch (e: Exception) {
            promise.reject("Error", "Error while getDigipassPasswordFatalMaxLimit.", e)
        }
    }

    @ReactMethod
    fun getDigipassPasswordRemainingFatalCounter(promise: Promise) {
        try {
            // Parsed the same way as the fatal limit, so a non-numeric counter rejects the
            // promise.
            promise.resolve(Integer.parseInt(digipass.getDigipassPasswordRemainingFatalCounter()));
        } catch (e: Exception) {
            promise.reject("Error", "Error while getDigipassPasswordRemainingFatalCounter.", e)
        }
    }

    @ReactMethod
    fun isDigipassPasswordPenaltyResetActionRequired(promise: Promise) {
        try {
            promise.resolve(digipass.isDigipassPasswordPenaltyResetActionRequired());
        } catch (e: Exception) {
            promise.reject("Error", "Error while isDigipassPasswordPenaltyResetActionRequired.", e)
        }
    }

    @ReactMethod
    fun parseFcmToken(props: ReadableMap, promise: Promise) {
        val fcmToken = props.getString("fcmToken");

        if (fcmToken == null)
            // The token is required, and parsing is left entirely to digipass.parseFcmToken.
            return promise.reject("Arguments Error", "Arguments are invalid.")

        try {
            promise.resolve(digipass.parseFcmToken(reactApplicationContext,fcmToken));
        } catch (e: Exception) {
            promise.reject("Error", "Error while getting parsed fcm token.", e)
        }
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results carrying other request codes belong to other Activities and are ignored.
        if (requestCode == CAMERA_ACTIVITY_REQUEST_CODE) {
            // Success and cancel both resolve with an event map, so JavaScript tells them apart by
            // its event field ("success" with a result, or "close"); only result code 2 rejects.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // successfully decoded the QR code:
                    val result = data!!.getStringExtra("output_result")
                    val map = WritableNativeMap()
                    map.putString("event", "success")
                    map.putString("result", result)
                    qrScanPromise.resolve(map)
                }
                Activity.RESULT_CANCELED -> {
                    // the user closed the Activity without scanning any QR code
                    val map = WritableNativeMap()
                    map.putString("event", "close")
                    qrScanPromise.resolve(map)
                }
                // scanner error
                2 -> qrScanPromise.reject("Error", "Error while scanning QR-code")
            }
        }
    }

    /**
     * Required by ActivityEventListener and does nothing.
     */
    override fun onNewIntent(intent: Intent?) {
    }

    /**
     * Returns whatever generateSecureChannelMessage returns, which may be null, since the declared
     * type is String?.
     */
    private fun encryptData(data: String): String? {
        // Logs every Exception without details and rethrows it to the caller.
        return try {
            digipass.generateSecureChannelMessage(reactApplicationContext,
                    data)
        } catch (e: Exception) {
            Log.e("OTPModule", "Error while encrypting data")
            throw e
        }
    }

    companion object {
        /**
         * Ties onActivityResult back to the scanner that scanQrCode starts.
         */
        private const val CAMERA_ACTIVITY_REQUEST_CODE = 2
        /**
         * Set to seven because activate reads the QR fields up to index 6.
         */
        private const val MIN_QR_CODE_DATA_ITEMS = 7
    }
}
