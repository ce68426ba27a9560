/*
 * Stands in for the vendor OTP SDK's device binding, which is not in the project: a small working replacement
 * that computes the device fingerprint through UtilitiesSDK.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import java.nio.charset.StandardCharsets;

public final class DeviceBindingSDK {

    private DeviceBindingSDK() {
    }

    /**
     * @return SHA-256, as hexadecimal text, of the salt, ANDROID_ID ("null" when not set) and Build's brand,
     * manufacturer, model, device and product, separated by '|'.
     * @throws DeviceBindingSDKException -4601 for a null salt or context, or the hash's return code.
     */
    public static String getDeviceFingerprint(String salt, Context context) throws DeviceBindingSDKException {
        if (salt == null || context == null) {
            throw new DeviceBindingSDKException(-4601);
        }
        String data = salt + '|' + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + '|' + Build.BRAND + '|' + Build.MANUFACTURER + '|' + Build.MODEL + '|' + Build.DEVICE + '|'
                + Build.PRODUCT;
        UtilitiesSDKCryptoResponse hash = UtilitiesSDK.hash((byte) 3, data.getBytes(StandardCharsets.UTF_8));
        if (hash.getReturnCode() != 0) {
            throw new DeviceBindingSDKException(hash.getReturnCode());
        }
        return UtilitiesSDK.bytesToHexa(hash.getOutputData());
    }
}
