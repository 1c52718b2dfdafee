/*
 * Stand-in for the Honeywell AIDC barcode reader: not the vendor's SDK, only the members this
 * project calls. decode(true) reads the next barcode put in front of the device with putBarcode and
 * fires onBarcodeEvent on the reader's own thread; decode(false) stops reading.
 */
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BarcodeReader {
    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private static final LinkedBlockingQueue<String> inFront = new LinkedBlockingQueue<>();
    private final List<BarcodeListener> barcodeListeners = new ArrayList<>();
    private boolean claimed;
    private boolean decoding;
    private boolean reading;

    public static void putBarcode(String data) {
        inFront.add(data);
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        barcodeListeners.remove(listener);
    }

    /** The stand-in has no trigger to press. */
    public void addTriggerListener(TriggerListener listener) {
    }

    public void removeTriggerListener(TriggerListener listener) {
    }

    /** The stand-in reads every symbology at once, so decoder, light and timing settings change nothing. */
    public void setProperty(String name, int value) {
    }

    public void setProperty(String name, boolean value) {
    }

    public void setProperty(String name, String value) {
    }

    public void claim() {
        claimed = true;
    }

    public void close() {
        decode(false);
        claimed = false;
    }

    public void aim(boolean on) {
    }

    public void light(boolean on) {
    }

    public void decode(boolean on) {
        synchronized (this) {
            decoding = on && claimed;
            if (!decoding || reading) {
                return;
            }
            reading = true;
        }
        new Thread(this::read).start();
    }

    private void read() {
        try {
            while (true) {
                synchronized (this) {
                    if (!decoding) {
                        reading = false;
                        return;
                    }
                }
                String data = inFront.poll(50, TimeUnit.MILLISECONDS);
                if (data != null) {
                    synchronized (this) {
                        decoding = false;
                    }
                    for (BarcodeListener listener : new ArrayList<>(barcodeListeners)) {
                        listener.onBarcodeEvent(new BarcodeReadEvent(data));
                    }
                }
            }
        } catch (InterruptedException e) {
            synchronized (this) {
                reading = false;
            }
        }
    }
}
