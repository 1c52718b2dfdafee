/*
 * Stand-in for the soft-decoder 2D scanner on Chainway devices: not the vendor's SDK, only the
 * members this project calls. scan() reads what Barcode2D.putBarcode put in front of the device and
 * answers through the callback on its own thread: the length read, 0 on timeout, -1 when stopped.
 */
package com.zebra.adc.decoder;

import android.content.Context;
import android.os.Build;

import com.rscja.deviceapi.Barcode2D;


public class Barcode2DWithSoft {
    public interface ScanCallback {
        void onScanComplete(int symbology, int length, byte[] data);
    }

    /** Parameter numbers that setParameter takes, by name. */
    public static class ScanerParamNum {
        public static final short CODE128_ENABLE = 8;
        public static final short EAN13_ENABLE = 3;
        public static final short QR_ENABLE = 293;
        public static final short SCAN_VOLUME = 140;
    }

    private static Barcode2DWithSoft instance;
    private ScanCallback callback;
    private int timeoutMillis = 5000;
    private boolean open;
    private Thread scanning;

    public static synchronized Barcode2DWithSoft getInstance() {
        if (instance == null) {
            instance = new Barcode2DWithSoft();
        }
        return instance;
    }

    public static boolean isUpAndroid7() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public boolean open(Context context) {
        open = true;
        return true;
    }

    public void close() {
        stopScan();
        open = false;
    }

    public void setTimeOut(int millis) {
        timeoutMillis = millis;
    }

    /** The stand-in reads every symbology, so decoder parameters change nothing; false when closed. */
    public boolean setParameter(int number, int value) {
        return open;
    }

    public boolean setParameter(int number, String value) {
        return open;
    }

    public void enableAllCodeTypes() {
    }

    public void setScanCallback(ScanCallback callback) {
        this.callback = callback;
    }

    /** A scan already under way is not restarted; it answers through the callback set last. */
    public synchronized void scan() {
        if (scanning != null) {
            return;
        }
        final int millis = timeoutMillis;
        scanning = new Thread(() -> {
            byte[] data = null;
            int length;
            try {
                data = open ? Barcode2D.takeBarcode(millis) : null;
                length = data == null ? 0 : data.length;
            } catch (InterruptedException e) {
                length = -1;
            }
            synchronized (this) {
                if (scanning == Thread.currentThread()) {
                    scanning = null;
                }
            }
            callback.onScanComplete(0, length, data == null ? new byte[0] : data);
        });
        scanning.start();
    }

    public synchronized void stopScan() {
        if (scanning != null) {
            scanning.interrupt();
            scanning = null;
        }
    }
}
