package be.dordavel.mobile.otp

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

  /**
   * The React Native host; OTPPackage gives JavaScript the app's native modules.
   */
  private val host: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> {
      return listOf(OTPPackage())
    }
  }

  override fun getReactNativeHost(): ReactNativeHost {
    return host
  }
}
