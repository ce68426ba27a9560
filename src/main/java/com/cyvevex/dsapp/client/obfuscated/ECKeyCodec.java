package com.cyvevex.dsapp.client.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * Hexadecimal forms of the P-256 keys of {@link DSAPPCrypto}: a public key is
 * its x and y coordinates (32 bytes each, 128 characters), a private key its
 * scalar (16 bytes, 32 characters, for the generated keys; any length when read).
 */
public final class ECKeyCodec {
	private ECKeyCodec() {
	}

	/**
	 * @param key
	 *            the public key
	 * @return x followed by y, in hexadecimal
	 */
	public static String publicKeyToHex(ECPublicKeyParameters key) {
		return UtilitiesSDK.bytesToHexa(key.getQ().getEncoded(false)).substring(2);
	}

	/**
	 * @param key
	 *            the private key
	 * @return the scalar in hexadecimal, on 16 bytes
	 */
	public static String privateKeyToHex(ECPrivateKeyParameters key) {
		return UtilitiesSDK.bytesToHexa(BigIntegers.asUnsignedByteArray(16, key.getD()));
	}

	/**
	 * @param hex
	 *            the scalar in hexadecimal
	 * @return the private key
	 */
	public static ECPrivateKeyParameters hexToPrivateKey(String hex) {
		return new ECPrivateKeyParameters(new BigInteger(hex, 16), DSAPPCrypto.DOMAIN);
	}

	/**
	 * @param hex
	 *            x followed by y, in hexadecimal
	 * @return the public key
	 * @throws IllegalArgumentException
	 *             if the point is not on the curve
	 */
	public static ECPublicKeyParameters hexToPublicKey(String hex) {
		byte[] point = UtilitiesSDK.hexaToBytes("04" + hex);
		return new ECPublicKeyParameters(DSAPPCrypto.DOMAIN.getCurve().decodePoint(point), DSAPPCrypto.DOMAIN);
	}
}
