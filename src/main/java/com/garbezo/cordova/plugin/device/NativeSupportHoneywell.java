/*
 * Adds fixed capability flags to the common device info for every device this subclass is chosen
 * for: barcode reader and scanner beep true, RFID, printer and fingerprint false.
 */
package com.garbezo.cordova.plugin.device;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeSupportHoneywell extends NativeSupportBase {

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
                //Beep supported on Honeywell
                res.put("hasScannerBeep", true);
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
