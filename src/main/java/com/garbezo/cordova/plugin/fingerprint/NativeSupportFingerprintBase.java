/*
 * Abstract base for the Cordova plugin's fingerprint support, whose static factory picks a
 * Chainway implementation from the device model string and returns null for models it does not
 * list. Subclasses implement reader opening and closing, scanning, mode selection and template
 * management, reporting through the Cordova callback contexts they are given.
 */
package com.garbezo.cordova.plugin.fingerprint;

import com.rscja.deviceapi.DeviceConfiguration;
import com.garbezo.cordova.plugin.device.NativeSupportCoreBase;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public abstract class NativeSupportFingerprintBase extends NativeSupportCoreBase {

    //#region Default device detection code.
    public static NativeSupportFingerprintBase getNativeSupportFingerprint() {
        NativeSupportFingerprintBase result = null;

        String model = DeviceConfiguration.getModel();
        // A null model becomes empty so the equals calls below cannot throw, and it then matches
        // no listed model.
        if(model == null) model = "";

        // The two listed models get the true variant, and "C71_xxxx" gets the false one.
        if(model.equals("C70_6735") || model.equals("C71_6763"))
        {
            result = new NativeSupportFingerprintChainway(true);
        }
        else if(model.equals("C71_xxxx"))
        {
            result = new NativeSupportFingerprintChainway(false);
        }
        // Null for every unlisted model, so callers must check before use.
        return result;
    }

    public boolean hasHardwareFingerprint()
    {
        boolean result = false;

        String model = DeviceConfiguration.getModel();

        // Calling equals on the literals tolerates a null model, which simply yields false; only
        // these two models report hardware.
        if("C70_6735".equals(model) || "C71_6763".equals(model))
        {
            result = true;
        }

        return result;
    }
    //#endregion

    //#region Abstract/base functions.
    public abstract void openFingerprintReader(CallbackContext context, final JSONObject reader);

    public abstract void closeFingerprintReader(CallbackContext context);

    public abstract void startScan(CallbackContext context) throws Exception;

    public abstract void stopScan() throws Exception;

    public abstract void setMode(int mode, int templateType);

    public abstract Boolean addFingerprint(JSONObject template);

    public abstract Boolean removeFingerprint(String id);

    public abstract void clearFingerprints();
    //#endregion
}
