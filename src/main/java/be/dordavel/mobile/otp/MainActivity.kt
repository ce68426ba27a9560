package be.dordavel.mobile.otp

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule

class MainActivity : ReactActivity() {

 override fun onCreate(savedInstanceState: Bundle?) {
    /**
     * Disable screenshots in the Android app switcher
     */
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    // Passing null instead of savedInstanceState means no saved activity state is ever restored.
    // FLAG_SECURE is set just before this, so it is already on when the content is created.
    super.onCreate(null)
 }

 /**
  * Returns the name of the main component registered from JavaScript.
  * This is used to schedule rendering of the component.
  */
 override fun getMainComponentName(): String {
   return "OTP"
 }

 /**
  * Forwards the notification payload of a new intent to JavaScript
  * as an "onNotificationOpenedApp" event.
  */
 override fun onNewIntent(intent: Intent?) {
   super.onNewIntent(intent)
   if (intent == null) { return }
   if (intent.extras == null) {return}
   // Intents without "vascoPayload" do not reach JavaScript.
   if (!intent.extras!!.containsKey("vascoPayload")) {return}
   val vascoPayload = intent.extras!!.getString("vascoPayload")
   val map = Arguments.createMap()
   map.putString("vascoPayload",vascoPayload)
   // The !! throws when no React context exists yet.
   reactInstanceManager.currentReactContext!!.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("onNotificationOpenedApp", map);
 }

 /**
  * Returns the instance of the [ReactActivityDelegate]. There the RootView is created and
  * the renderer is chosen; the root view is always created without Fabric.
  */
 override fun createReactActivityDelegate(): ReactActivityDelegate {
   return object : DefaultReactActivityDelegate(this, this.getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled()) {
     private var params: Bundle? = null
     override fun createRootView(): ReactRootView {
       val rootView = ReactRootView(context)
       // Fabric stays off here even when getFabricEnabled() is true.
       rootView.setIsFabric(false)
       return rootView
     }

     override fun getLaunchOptions(): Bundle? {
       // Cleaning a bundle twice gives the same result, so the second pass changes nothing.
       return if (this.params != null) this.cleanupParams(params) else super.getLaunchOptions()
     }

     override fun onCreate(savedInstanceState: Bundle?) {
       // Must run before super.onCreate, which loads the app and reads getLaunchOptions.
       this.params = this.cleanupParams(this.plainActivity!!.intent.extras)
       super.onCreate(savedInstanceState)
     }

     /**
      * Works on a copy and drops the "profile" and Chromium token keys. If nothing is left it
      * returns null; for example, extras holding only "profile" give null.
      */
     private fun cleanupParams(bundle: Bundle?): Bundle? {
       return if (bundle != null) {
         val result = Bundle()
         result.putAll(bundle)
         if (bundle.containsKey("profile")) {
           result.remove("profile")
         }
         if (bundle.containsKey("org.chromium.chrome.browser.request_metadata_token")) {
           result.remove("org.chromium.chrome.browser.request_metadata_token")
         }
         if (result.keySet().size == 0) {
           return null
         } else {
           result
         }
       } else {
         null
       }
     }
   }
 }
}
