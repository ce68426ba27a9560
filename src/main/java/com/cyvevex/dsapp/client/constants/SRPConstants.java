package com.cyvevex.dsapp.client.constants;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Parameters of the SRP exchange: the 2048-bit group of RFC 5054 and the
 * random source of the client's private value.
 */
public final class SRPConstants {
	private SRPConstants() {
	}

	/**
	 * The 2048-bit prime N of RFC 5054.
	 */
	public static final BigInteger SRP_PRIME = SRP6StandardGroups.rfc5054_2048.getN();

	/**
	 * The generator g of that group (2).
	 */
	public static final BigInteger SRP_GENERATOR = SRP6StandardGroups.rfc5054_2048.getG();

	/**
	 * Random source of the client's private value.
	 */
	public static final SecureRandom SRP_RANDOM = new SecureRandom();
}
