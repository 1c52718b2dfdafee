/*
 * Declares the operations each device-specific RFID reader class provides (open with parameters,
 * read one tag, continuous scan, stop and close) and picks the implementation for the running
 * device. getNativeSupportRFID matches Build.MANUFACTURER and Build.HOST, ignoring case, against
 * fixed substrings and returns the matching subclass, or null when none matches.
 */
package com.garbezo.cordova.plugin.rfid;

import android.os.Build;

import com.garbezo.cordova.plugin.device.NativeSupportCoreBase;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public abstract class NativeSupportRFIDBase extends NativeSupportCoreBase {

    public abstract void openRFIDReader(CallbackContext callbackContext, JSONObject params) throws Exception;

    public abstract JSONObject scanOne() throws Exception;

    public abstract void startScan(CallbackContext callbackContext) throws Exception;

    public abstract void stopScan() throws Exception;

    public abstract void closeRFIDReader(CallbackContext callbackContext) throws Exception;

    /**
     * Checks run in order, so the first group to match wins. Null build fields are replaced with
     * empty strings so that toLowerCase and contains never run on null.
     */
    public static NativeSupportRFIDBase getNativeSupportRFID() {
        String manufacturer = Build.MANUFACTURER;
        String deviceHostName = Build.HOST;
        if(manufacturer == null)
            manufacturer = "";
        if(deviceHostName == null)
            deviceHostName = "";
        if (manufacturer.toLowerCase().contains("wtk")
                || manufacturer.toLowerCase().contains("chainway")
                || deviceHostName.toLowerCase().contains("chainway")) {
            return new NativeSupportRFIDChainway();
        }
        if (manufacturer.toLowerCase().contains("honeywell")
                || manufacturer.toLowerCase().contains("intermec")) {
            return new NativeSupportRFIDHoneywell();
        }
        if (manufacturer.toLowerCase().contains("zebra")) {
            return new NativeSupportRFIDZebra();
        }
        return null;
    }


    /**
     * Returns true only for the manufacturer or host group that getNativeSupportRFID maps to
     * NativeSupportRFIDChainway; devices mapped to the other two subclasses report false.
     */
    public boolean hasHardwareRFIDReader() {
        String manufacturer = Build.MANUFACTURER;
        String deviceHostName = Build.HOST;
        if (manufacturer == null)
            manufacturer = "";
        if (deviceHostName == null)
            deviceHostName = "";
        if (manufacturer.toLowerCase().contains("wtk")
                || manufacturer.toLowerCase().contains("chainway")
                || deviceHostName.toLowerCase().contains("chainway")) {
            return true;
        }
        return false;
    }
}
