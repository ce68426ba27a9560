/*
 * Stands in for the vendor OTP SDK's QR code scanner activity, which is not in the project (the camera): a plain
 * activity that answers as the scanner does.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.content.Intent;

/**
 * Started for result; its extras (extra_vibrate, extra_code_type, extra_scanner_overlay) are not used. Closed
 * without a scan, it answers RESULT_CANCELED.
 */
public class QRCodeScannerSDKActivity extends Activity {

    /**
     * Answers RESULT_OK with the scanned text in the extra output_result, and closes.
     *
     * @param result The scanned text.
     */
    public void onScanned(String result) {
        setResult(RESULT_OK, new Intent().putExtra("output_result", result));
        finish();
    }

    /**
     * Answers the scanner error code 2, and closes.
     */
    public void onScanError() {
        setResult(2);
        finish();
    }
}
