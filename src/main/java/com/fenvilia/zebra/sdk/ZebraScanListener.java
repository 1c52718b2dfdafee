package com.fenvilia.zebra.sdk;

/**
 * Callbacks from ZebraScanManager to its user.
 */
public class ZebraScanListener {
    /**
     * Called on the main looper once for each barcode read.
     */
    public interface BarcodeScannedListener {
        void onBarcodeData(byte[] rawData, String stringData);
    }
}
