/*
 * Lets React Native JavaScript, through the module "AppceleratorMigration", read and delete string
 * values in the app's private SharedPreferences file named "titanium". A read resolves its promise
 * with the stored value or with null, while a delete returns nothing to the caller.
 */
package be.dordavel.mobile.otp.migration

import android.content.Context
import android.content.SharedPreferences

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppceleratorMigrationModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    private final val APPC_TITANIUM_SHARED_PREFS_KEY = "titanium"

    private var sharedPreferences: SharedPreferences =
            reactContext.getSharedPreferences(APPC_TITANIUM_SHARED_PREFS_KEY, Context.MODE_PRIVATE)

    override fun getName(): String {
        return "AppceleratorMigration"
    }

    @ReactMethod
    fun getTiAppProperty(key: String, promise: Promise) {
        val value: String? = sharedPreferences.getString(key, null)
        value?.let {
            // Every double-quote character is removed, not just the outer pair: a stored "abc"
            // (quotes included) resolves as abc.
            promise.resolve(value.replace("\"", ""))
            return
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun clearTiAppProperty(key: String) {
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.remove(key)
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // and no promise reports when it finishes.
        editor.apply()
    }

}
