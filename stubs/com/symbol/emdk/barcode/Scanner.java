/*
 * Stand-in for a Zebra EMDK scanner: not the vendor's SDK, only the members this project calls.
 * read() waits on the scanner's own thread for the next barcode put in front of the device with
 * putBarcode, then reports it through onData and an IDLE status.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Unlike EMDK, read() here never checks the decoders in config, so any barcode put is read
 * whichever symbologies are on, and status is sent only as IDLE after data, never WAITING,
 * SCANNING or DISABLED.
 */
public class Scanner {
    public enum TriggerType {
        HARD, SOFT_ALWAYS
    }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    /**
     * One queue shared by every Scanner instance, so a barcode put goes to whichever pending read
     * takes it first, whereas an EMDK scanner reads only its own hardware.
     */
    private static final LinkedBlockingQueue<ScanDataCollection.ScanData> inFront = new LinkedBlockingQueue<>();
    private final ScannerInfo info;
    private final List<DataListener> dataListeners = new ArrayList<>();
    private final List<StatusListener> statusListeners = new ArrayList<>();
    private ScannerConfig config = new ScannerConfig();
    private boolean enabled;
    private boolean released;
    private Thread reading;
    public TriggerType triggerType = TriggerType.HARD;

    /** A barcode with this text and, where the decoder gives them, its raw bytes (else null). */
    public static void putBarcode(String data, byte[] rawData) {
        inFront.add(new ScanDataCollection.ScanData(data, rawData));
    }

    Scanner(ScannerInfo info) {
        this.info = info;
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void enable() throws ScannerException {
        if (released) {
            throw new ScannerException("Scanner is released");
        }
        enabled = true;
    }

    public void disable() throws ScannerException {
        cancelRead();
        enabled = false;
    }

    public void release() throws ScannerException {
        disable();
        released = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ScannerConfig getConfig() throws ScannerException {
        return config;
    }

    public void setConfig(ScannerConfig config) throws ScannerException {
        this.config = config;
    }

    public synchronized void read() throws ScannerException {
        if (!enabled) {
            throw new ScannerException("Scanner is not enabled");
        }
        if (reading != null) {
            throw new ScannerException("A read is already pending");
        }
        final Thread mine = new Thread(() -> {
            ScanDataCollection.ScanData data;
            try {
                data = inFront.take();
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (reading != Thread.currentThread()) {
                    inFront.add(data);
                    return;
                }
                reading = null;
            }
            ScanDataCollection collection = new ScanDataCollection(ScannerResults.SUCCESS, new ArrayList<>(Collections.singletonList(data)));
            for (DataListener listener : new ArrayList<>(dataListeners)) {
                listener.onData(collection);
            }
            StatusData idle = new StatusData(StatusData.ScannerStates.IDLE, info.getFriendlyName());
            for (StatusListener listener : new ArrayList<>(statusListeners)) {
                listener.onStatus(idle);
            }
        });
        reading = mine;
        mine.start();
    }

    public synchronized void cancelRead() throws ScannerException {
        if (reading != null) {
            reading.interrupt();
            reading = null;
        }
    }
}
