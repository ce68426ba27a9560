package com.cyvevex.dsapp.client.exceptions;

/**
 * An error occurred in the DSAPP client library.
 */
public class DSAPPException extends Exception {

	/**
	 * The <code>DSAPPException</code> serialized version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The error code of the problem.
	 */
	private final int errorCode;

	/**
	 * Initializes the exception for the given error code.
	 * 
	 * @param errorCode
	 *            the error code
	 */
	public DSAPPException(int errorCode) {
		this(errorCode, null);
	}

	/**
	 * Initializes the exception for the given error code and cause.
	 * 
	 * @param errorCode
	 *            the error code
	 * @param cause
	 *            the initial exception
	 */
	public DSAPPException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the attached error code.
	 * 
	 * @return the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
