/*
 * Drives the app under Robolectric the way Android and the JavaScript side would. Each test first
 * launches MainActivity, then reaches the React context through MainApplication's host, and from
 * there looks up native modules by name or checks the events emitted to JavaScript. Launching must
 * come first, because reactContext() needs an existing React context. Push handling goes through
 * the real messaging service and the notification manager's shadow. Biometrics go through shadowed
 * BiometricManager and BiometricPrompt, and migrated settings through the "titanium" shared
 * preferences.
 */
package be.dordavel.mobile.otp

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import be.dordavel.mobile.otp.biometric.BiometricModule
import be.dordavel.mobile.otp.migration.AppceleratorMigrationModule
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** App start, opened notifications, push messages, module registration, biometrics and migrated settings, run as Android and JavaScript run them. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Starts as "unsettled" so that a promise nobody settled can be told apart from one resolved
     * with null. A rejection records its code and message and sets value to null, so assertNull on
     * value passes for a rejection as well as for resolve(null).
     */
    private class RecordingPromise : Promise {
        var value: Any? = "unsettled"
        var code: String? = null
        var message: String? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String?, message: String?) { this.code = code; this.message = message; value = null }
        override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    }

    private val app = RuntimeEnvironment.getApplication()
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    private fun launch(intent: Intent = launcher) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    /**
     * After setup() has taken the activity through create, start and resume, a React context is
     * expected to exist; otherwise the !! throws.
     */
    private fun reactContext(): ReactContext =
        (app as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
    /**
     * The React root view is taken to be the first child of the content view; the cast fails if
     * anything else sits there.
     */
    private fun rootView(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView

    @Test
    fun startLoadsComponentOtpSecurelyWithCleanedLaunchOptions() {
        val activity = launch(Intent(launcher).putExtra("profile", "p").putExtra("user", "u")
            .putExtra("org.chromium.chrome.browser.request_metadata_token", "t")).get()
        // Kotlin reads this as (flags and FLAG_SECURE) != 0, so it checks that the window is
        // marked secure.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val root = rootView(activity)
        assertFalse(root.isFabric)
        assertEquals("OTP", root.jsModuleName)
        // Of the three extras only "user" reaches the root view's properties; "profile" and the
        // browser metadata token are dropped.
        assertEquals(setOf("user"), root.appProperties!!.keySet())

        // When nothing is left after dropping extras, or there were none, the properties are null
        // rather than an empty bundle.
        assertNull(rootView(launch(Intent(launcher).putExtra("profile", "p")).get()).appProperties)
        assertNull(rootView(launch().get()).appProperties)
    }

    @Test
    fun openedNotificationReachesJavaScriptOnlyWithPayload() {
        val controller = launch()
        // An intent without "vascoPayload" emits nothing; one with it emits a single
        // onNotificationOpenedApp event that carries just that key.
        controller.newIntent(Intent().putExtra("other", "x"))
        assertTrue(reactContext().emittedEvents.isEmpty())
        controller.newIntent(Intent().putExtra("vascoPayload", "payload-1"))
        val event = reactContext().emittedEvents.single()
        assertEquals("onNotificationOpenedApp", event.key)
        assertEquals(mapOf("vascoPayload" to "payload-1"), (event.value as ReadableMap).toHashMap())
    }

    @Test
    fun pushMessageShowsNotificationOnlyInBackground() {
        val services = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        // The manifest must declare exactly one service in this package for the messaging action,
        // and it must be OTPFirebaseMessagingService.
        assertEquals(OTPFirebaseMessagingService::class.java.name, services.single().serviceInfo.name)
        val message = RemoteMessage.Builder("server").addData("title", "Login").addData("subject", "Confirm it")
            .addData("vascoPayload", "payload-2").build()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val service = Robolectric.buildService(OTPFirebaseMessagingService::class.java).create().get()

        // With no process state set yet, a message posts no notification.
        service.onMessageReceived(message)
        assertTrue(notifications.allNotifications.isEmpty())

        // Declaring this package's process as IMPORTANCE_CACHED marks the app as in the
        // background, so from here on each message posts a notification.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(app.packageName, 1, null).apply {
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }))
        service.onMessageReceived(message)
        // Without the pause both notifications could get the same id, and the second would replace
        // the first, leaving one instead of two.
        Thread.sleep(2) // the notification id is the time in milliseconds
        service.onMessageReceived(RemoteMessage.Builder("server").addData("vascoPayload", "payload-3").build())
        // The payload-only message still gets a notification, so the titled one has to be picked
        // out by its title.
        assertEquals(2, notifications.allNotifications.size)
        val notification = notifications.allNotifications.single { it.extras.getString("android.title") == "Login" }
        assertEquals("AuthenticationChannel", notification.channelId)
        assertEquals("Login", notification.extras.getString("android.title"))
        assertEquals("Confirm it", notification.extras.getCharSequence("android.text").toString())
        assertEquals(R.drawable.notificationicon, notification.smallIcon.resId)
        // The saved intent is what tapping the notification would start; delivering it to a fresh
        // launch must emit the payload of the titled message.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)

        launch().newIntent(opened)
        assertEquals("payload-2", (reactContext().emittedEvents.single().value as ReadableMap).getString("vascoPayload"))
    }

    @Test
    fun packageRegistersTheThreeModules() {
        launch()
        for (name in listOf("BiometricModule", "OneSpan", "AppceleratorMigration")) {
            assertEquals(name, reactContext().getNativeModule(name)!!.name)
        }
    }

    @Test
    fun biometricFactorAndAvailability() {
        launch()
        val module = reactContext().getNativeModule("BiometricModule") as BiometricModule
        // Without the fingerprint feature the factor is "none" and biometrics are unavailable;
        // adding the feature switches both.
        assertEquals("none", module.getBiometricFactor())
        assertFalse(module.getIsAvailable())

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        assertEquals("fingerprint", module.getBiometricFactor())
        assertTrue(module.getIsAvailable())

        // Availability also needs BiometricManager to report that it can authenticate, even with
        // the feature present.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(false)
        assertFalse(module.getIsAvailable())
    }

    /**
     * The prompt only shows after the main looper is idled, and the answer only settles the
     * promise after a second idle.
     */
    private fun prompt(module: BiometricModule, answer: () -> Unit): RecordingPromise {
        val promise = RecordingPromise()
        module.authenticate(Arguments.createMap(), promise)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = ShadowBiometricPrompt.getCurrentPrompt()!!
        assertEquals(app.getString(R.string.fingerprint), shown.title)
        assertEquals(app.getString(R.string.confirm_fingerprint), shown.description)
        assertEquals(app.getString(R.string.cancel), shown.negativeButtonText)
        answer()
        shadowOf(Looper.getMainLooper()).idle()
        return promise
    }

    @Test
    fun biometricPromptSettlesByOutcome() {
        launch()
        val module = reactContext().getNativeModule("BiometricModule") as BiometricModule
        // Success resolves true and error 5 resolves false, while error 7 rejects with the
        // too_many_attempts string as its message.
        assertEquals(true, prompt(module) { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }.value)
        assertEquals(false, prompt(module) { ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "Canceled") }.value)
        val locked = prompt(module) { ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Locked") }
        assertNotNull(locked.code)
        assertEquals(app.getString(R.string.too_many_attempts), locked.message)
    }

    @Test
    fun migratedSettingsAreReadUnquotedAndCleared() {
        // commit() writes synchronously, so the value is stored before the module reads it; the
        // quotes are part of the stored string, and the module must return it without them.
        app.getSharedPreferences("titanium", Context.MODE_PRIVATE).edit().putString("lang", "\"nl\"").commit()
        launch()
        val module = reactContext().getNativeModule("AppceleratorMigration") as AppceleratorMigrationModule
        assertEquals("nl", RecordingPromise().also { module.getTiAppProperty("lang", it) }.value)
        module.clearTiAppProperty("lang")
        assertNull(RecordingPromise().also { module.getTiAppProperty("lang", it) }.value)
    }
}
