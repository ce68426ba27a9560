/*
 * Checks DSAPPClient against values computed independently. In an SRP-6 exchange with Bouncy
 * Castle's SRP6Server on the 2048-bit standard group with SHA-256, the session key and evidence
 * messages are rebuilt by hand and compared. Data sealed with keys hashed from that session key
 * must then decrypt. Two further tests cover the password checksum rule and registration data,
 * whose sizes are checked before activation data, encrypted under an EC shared key from
 * DSAPPCrypto, is decrypted. Failures surface as DSAPPException codes, checked through assertCode.
 */
package com.cyvevex.dsapp.client;

import static org.junit.Assert.*;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.dsapp.client.exceptions.DSAPPException;
import com.cyvevex.dsapp.client.obfuscated.DSAPPCrypto;
import com.cyvevex.dsapp.client.obfuscated.ECKeyCodec;
import com.cyvevex.dsapp.client.responses.*;
import java.math.BigInteger;
import java.security.*;
import java.util.Arrays;
import javax.crypto.*;
import javax.crypto.spec.*;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.srp.*;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.*;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class DSAPPClientTest {
	/**
	 * SHA-256 over the parts joined in order, the H used in the SRP formulas below.
	 */
	private static byte[] h(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for (byte[] p : parts) md.update(p);
		return md.digest();
	}

	/**
	 * Unsigned big-endian bytes with no sign byte, the form in which N, g, A and B are hashed.
	 */
	private static byte[] b(BigInteger x) { return BigIntegers.asUnsignedByteArray(x); }
	private static byte[] b(String hex) { return UtilitiesSDK.hexaToBytes(hex); }
	private static String s(byte[] bytes) { return UtilitiesSDK.bytesToHexa(bytes); }

	private static void assertCode(int code, ThrowingRunnable call) {
		assertEquals(code, assertThrows(DSAPPException.class, call).getErrorCode());
	}

	@Test
	public void srpWithServerAndLicenseMessage() throws Exception {
		SRP6GroupParameters group = SRP6StandardGroups.rfc5054_2048;
		byte[] login = "user1".getBytes(), salt = DSAPPCrypto.randomBytes(16);
		SRP6VerifierGenerator gen = new SRP6VerifierGenerator();
		gen.init(group, new SHA256Digest());
		SRP6Server server = new SRP6Server();
		// The verifier comes from salt, login and password "12346", so the client must use the
		// same three for both sides to reach the same secret.
		server.init(group, gen.generateVerifier(salt, login, "12346".getBytes()), new SHA256Digest(), new SecureRandom());
		BigInteger B = server.generateServerCredentials();
		SRPClientEphemeralKeyResponse eph = DSAPPClient.generateSRPClientEphemeralKey();
		String A = eph.getClientEphemeralPublicKey(), a = eph.getClientEphemeralPrivateKey();
		// As Digipass calls it: own A first, the server's B third.
		SRPSessionKeyResponse r = DSAPPClient.generateSRPSessionKey(A, a, B.toString(16), "user1", "12346", s(salt));
		BigInteger S = server.calculateSecret(new BigInteger(A, 16));
		// The server's K is H(S), as 32 bytes; the client's session key must equal it in hex.
		byte[] K = BigIntegers.asUnsignedByteArray(32, SRP6Util.calculateKey(new SHA256Digest(), group.getN(), S));
		// XORing H(N) with H(g) byte by byte gives the first term of M1.
		byte[] ng = h(b(group.getN())), hg = h(b(group.getG()));
		for (int i = 0; i < 32; i++) ng[i] ^= hg[i];
		// M1 = H(H(N) xor H(g), H(login), salt, A, B, K) and M2 = H(A, M1, K).
		byte[] m1 = h(ng, h(login), salt, b(new BigInteger(A, 16)), b(B), K), m2 = h(b(new BigInteger(A, 16)), m1, K);
		assertEquals(s(K), r.getSessionKey());
		assertEquals(s(m1), r.getClientEvidenceMessage());
		// Password "12347" must give another evidence message, so the password really enters the
		// computation.
		assertNotEquals(s(m1), DSAPPClient.generateSRPSessionKey(A, a, B.toString(16), "user1", "12347", s(salt))
				.getClientEvidenceMessage());
		DSAPPClient.verifySRPServerEvidenceMessage(A, s(m1), s(m2), s(K));
		// Flipping the lowest bit of M2's first byte makes verification throw -5736.
		m2[0] ^= 1;
		assertCode(-5736, () -> DSAPPClient.verifySRPServerEvidenceMessage(A, s(m1), s(m2), s(K)));

		// AES-CTR with H(K | b0), counter block = nonce | 8 zero bytes; HMAC-SHA256 over enc | nonce with H(K | b2)
		byte[] nonce = DSAPPCrypto.randomBytes(8), plain = "license".getBytes();
		Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(h(K, new byte[] { (byte) 0xb0 }), "AES"),
				new IvParameterSpec(Arrays.copyOf(nonce, 16)));
		byte[] enc = aes.doFinal(plain);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(h(K, new byte[] { (byte) 0xb2 }), "HmacSHA256"));
		mac.update(enc);
		String tag = s(mac.doFinal(nonce));
		assertArrayEquals(plain, DSAPPClient.decryptSRPData(s(K), s(enc), s(nonce), tag));
		// A tag whose first byte is set to 00 must make decryptSRPData throw -5737 rather than
		// return data.
		assertCode(-5737, () -> DSAPPClient.decryptSRPData(s(K), s(enc), s(nonce), "00" + tag.substring(2)));
	}

	@Test
	public void passwordChecksum() throws Exception {
		// "12346" passes and "12345" throws -4528; the two differ only in their last digit.
		// validateSharedDataChecksumV1 accepts "12344" under its own rule.
		DSAPPClient.validateSRPUserPasswordChecksum("12346");
		assertCode(-4528, () -> DSAPPClient.validateSRPUserPasswordChecksum("12345"));
		DSAPPClient.validateSharedDataChecksumV1("12344");
	}

	@Test
	public void registrationAndActivationData() throws Exception {
		InitializeRegistrationDataResponse reg = DSAPPClient.initializeRegistrationData("12346");
		// Lengths are in characters. The private key, IV and nonce are hex, so they hold 16, 16
		// and 4 bytes.
		assertEquals(Arrays.asList(128, 32, 32, 8), Arrays.asList(reg.getChsKey().length(),
				reg.getClientPrivateKey().length(), reg.getClientInitialVector().length(), reg.getClientNonce().length()));
		// generateSessionKey's roles: the 1st argument keys cryptKeyData of the 3rd, an encrypted public key;
		// the 2nd is the private key that meets it.
		byte[] iv = b(reg.getClientInitialVector());
		AsymmetricCipherKeyPair srv = DSAPPCrypto.generateKeyPair(), peer = DSAPPCrypto.generateKeyPair();
		// The server's public key is encrypted with the registration private key and IV, so
		// decryptActivationData can open it with that same client key.
		String pub = s(DSAPPCrypto.cryptKeyData(true, b(reg.getClientPrivateKey()),
				b(ECKeyCodec.publicKeyToHex((ECPublicKeyParameters) srv.getPublic())), iv));
		// The peer private key is given after a 32-digit zero prefix, a form decryptActivationData
		// accepts.
		String priv = "00000000000000000000000000000000"
				+ ECKeyCodec.privateKeyToHex((ECPrivateKeyParameters) peer.getPrivate());
		// The server side derives the shared key from its private key and the peer's public key.
		// The client reaches the same key from the opposite pair, so it can decrypt what is
		// encrypted here.
		byte[] key = DSAPPCrypto.computeSharedKey((ECPrivateKeyParameters) srv.getPrivate(),
				(ECPublicKeyParameters) peer.getPublic());
		// The encrypted nonce is the server part A1B2C3D4 followed by the client nonce. The
		// response must carry back only the server part, encrypted under the shared key and the
		// returned IV.
		String encNonce = s(DSAPPCrypto.cryptData(true, key, b("A1B2C3D4" + reg.getClientNonce()), iv));
		String encData = s(DSAPPCrypto.cryptData(true, key, "activation".getBytes(), iv));
		DecryptActivationDataResponse act = DSAPPClient.decryptActivationData(reg.getClientPrivateKey(), priv, pub,
				encNonce, encData, "0", reg.getClientNonce(), reg.getClientInitialVector());
		assertEquals("activation", act.getActivationData());
		assertEquals("A1B2C3D4", s(DSAPPCrypto.cryptData(false, key, b(act.getEncryptedServerNonce()),
				b(act.getClientInitialVector()))));
	}
}
