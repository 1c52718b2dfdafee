/*
 * Stand-in for the Fabric crash-reporting service: not rebuilt. It only remembers that kits were
 * started; nothing leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void with(Context context, Kit... kits) {
        initialized = true;
    }
}
