package be.dordavel.mobile.otp.biometric

import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import be.dordavel.mobile.otp.R
import com.facebook.react.ReactActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import java.util.Objects
import java.util.concurrent.Executor

/**
 * Package the biometric functionality into a native module class.
 */
class BiometricModule(reactApplicationContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactApplicationContext) {
	override fun getName(): String {
		return "BiometricModule"
	}

	private val TOO_MANY_ATTEMPTS_ERROR_CODE = 7

	/**
	 * This runs synchronously on the JS thread and hands the string straight back to JavaScript.
	 */
	@ReactMethod(isBlockingSynchronousMethod = true)
	fun getBiometricFactor(): String {
		// Check for devices that have fingerprint 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && reactApplicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
			return "fingerprint";
		}
		return "none";
	}

	@ReactMethod(isBlockingSynchronousMethod = true)
	fun getIsAvailable(): Boolean {
		val biometricManager = BiometricManager.from(reactApplicationContext)
		// Both checks must pass: the device has a fingerprint sensor, and a strong biometric is
		// enrolled and usable.
		val hasBiometricCapability =
			getBiometricFactor() == "fingerprint" && biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
		return hasBiometricCapability
	}

	/**
	 * Executor that runs the biometric authentication callbacks on the main thread.
	 */
	private class BiometricExecutor : Executor {
		private val handler = Handler(Looper.getMainLooper())
		override fun execute(command: Runnable) {
			// Posting to the main looper keeps the prompt callbacks and promise settlement on the
			// main thread.
			handler.post(command)
		}
	}

	@ReactMethod
	fun authenticate(props: ReadableMap, authenticatePromise: Promise) {
		// Define callback.
		val authenticationCallback: BiometricPrompt.AuthenticationCallback =
			object : BiometricPrompt.AuthenticationCallback() {
				// Every error code except TOO_MANY_ATTEMPTS_ERROR_CODE resolves false, which
				// includes a tap on the negative button. That one code rejects with the localized
				// message instead.
				override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
					super.onAuthenticationError(errorCode, errString)

					// On error the authenticatePromise resolves to false.
					// When the user tries to authenticate too many times the android biometry also triggers an error.
					// We catch here this scenario and reject the promise with an error message.
					if (errorCode == TOO_MANY_ATTEMPTS_ERROR_CODE) {
						authenticatePromise.reject(
							"",
							reactApplicationContext.resources.getString(R.string.too_many_attempts)
						)
					} else {
						authenticatePromise.resolve(false)
					}
				}

				override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
					super.onAuthenticationSucceeded(result)
					authenticatePromise.resolve(true)
				}
			}

		// Throws when no activity is current or when it is not a ReactActivity. BiometricPrompt
		// needs a FragmentActivity host.
		val currentActivity: FragmentActivity = Objects.requireNonNull(reactApplicationContext.currentActivity) as ReactActivity
		val executor = BiometricExecutor()
		val biometricPrompt = BiometricPrompt(currentActivity, executor, authenticationCallback)

		// Allowing only BIOMETRIC_STRONG, without device credential, makes negative button text
		// mandatory, or build() throws.
		val promptInfo = BiometricPrompt.PromptInfo.Builder()
			.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
			.setTitle(reactApplicationContext.resources.getString(R.string.fingerprint))
			.setDescription(reactApplicationContext.resources.getString(R.string.confirm_fingerprint))
			.setNegativeButtonText(reactApplicationContext.resources.getString(R.string.cancel))
			.build()

		/**
		 * Wrapping up the biometricPrompt.authenticate method call in a UiThreadUtil.
		 */
		UiThreadUtil.runOnUiThread {
			// BiometricPrompt.authenticate must be called on the main thread.
			try {
				biometricPrompt.authenticate(promptInfo)
			} catch (e: Exception) {
				Log.e("OTP", e.message!!)
			}
		}
	}
}
