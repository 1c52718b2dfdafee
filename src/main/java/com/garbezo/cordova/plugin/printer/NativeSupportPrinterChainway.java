/*
 * Opens, lists, prints on and frees the Chainway built-in printer for the Cordova printer plugin.
 * One Printer handle is kept in a field between calls. openPrinter sets the handle only when the
 * model check and init both succeed, and print and closePrinter act on the handle only while it is
 * set. listPrinters answers from the model alone and needs no open printer.
 */
package com.garbezo.cordova.plugin.printer;

import com.rscja.deviceapi.DeviceConfiguration;
import com.rscja.deviceapi.Printer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the built-in printer of the Chainway C75, the one Chainway model with a printer.
 */
public class NativeSupportPrinterChainway extends NativeSupportPrinterBase {
    /**
     * Null until openPrinter succeeds, and null again after closePrinter. While it is null, print
     * answers with an error.
     */
    private Printer printer;

    /**
     * The same rule as hasPrinter in the Chainway device info.
     */
    @Override
    public boolean hasHardwarePrinter() {
        return DeviceConfiguration.getModel().toLowerCase().contains("c75");
    }

    @Override
    public void openPrinter(CallbackContext callbackContext, JSONObject params) {
        // When the handle is already set, init is skipped, so a repeated open does not initialise
        // the printer again.
        if (printer == null && hasHardwarePrinter() && Printer.getInstance().init()) {
            printer = Printer.getInstance();
        }
        PluginResult result = printer != null
                ? new PluginResult(PluginResult.Status.OK)
                : new PluginResult(PluginResult.Status.ERROR, "No printer on this device");
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    @Override
    public JSONObject listPrinters(JSONObject params) throws Exception {
        JSONArray printers = new JSONArray();
        if (hasHardwarePrinter()) {
            // The model name itself is the printer's name. For example, a model "C75" gives
            // {"printers":["C75"]}.
            printers.put(DeviceConfiguration.getModel());
        }
        return new JSONObject().put("printers", printers);
    }

    @Override
    public void print(CallbackContext callbackContext, JSONObject params) {
        if (printer != null && printer.print(params.optString("text"))) {
            callbackContext.success();
        } else {
            callbackContext.error("Printer not open");
        }
    }

    @Override
    public void closePrinter(CallbackContext callbackContext) {
        if (printer != null) {
            printer.free();
            printer = null;
        }
        // Answers success even when nothing was open, so closing twice succeeds both times.
        callbackContext.success();
    }
}
