package com.cyvevex.dsapp.client.responses;

/**
 * The session key and the server nonce re-encrypted with it, in hexadecimal.
 */
public final class GenerateSessionKeyResponse {
	private final String sessionKey;
	private final String encryptedServerNonce;
	private final String clientInitialVector;

	/**
	 * Initializes the response.
	 * 
	 * @param sessionKey
	 *            the session key
	 * @param encryptedServerNonce
	 *            the server nonce encrypted with the session key
	 * @param clientInitialVector
	 *            the new initial vector of that encryption
	 */
	public GenerateSessionKeyResponse(String sessionKey, String encryptedServerNonce, String clientInitialVector) {
		this.sessionKey = sessionKey;
		this.encryptedServerNonce = encryptedServerNonce;
		this.clientInitialVector = clientInitialVector;
	}

	/**
	 * @return the session key
	 */
	public String getSessionKey() {
		return sessionKey;
	}

	/**
	 * @return the server nonce encrypted with the session key
	 */
	public String getEncryptedServerNonce() {
		return encryptedServerNonce;
	}

	/**
	 * @return the new initial vector of that encryption
	 */
	public String getClientInitialVector() {
		return clientInitialVector;
	}
}
