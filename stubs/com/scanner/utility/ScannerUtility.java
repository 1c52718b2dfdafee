/*
 * Stand-in for the Chainway scanner service interface: not the vendor's SDK. The stand-in device has
 * no scan keys and reports failures through BarcodeUtility, so these settings change nothing.
 */
package com.scanner.utility;

import android.content.Context;

public class ScannerUtility {
    private static final ScannerUtility instance = new ScannerUtility();

    public static ScannerUtility getScannerInerface() {
        return instance;
    }

    public void setScanFailureBroadcast(Context context, boolean enable) {
    }

    public void setScanKey(Context context, int type, int[] keys) {
    }
}
