package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Result of a cryptographic operation: a return code (0 on success) and the output data.
 */
public class UtilitiesSDKCryptoResponse {

    private final int returnCode;
    private final byte[] outputData;

    /**
     * Initializes a response without output data, typically for an error.
     *
     * @param returnCode The return code.
     */
    public UtilitiesSDKCryptoResponse(int returnCode) {
        this(returnCode, null);
    }

    /**
     * Initializes a response.
     *
     * @param returnCode The return code.
     * @param outputData The output data.
     */
    public UtilitiesSDKCryptoResponse(int returnCode, byte[] outputData) {
        this.returnCode = returnCode;
        this.outputData = outputData;
    }

    /**
     * @return The return code, 0 on success.
     */
    public int getReturnCode() {
        return returnCode;
    }

    /**
     * @return The output data, or null if the operation failed.
     */
    public byte[] getOutputData() {
        return outputData;
    }
}
