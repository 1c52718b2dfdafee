/*
 * Stand-in for the Crashlytics crash-reporting kit: not rebuilt. Its log goes to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
