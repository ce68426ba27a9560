package com.cyvevex.digipass.sdk.utils.securestorage;

/**
 * A SDK exception occurred in the library.
 */
public class SecureStorageSDKException extends Exception {

    /**
     * The <code>SecureStorageSDKException</code> serialized version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The error code of the problem.
     */
    public final int errorCode;

    /**
     * Initializes the exception for the given error code.
     *
     * @param errorCode The error code.
     */
    public SecureStorageSDKException(int errorCode) {
        this(errorCode, null);
    }

    /**
     * Returns the attached error code.
     *
     * @return The error code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Initializes the exception for the given error code.
     *
     * @param errorCode The error code.
     * @param t The initial exception.
     */
    public SecureStorageSDKException(int errorCode, Throwable t) {
        super(t);
        this.errorCode = errorCode;
    }

}
