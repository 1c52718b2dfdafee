/*
 * Stand-in for the Chainway 1D barcode engine: not the vendor's SDK. It reads what Barcode2D's
 * putBarcode put in front of the device, with its own timeout.
 */
package com.rscja.deviceapi;

public class Barcode1D extends Barcode2D {
    private static Barcode1D instance;

    public static synchronized Barcode1D getInstance() {
        if (instance == null) {
            instance = new Barcode1D();
        }
        return instance;
    }

    public void setTimeOut(int seconds) {
        timeout = seconds;
    }
}
