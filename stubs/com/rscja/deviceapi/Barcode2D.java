/*
 * Stand-in for the Chainway 2D barcode engine: not the vendor's SDK, only the members this project
 * calls. Barcodes put in front of the device with putBarcode are read, one each, by whichever
 * Chainway reader (1D, 2D, soft decoder or scan service) scans next.
 */
package com.rscja.deviceapi;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Barcode2D {
    private static final LinkedBlockingQueue<byte[]> inFront = new LinkedBlockingQueue<>();
    private static Barcode2D instance;

    /** Seconds one scan lasts before it gives up. */
    protected int timeout = 3;
    private boolean open;

    public static void putBarcode(byte[] data) {
        inFront.add(data);
    }

    /** The next barcode in front, waiting up to millis; null when none came. */
    public static byte[] takeBarcode(long millis) throws InterruptedException {
        return inFront.poll(millis, TimeUnit.MILLISECONDS);
    }

    public static synchronized Barcode2D getInstance() {
        if (instance == null) {
            instance = new Barcode2D();
        }
        return instance;
    }

    public boolean open() {
        open = true;
        return true;
    }

    public void close() {
        open = false;
    }

    /** Blocks until a barcode is read or the timeout ends; empty when nothing was read. */
    public byte[] scanBarcode() {
        byte[] data = null;
        try {
            data = open ? takeBarcode(timeout * 1000L) : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return data == null ? new byte[0] : data;
    }
}
