/*
 * Stand-in for the Chainway SDK's device configuration: the model the SDK reports is the build's.
 */
package com.rscja.deviceapi;

import android.os.Build;

public class DeviceConfiguration {
    public static String getModel() {
        return Build.MODEL;
    }
}
