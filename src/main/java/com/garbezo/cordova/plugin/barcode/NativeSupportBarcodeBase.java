/*
 * Declares the barcode operations that each vendor class implements, and picks that class from the
 * device's Build fields. Callers get an instance through getNativeSupportBarcode and then drive it
 * through the abstract open, scan, stop and close methods.
 */
package com.garbezo.cordova.plugin.barcode;

import android.os.Build;

import com.garbezo.cordova.plugin.device.NativeSupportCoreBase;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public abstract class NativeSupportBarcodeBase extends NativeSupportCoreBase {

    public abstract void openBarcodeReader(CallbackContext callbackContext, JSONObject params) throws Exception;

    public abstract void closeBarcodeReader(CallbackContext callbackContext) throws Exception;

    public abstract void scanOne(CallbackContext callbackContext) throws Exception;

    public abstract void startScan(CallbackContext currentContext) throws Exception;

    public abstract void stopScan() throws Exception;

    /**
     * Matches lowercase substrings of Build.MANUFACTURER and Build.HOST, reading null as empty so
     * that it matches nothing, and tests the Chainway group first. For example, manufacturer
     * "Intermec" becomes "intermec" and yields the Honeywell class. A device that matches none of
     * the tests yields null, which callers must handle.
     */
    public static NativeSupportBarcodeBase getNativeSupportBarcode() {

        String manufacturer = Build.MANUFACTURER;
        String host = Build.HOST;
        if (manufacturer == null) {
            manufacturer = "";
        }
        if (host == null) {
            host = "";
        }

        if (manufacturer.toLowerCase().contains("wtk") || manufacturer.toLowerCase().contains("chainway") || host.toLowerCase().contains("chainway")) {
            return new NativeSupportBarcodeChainway();
        } else if (manufacturer.toLowerCase().contains("honeywell") || manufacturer.toLowerCase().contains("intermec")) {
            return new NativeSupportBarcodeHoneywell();
        } else if (manufacturer.toLowerCase().contains("zebra")) {
            return new NativeSupportBarcodeZebra();
        } else {
            return null;
        }
    }

    /**
     * Runs the same tests as getNativeSupportBarcode but answers true only for the Chainway and
     * Honeywell groups. A Zebra device gets false even though the factory returns a Zebra instance
     * for it.
     */
    public boolean hasHardwareBarcodeReader() {
        String manufacturer = Build.MANUFACTURER;
        String host = Build.HOST;
        if (manufacturer == null) {
            manufacturer = "";
        }
        if (host == null) {
            host = "";
        }

        if (manufacturer.toLowerCase().contains("wtk") || manufacturer.toLowerCase().contains("chainway") || host.toLowerCase().contains("chainway")) {
            return true;
        } else if (manufacturer.toLowerCase().contains("honeywell") || manufacturer.toLowerCase().contains("intermec")) {
            return true;
        } else if (manufacturer.toLowerCase().contains("zebra")) {
            return false;
        } else {
            return false;
        }
    }

    public abstract void getImage(JSONObject params, final CallbackContext callbackContext) throws Exception;

}
