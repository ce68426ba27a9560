/*
 * Registers the app's native modules with React Native. createNativeModules builds three modules
 * in a fresh list on each call, each bound to the same ReactApplicationContext, and
 * createViewManagers supplies none.
 */
package be.dordavel.mobile.otp

import be.dordavel.mobile.otp.biometric.BiometricModule
import be.dordavel.mobile.otp.migration.AppceleratorMigrationModule
import be.dordavel.mobile.otp.onespan.module.OneSpanModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class OTPPackage : ReactPackage {

	override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
		val modules: MutableList<NativeModule> = ArrayList<NativeModule>()
		modules.add(BiometricModule(reactContext));
		modules.add(OneSpanModule(reactContext));
		modules.add(AppceleratorMigrationModule(reactContext));
		return modules
	}

	/**
	 * The empty list means this package adds no native UI components, only the modules above.
	 */
	override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
		return emptyList()
	}
}
