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

    private final List<ScannerInfo> devices = Arrays.asList(
            new ScannerInfo("Camera Scanner"), new ScannerInfo("2D Barcode Imager"), new ScannerInfo("Bluetooth Imager"));
    private final List<ScannerConnectionListener> listeners = new ArrayList<>();

    public List<ScannerInfo> getSupportedDevicesInfo() {
        return new ArrayList<>(devices);
    }

    public Scanner getDevice(ScannerInfo scannerInfo) {
        return devices.contains(scannerInfo) ? new Scanner(scannerInfo) : null;
    }

    public void addConnectionListener(ScannerConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeConnectionListener(ScannerConnectionListener listener) {
        listeners.remove(listener);
    }
}
