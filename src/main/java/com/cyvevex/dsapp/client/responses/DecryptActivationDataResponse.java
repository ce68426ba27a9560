package com.cyvevex.dsapp.client.responses;

/**
 * The decrypted activation data and the re-encrypted server nonce.
 */
public final class DecryptActivationDataResponse {
	private final String activationData;
	private final String newActivationCode;
	private final String encryptedServerNonce;
	private final String clientInitialVector;

	/**
	 * Initializes the response.
	 * 
	 * @param activationData
	 *            the activation data
	 * @param newActivationCode
	 *            the new activation code, or null
	 * @param encryptedServerNonce
	 *            the server nonce encrypted with the session key
	 * @param clientInitialVector
	 *            the initial vector of that encryption
	 */
	public DecryptActivationDataResponse(String activationData, String newActivationCode,
			String encryptedServerNonce, String clientInitialVector) {
		this.activationData = activationData;
		this.newActivationCode = newActivationCode;
		this.encryptedServerNonce = encryptedServerNonce;
		this.clientInitialVector = clientInitialVector;
	}

	/**
	 * @return the activation data
	 */
	public String getActivationData() {
		return activationData;
	}

	/**
	 * @return the new activation code, or null
	 */
	public String getNewActivationCode() {
		return newActivationCode;
	}

	/**
	 * @return the server nonce encrypted with the session key
	 */
	public String getEncryptedServerNonce() {
		return encryptedServerNonce;
	}

	/**
	 * @return the initial vector of that encryption
	 */
	public String getClientInitialVector() {
		return clientInitialVector;
	}
}
