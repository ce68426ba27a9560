package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Constants shared by the utilities SDK. The SDK's entry points take their algorithm IDs, operation modes
 * and return codes as literal values, so no constant is declared here.
 */
public interface UtilitiesSDKConstants {
}
