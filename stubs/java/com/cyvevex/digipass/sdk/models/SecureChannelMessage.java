/* Stands in for the vendor OTP SDK class of this name (not in the project); see DigipassSDK. */
package com.cyvevex.digipass.sdk.models;

import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

/**
 * A parsed or generated secure channel message.
 */
public class SecureChannelMessage {

    private final UtilitiesSDKSecureChannelMessage values;

    public SecureChannelMessage(UtilitiesSDKSecureChannelMessage values) {
        this.values = values;
    }

    /**
     * @return The message as hexadecimal text.
     */
    public String getRawData() {
        return values.getRawData();
    }

    public UtilitiesSDKSecureChannelMessage getValues() {
        return values;
    }
}
