/*
 * Plays both the JavaScript caller and the server against the OneSpan native module. Each call
 * passes a ReadableMap built from string pairs together with a recording promise. The server side
 * is rebuilt in the test with BouncyCastle SRP, AES-CTR, HMAC-SHA-256 and the SDK's secure channel
 * helpers. activate() walks the order the module needs (initialize, QR activation, SRP session
 * key, server evidence with the license, password, instance activation), and the later tests
 * depend on the state it leaves. Expected OTPs and signatures are recomputed with code() from the
 * device secret D or the instance secret I.
 */
package be.dordavel.mobile.otp.onespan

import android.app.Activity
import android.content.Intent
import be.dordavel.mobile.otp.MainActivity
import be.dordavel.mobile.otp.MainApplication
import be.dordavel.mobile.otp.onespan.module.OneSpanModule
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKActivity
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessageParser
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HexFormat
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.srp.SRP6Server
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups
import org.bouncycastle.crypto.agreement.srp.SRP6Util
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.util.BigIntegers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays JavaScript (ReadableMap + Promise) and the server against the OneSpan module the app registers. */
@RunWith(RobolectricTestRunner::class)
class OneSpanModuleTest {
    /**
     * done tells an unsettled promise apart from one resolved with null; a rejection keeps only
     * its code.
     */
    private class RecordingPromise : Promise {
        var done = false
        var value: Any? = null
        var code: String? = null
        override fun resolve(value: Any?) { done = true; this.value = value }
        override fun reject(code: String?, message: String?) { done = true; this.code = code }
        override fun reject(code: String?, message: String?, throwable: Throwable?) { done = true; this.code = code }
    }

    private lateinit var activity: MainActivity
    private lateinit var oneSpan: OneSpanModule
    // Server side: serial number, sequence number, device secret D, channel key K, instance secret I.
    private val serial = "SN0000042"
    /**
     * These secrets are drawn again for each test instance, so every test starts from fresh server
     * secrets.
     */
    private val d = rnd(32)
    private val k = rnd(32)
    private val i = rnd(32)
    private val login = "reg-0001"
    private val pw = "7391"
    /**
     * initialize needs all three entries; the first two alone are rejected with "Arguments Error".
     */
    private val init = arrayOf("staticVector" to "0105060808", "dynamicSalt" to "salt-1", "fileName" to "otp")

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        oneSpan = (activity.application as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule("OneSpan") as OneSpanModule
    }

    private fun js(f: (ReadableMap, Promise) -> Unit, vararg args: Pair<String, String>) =
        RecordingPromise().also { f(Arguments.makeNativeMap(mapOf(*args)), it) }
    private fun get(f: (Promise) -> Unit) = RecordingPromise().also { f(it) }
    /**
     * Requires done to be set already, so each module call is expected to settle its promise
     * before it returns.
     */
    private fun ok(p: RecordingPromise): Any? { assertTrue(p.done); assertNull(p.code); return p.value }

    private fun rnd(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
    private fun hex(b: ByteArray): String = HexFormat.of().withUpperCase().formatHex(b)
    private fun u(x: BigInteger): ByteArray = BigIntegers.asUnsignedByteArray(x)
    private fun sha(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-256").run { parts.forEach { update(it) }; digest() }
    private fun hmac(key: ByteArray, data: ByteArray) =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    /** The SDK's code(secret, index, data, digits). */
    private fun code(secret: ByteArray, index: Int, data: ByteArray, digits: Int): String {
        // Computes HMAC-SHA-256 over the index byte followed by data, reads the first eight bytes
        // big-endian and clears the sign bit. The value is then reduced modulo 10^digits and
        // zero-padded; for example, with 6 digits, v = 123456789012 gives "789012".
        val v = ByteBuffer.wrap(hmac(secret, byteArrayOf(index.toByte()) + data)).long and Long.MAX_VALUE
        return String.format("%0${digits}d", v % BigInteger.TEN.pow(digits).toLong())
    }

    /**
     * Builds a secure channel message of the given type for this serial, passing key through (null
     * for the license message, K afterwards), and returns its raw string.
     */
    private fun sc(type: Int, body: ByteArray, key: ByteArray?): String = UtilitiesSDK.generateSecureChannelMessage(
        UtilitiesSDKSecureChannelMessage(type.toByte(), serial, null, body, key)).message.rawData

    /** The server reading a message from the device. */
    private fun open(raw: Any?): ByteArray {
        // Fails on any message not carrying this serial, then decrypts the body with the channel
        // key K.
        val msg = UtilitiesSDKSecureChannelMessageParser.parseSecureChannelMessage(raw as String).message
        assertEquals(serial, msg.serialNumber)
        return UtilitiesSDKSecureChannelMessageParser.decryptBody(msg, k).outputData
    }

    /** Initialize, activation, password and instance activation with module [mod], the server checking each step; a wrong server evidence rejects. */
    private fun activate(mod: OneSpanModule = oneSpan) {
        assertEquals(true, ok(js(mod::initialize, *init)))
        // Seven hex-encoded semicolon fields: the fifth is the registration id, and the sixth is
        // the activation code 12346, which also serves as the SRP password below.
        val qr = hex("v1;x;user42;dordavel.be;$login;12346;https://gw.example/act".toByteArray())
        val params = ok(js(mod::activate, "qrCodeResult" to qr)) as ReadableMap
        assertEquals(listOf(login, "https://gw.example/act", "user42", "dordavel.be"),
            listOf("registrationId", "activationGatewayId", "activationUserId", "domain").map { params.getString(it) })
        // A, the client's ephemeral public value, is kept for the server's secret and for both
        // evidence messages.
        val a = BigInteger(params.getString("clientEphemeralPublicKey"), 16)

        val group = SRP6StandardGroups.rfc5054_2048
        val salt = rnd(16)
        val v = SRP6VerifierGenerator().apply { init(group, SHA256Digest()) }
            .generateVerifier(salt, login.toByteArray(), "12346".toByteArray())
        // The server side uses the same RFC 5054 2048-bit group and SHA-256, with the registration
        // id as the identity.
        val server = SRP6Server().apply { init(group, v, SHA256Digest(), SecureRandom()) }
        val b = server.generateServerCredentials()
        val m1 = ok(js(mod::generateSRPSessionKey, "serverEphemeralPublicKey" to b.toString(16), "salt" to hex(salt)))
        // K is the SHA-256 of the shared secret S, left-padded to 32 bytes.
        val key = BigIntegers.asUnsignedByteArray(32, SRP6Util.calculateKey(SHA256Digest(), group.n, server.calculateSecret(a)))
        // H(N) xor H(g), with g given as the single byte 2.
        val ng = sha(u(group.n)).zip(sha(byteArrayOf(2))) { x, y -> (x.toInt() xor y.toInt()).toByte() }.toByteArray()
        // M1 = H(H(N) xor H(g), H(I), s, A, B, K); the module's answer is upper-cased before
        // comparing, since its case is not fixed.
        val expectedM1 = sha(ng, sha(login.toByteArray()), salt, u(a), u(b), key)
        assertEquals(hex(expectedM1), (m1 as String).uppercase())
        // M2 = H(A, M1, K), the evidence the module must check before it accepts the license.
        val m2 = sha(u(a), expectedM1, key)

        val ctr = rnd(8)
        // The license body is the byte 7, later reported as sequence number "7", followed by D and
        // K.
        val license = sc(2, byteArrayOf(7) + d + k, null).toByteArray()
        // AES-CTR with key SHA-256(K || 0xb0) and a 16-byte IV made of the 8 random counter bytes
        // followed by 8 zero bytes.
        val enc = Cipher.getInstance("AES/CTR/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(sha(key, byteArrayOf(0xb0.toByte())), "AES"), IvParameterSpec(ctr + ByteArray(8)))
            doFinal(license)
        }
        // The MAC is HMAC-SHA-256, keyed with SHA-256(K || 0xb2), over the ciphertext followed by
        // the counter.
        val envelope = arrayOf("encryptedLicenseActivationMessage" to hex(enc), "encryptedCounter" to hex(ctr),
            "serverMAC" to hex(hmac(sha(key, byteArrayOf(0xb2.toByte())), enc + ctr)))
        // Flipping the low bit of the first byte of M2 must make the module reject with "Error".
        val wrong = m2.copyOf().also { it[0] = (it[0].toInt() xor 1).toByte() }
        assertEquals("Error", js(mod::verifyServerEvidenceAndActivateLicense, "serverEvidenceMessage" to hex(wrong), *envelope).code)
        // Accepted evidence resolves with the 6-digit code from D, index 0, over empty data.
        assertEquals(code(d, 0, ByteArray(0), 6),
            ok(js(mod::verifyServerEvidenceAndActivateLicense, "serverEvidenceMessage" to hex(m2), *envelope)))

        mod.savePassword(Arguments.makeNativeMap(mapOf("password" to pw)))
        val instance = sc(3, i, k)
        assertEquals(code(i, 4, sha(HexFormat.of().parseHex(instance)), 8),
            ok(js(mod::multiDeviceActivateInstance, "instanceActivationMessage" to instance)))
    }

    /**
     * OTP number n is the 6-digit code from I, index 1, over n as 8 big-endian bytes; the first
     * OTP after activation uses n = 0.
     */
    private fun otp(n: Long) = code(i, 1, ByteBuffer.allocate(8).putLong(n).array(), 6)

    @Test
    fun initializeAndRejectionsBeforeActivation() {
        // "1234" counts as weak, while the test password "7391" does not.
        assertEquals(listOf(true, false), listOf("1234", pw).map { ok(js(oneSpan::isPasswordWeak, "password" to it)) })
        // No serial number is given before activation, not even after initialize.
        assertEquals("Error", get(oneSpan::getDigipassSerialNumber).code)
        assertEquals("Arguments Error", js(oneSpan::initialize, *init.sliceArray(0..1)).code)
        assertEquals(true, ok(js(oneSpan::initialize, *init)))
        assertEquals("Error", get(oneSpan::getDigipassSerialNumber).code)
        assertEquals("Error", js(oneSpan::multiDeviceActivateInstance, "instanceActivationMessage" to "zz").code)
        // not hex, 6 fields, wrong check digit
        for (qr in listOf("zz", hex("a;b;c;d;e;12346".toByteArray()), hex("a;b;c;d;e;12345;g".toByteArray())))
            assertEquals("Error", js(oneSpan::activate, "qrCodeResult" to qr).code)
    }

    @Test
    fun scanQrCode() {
        // Each scan starts QRCodeScannerSDKActivity for a result. Answering with OK and
        // output_result, with cancel, or with result code 2 gives a success map, a close map or a
        // rejection, in that order.
        val answers = listOf(Activity.RESULT_OK to Intent().putExtra("output_result", "3B3B"),
            Activity.RESULT_CANCELED to null, 2 to null).map { (resultCode, data) ->
            val p = get(oneSpan::scanQrCode)
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(QRCodeScannerSDKActivity::class.java.name, started.intent.component!!.className)
            activity.onActivityResult(started.requestCode, resultCode, data)
            p
        }
        assertEquals(mapOf("event" to "success", "result" to "3B3B"), (ok(answers[0]) as ReadableMap).toHashMap())
        assertEquals(mapOf("event" to "close"), (ok(answers[1]) as ReadableMap).toHashMap())
        assertEquals("Error", answers[2].code)
    }

    @Test
    fun activationThenOtp() {
        activate()
        assertEquals(listOf(otp(0), otp(1)), List(2) { ok(js(oneSpan::generateOtp, "password" to pw)) })
    }

    @Test
    fun passwordPropertiesAndMessages() {
        activate()
        // One wrong password leaves 4 of the 5 tries; the correct one then restores 5, with no
        // penalty reset required.
        assertEquals(false, ok(js(oneSpan::isPasswordValid, "password" to "9999")))
        assertEquals(4, ok(get(oneSpan::getDigipassPasswordRemainingFatalCounter)))
        assertEquals(true, ok(js(oneSpan::isPasswordValid, "password" to pw)))
        assertEquals(listOf(serial, "7", 5, 5, false), listOf(oneSpan::getDigipassSerialNumber, oneSpan::getDigipassSequenceNumber,
            oneSpan::getDigipassPasswordFatalMaxLimit, oneSpan::getDigipassPasswordRemainingFatalCounter,
            oneSpan::isDigipassPasswordPenaltyResetActionRequired).map { ok(get(it)) })

        // The challenge comes back as a message the server can open with K, holding the text's
        // bytes.
        assertEquals("chal\t42 €", String(open(ok(js(oneSpan::encryptChallenge, "data" to "chal\t42 €")))))
        // Push data is a type-5 message of semicolon fields, and the third field is the challenge.
        val push = sc(5, "a;b;push-défi;3".toByteArray(), k)
        assertEquals("push-défi", ok(js(oneSpan::getChallengeFromPushData, "data" to push)))
        // The push signature is the 8-digit code from I, index 3, over SHA-256 of the push
        // message's bytes.
        assertEquals(code(i, 3, sha(HexFormat.of().parseHex(push)), 8),
            ok(js(oneSpan::getSignatureForPushLoginDetails, "loginDetails" to push, "password" to pw)))
        // The token is sent as a message whose decrypted body is a fixed 8-byte prefix followed by
        // the token's bytes.
        assertEquals("0100000101020007" + hex("fcm:tok".toByteArray()),
            hex(open(ok(js(oneSpan::parseFcmToken, "fcmToken" to "fcm:tok")))))
    }

    @Test
    fun restartReadsVectorsBackAndResetRemovesThem() {
        activate()
        assertEquals(otp(0), ok(js(oneSpan::generateOtp, "password" to pw)))
        // A new module on the same application reads the stored vectors back after initialize with
        // the same settings, so the sequence continues with OTP 1. resetActivation then removes
        // the vectors, and the serial number is refused again.
        val restarted = OneSpanModule(ReactApplicationContext(activity.application))
        assertEquals(true, ok(js(restarted::initialize, *init)))
        assertEquals(serial, ok(get(restarted::getDigipassSerialNumber)))
        assertEquals(otp(1), ok(js(restarted::generateOtp, "password" to pw)))
        restarted.resetActivation()
        assertEquals("Error", get(restarted::getDigipassSerialNumber).code)
    }
}
