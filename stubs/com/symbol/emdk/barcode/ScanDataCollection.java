/*
 * Stand-in for Zebra's EMDK scan data: the result of one read and the barcodes it holds.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;

/**
 * Unlike EMDK's, these carry no label type, timestamp or scanner name.
 */
public class ScanDataCollection {
    public static class ScanData {
        private final String data;
        private final byte[] rawData;

        public ScanData(String data, byte[] rawData) {
            this.data = data;
            this.rawData = rawData;
        }

        public String getData() {
            return data;
        }

        public byte[] getRawData() {
            return rawData;
        }
    }

    private final ScannerResults result;
    private final ArrayList<ScanData> scanData;

    public ScanDataCollection(ScannerResults result, ArrayList<ScanData> scanData) {
        this.result = result;
        this.scanData = scanData;
    }

    public ScannerResults getResult() {
        return result;
    }

    public ArrayList<ScanData> getScanData() {
        return scanData;
    }
}
