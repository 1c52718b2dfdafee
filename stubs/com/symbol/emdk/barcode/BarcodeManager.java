/*
 * Stand-in for Zebra's EMDK barcode manager: not the vendor's SDK. It lists the device's built-in
 * scanners and hands out a Scanner for each.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarcodeManager {
    public enum ConnectionState {
        CONNECTED, DISCONNECTED
    }

    public interface ScannerConnectionListener {
        void onConnectionChange(ScannerInfo scannerInfo, ConnectionState connectionState);
    }

    /** The device's built-in scanners; a test may list another device's. */
    public static List<ScannerInfo> devices = Arrays.asList(
            new ScannerInfo("Camera Scanner"), new ScannerInfo("2D Barcode Imager"), new ScannerInfo("Bluetooth Imager"));

    public List<ScannerInfo> getSupportedDevicesInfo() {
        return new ArrayList<>(devices);
    }

    public Scanner getDevice(ScannerInfo scannerInfo) {
        return devices.contains(scannerInfo) ? new Scanner(scannerInfo) : null;
    }

    /** The built-in scanners stay connected, so there is no connection change to report. */
    public void addConnectionListener(ScannerConnectionListener listener) {
    }

    public void removeConnectionListener(ScannerConnectionListener listener) {
    }
}
