package com.cyvevex.dsapp.client.responses;

/**
 * The registration data of the client for the protocol initialization, in
 * hexadecimal.
 */
public final class InitializeProtocolResponse extends InitializeRegistrationDataResponse {

	/**
	 * Initializes the response.
	 * 
	 * @param chsKey
	 *            the checksum key derived from the shared data
	 * @param encryptedClientPublicKeyAndNonce
	 *            the client public key followed by the client nonce, encrypted
	 *            with the checksum key
	 * @param clientPrivateKey
	 *            the client private key
	 * @param clientInitialVector
	 *            the initial vector of the encryption
	 * @param clientNonce
	 *            the client nonce
	 */
	public InitializeProtocolResponse(String chsKey, String encryptedClientPublicKeyAndNonce, String clientPrivateKey,
			String clientInitialVector, String clientNonce) {
		super(chsKey, encryptedClientPublicKeyAndNonce, clientPrivateKey, clientInitialVector, clientNonce);
	}
}
