package com.cyvevex.dsapp.client.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.dsapp.client.exceptions.DSAPPException;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Cryptography of the DSAPP registration: elliptic curve keys on P-256, ECDH,
 * and AES through UtilitiesSDK. Failures of the ciphers give -4501.
 */
public final class DSAPPCrypto {
	private DSAPPCrypto() {
	}

	/**
	 * The curve of all keys: P-256 (secp256r1).
	 */
	static final ECDomainParameters DOMAIN = new ECDomainParameters(ECNamedCurveTable.getByName("secp256r1"));

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Generates a key pair whose private key is a 128-bit scalar, so that its
	 * hexadecimal form has the 32 characters DSAPPClient checks.
	 * 
	 * @return the key pair
	 */
	public static AsymmetricCipherKeyPair generateKeyPair() {
		BigInteger d;
		do {
			d = new BigInteger(128, RANDOM);
		} while (d.signum() == 0);
		return new AsymmetricCipherKeyPair(new ECPublicKeyParameters(DOMAIN.getG().multiply(d).normalize(), DOMAIN),
				new ECPrivateKeyParameters(d, DOMAIN));
	}

	/**
	 * Derives the 64-byte checksum key from the shared data: PBKDF2-HMAC-SHA256
	 * of its UTF-8 bytes with the checksum version (1 or 2) as a one-byte salt
	 * and 1000 rounds.
	 * 
	 * @param sharedData
	 *            the shared data
	 * @param useChecksumV2
	 *            true for the second checksum version
	 * @return the checksum key
	 * @throws DSAPPException
	 *             if the derivation fails
	 */
	public static byte[] computeChsKey(String sharedData, boolean useChecksumV2) throws DSAPPException {
		return check(UtilitiesSDK.deriveKey((byte) 3, sharedData.getBytes(StandardCharsets.UTF_8),
				new byte[] { (byte) (useChecksumV2 ? 2 : 1) }, 1000, 64));
	}

	/**
	 * @param length
	 *            the number of bytes
	 * @return random bytes
	 */
	public static byte[] randomBytes(int length) {
		return UtilitiesSDK.generateRandomByteArray(length).getOutputData();
	}

	/**
	 * Encrypts or decrypts key data with AES-256 in CTR mode, keyed with the
	 * SHA-256 of the given key bytes; the IV is the initial counter block.
	 * The output has the length of the input.
	 * 
	 * @param encrypt
	 *            true to encrypt, false to decrypt
	 * @param key
	 *            the key bytes, of any length
	 * @param data
	 *            the data
	 * @param iv
	 *            the 16-byte initial vector
	 * @return the result
	 * @throws DSAPPException
	 *             if the cipher fails
	 */
	public static byte[] cryptKeyData(boolean encrypt, byte[] key, byte[] data, byte[] iv) throws DSAPPException {
		byte[] aesKey = check(UtilitiesSDK.hash((byte) 3, key));
		return check(encrypt ? UtilitiesSDK.encrypt((byte) 3, (byte) 4, aesKey, iv, data)
				: UtilitiesSDK.decrypt((byte) 3, (byte) 4, aesKey, iv, data));
	}

	/**
	 * Encrypts or decrypts data with AES in CBC mode and PKCS#7 padding.
	 * 
	 * @param encrypt
	 *            true to encrypt, false to decrypt
	 * @param key
	 *            the AES key
	 * @param data
	 *            the data
	 * @param iv
	 *            the 16-byte initial vector
	 * @return the result
	 * @throws DSAPPException
	 *             if the cipher fails or the padding is wrong
	 */
	public static byte[] cryptData(boolean encrypt, byte[] key, byte[] data, byte[] iv) throws DSAPPException {
		if (encrypt) {
			int padding = 16 - data.length % 16;
			byte[] padded = Arrays.copyOf(data, data.length + padding);
			Arrays.fill(padded, data.length, padded.length, (byte) padding);
			return check(UtilitiesSDK.encrypt((byte) 3, (byte) 2, key, iv, padded));
		}
		byte[] padded = check(UtilitiesSDK.decrypt((byte) 3, (byte) 2, key, iv, data));
		int padding = padded.length == 0 ? 0 : padded[padded.length - 1];
		if (padding < 1 || padding > 16) {
			throw new DSAPPException(-4501);
		}
		return Arrays.copyOf(padded, padded.length - padding);
	}

	/**
	 * Computes the 16-byte symmetric key of an ECDH agreement: the first 16
	 * bytes of the SHA-256 of the shared x coordinate (32 bytes).
	 * 
	 * @param privateKey
	 *            the own private key
	 * @param publicKey
	 *            the other party's public key
	 * @return the symmetric key
	 * @throws DSAPPException
	 *             if the hash fails
	 */
	public static byte[] computeSharedKey(ECPrivateKeyParameters privateKey, ECPublicKeyParameters publicKey)
			throws DSAPPException {
		ECDHBasicAgreement agreement = new ECDHBasicAgreement();
		agreement.init(privateKey);
		byte[] z = BigIntegers.asUnsignedByteArray(agreement.getFieldSize(), agreement.calculateAgreement(publicKey));
		return Arrays.copyOf(check(UtilitiesSDK.hash((byte) 3, z)), 16);
	}

	private static byte[] check(UtilitiesSDKCryptoResponse response) throws DSAPPException {
		if (response.getReturnCode() != 0) {
			throw new DSAPPException(-4501);
		}
		return response.getOutputData();
	}
}
