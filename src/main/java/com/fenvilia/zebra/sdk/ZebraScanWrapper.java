package com.fenvilia.zebra.sdk;

import android.content.Context;

/**
 * The ZebraScanManager that screens create: it opens EMDK on construction and reads the 2D imager.
 */
public class ZebraScanWrapper extends ZebraScanManager {
    public ZebraScanWrapper(Context context, ZebraScanListener.BarcodeScannedListener listener) {
        super(context, listener);
    }
}
