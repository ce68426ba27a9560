/* Stands in for the vendor OTP SDK class of this name (not in the project); see DeviceBindingSDK. */
package com.cyvevex.digipass.sdk.utils.devicebinding;

/**
 * The device fingerprint could not be computed.
 */
public class DeviceBindingSDKException extends Exception {

    private static final long serialVersionUID = 1L;

    public final int errorCode;

    public DeviceBindingSDKException(int errorCode) {
        this.errorCode = errorCode;
    }
}
