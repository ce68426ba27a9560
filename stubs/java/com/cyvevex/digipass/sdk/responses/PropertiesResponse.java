/* Stands in for the vendor OTP SDK's properties response (not in the project); see DigipassSDK. */
package com.cyvevex.digipass.sdk.responses;

/**
 * Properties read from the vectors, with a return code (0 on success).
 */
public class PropertiesResponse {

    private final int returnCode;
    private final String serialNumber;
    private final int sequenceNumber;
    private final int passwordFatal;
    private final int passwordFatalCounter;

    public PropertiesResponse(int returnCode, String serialNumber, int sequenceNumber, int passwordFatal,
                              int passwordFatalCounter) {
        this.returnCode = returnCode;
        this.serialNumber = serialNumber;
        this.sequenceNumber = sequenceNumber;
        this.passwordFatal = passwordFatal;
        this.passwordFatalCounter = passwordFatalCounter;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public int getPasswordFatal() {
        return passwordFatal;
    }

    public int getPasswordFatalCounter() {
        return passwordFatalCounter;
    }

    /**
     * @return true when the password is locked (no attempt left).
     */
    public boolean isPenaltyResetAction() {
        return returnCode == 0 && passwordFatalCounter == 0;
    }
}
