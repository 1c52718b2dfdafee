/*
 * Picks a device-specific subclass from the build's manufacturer and host strings, and supplies
 * the shared device-info and sensor-tracking code those subclasses build on. getDeviceInfo turns
 * the platform's Build fields into JSON that subclasses extend with capability flags, while
 * startTrackSensors and stopTrackSensors keep at most one SensorHelper in the helper field.
 */
package com.garbezo.cordova.plugin.device;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NativeSupportBase extends NativeSupportCoreBase {

    SensorHelper helper = null;

    /**
     * Matching is a case-insensitive substring test checked in order, so the first match wins; a
     * device matching none of the branches gets null, which callers must check.
     */
    public static NativeSupportBase getNativeSupport() {
        NativeSupportBase instance = null;
        String manufacturer = Build.MANUFACTURER;
        String host = Build.HOST;

        if (manufacturer == null) manufacturer = "";
        if (host == null) host = "";

        if (manufacturer.toLowerCase().contains("wtk")
                || manufacturer.toLowerCase().contains("chainway")
                || host.toLowerCase().contains("chainway")) {
            instance = new NativeSupportChainway();
        }
        else if (manufacturer.toLowerCase().contains("honeywell")
                || manufacturer.toLowerCase().contains("intermec")) {
            instance = new NativeSupportHoneywell();
        }
        else if (manufacturer.toLowerCase().contains("zebra")) {
            instance = new NativeSupportZebra();
        }
        return instance;
    }

    public JSONObject getDeviceInfo() {
        GsonBuilder builder = new GsonBuilder();
        // Replacing Gson's default exclusion of static and transient fields with transient only
        // lets Build's static fields be serialised.
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
        Gson gson = builder.create();
        Build build = new Build();
        JSONObject res;
        String json = gson.toJson(build);
        try {
            res = new JSONObject(json);
        } catch (JSONException e) {
            // Every subclass override checks for this null before adding its flags.
            res = null;
            e.printStackTrace();
        }
        return res;
    }

    public abstract JSONObject function(JSONObject data);

    public void startTrackSensors(CallbackContext callbackContext) {
        // Tracking that is already running is stopped first, closing its callback.
        stopTrackSensors();
        this.helper = new SensorHelper();
        this.helper.setup(this.currentContext, this.cordova, callbackContext);
        this.helper.onResume();
    }

    public void stopTrackSensors() {
        if (this.helper != null) {
            this.helper.stop();
            this.helper = null;
        }
    }
}
