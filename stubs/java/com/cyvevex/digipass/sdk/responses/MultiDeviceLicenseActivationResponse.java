/* Stands in for the vendor OTP SDK class of this name (not in the project); see DigipassSDK. */
package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a license activation: adds the device code.
 */
public class MultiDeviceLicenseActivationResponse extends VectorsResponse {

    private final String deviceCode;

    public MultiDeviceLicenseActivationResponse(int returnCode, byte[] staticVector, byte[] dynamicVector,
                                                String deviceCode) {
        super(returnCode, staticVector, dynamicVector, null);
        this.deviceCode = deviceCode;
    }

    public String getDeviceCode() {
        return deviceCode;
    }
}
