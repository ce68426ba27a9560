/* Stands in for the vendor OTP SDK's responses of the calls that update the vectors; see DigipassSDK. */
package com.cyvevex.digipass.sdk.responses;

/**
 * Return code (0 on success), new static vector (activations), new dynamic vector, and response (OTP or
 * signature).
 */
public class VectorsResponse {

    private final int returnCode;
    private final byte[] staticVector;
    private final byte[] dynamicVector;
    private final String response;

    public VectorsResponse(int returnCode, byte[] staticVector, byte[] dynamicVector, String response) {
        this.returnCode = returnCode;
        this.staticVector = staticVector;
        this.dynamicVector = dynamicVector;
        this.response = response;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public byte[] getStaticVector() {
        return staticVector;
    }

    public byte[] getDynamicVector() {
        return dynamicVector;
    }

    public String getResponse() {
        return response;
    }
}
