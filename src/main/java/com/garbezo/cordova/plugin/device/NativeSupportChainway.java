/*
 * Extends the common device info with a model string read from the device API and with capability
 * flags decided by that model name.
 */
package com.garbezo.cordova.plugin.device;

import com.rscja.deviceapi.DeviceConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeSupportChainway extends NativeSupportBase {
    @Override
    public JSONObject getDeviceInfo() {
        JSONObject res = super.getDeviceInfo();

        if (res != null) {
            try {
                String model = DeviceConfiguration.getModel();
                res.put("MANUFACTURER", "Chainway");
                res.put("MODEL", model);

                //Barcode
                if (!model.equals("A8") || model.contains("A8_")) {
                    res.put("hasBarcodeReader", true);
                }
                else {
                    res.put("hasBarcodeReader", false);
                }

                //Rfid
                if (model.equals("C72_6735")
                        || model.equals("C70_6735")
                        || model.equals("C4000")
                        || model.equals("C71")
                        || model.equals("C6000")
                        || model.equals("A8")
                        || model.contains("A8_")) {
                    res.put("hasRfidReader", true);
                }
                else {
                    res.put("hasRfidReader", false);
                }

                // Printer detection is a case-insensitive substring test, unlike the exact matches
                // used for the other flags.
                if (model.toLowerCase().contains("c75")) {
                    res.put("hasPrinter", true);
                } else {
                    res.put("hasPrinter", false);
                }
                if (model.equals("C70_6735") || model.equals("C71_6763")) {
                    res.put("hasFingerprint", true);
                } else {
                    res.put("hasFingerprint", false);
                }
                res.put("hasScannerBeep", false);

            } catch (JSONException e) {
                // A failed put still returns res with the keys added before the failure.
                e.printStackTrace();
            }
        }
        return res;
    }

    @Override
    public JSONObject function(JSONObject data) {
        return null;
    }


}
