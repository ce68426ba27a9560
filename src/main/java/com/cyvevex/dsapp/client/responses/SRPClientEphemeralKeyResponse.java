package com.cyvevex.dsapp.client.responses;

/**
 * The client's SRP ephemeral key pair, in upper-case hexadecimal.
 */
public final class SRPClientEphemeralKeyResponse {
	private final String clientEphemeralPublicKey;
	private final String clientEphemeralPrivateKey;

	/**
	 * Initializes the response.
	 * 
	 * @param clientEphemeralPublicKey
	 *            the client's public value A
	 * @param clientEphemeralPrivateKey
	 *            the client's private value a
	 */
	public SRPClientEphemeralKeyResponse(String clientEphemeralPublicKey, String clientEphemeralPrivateKey) {
		this.clientEphemeralPublicKey = clientEphemeralPublicKey;
		this.clientEphemeralPrivateKey = clientEphemeralPrivateKey;
	}

	/**
	 * @return the client's public value A
	 */
	public String getClientEphemeralPublicKey() {
		return clientEphemeralPublicKey;
	}

	/**
	 * @return the client's private value a
	 */
	public String getClientEphemeralPrivateKey() {
		return clientEphemeralPrivateKey;
	}
}
