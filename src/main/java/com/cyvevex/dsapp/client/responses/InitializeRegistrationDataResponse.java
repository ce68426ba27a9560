package com.cyvevex.dsapp.client.responses;

/**
 * The registration data of the client, in hexadecimal.
 */
public class InitializeRegistrationDataResponse {
	private final String chsKey;
	private final String encryptedClientPublicKeyAndNonce;
	private final String clientPrivateKey;
	private final String clientInitialVector;
	private final String clientNonce;

	/**
	 * Initializes the response.
	 * 
	 * @param chsKey
	 *            the checksum key derived from the shared data
	 * @param encryptedClientPublicKeyAndNonce
	 *            the client public key followed by the client nonce, encrypted with the checksum key
	 * @param clientPrivateKey
	 *            the client private key
	 * @param clientInitialVector
	 *            the initial vector of the encryption
	 * @param clientNonce
	 *            the client nonce
	 */
	public InitializeRegistrationDataResponse(String chsKey, String encryptedClientPublicKeyAndNonce,
			String clientPrivateKey, String clientInitialVector, String clientNonce) {
		this.chsKey = chsKey;
		this.encryptedClientPublicKeyAndNonce = encryptedClientPublicKeyAndNonce;
		this.clientPrivateKey = clientPrivateKey;
		this.clientInitialVector = clientInitialVector;
		this.clientNonce = clientNonce;
	}

	/**
	 * @return the checksum key derived from the shared data
	 */
	public String getChsKey() {
		return chsKey;
	}

	/**
	 * @return the client public key followed by the client nonce, encrypted with the checksum key
	 */
	public String getEncryptedClientPublicKeyAndNonce() {
		return encryptedClientPublicKeyAndNonce;
	}

	/**
	 * @return the client private key
	 */
	public String getClientPrivateKey() {
		return clientPrivateKey;
	}

	/**
	 * @return the initial vector of the encryption
	 */
	public String getClientInitialVector() {
		return clientInitialVector;
	}

	/**
	 * @return the client nonce
	 */
	public String getClientNonce() {
		return clientNonce;
	}
}
