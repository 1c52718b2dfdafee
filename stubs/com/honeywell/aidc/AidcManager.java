/*
 * Stand-in for the Honeywell AIDC service: not the vendor's SDK, only the members this project
 * calls. create answers through the callback with a post to the main looper, as a bound service does.
 */
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AidcManager {
    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    public static void create(Context context, final CreatedCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCreated(new AidcManager()));
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }
}
