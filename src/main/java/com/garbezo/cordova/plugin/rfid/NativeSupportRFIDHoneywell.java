/*
 * Meets the reader contract with empty bodies. Open, scan, stop and close do nothing and send no
 * callback result, and scanOne always returns null.
 */
package com.garbezo.cordova.plugin.rfid;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class NativeSupportRFIDHoneywell extends NativeSupportRFIDBase {
    @Override
    public void openRFIDReader(CallbackContext callbackContext, JSONObject params) {

    }

    @Override
    public JSONObject scanOne() {
        return null;
    }

    @Override
    public void startScan(CallbackContext callbackContext) {

    }

    @Override
    public void stopScan() {

    }

    @Override
    public void closeRFIDReader(CallbackContext callbackContext) {

    }
}
