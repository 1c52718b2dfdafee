/*
 * Holds the Android context and Cordova interface set through setContext, which NativeSupportBase
 * passes on to SensorHelper; both stay null until then.
 */
package com.garbezo.cordova.plugin.device;

import android.content.Context;

import org.apache.cordova.CordovaInterface;

public abstract class NativeSupportCoreBase {
    protected Context currentContext;

    protected CordovaInterface cordova;

    public void setContext(Context c, CordovaInterface cordova) {
        this.currentContext = c;
        this.cordova = cordova;
    }

    public Context getContext() {
        return currentContext;
    }
}
