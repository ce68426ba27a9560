package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * An error raised inside the utilities SDK, carrying its return error code.
 */
public class UtilitiesSDKException extends Exception {

    /**
     * The <code>UtilitiesSDKException</code> serialized version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The return error code of the problem.
     */
    private final int returnErrorCode;

    /**
     * Initializes the exception for the given return error code.
     *
     * @param returnErrorCode The return error code.
     */
    public UtilitiesSDKException(int returnErrorCode) {
        this.returnErrorCode = returnErrorCode;
    }

    /**
     * Returns the attached return error code.
     *
     * @return The return error code.
     */
    public int getReturnErrorCode() {
        return returnErrorCode;
    }
}
