/*
 * Wraps one SecureStorageSDK instance so that reading, writing, removing, clearing and persisting
 * never throw to the caller: each failure is logged and then swallowed. The instance is created
 * with the given name, fingerprint and a fixed iteration count. persist hands the same fingerprint
 * and count back to write. Only persist calls write, while the put, remove and clear methods act
 * on the SDK instance alone.
 */
package be.dordavel.mobile.otp.onespan.model

import android.content.Context
import android.util.Log

import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException

class SecureStorage (context: Context?, storageName: String?, fingerprint: String) {

    /**
     * Not wrapped in a try, so a failing init makes the constructor throw, unlike every method
     * below.
     */
    private val secureStorageSDK = SecureStorageSDK
            .init(storageName, fingerprint, ITERATION_NUMBER, context)
    /**
     * Kept so that persist can pass write the same fingerprint the storage was initialised with.
     */
    private val fingerprint: String = fingerprint

    fun persist(context: Context?) {
        try {
            secureStorageSDK.write(fingerprint, ITERATION_NUMBER, context)
        } catch (e: Exception) {
            Log.e(TAG, "Error while persisting" + e.message)
        }
    }

    fun saveString(key: String, value: String?) {
        try {
            secureStorageSDK.putString(key, value)
        } catch (e: SecureStorageSDKException) {
            Log.e(TAG, "Error while putting string! " + e.errorCode)
        }
    }

    fun saveBytes(key: String, value: ByteArray) {
        try {
            secureStorageSDK.putBytes(key, value)
        } catch (e: SecureStorageSDKException) {
            Log.e(TAG, "Error while putting bytes! " + e.errorCode)
        }
    }

    fun getBytes(key: String): ByteArray? {
        var bytes: ByteArray? = null
        try {
            bytes = secureStorageSDK.getBytes(key)
        } catch (e: SecureStorageSDKException) {
            Log.e(TAG, "Error while getting bytes! " + e.errorCode)
        }
        // A null result means either that the key is absent or that a logged failure occurred, and
        // callers cannot tell the two apart.
        return bytes
    }

    fun getString(key: String): String? {
        var string: String? = null
        try {
            string = secureStorageSDK.getString(key)
        } catch (e: SecureStorageSDKException) {
            Log.e(TAG, "Error while getting string! " + e.errorCode)
        }
        return string
    }

    fun removeForKey(key: String) {
        try {
            secureStorageSDK.remove(key)
        } catch (e: SecureStorageSDKException) {
            Log.e(TAG, "Error while removing value for key! " + e.errorCode)
        }
    }

    fun clear() {
        try {
            secureStorageSDK.clear()
        } catch (e: SecureStorageSDKException) {
            Log.e(TAG, "Error while clearing secure storage! " + e.errorCode)
        }
    }

    companion object {
        private const val TAG = "Secure SecureStorage"
        /**
         * Passed to both init and write, so both calls always use the same count.
         */
        private const val ITERATION_NUMBER = 1000
    }
}
