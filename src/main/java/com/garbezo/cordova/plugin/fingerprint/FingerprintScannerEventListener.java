/*
 * Callback pair through which a scanner reports each scan outcome with its template and forwards
 * device text messages.
 */
package com.garbezo.cordova.plugin.fingerprint;

public interface FingerprintScannerEventListener {
    interface FingerprintScannedListener {
        public void onFingerprintScanned(FingerEventType type, FingerprintTemplate template);
        public void onFingerprintMessage(String message);
    }
}
