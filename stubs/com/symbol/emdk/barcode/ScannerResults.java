/*
 * Stand-in for Zebra's EMDK scan result codes.
 */
package com.symbol.emdk.barcode;

public enum ScannerResults {
    SUCCESS, FAILURE
}
