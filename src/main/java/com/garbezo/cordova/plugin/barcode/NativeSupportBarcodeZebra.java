/*
 * Every method is an empty override, so each call returns without sending any PluginResult and
 * leaves the callback unanswered. hasHardwareBarcodeReader reports false for the manufacturers
 * that select this class.
 */
package com.garbezo.cordova.plugin.barcode;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class NativeSupportBarcodeZebra extends NativeSupportBarcodeBase {
    @Override
    public void openBarcodeReader(CallbackContext callbackContext, JSONObject params) {
    }

    @Override
    public void closeBarcodeReader(CallbackContext callbackContext) throws Exception {
    }

    @Override
    public void scanOne(CallbackContext callbackContext) throws Exception {
    }

    @Override
    public void startScan(CallbackContext callbackContext) throws Exception {
    }

    @Override
    public void stopScan() throws Exception {
    }

    @Override
    public void getImage(JSONObject params, final CallbackContext callbackContext) throws Exception {
    }

}
