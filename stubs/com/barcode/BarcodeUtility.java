/*
 * Stand-in for the Chainway keyboard-service scanner: not the vendor's SDK, only the members this
 * project calls. In broadcast output mode (2) each barcode read from what Barcode2D.putBarcode put
 * in front of the device is sent as the broadcast set by setScanResultBroadcast, text under the given
 * extra and bytes under "dataBytes". Sound, Enter key, engine and encoding settings have no effect.
 */
package com.barcode;

import android.content.Context;
import android.content.Intent;

import com.rscja.deviceapi.Barcode2D;

import java.nio.charset.StandardCharsets;

public class BarcodeUtility {
    public enum ModuleType {
        AUTOMATIC_ADAPTATION
    }

    private static BarcodeUtility instance;
    private int outputMode;
    private String action;
    private String extra;
    private boolean open;
    private boolean continuous;
    private boolean failureBroadcast;
    private int scanSeconds = 10;
    private int continuousSeconds;
    private Thread scanning;

    public static synchronized BarcodeUtility getInstance() {
        if (instance == null) {
            instance = new BarcodeUtility();
        }
        return instance;
    }

    public void open(Context context, ModuleType module) {
        open = true;
    }

    public void close(Context context, ModuleType module) {
        stopScan(context, module);
        open = false;
    }

    public void setOutputMode(Context context, int mode) {
        outputMode = mode;
    }

    public void setScanResultBroadcast(Context context, String action, String extra) {
        this.action = action;
        this.extra = extra;
    }

    public void setScanFailureBroadcast(Context context, boolean enable) {
        failureBroadcast = enable;
    }

    public void enableContinuousScan(Context context, boolean enable) {
        continuous = enable;
    }

    public void setContinuousScanTimeOut(Context context, int seconds) {
        continuousSeconds = seconds;
    }

    public void setScanOutTime(Context context, int seconds) {
        scanSeconds = seconds;
    }

    public void setReleaseScan(Context context, boolean release) {
    }

    public void enablePlayFailureSound(Context context, boolean enable) {
    }

    public void enablePlaySuccessSound(Context context, boolean enable) {
    }

    public void enableEnter(Context context, boolean enable) {
    }

    public void setBarcodeEncodingFormat(Context context, int format) {
    }

    public void setParam_zebra(Context context, int number, int value) {
    }

    /** Reads on its own thread: one barcode, or every barcode until stopped or timed out. */
    public synchronized void startScan(final Context context, ModuleType module) {
        stopScan(context, module);
        if (!open) {
            return;
        }
        final boolean many = continuous;
        final long end = System.currentTimeMillis() + 1000L * (many ? continuousSeconds : scanSeconds);
        scanning = new Thread(() -> {
            try {
                do {
                    byte[] data = Barcode2D.takeBarcode(Math.max(0, end - System.currentTimeMillis()));
                    if (data != null) {
                        send(context, data);
                    } else if (!many && failureBroadcast) {
                        send(context, new byte[0]);
                    }
                } while (many && System.currentTimeMillis() < end);
            } catch (InterruptedException e) {
                // stopped
            }
        });
        scanning.start();
    }

    public synchronized void stopScan(Context context, ModuleType module) {
        if (scanning != null) {
            scanning.interrupt();
            scanning = null;
        }
    }

    private void send(Context context, byte[] data) {
        if (outputMode == 2 && action != null) {
            Intent intent = new Intent(action);
            intent.putExtra(extra, new String(data, StandardCharsets.UTF_8));
            intent.putExtra("dataBytes", data);
            context.sendBroadcast(intent);
        }
    }
}
