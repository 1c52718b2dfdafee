package com.garbezo.cordova.plugin.printer;

import android.os.Build;

import com.garbezo.cordova.plugin.device.NativeSupportCoreBase;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/**
 * Common contract for vendor printers. getNativeSupportPrinter picks the implementation from the
 * device's manufacturer and host name, and returns null for a maker without a printer class.
 */
public abstract class NativeSupportPrinterBase extends NativeSupportCoreBase {

    public abstract boolean hasHardwarePrinter();

    /**
     * Keeps the callback open, since listPrinters answers on the same callback after opening.
     */
    public abstract void openPrinter(CallbackContext callbackContext, JSONObject params);

    public abstract JSONObject listPrinters(JSONObject params) throws Exception;

    public abstract void print(CallbackContext callbackContext, JSONObject params);

    public abstract void closePrinter(CallbackContext callbackContext);

    public static NativeSupportPrinterBase getNativeSupportPrinter() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String host = Build.HOST == null ? "" : Build.HOST;
        if (manufacturer.toLowerCase().contains("wtk")
                || manufacturer.toLowerCase().contains("chainway")
                || host.toLowerCase().contains("chainway")) {
            return new NativeSupportPrinterChainway();
        }
        return null;
    }
}
