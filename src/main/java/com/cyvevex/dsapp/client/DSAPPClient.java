package com.cyvevex.dsapp.client;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.srp.SRP6VascoClient;
import com.cyvevex.digipass.sdk.utils.utilities.srp.SRP6VascoUtils;
import com.cyvevex.dsapp.client.constants.SRPConstants;
import com.cyvevex.dsapp.client.exceptions.DSAPPException;
import com.cyvevex.dsapp.client.obfuscated.DSAPPCrypto;
import com.cyvevex.dsapp.client.obfuscated.ECKeyCodec;
import com.cyvevex.dsapp.client.responses.DecryptActivationDataResponse;
import com.cyvevex.dsapp.client.responses.GenerateSessionKeyResponse;
import com.cyvevex.dsapp.client.responses.InitializeProtocolResponse;
import com.cyvevex.dsapp.client.responses.InitializeRegistrationDataResponse;
import com.cyvevex.dsapp.client.responses.SRPClientEphemeralKeyResponse;
import com.cyvevex.dsapp.client.responses.SRPSessionKeyResponse;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Provides the methods required to manage the activation data of a DsAPP
 * application.
 */
public final class DSAPPClient {
	private DSAPPClient() {
		// Make the constructor private in order to prevent the creation of
		// instances from this class
	}

	/**
	 * Version of the DSAPP Client Library.
	 */
	public static final String VERSION = "4.27.4";

	/**
	 * Generates the elliptic curve key pair of the client and returns the
	 * client's private key together with the encrypted client public key and
	 * nonce. This function uses the second version of the SharedData
	 * checksum.
	 * 
	 * @param sharedData
	 *            shared data used to compute the checksum key. Maximum length
	 *            is 512 characters.
	 * @return An Object with the public key and the effective request payload
	 * @throws DSAPPException
	 *             if an error occurs
	 */
	public static InitializeProtocolResponse initializeProtocol(String sharedData) throws DSAPPException {
		InitializeRegistrationDataResponse response;
		try {
			response = buildRegistrationData(sharedData, true);
		} catch (DSAPPException e) {
			// Only the too-long shared data error is given a protocol-specific code (-4534); every
			// other error is rethrown as is.
			if (e.getErrorCode() == -4502) {
				throw new DSAPPException(-4534);
			}
			throw e;
		}
		return new InitializeProtocolResponse(response.getChsKey(), response.getEncryptedClientPublicKeyAndNonce(),
				response.getClientPrivateKey(), response.getClientInitialVector(), response.getClientNonce());
	}

	/**
	 * Generates the elliptic curve key pair of the client and returns the
	 * client's private key together with the encrypted client public key and
	 * nonce. This function uses the second version of the SharedData
	 * checksum.
	 *
	 * @param sharedData
	 *            shared data used to compute the checksum key. Maximum length
	 *            is 512 characters.
	 * @return An Object with the public key and the effective request payload
	 * @throws DSAPPException
	 *             if an error occurs
	 */
	public static InitializeRegistrationDataResponse initializeRegistrationData(String sharedData) throws DSAPPException {
		// This delegates to the second checksum version, so that is the default.
		return initializeRegistrationDataV2(sharedData);
	}


	/**
	 * Generates the elliptic curve key pair of the client and returns the
	 * client's private key together with the encrypted client public key and
	 * nonce. This function uses the first version of the SharedData checksum.
	 *
	 * @param sharedData
	 *            shared data used to compute the checksum key. Maximum length
	 *            is 512 characters.
	 * @return An Object with the public key and the effective request payload
	 * @throws DSAPPException
	 *             if an error occurs
	 */
	public static InitializeRegistrationDataResponse initializeRegistrationDataV1(String sharedData) throws DSAPPException {
		// The first checksum version uses plain Luhn; see computeLuhnCheckChar.
		return buildRegistrationData(sharedData, false);
	}

	/**
	 * Generates the elliptic curve key pair of the client and returns the
	 * client's private key together with the encrypted client public key and
	 * nonce. This function uses the second version of the SharedData
	 * checksum.
	 *
	 * @param sharedData
	 *            shared data used to compute the checksum key. Maximum length
	 *            is 512 characters.
	 * @return An Object with the public key and the effective request payload
	 * @throws DSAPPException
	 *             if an error occurs
	 */
	public static InitializeRegistrationDataResponse initializeRegistrationDataV2(String sharedData) throws DSAPPException {
		return buildRegistrationData(sharedData, true);
	}





	private static InitializeRegistrationDataResponse buildRegistrationData(String sharedData, boolean useChecksumV2)
			throws DSAPPException {
		try {
			// A null sharedData passes this check and goes on to computeChsKey. Length is counted
			// in Java chars.
			if (sharedData != null && sharedData.length() > 512) {
				// Maximum accepted length for the shared data is 512 characters
				throw new DSAPPException(-4502);
			}

			// Generate the client elliptic curve key pair (private and public key)
			AsymmetricCipherKeyPair ecKeyPair = DSAPPCrypto.generateKeyPair();

			ECPublicKeyParameters publicParameters = (ECPublicKeyParameters) ecKeyPair.getPublic();
			String clientPublicKey = ECKeyCodec.publicKeyToHex(publicParameters);
			ECPrivateKeyParameters privateParameters = (ECPrivateKeyParameters) ecKeyPair.getPrivate();
			String clientPrivateKey = ECKeyCodec.privateKeyToHex(privateParameters);

			// Compute the checksum key from "SharedData"
			byte[] checksum = DSAPPCrypto.computeChsKey(sharedData, useChecksumV2);

			// Convert the checksum to the "hexadecimal ASCII" format
			String chsKey = UtilitiesSDK.bytesToHexa(checksum);

			// Generating client nonce
			byte[] nonceBytes = DSAPPCrypto.randomBytes(4);
			// 4 random bytes give 8 hex characters, the clientNonce length that
			// validateSessionKeyParams requires. Appending hex to hex keeps the bytes as public
			// key followed by nonce.
			String clientNonce = UtilitiesSDK.bytesToHexa(nonceBytes);

			// Merge client public key and client nonce
			clientPublicKey += clientNonce;

			// Convert the hexadecimal data to encrypt to bytes
			byte[] dataToEncrypt = UtilitiesSDK.hexaToBytes(clientPublicKey);

			// Generate a new initial vector - 128 bits
			byte[] ivBytes = DSAPPCrypto.randomBytes(16);

			// Encrypt the client public key
			byte[] resultBytes = DSAPPCrypto.cryptKeyData(true, checksum, dataToEncrypt, ivBytes);

			// Convert the random initial vector to the "hexadecimal ASCII"
			// format
			String clientInitialVector = UtilitiesSDK.bytesToHexa(ivBytes);

			// The 16-byte IV became 32 hex characters, the length the session-key and decrypt
			// checks demand. The caller must keep it and the nonce to pass them back to
			// generateSessionKey.
			String encryptedClientPublicKeyAndNonce = UtilitiesSDK.bytesToHexa(resultBytes);

			// The response carries the client private key in hex, and the caller must keep it for
			// generateSessionKey or decryptActivationData.
			InitializeRegistrationDataResponse response = new InitializeRegistrationDataResponse(chsKey,
					encryptedClientPublicKeyAndNonce, clientPrivateKey, clientInitialVector, clientNonce);

			return response;
		} catch (DSAPPException e) {
			// DSAPPException is rethrown first so specific codes such as -4502 survive; anything
			// else is wrapped as -4501 with its cause.
			throw e;
		} catch (Exception e) {
			throw new DSAPPException(-4501, e);
		}

	}

	/**
	 * Decrypt activation data received from the Authentication Server.
	 * 
	 * @param clientPrivateKey
	 *            hexadecimal String. Length is 32 characters.
	 * @param serverPublicKey
	 *            hexadecimal String. Length is 64 characters.
	 * @param chsKey
	 *            hexadecimal String. Length is 128 characters.
	 * @param serverNonce
	 *            encrypted server nonce. Hexadecimal String. Length is 32
	 *            characters.
	 * @param encActivationData
	 *            encrypted activation data. Must be a hexadecimal String.
	 * @param encNewActivationCode
	 *            encrypted new activation code. May be a null, a 0 or a
	 *            hexadecimal String.
	 * @param clientNonce
	 *            clientNonce that was sent when generating the client's public key
	 * @param clientInitialVector
	 *            clientInitialVector that was returned when generating the client's public key
	 * @return An Object with all the decrypted activation data received from the
	 *         Authentication Server. NewActivationCode is populated only if
	 *         it is provided in input.
	 * @throws DSAPPException
	 *             if an error occurs
	 */
	public static DecryptActivationDataResponse decryptActivationData(String clientPrivateKey, String serverPublicKey,
			String chsKey, String serverNonce, String encActivationData, String encNewActivationCode,
			String clientNonce, String clientInitialVector) throws DSAPPException {
		try {
			// Step 0: Generate session key
			GenerateSessionKeyResponse sessionKeyResponse = generateSessionKey(clientPrivateKey, serverPublicKey,
					chsKey, serverNonce, clientNonce, clientInitialVector);

			// newActivationCode stays null unless step 2 runs.
			String activationData = null;
			String newActivationCode = null;

			// Step 1: decrypt activation data
			try {
				byte[] decryptedActivationData = decryptData(encActivationData, sessionKeyResponse.getSessionKey(),
						clientInitialVector);
				// new String uses the platform default charset to turn the decrypted bytes into
				// text.
				activationData = new String(decryptedActivationData);
			} catch (DSAPPException e) {
				// Errors for the activation data are renamed to their own codes: -4532 (empty)
				// becomes -4518 and -4533 (not hex) becomes -4519. All other codes pass through
				// unchanged.
				if (e.getErrorCode() == -4532) {
					throw new DSAPPException(-4518);
				} else if (e.getErrorCode() == -4533) {
					throw new DSAPPException(-4519);
				} else {
					throw e;
				}
			}

			// Step 2: decrypt new activation code
			if (!UtilitiesSDK.isNullOrEmpty(encNewActivationCode) && !encNewActivationCode.equals("0")) {
				// A null, empty or "0" value means no new activation code. The field then stays
				// null, and only a non-hex value gets a code of its own (-4520).
				try {
					byte[] decryptedNewActivationCode = decryptData(encNewActivationCode,
							sessionKeyResponse.getSessionKey(), clientInitialVector);
					newActivationCode = new String(decryptedNewActivationCode);
				} catch (DSAPPException e) {
					if (e.getErrorCode() == -4533) {
						throw new DSAPPException(-4520);
					} else {
						throw e;
					}

				}
			}

			// Generate final object
			DecryptActivationDataResponse response = new DecryptActivationDataResponse(activationData,
					newActivationCode, sessionKeyResponse.getEncryptedServerNonce(),
					sessionKeyResponse.getClientInitialVector());

			return response;
		} catch (DSAPPException e) {
			throw e;
		} catch (Exception e) {
			throw new DSAPPException(-4501, e);
		}

	}

	/**
	 * Generates the client's ephemeral key pair for the SRP exchange
	 * 
	 * @return the client's public and private ephemeral values
	 * @throws DSAPPException
	 *             if an error occurs.
	 */
	public static SRPClientEphemeralKeyResponse generateSRPClientEphemeralKey() throws DSAPPException {
		try {
			// Initialize SRP
			SRP6VascoClient srpClient = new SRP6VascoClient();
			// Every SRP method initialises with the same prime, generator, byte parameter and
			// random source. Client values computed here are only valid for calls made with
			// identical settings.
			srpClient.init(SRPConstants.SRP_PRIME, SRPConstants.SRP_GENERATOR, (byte) 3, SRPConstants.SRP_RANDOM);

			BigInteger pubA = srpClient.generateClientCredentials();
			BigInteger privA = srpClient.getPrivA();

			// toString(16) drops leading zeros, so the hex length varies. Upper case is applied to
			// both values.
			return new SRPClientEphemeralKeyResponse(pubA.toString(16).toUpperCase(), privA.toString(16).toUpperCase());
		} catch (Exception e) {
			throw new DSAPPException(-4501, e);
		}
	}

	/**
	 * Calculates the SRPK and the client evidence message.
	 * 
	 * @param pubB
	 *            Server public key.
	 * @param privA
	 *            Client private key.
	 * @param pubA
	 *            Client public key.
	 * @param login
	 *            Login, encoded in UTF-8.
	 * @param password
	 *            Password used for the SRP
	 * @param salt
	 *            Used in conjunction with the private key.
	 * @return Session key and the client evidence message.
	 * @throws DSAPPException
	 *             if an error occurs.
	 */
	public static SRPSessionKeyResponse generateSRPSessionKey(String pubB, String privA, String pubA, String login,
			String password, String salt) throws DSAPPException {
		try {
			// Obtain server public key as an BigInteger
			BigInteger pubBInt = parseServerPublicValue(pubB);

			// Obtain client private key as an BigInteger
			BigInteger privAInt = parseNonZeroBigInteger(privA);

			// Obtain client public key as an BigInteger
			BigInteger pubAInt = parseClientPublicValue(pubA);

			// Login and password must each be 4 to 64 chars. The limit counts Java chars, so the
			// UTF-8 byte arrays below can be longer.
			validateSecretLength(login);
			validatePasswordLength(password);
			// The salt must be 32 hex characters, i.e. 16 bytes, in this method.
			validateHex32Value(salt);

			byte[] saltBytes = UtilitiesSDK.hexaToBytes(salt);

			byte[] loginBytes = login.getBytes("UTF-8");
			byte[] passwordBytes = password.getBytes("UTF-8");

			// Initialize SRP
			SRP6VascoClient srpClient = new SRP6VascoClient();
			srpClient.init(SRPConstants.SRP_PRIME, SRPConstants.SRP_GENERATOR, (byte) 3, SRPConstants.SRP_RANDOM);

			UtilitiesSDKCryptoResponse calculateHashedSecret = srpClient.calculateHashedSecret(pubAInt, pubBInt,
					privAInt, saltBytes, loginBytes, passwordBytes);
			// A non-zero return code from the SRP utilities becomes -4501 without a cause.
			if (calculateHashedSecret.getReturnCode() != 0) {
				throw new DSAPPException(-4501);
			}

			// Obtain the SRPK
			byte[] key = calculateHashedSecret.getOutputData();

			UtilitiesSDKCryptoResponse resultClientEvidenceMessage = SRP6VascoUtils.calculateClientEvidenceMessage(
					(byte) 3, SRPConstants.SRP_PRIME, SRPConstants.SRP_GENERATOR, pubBInt, pubAInt, key, loginBytes,
					saltBytes);
			if (resultClientEvidenceMessage.getReturnCode() != 0) {
				throw new DSAPPException(-4501);
			}
			byte[] clientEvidenceMessage = resultClientEvidenceMessage.getOutputData();

			return new SRPSessionKeyResponse(UtilitiesSDK.bytesToHexa(key),
					UtilitiesSDK.bytesToHexa(clientEvidenceMessage));
		} catch (DSAPPException e) {
			throw e;
		} catch (Exception e) {
			throw new DSAPPException(-4501, e);
		}
	}

	/**
	 * Verifies that the SRP server evidence message is valid
	 * 
	 * @param pubA
	 *            public key.
	 * @param salt
	 *            Random bytes used to compute the verifier.
	 * @param b
	 *            SRP session key
	 * @param srpServerEvidenceMessage
	 *            to verify
	 * @throws DSAPPException
	 *             if an error occurs.
	 */
	public static void verifySRPServerEvidenceMessage(String pubA, String salt, String b,
			String srpServerEvidenceMessage) throws DSAPPException {
		try {
			// pubA is parsed with the server-value checks, so its errors carry -5700 to -5703.
			BigInteger pubAInt = parseServerPublicValue(pubA);

			// Here salt and b must each be 64 hex characters, i.e. 32 bytes.
			validateHash64Hex(salt);
			validateHex64Value(b);

			byte[] saltBytes = UtilitiesSDK.hexaToBytes(salt);
			byte[] byteArrayB = UtilitiesSDK.hexaToBytes(b);
			byte[] srpServerEvidenceMessageArray = decodeHex64(srpServerEvidenceMessage);

			// Initialize SRP
			SRP6VascoClient srpClient = new SRP6VascoClient();
			srpClient.init(SRPConstants.SRP_PRIME, SRPConstants.SRP_GENERATOR, (byte) 3, SRPConstants.SRP_RANDOM);

			boolean isConform = srpClient.verifyServerEvidenceMessage(byteArrayB, saltBytes, pubAInt,
					srpServerEvidenceMessageArray);

			if (!isConform) {
				throw new DSAPPException(-5736);
			}

		} catch (DSAPPException e) {
			throw e;
		} catch (Exception e) {
			throw new DSAPPException(-4501, e);
		}
	}

	/**
	 * Verify a given MAC using a key derived from SRPK2
	 * 
	 * @param srpk2
	 *            SPRK2 as retrieved after having generated the
	 *            SRP session key
	 * @param cid
	 *            data covered by the MAC
	 * @param mac
	 *            The mac to verify given as an hexadecimal string of 64
	 *            characters.
	 * 
	 * @throws DSAPPException
	 *             if an error occurs.
	 */
	public static void verifySRPMAC(String srpk2, byte[] cid, String mac) throws DSAPPException {
		try {
			// srpk2 is decoded before cid is checked, so a bad srpk2 is reported (-5719 to -5721)
			// even when cid is also empty.
			byte[] k2Bytes = decodeHex64(srpk2);

			if (UtilitiesSDK.isNullOrEmpty(cid)) {
				throw new DSAPPException(-5738);
			}

			validateSrpKeyHex(mac);

			UtilitiesSDKCryptoResponse deriveKey = SRP6VascoUtils.deriveKey(k2Bytes, (byte) 0xb2);
			if (deriveKey.getReturnCode() != 0) {
				throw new DSAPPException(-4501);
			}

			UtilitiesSDKCryptoResponse hmac = UtilitiesSDK.hmac((byte) 3, cid, deriveKey.getOutputData());
			if (hmac.getReturnCode() != 0) {
				throw new DSAPPException(-4501);
			}

			// The match is an exact string compare, so mac must use the letter case that
			// UtilitiesSDK.bytesToHexa produces.
			if (!mac.equals(UtilitiesSDK.bytesToHexa(hmac.getOutputData()))) {
				throw new DSAPPException(-5737);
			}
		} catch (DSAPPException e) {
			throw e;
		} catch (Exception e) {
			throw new DSAPPException(-4501, e);
		}
	}

	/**
	 * Decrypt srpData received from the Authentication Server.
	 * 
	 * @param srpk2
	 *            SPRK2 as retrieved after having generated the
	 *            SRP session key
	 * @param encryptedData
	 *            hexadecimal data as retrieved from the server
	 * @param clientNonce
	 *            I2 as retrieved from the server
	 * @param serverNonce
	 *            MAC of the encrypted data and client nonce, as retrieved
	 *            from the server
	 * @return The decrypted data
	 * @throws DSAPPException
	 *             if an error occurs
	 */
	public static byte[] decryptSRPData(String srpk2, String encryptedData, String clientNonce, String serverNonce)
			throws DSAPPException {
		try {
			byte[] k2Bytes = decodeHex64(srpk2);

			if (UtilitiesSDK.isNullOrEmpty(encryptedData)) {
				throw new DSAPPException(-5734);
			}
			if (!UtilitiesSDK.isHexaDecimal(encryptedData)) {
				throw new DSAPPException(-5735);
			}

			// clientNonce must be 16 hex characters (8 bytes), exactly enough to fill the first
			// half of the IV.
			if (UtilitiesSDK.isNullOrEmpty(clientNonce)) {
				throw new DSAPPException(-5731);
			} else if (clientNonce.length() != 16) {
				throw new DSAPPException(-5732);
			}
			if (!UtilitiesSDK.isHexaDecimal(clientNonce)) {
				throw new DSAPPException(-5733);
			}

			validateSrpKeyHex(serverNonce);

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(UtilitiesSDK.hexaToBytes(encryptedData));
			os.write(UtilitiesSDK.hexaToBytes(clientNonce));
			byte[] byteArrayEncryptedData = os.toByteArray();

			// The MAC covers the encrypted bytes followed by the 8 client nonce bytes. It is
			// checked before any decryption, so a wrong MAC ends with -5737 and nothing is
			// decrypted. Here serverNonce holds that MAC.
			verifySRPMAC(srpk2, byteArrayEncryptedData, serverNonce);

			// The derivation byte differs from the one in verifySRPMAC, so the cipher key and the
			// MAC key come out different from the same srpk2.
			UtilitiesSDKCryptoResponse deriveKey = SRP6VascoUtils.deriveKey(k2Bytes, (byte) 0xb0);
			if (deriveKey.getReturnCode() != 0) {
				throw new DSAPPException(-4501);
			}
			byte[] cipherBK1 = deriveKey.getOutputData();

			byte[] initialVector = new byte[16];
			byte[] clientNonceBytes = UtilitiesSDK.hexaToBytes(clientNonce);
			// The IV is the 8 client nonce bytes followed by 8 zero bytes. Nonce
			// "0102030405060708" gives an IV of 01 to 08 then eight 00 bytes.
			System.arraycopy(clientNonceBytes, 0, initialVector, 0, 8);
			for (int i = 8; i < 16; i++)
				initialVector[i] = 0;

			// Raw decrypted bytes are returned with no charset conversion.
			UtilitiesSDKCryptoResponse decrypt = UtilitiesSDK.decrypt((byte) 3, (byte) 4, cipherBK1, initialVector,
					UtilitiesSDK.hexaToBytes(encryptedData));
			if (decrypt.getReturnCode() != 0) {
				throw new DSAPPException(-4501);
			}
			return decrypt.getOutputData();
		} catch (DSAPPException e) {
			throw e;
		} catch (Exception e) {
			throw new DSAPPException(-4501, e);
		}
	}

	/**
	 * Computes the session key and decrypts the server nonce, then
	 * re-encrypts it with the session key and a new initial vector.
	 * 
	 * @param clientCECCPrivateKey
	 *            hexadecimal String. Length is 32 characters.
	 * @param serverCECCPublicKey
	 *            hexadecimal String. Length is 64 characters.
	 * @param clientCECCPublicKey
	 *            hexadecimal String. Length is 128 characters.
	 * @param encryptedServerNonce
	 *            The encrypted nonce received from the server, needed for the
	 *            authentication. Hexadecimal String. Length is 32 characters.
	 * @param clientNonce
	 *            client's nonce. Hexadecimal String. Length is 8 characters.
	 * @param clientInitialVector
	 *            client's initial vector for ciphering. Hexadecimal String.
	 *            Length is 32 characters.
	 * @return Contains the derived Key and the nonce to send in order to
	 *         authenticate at the server.
	 * @throws DSAPPException
	 *             if an error occurs.
	 */
	public static GenerateSessionKeyResponse generateSessionKey(String clientCECCPrivateKey,
			String serverCECCPublicKey, String clientCECCPublicKey, String encryptedServerNonce, String clientNonce,
			String clientInitialVector) throws DSAPPException {
		try {
			// Step 1: generate the symmetric key

			// Validate parameters
			validateSessionKeyParams(clientCECCPrivateKey, serverCECCPublicKey, clientCECCPublicKey,
					encryptedServerNonce, clientNonce, clientInitialVector);

			// Generate parameters
			byte[] clientCECCPrivateKeyBytes = UtilitiesSDK.hexaToBytes(clientCECCPrivateKey);
			byte[] clientCECCPublicKeyBytes = UtilitiesSDK.hexaToBytes(clientCECCPublicKey);
			// The third argument is run through cryptKeyData in decrypt mode, with the first
			// argument's bytes as key and the client IV. Below, the hex of the result is read back
			// as an EC public key.
			byte[] sharedSecretBytes = DSAPPCrypto.cryptKeyData(false, clientCECCPrivateKeyBytes,
					clientCECCPublicKeyBytes, UtilitiesSDK.hexaToBytes(clientInitialVector));
			String sharedSecret = UtilitiesSDK.bytesToHexa(sharedSecretBytes);

			// These key bytes both decrypt the received nonce and encrypt the returned one. They
			// are also returned as the session key, which decryptActivationData passes to
			// decryptData; that requires 32 hex characters, i.e. 16 bytes.
			byte[] symmetricKeyBytes = DSAPPCrypto.computeSharedKey(ECKeyCodec.hexToPrivateKey(serverCECCPublicKey),
					ECKeyCodec.hexToPublicKey(sharedSecret));
			String symmetricKey = UtilitiesSDK.bytesToHexa(symmetricKeyBytes);

			// Step 2: decrypt the server nonce with the new symmetric key and
			// check the client nonce
			String serverNonce = verifyAndStripSuffix(encryptedServerNonce, clientNonce, symmetricKeyBytes,
					clientInitialVector);

			// Step 3: generate a new client initial vector
			byte[] newIV = DSAPPCrypto.randomBytes(16);
			// A fresh 16-byte IV is drawn for each call, and the response carries it with the
			// re-encrypted nonce. Callers must use this IV, not the one passed in, with the new
			// encrypted nonce.
			String newClientInitialVector = UtilitiesSDK.bytesToHexa(newIV);

			// Step 4: encrypt nonce
			byte[] encryptedNonce = DSAPPCrypto.cryptData(true, symmetricKeyBytes,
					UtilitiesSDK.hexaToBytes(serverNonce), newIV);
			String newEncryptedServerNonce = UtilitiesSDK.bytesToHexa(encryptedNonce);

			GenerateSessionKeyResponse response = new GenerateSessionKeyResponse(symmetricKey, newEncryptedServerNonce,
					newClientInitialVector);
			return response;
		} catch (DSAPPException e) {
			throw e;
		} catch (Exception e) {
			throw new DSAPPException(-4501, e);
		}
	}

	/**
	 * Decrypts a block of data with the given key and initial vector.
	 * 
	 * @param encryptedData
	 *            the data to decrypt. Must be a hexadecimal String.
	 * @param key
	 *            Key to use for decryption. Must be a hexadecimal
	 *            string. Length is 32 characters.
	 * @param initialVector
	 *            Initial vector used ciphering. Must be a hexadecimal string.
	 *            Length is 32 characters.
	 * @return A byte array with the decrypted data
	 * @throws DSAPPException
	 *             if an error occurs.
	 */
	public static byte[] decryptData(String encryptedData, String key, String initialVector) throws DSAPPException {
		try {
			// The checks run in order: data empty, data not hex, then key, then IV. With several
			// bad inputs, the first failure decides the code.
			validateDecryptParams(encryptedData, key, initialVector);

			byte[] keyBytes = UtilitiesSDK.hexaToBytes(key);

			// Convert the hexadecimal data to decrypt to bytes
			byte[] dataToDecrypt = UtilitiesSDK.hexaToBytes(encryptedData);

			// Convert the hexadecimal initial vector to bytes
			byte[] iv = UtilitiesSDK.hexaToBytes(initialVector);

			byte[] data = DSAPPCrypto.cryptData(false, keyBytes, dataToDecrypt, iv);
			return data;
		} catch (DSAPPException e) {
			throw e;
		} catch (Exception e) {
			throw new DSAPPException(-4501, e);
		}

	}

	/**
	 * Decrypts the server nonce and checks that it ends with the client
	 * nonce.
	 * 
	 * @param encryptedServerNonce
	 *            sent by the token manager.
	 * @param clientNonce
	 *            the client nonce expected as suffix.
	 * @param symmetricKey
	 *            the symmetric key between the client and the token manager.
	 * @param clientInitialVector
	 *            the initial vector used for ciphering.
	 * @return the decrypted server nonce without the client nonce suffix.
	 * @throws DSAPPException
	 *             if an error occurs.
	 */
	private static String verifyAndStripSuffix(String encryptedServerNonce, String clientNonce, byte[] symmetricKey,
			String clientInitialVector) throws DSAPPException {
		String decryptedNonce = null;
		try {
			byte[] decryptedNonceBytes = DSAPPCrypto.cryptData(false, symmetricKey,
					UtilitiesSDK.hexaToBytes(encryptedServerNonce), UtilitiesSDK.hexaToBytes(clientInitialVector));
			decryptedNonce = UtilitiesSDK.bytesToHexa(decryptedNonceBytes);
		} catch (DSAPPException e) {
			// Only crypto failures are mapped to -4524 here. Runtime failures of the substring
			// calls below reach the caller's generic handler.
			throw new DSAPPException(-4524, e);
		}

		// The decrypted hex must be exactly twice the client nonce's length. With an 8-character
		// client nonce and 16 decrypted characters, the first 8 are returned as the server nonce
		// and the last 8 must equal clientNonce. Any other length fails the comparison with -4524.
		// If the result is shorter than clientNonce, substring throws instead, and
		// generateSessionKey turns that into -4501.
		String serverNonce = decryptedNonce.substring(0, clientNonce.length());

		String nonceToCheck = decryptedNonce.substring(clientNonce.length());
		// The comparison is exact and case-sensitive, so clientNonce must use the same letter case
		// that UtilitiesSDK.bytesToHexa produced when buildRegistrationData created it.
		if (!clientNonce.equals(nonceToCheck)) {
			throw new DSAPPException(-4524);
		}
		return serverNonce;
	}

	/**
	 * Checks the length of the given value and that its last character is the
	 * expected check digit of the preceding characters.
	 * 
	 * @param chsKey
	 *            value ending with a check digit
	 * @param useChecksumV2
	 *            true to use the second version of the checksum
	 * @throws DSAPPException
	 *             if an error occurs.
	 */
	private static void validateChecksum(String chsKey, boolean useChecksumV2) throws DSAPPException {
		// The last character is the check digit over all preceding characters. Length must be 4 to
		// 512, with null or empty giving -4525, under 4 giving -4526 and over 512 giving -4527.
		try {
			// If chsKey is null or empty, throws an exception.
			if (UtilitiesSDK.isNullOrEmpty(chsKey)) {
				throw new DSAPPException(-4525);
			}

			// The minimum number of digits in the given checksum is 4
			if (chsKey.length() < 4) {
				throw new DSAPPException(-4526);
			}

			// Beyond 512 digits, the checksum will not be accepted by the
			// implementation
			if (chsKey.length() > 512) {
				throw new DSAPPException(-4527);
			}

			// Get all the digits except the last one
			String checkSum = chsKey.substring(0, chsKey.length() - 1);

			// Get the checksum digit specified in the last digit
			char expectedCheckSumDigit = chsKey.charAt(chsKey.length() - 1);

			// Compute the right checksum digit.
			char actualCheckSumDigit = useChecksumV2 ? computeDecimalCheckChar(checkSum) : computeLuhnCheckChar(checkSum);

			// If the computed checksum digit is not equal to the one specified
			// in the input
			if (expectedCheckSumDigit != actualCheckSumDigit)
				// throws an exception
				throw new DSAPPException(-4528);

		} catch (DSAPPException e) {
			throw e;
		} catch (Exception e) {
			throw new DSAPPException(-4501, e);
		}

	}

	/**
	 * Splits the bytes of the given value into decimal digits, computes the
	 * Luhn check digit of them and returns the character representation of
	 * that digit.
	 * 
	 * @param chsKey
	 *            value to compute the check digit for
	 * 
	 * @return a character containing the checksum digit in "decimal format".
	 */

	private static char computeDecimalCheckChar(String chsKey) {
		// Compute the decimal digits of the bytes
		byte[] asciiBytes = encodeBytesAsDecimal(chsKey.getBytes());
		// Adding '0' maps digit 0 to 9 onto the characters '0' to '9'.
		return (char)(computeLuhnDigit(asciiBytes) + '0');
	}

	/**
	 * Computes the sum of the digits of the given value, doubling every other
	 * digit starting with the first one, and returns the character
	 * representation of that sum modulo 10.
	 * 
	 * @param chsKey
	 *            value to compute the check digit for
	 * 
	 * @return a character containing the checksum digit in "decimal format".
	 */
	private static char computeLuhnCheckChar(String chsKey) {
		// Compute the ASCII representation of it
		byte[] asciiBytes = chsKey.getBytes();

		// Unlike computeLuhnDigit, doubling starts at the first character whatever the length.
		// Each character counts as its code minus '0', so only decimal digits give values 0 to 9.
		// Example: "1234" gives 2+2+6+4 = 14, so the check character is '4' and "12344" passes the
		// first version.
		boolean pair = true;
		int sumCheckSum = 0;

		// Compute the checksum of the specified checksum.
		for (int i = 0; i < asciiBytes.length; i++) {
			// The ascii character is a number
			int intValue = asciiBytes[i] - '0';

			if (pair) {
				intValue = intValue * 2;
				if (intValue > 9) {
					intValue = intValue - 9;
				}
			}

			sumCheckSum += intValue;
			pair = !pair;
		}

		// The first version returns the sum modulo 10 as is. computeLuhnDigit instead returns the
		// value that tops the sum up to a multiple of 10.
		char lastChar = (char) ((sumCheckSum % 10) + '0');
		return lastChar;
	}

	/**
	 * Splits each byte value into its decimal digits; the hundreds digit is
	 * written only when it is not zero.
	 *
	 * @param data
	 *            data to encode
	 *
	 * @return encoded bytes
	 */
	private static byte[] encodeBytesAsDecimal(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		for(int i=0; i<data.length; i++) {
			byte current = data[i];
			// Each byte becomes two or three digits. The hundreds digit is written only when
			// non-zero, e.g. 'A' (65) gives 6,5, '1' (49) gives 4,9 and 'z' (122) gives 1,2,2.
			// Worked example: "A1" expands to 6,5,4,9; doubling 5 and 9 gives 6+1+4+9 = 20, so the
			// check character is '0'.
			int decimal = (current) / 100;
			if (decimal != 0) {
				bos.write(decimal);
			}
			bos.write(((current) % 100) / 10);
			bos.write((current) % 10);
		}

		return bos.toByteArray();
	}


	/**
	 * Computes the Luhn checksum code.
	 * 
	 * @param data
	 *            the Byte array to check.
	 *
	 * @return the Luhn checksum code.
	 */
	private static byte computeLuhnDigit(byte[] data) {

		// Choosing the start flag from the length makes the last digit always doubled. For length
		// 3, indices 0 and 2 are doubled; for length 4, indices 1 and 3 are.
		boolean pair = data.length % 2 != 0;
		int sumCheckSum = 0;

		// Compute the checksum of the specified checksum.
		for (int i = 0; i < data.length; i++) {
			int intValue = data[i];

			if (pair) {
				intValue = intValue * 2;
				if (intValue > 9) {
					// Doubling can reach at most 18, so splitting into tens and units keeps each
					// term a single digit.
					intValue = (intValue / 10) + (intValue % 10);
				}
			}

			sumCheckSum += intValue;
			pair = !pair;
		}

		int lastDigit = sumCheckSum % 10;
		// Complement to the next multiple of 10: a sum of 23 gives 7, and a sum of 20 gives 0
		// rather than 10.
		return lastDigit != 0 ? (byte)(10 - lastDigit) : (byte)0;
	}

	/**
	 * Checks the parameters of decryptData method.
	 * 
	 * @param encryptedData
	 *            data to decrypt. Must be a hexadecimal String.
	 * @param key
	 *            Key to use for decryption. Must be a hexadecimal String.
	 *            Length is 32 characters.
	 * @param initialVector
	 *            Initial vector used for decryption. Must be a hexadecimal
	 *            String. Length is 32 characters.
	 * @throws DSAPPException
	 *             if an error occurs.
	 */
	private static void validateDecryptParams(String encryptedData, String key, String initialVector)
			throws DSAPPException {
		// Check the encryptedData parameter
		if (UtilitiesSDK.isNullOrEmpty(encryptedData)) {
			throw new DSAPPException(-4532);
		}
		if (!UtilitiesSDK.isHexaDecimal(encryptedData)) {
			throw new DSAPPException(-4533);
		}

		// Check the key parameter
		if (UtilitiesSDK.isNullOrEmpty(key)) {
			throw new DSAPPException(-4529);
		}

		// 32 hex characters give a 16-byte key.
		if (key.length() != 32) {
			throw new DSAPPException(-4530);
		}

		if (!UtilitiesSDK.isHexaDecimal(key)) {
			throw new DSAPPException(-4531);
		}

		// Check the initialVector parameter
		if (UtilitiesSDK.isNullOrEmpty(initialVector)) {
			throw new DSAPPException(-4521);
		}

		if (initialVector.length() != 32) {
			throw new DSAPPException(-4522);
		}

		if (!UtilitiesSDK.isHexaDecimal(initialVector)) {
			throw new DSAPPException(-4523);
		}
	}

	/**
	 * Checks the parameters of the generateSessionKey method.
	 * 
	 * @param clientCECCPrivateKey
	 *            Must be a hexadecimal String. Length is 32 characters.
	 * @param serverCECCPublicKey
	 *            Must be a hexadecimal String. Length is 64 characters.
	 * @param clientCECCPublicKey
	 *            Must be a hexadecimal String. Length is 128 characters.
	 * @param encryptedServerNonce
	 *            encrypted nonce received from the server. Must be a
	 *            hexadecimal String. Length is 32 characters.
	 * @param clientNonce
	 *            in hexadecimal format. Needed for the authentication. Length
	 *            is 8 characters.
	 * @param clientInitialVector
	 *            initial vector. Must be a hexadecimal String. Length is 32
	 *            characters.
	 * @throws DSAPPException
	 *             if an error occurs.
	 */
	private static void validateSessionKeyParams(String clientCECCPrivateKey, String serverCECCPublicKey,
			String clientCECCPublicKey, String encryptedServerNonce, String clientNonce, String clientInitialVector)
			throws DSAPPException {
		// Check the clientCECCPrivateKey parameter
		if (UtilitiesSDK.isNullOrEmpty(clientCECCPrivateKey)) {
			throw new DSAPPException(-4503);
		}

		if (clientCECCPrivateKey.length() != 32) {
			throw new DSAPPException(-4504);
		}

		if (!UtilitiesSDK.isHexaDecimal(clientCECCPrivateKey)) {
			throw new DSAPPException(-4505);
		}

		// Check the serverCECCPublicKey parameter
		if (UtilitiesSDK.isNullOrEmpty(serverCECCPublicKey)) {
			throw new DSAPPException(-4506);
		}

		if (serverCECCPublicKey.length() != 64) {
			throw new DSAPPException(-4507);
		}

		if (!UtilitiesSDK.isHexaDecimal(serverCECCPublicKey)) {
			throw new DSAPPException(-4508);
		}

		// Check the clientCECCPublicKey parameter
		if (UtilitiesSDK.isNullOrEmpty(clientCECCPublicKey)) {
			throw new DSAPPException(-4509);
		}

		if (clientCECCPublicKey.length() != 128) {
			throw new DSAPPException(-4510);
		}

		if (!UtilitiesSDK.isHexaDecimal(clientCECCPublicKey)) {
			throw new DSAPPException(-4511);
		}

		// Check the encryptedServerNonce parameter
		if (UtilitiesSDK.isNullOrEmpty(encryptedServerNonce)) {
			throw new DSAPPException(-4512);
		}

		if (encryptedServerNonce.length() != 32) {
			throw new DSAPPException(-4513);
		}

		if (!UtilitiesSDK.isHexaDecimal(encryptedServerNonce)) {
			throw new DSAPPException(-4514);
		}

		// Check the clientNonce parameter
		if (UtilitiesSDK.isNullOrEmpty(clientNonce)) {
			throw new DSAPPException(-4515);
		}

		// 8 hex characters match the 4-byte nonce generated in buildRegistrationData.
		if (clientNonce.length() != 8) {
			throw new DSAPPException(-4516);
		}

		if (!UtilitiesSDK.isHexaDecimal(clientNonce)) {
			throw new DSAPPException(-4517);
		}

		// Check the clientInitialVector parameter
		if (UtilitiesSDK.isNullOrEmpty(clientInitialVector)) {
			// These IV codes are shared with validateDecryptParams, so -4521 to -4523 do not tell
			// which method failed.
			throw new DSAPPException(-4521);
		}

		if (clientInitialVector.length() != 32) {
			throw new DSAPPException(-4522);
		}

		if (!UtilitiesSDK.isHexaDecimal(clientInitialVector)) {
			throw new DSAPPException(-4523);
		}
	}

	/**
	 * Validates the password and its checksum.
	 * 
	 * @param password
	 *            password ending with a checksum digit.
	 * @throws DSAPPException
	 *             if an error occurs.
	 * 
	 */
	public static void validateSRPUserPasswordChecksum(String password) throws DSAPPException {

		// The 4 to 64 limit is narrower than the checksum's 4 to 512, so out-of-range passwords
		// fail with -5706 or -5707 before any checksum code.
		validatePasswordLength(password);

		validateSharedDataChecksumV2(password);
	}

	/**
	 * Validates the password length.
	 * 
	 * @param password
	 *            password to check. Length is between 4 and 64 characters.
	 * @throws DSAPPException
	 *             if an error occurs.
	 * 
	 */
	private static void validatePasswordLength(String password) throws DSAPPException {

		if (UtilitiesSDK.isNullOrEmpty(password)) {
			throw new DSAPPException(-5706);
		}
		if (password.length() < 4 || password.length() > 64) {
			throw new DSAPPException(-5707);
		}
	}

	/**
	 * Validates the shared data checksum with the first version of the
	 * checksum algorithm.
	 * 
	 * @param sharedData
	 *            data to validate
	 * @throws DSAPPException
	 *             if an error occurs.
	 * 
	 */
	public static void validateSharedDataChecksum(String sharedData) throws DSAPPException {
		// This behaves exactly like validateSharedDataChecksumV1.
		validateChecksum(sharedData, false);
	}

	/**
	 * Validates the shared data checksum with the first version of the
	 * checksum algorithm.
	 * 
	 * @param sharedData
	 *            data to validate
	 * @throws DSAPPException
	 *             if an error occurs.
	 */
	public static void validateSharedDataChecksumV1(String sharedData) throws DSAPPException {
		validateChecksum(sharedData, false);

	}

	/**
	 * Validates the shared data checksum with the second version of the
	 * checksum algorithm.
	 * 
	 * @param sharedData
	 *            data to validate
	 * @throws DSAPPException
	 *             if an error occurs.
	 * 
	 */
	public static void validateSharedDataChecksumV2(String sharedData) throws DSAPPException {
		validateChecksum(sharedData, true);

	}

	/**
	 * This is used for MAC values: 64 hex characters give 32 bytes.
	 */
	private static void validateSrpKeyHex(String srpKey) throws DSAPPException {
		if (UtilitiesSDK.isNullOrEmpty(srpKey)) {
			throw new DSAPPException(-5728);
		}
		if (srpKey.length() != 64) {
			throw new DSAPPException(-5729);
		}
		if (!UtilitiesSDK.isHexaDecimal(srpKey)) {
			throw new DSAPPException(-5730);
		}
	}

	/**
	 *
	 * @param value
	 *            hexadecimal string to convert to a BigInteger
	 * @return parsed BigInteger
	 * @throws DSAPPException
	 *             if an error occurs.
	 */
	private static BigInteger parseNonZeroBigInteger(String value) throws DSAPPException {
		if (UtilitiesSDK.isNullOrEmpty(value)) {
			throw new DSAPPException(-5715);
		}
		// 512 hex characters cap the value at 2048 bits.
		if (value.length() > 512) {
			throw new DSAPPException(-5716);
		}
		if (!UtilitiesSDK.isHexaDecimal(value)) {
			throw new DSAPPException(-5718);
		}
		// Hex is checked before parsing, so the constructor cannot throw. Leading zeros are
		// allowed, so "000" reaches this point and fails with -5717, not -5718.
		BigInteger aInt = new BigInteger(value, 16);
		if (BigInteger.ZERO.equals(aInt)) {
			throw new DSAPPException(-5717);
		}
		return aInt;
	}

	/**
	 * A valid input always decodes to exactly 32 bytes.
	 */
	private static byte[] decodeHex64(String value) throws DSAPPException {
		if (UtilitiesSDK.isNullOrEmpty(value)) {
			throw new DSAPPException(-5719);
		}
		if (value.length() != 64) {
			throw new DSAPPException(-5720);
		}
		if (!UtilitiesSDK.isHexaDecimal(value)) {
			throw new DSAPPException(-5721);
		}
		return UtilitiesSDK.hexaToBytes(value);
	}

	private static void validateHex64Value(String value) throws DSAPPException {
		if (UtilitiesSDK.isNullOrEmpty(value)) {
			throw new DSAPPException(-5725);
		}
		if (value.length() != 64) {
			throw new DSAPPException(-5726);
		}
		if (!UtilitiesSDK.isHexaDecimal(value)) {
			throw new DSAPPException(-5727);
		}
	}

	private static void validateSecretLength(String secret) throws DSAPPException {
		if (UtilitiesSDK.isNullOrEmpty(secret)) {
			throw new DSAPPException(-5704);
		}
		if (secret.length() < 4 || secret.length() > 64) {
			throw new DSAPPException(-5705);
		}
	}

	private static BigInteger parseClientPublicValue(String value) throws DSAPPException {
		if (UtilitiesSDK.isNullOrEmpty(value)) {
			throw new DSAPPException(-5711);
		}
		if (value.length() > 512) {
			throw new DSAPPException(-5712);
		}
		if (!UtilitiesSDK.isHexaDecimal(value)) {
			throw new DSAPPException(-5714);
		}
		BigInteger aInt = new BigInteger(value, 16);
		// This rejects zero and every multiple of SRP_PRIME, not just zero.
		if (aInt.mod(SRPConstants.SRP_PRIME).equals(BigInteger.ZERO)) {
			throw new DSAPPException(-5713);
		}
		return aInt;
	}

	private static BigInteger parseServerPublicValue(String value) throws DSAPPException {
		if (UtilitiesSDK.isNullOrEmpty(value)) {
			throw new DSAPPException(-5700);
		}
		if (value.length() > 512) {
			throw new DSAPPException(-5701);
		}
		if (!UtilitiesSDK.isHexaDecimal(value)) {
			throw new DSAPPException(-5703);
		}
		BigInteger bInt = new BigInteger(value, 16);
		if (bInt.mod(SRPConstants.SRP_PRIME).equals(BigInteger.ZERO)) {
			throw new DSAPPException(-5702);
		}
		return bInt;
	}

	private static void validateHex32Value(String value) throws DSAPPException {
		if (UtilitiesSDK.isNullOrEmpty(value)) {
			throw new DSAPPException(-5708);
		}
		if (value.length() != 32) {
			throw new DSAPPException(-5709);
		}
		if (!UtilitiesSDK.isHexaDecimal(value)) {
			throw new DSAPPException(-5710);
		}
	}

	/**
	 * Checks that the value is a hexadecimal string of 64 characters.
	 * 
	 * @param value
	 *            hexadecimal string to check
	 * @throws DSAPPException
	 *             if an error occurs.
	 */
	private static void validateHash64Hex(String value) throws DSAPPException {
		if (UtilitiesSDK.isNullOrEmpty(value)) {
			throw new DSAPPException(-5722);
		}
		if (value.length() != 64) {
			throw new DSAPPException(-5723);
		}
		if (!UtilitiesSDK.isHexaDecimal(value)) {
			throw new DSAPPException(-5724);
		}
	}
}
