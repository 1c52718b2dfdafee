/*
 * Contract for a fingerprint reader: obtaining the device API, initializing and stopping the
 * reader, keeping an in-memory template set, and starting scan, match, authorization or enroll
 * operations. Results of these operations arrive through the listener registered here, not through
 * return values, so setFingerEventListener should be called before any start method.
 */
package com.garbezo.cordova.plugin.fingerprint;

import android.app.Activity;

public interface IFingerprintScanner {
    public void initAPI(Activity act);

    public boolean initScanner(Activity act) throws Exception;

    public void stopScanner() throws Exception;

    public boolean getAPIInitialized();

    public boolean getScannerInitialized();

    public void setFingerEventListener(FingerprintScannerEventListener.FingerprintScannedListener listener);

    public void scanFingerprint(FingerTemplateType type) throws Exception;

    public void scanMatchFingerprint() throws Exception;

    public void scanAuthFingerprint(FingerprintTemplate auth) throws Exception;

    public void addFingerprint(FingerprintTemplate template) throws Exception;

    public void removeFingerprint(String id);

    public void clearFingerprints();

    public FingerprintTemplate[] getTemplates();

    public FingerprintTemplate getFingerprint(String id);

    public void enrollFingerprint(String id, FingerTemplateType type);
}
