package com.cyvevex.dsapp.client.responses;

/**
 * The SRP session key K and the client evidence message M1, in hexadecimal.
 */
public final class SRPSessionKeyResponse {
	private final String sessionKey;
	private final String clientEvidenceMessage;

	/**
	 * Initializes the response.
	 * 
	 * @param sessionKey
	 *            the session key K
	 * @param clientEvidenceMessage
	 *            the client evidence message M1
	 */
	public SRPSessionKeyResponse(String sessionKey, String clientEvidenceMessage) {
		this.sessionKey = sessionKey;
		this.clientEvidenceMessage = clientEvidenceMessage;
	}

	/**
	 * @return the session key K
	 */
	public String getSessionKey() {
		return sessionKey;
	}

	/**
	 * @return the client evidence message M1
	 */
	public String getClientEvidenceMessage() {
		return clientEvidenceMessage;
	}
}
