/*
 * Adds fixed capability flags to the common device info, reporting a barcode reader only, with
 * scanner beep false.
 */
package com.garbezo.cordova.plugin.device;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeSupportZebra extends NativeSupportBase{

    @Override
    public JSONObject getDeviceInfo() {
        JSONObject res = super.getDeviceInfo();
        if (res != null) {
            try {
                //Barcode
                res.put("hasBarcodeReader", true);
                res.put("hasRfidReader", false);
                res.put("hasPrinter", false);
                res.put("hasFingerprint", false);
                res.put("hasScannerBeep", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    @Override
    public JSONObject function(JSONObject data) {
        // Returns null for any input.
        return null;
    }

}
