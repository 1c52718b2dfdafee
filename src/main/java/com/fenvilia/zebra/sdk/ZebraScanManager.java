package com.fenvilia.zebra.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Stream;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives one EMDK barcode scanner and receives its manager, connection, status and data callbacks
 * itself.
 */
abstract class ZebraScanManager implements EMDKManager.EMDKListener, Scanner.StatusListener, BarcodeManager.ScannerConnectionListener, Scanner.DataListener {

    private final static String TAG = ZebraScanManager.class.getName();
    private final static String BARCODE_IMAGER_2D = "2D Barcode Imager";
    private final static boolean isContinuousMode = true;

    // EMDK variables:
    private EMDKManager emdkManager = null;
    private BarcodeManager barcodeManager = null;
    private Scanner scanner = null;
    private List<ScannerInfo> deviceList = null;
    /**
     * Index into deviceList of the scanner to open.
     */
    private int scannerIndex = 0; // Keep the selected scanner
    private int triggerIndex = 0;
    private String statusString = "Pre-init";
    private ZebraScanListener.BarcodeScannedListener listener = null;

    public ZebraScanManager(Context context, ZebraScanListener.BarcodeScannedListener listener) {
        try {
            // Kits are registered only when Fabric was not already initialized.
            if (!Fabric.isInitialized()) {
                Fabric.with(context, new Kit[]{new Crashlytics()});
                Fabric.with(context, new Kit[]{new Answers()});
            }
            this.listener = listener;
            deviceList = new ArrayList<>();
            Crashlytics.log(Log.DEBUG, TAG, "Version: 2.0");
            // Request EMDKManager object
            initEMDK(context);
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "ZebraScanManager: " + e.getMessage());
        }
    }

    private void initEMDK(Context context) {
        // The manager is delivered asynchronously through onOpened. Only the request status is
        // checked here.
        EMDKResults results = EMDKManager.getEMDKManager(context, this);
        if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS)
            Crashlytics.log(Log.ERROR, TAG, "EMDKManager object request failed!");
    }

    /**
     * EMDKListener Implementation
     */
    @Override
    public void onOpened(EMDKManager emdkManager) {
        Crashlytics.log(Log.DEBUG, TAG, "onOpened");
        this.emdkManager = emdkManager;
        // barcodeManager may be null. The steps below either check it or rely on an empty device
        // list.
        this.barcodeManager = (BarcodeManager) this.emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
        enumerateScannerDevices();
        if (this.barcodeManager != null)
            this.barcodeManager.addConnectionListener(this);
        // Starts reading as soon as EMDK opens, without waiting for onResume.
        startScan();
    }

    @Override
    public void onClosed() {
        Crashlytics.log(Log.DEBUG, TAG, "onClosed");
        // Releasing and clearing emdkManager makes a later onResume request a new manager through
        // initEMDK.
        if (this.emdkManager != null) {
            if (this.barcodeManager != null) {
                this.barcodeManager.removeConnectionListener(this);
                this.barcodeManager = null;
            }
            this.emdkManager.release();
            this.emdkManager = null;
        }
        Crashlytics.log(Log.ERROR, TAG, "EMDK closed unexpectedly! Please close and restart the application.");
    }

    /**
     * This method is used to enumerate the scanner devices.
     */
    private void enumerateScannerDevices() {
        // Enumerate scanner devices
        if (this.barcodeManager != null) {
            this.deviceList = this.barcodeManager.getSupportedDevicesInfo();
            // When no device is named "2D Barcode Imager" (case ignored), the previous
            // scannerIndex is kept, which is 0 before any match.
            scannerIndex = Stream.of(this.deviceList).mapIndexed((i, info) -> BARCODE_IMAGER_2D.equalsIgnoreCase(info.getFriendlyName()) ? i : -1).filter(i -> i >= 0).findFirst().orElse(scannerIndex);
            Crashlytics.log(Log.DEBUG, TAG, "Selected scanner index: " + scannerIndex);
        }

        if (this.deviceList.isEmpty()) {
            Crashlytics.log(Log.ERROR, TAG, "Failed to get the list of supported scanner devices! Please close and restart the application.");
        }
        else {
            // Log the names of all available scanner devices
            Crashlytics.log(Log.DEBUG, TAG, "Scanners available: " + TextUtils.join(", ", Stream.of(this.deviceList).map(ScannerInfo::getFriendlyName).toArray()));
        }
    }

    /**
     * BarcodeManager.ScannerConnectionListener Implementation
     */
    @Override
    public void onConnectionChange(ScannerInfo scannerInfo, BarcodeManager.ConnectionState connectionState) {
        Crashlytics.log(Log.DEBUG, TAG, "onConnectionChange");
        String connectionStateString = connectionState.toString();
        String friendlyName = scannerInfo.getFriendlyName();
        // Only events for the selected scanner rebuild it, and that scanner is only resolved when
        // a device is listed. Any other event is just logged after the current status.
        String scannerName = deviceList.size() > 0 ? deviceList.get(scannerIndex).getFriendlyName() : "";
        if (scannerName.equalsIgnoreCase(friendlyName)) {
            switch (connectionState) {
                case CONNECTED:
                    // Tear down first: initScanner does nothing while a Scanner is held, so the
                    // old handle must be released before a fresh one is obtained.
                    deInitScanner();
                    initScanner();
                    setTrigger();
                    setDecoders();
                    break;
                case DISCONNECTED:
                    deInitScanner();
                    break;
            }
            reportStatus(friendlyName + ":" + connectionStateString);
        }
        else {
            reportStatus(statusString + " " + friendlyName + ":" + connectionStateString);
        }
    }

    /**
     * This method is used to deInitialize the scanner by de-registering for
     * scanner data and status listeners and by releasing the scanner.
     */
    private void deInitScanner() {
        if (this.scanner != null) {
            try {
                // Cancel the pending read before disabling. Listeners are still removed and the
                // reference dropped even when disable or release throws.
                this.scanner.cancelRead();
                // Disable the scanner
                this.scanner.disable();
            } catch (ScannerException e) {
                Crashlytics.log(Log.ERROR, TAG, "deInitScanner: " + e.getMessage());
            }
            this.scanner.removeDataListener(this);
            this.scanner.removeStatusListener(this);
            // Release the scanner
            try {
                this.scanner.release();
            } catch (ScannerException e) {
                Crashlytics.log(Log.ERROR, TAG, "deInitScanner: " + e.getMessage());
            }
            this.scanner = null;
        }
    }

    /**
     * This method is used to initialize the scanner by registering for
     * scanner data and status listeners and by enabling the scanner.
     */
    private void initScanner() {
        if (this.scanner == null) {
            // A device is obtained only when at least one entry is listed. Otherwise the
            // scanner stays null and every caller skips scanner work.
            if (this.deviceList != null && this.deviceList.size() > 0) {
                // Get an instance of the selected scanner device for capturing barcode data
                this.scanner = this.barcodeManager.getDevice(this.deviceList.get(this.scannerIndex));

                if (this.scanner != null) {
                    // Set the data listener for the scanner to receive scanned barcode data
                    this.scanner.addDataListener(this);

                    // Set the status listener for the scanner to receive status information
                    this.scanner.addStatusListener(this);

                    // Enable the scanner
                    try {
                        this.scanner.enable();
                    } catch (ScannerException e) {
                        Crashlytics.log(Log.ERROR, TAG, "initScanner: " + e.getMessage());
                    }
                } else {
                    Crashlytics.log(Log.ERROR, TAG, "Failed to initialize the scanner device.");
                }
            } else {
                Crashlytics.log(Log.ERROR, TAG, "Failed to get the specified scanner device! Please close and restart the application.");
            }
        }
    }

    // Update the trigger selection
    private void setTrigger() {
        if (this.scanner == null)
            initScanner();
        if (this.scanner != null) {
            // triggerIndex selects 0 for a hard trigger or 1 for soft always. Any other value
            // leaves the trigger type unchanged.
            switch (triggerIndex) {
                case 0: // Selected index is the hard trigger
                    this.scanner.triggerType = Scanner.TriggerType.HARD;
                    break;
                case 1: // Selected index is the soft always
                    this.scanner.triggerType = Scanner.TriggerType.SOFT_ALWAYS;
                    break;
            }
        }
    }

    // Update the decoders' states
    private void setDecoders() {
        if (this.scanner == null)
            initScanner();
        // The config is only written to an enabled scanner. If enable failed, the decoder settings
        // are left as they were.
        if (this.scanner != null && this.scanner.isEnabled()) {
            try {
                // Get the current config
                ScannerConfig config = this.scanner.getConfig();
                // Enable required decoders
                config.decoderParams.ean8.enabled = true;
                config.decoderParams.ean13.enabled = true;
                config.decoderParams.code39.enabled = true;
                config.decoderParams.code128.enabled = true;
                // Set the new config
                this.scanner.setConfig(config);

            } catch (ScannerException e) {
                Crashlytics.log(Log.ERROR, TAG, "setDecoders: " + e.getMessage());
            }
        }
    }

    /**
     *  Scanner.DataListener Implementation
     * @param scanDataCollection Scanned data collection
     */
    @Override
    public void onData(ScanDataCollection scanDataCollection) {
        // Collections with a non-success result are dropped. Each ScanData in a collection
        // produces its own callback.
        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
            ArrayList<ScanDataCollection.ScanData> scanDataList = scanDataCollection.getScanData();
            for (ScanDataCollection.ScanData scanData : scanDataList) {
                // If getData fails, the empty string is kept and the scan is still passed to the
                // listener.
                String stringData = "";
                // Get the scanned data
                try {
                    stringData = scanData.getData();
                } catch (Exception e) {
                    // Keep the empty string
                }
                Crashlytics.log(Log.DEBUG, TAG, "onData: " + stringData);
                byte[] rawData = null;
                // getRawData is not available in every EMDK version
                try {
                    // getMethod throws when the method is absent. That lands in the catch and
                    // leaves rawData null instead of calling a missing method.
                    if (scanData.getClass().getMethod("getRawData") != null)
                        rawData = scanData.getRawData();
                } catch (Exception e) {
                    rawData = null;
                }
                // Fall back to the UTF-8 bytes of the text, e.g. "A1" gives {0x41, 0x31}. If there
                // are no raw bytes and the text is empty, the listener receives null rawData.
                if (rawData == null && !TextUtils.isEmpty(stringData))
                    try {
                        rawData = stringData.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Crashlytics.log(Log.ERROR, TAG, "onData: Could not convert to raw data. " + e.getMessage());
                    }
                final byte[] finalRawData = rawData;
                final String finalStringData = stringData;
                if (listener != null) {
                    // Posted to the main looper, so the listener always runs on the UI thread
                    // whatever thread delivered onData.
                    new Handler(Looper.getMainLooper()).post(() -> listener.onBarcodeData(finalRawData, finalStringData));
                }
            }
        }
    }

    /**
     * Scanner.StatusListener Implementation
     * @param statusData Status data
     */
    @Override
    public void onStatus(StatusData statusData) {
        Crashlytics.log(Log.DEBUG, TAG, "onStatus");
        StatusData.ScannerStates state = statusData.getState();
        switch (state) {
            case IDLE:
                statusString = statusData.getFriendlyName() + " is enabled and idle...";
                try {
                    // In continuous mode. A previous operation could have
                    // changed the state to IDLE.
                    if (isContinuousMode) {
                        try {
                            // Wait 100 ms, then re-arm the read. Because isContinuousMode is
                            // always true, every IDLE status starts a new read, which keeps the
                            // scanner reading without a new request.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Crashlytics.log(Log.DEBUG, TAG, "Continuous scanner read starting...");
                        // The screen may have stopped, or the scanner disconnected, meanwhile.
                        if (scanner != null)
                            scanner.read();
                    }
                } catch (ScannerException e) {
                    // A failed re-arm replaces the status text, so reportStatus below logs the
                    // exception message.
                    statusString = e.getMessage();
                }
                break;
            case WAITING:
                statusString = "Scanner is waiting for trigger press...";
                break;
            case SCANNING:
                statusString = "Scanning...";
                break;
            case DISABLED:
                statusString = statusData.getFriendlyName() + " is disabled.";
                break;
            case ERROR:
                statusString = "An error has occurred.";
                break;
            default:
                break;
        }
        reportStatus();
    }

    /**
     * Logs the current status string, if there is one.
     */
    private void reportStatus() {
        // Empty status text is not logged.
        if (TextUtils.isEmpty(statusString))
            return;
        reportStatus(statusString);
    }

    private void reportStatus(String text) {
        if (text == null || text.isEmpty())
            return;
        Crashlytics.log(Log.DEBUG, TAG, "Status: " + text);
    }

    /**
     * This method is used to start the scanner for a scan request.
     */
    private void startScan() {
        if (this.scanner == null)
            this.initScanner();
        if (this.scanner != null) {
            Crashlytics.log(Log.DEBUG, TAG, "startScan");
            try {
                if (this.scanner.isEnabled()) {
                    this.scanner.read();
                } else {
                    Crashlytics.log(Log.ERROR, TAG, "Scanner is not enabled.");
                }
            } catch (ScannerException e) {
                Crashlytics.log(Log.ERROR, TAG, "startScan: " + e.getMessage());
            }
        }
    }

    /**
     * This method is used to stop the scanner for a cancel scan request.
     */
    private void stopScan() {
        if (this.scanner != null) {
            Crashlytics.log(Log.DEBUG, TAG, "stopScan");
            try {
                this.scanner.cancelRead();
            } catch (ScannerException e) {
                Crashlytics.log(Log.ERROR, TAG, "stopScan: " + e.getMessage());
            }
        }
    }

    public void onResume(Context context) {
        Crashlytics.log(Log.DEBUG, TAG, "onResume");
        // After onStop, barcodeManager and the device list are rebuilt from the still-open EMDK
        // manager.
        if (this.emdkManager != null) {
            this.barcodeManager = (BarcodeManager) this.emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
            enumerateScannerDevices();
            if (this.barcodeManager != null)
                this.barcodeManager.addConnectionListener(this);
            initScanner();
            setTrigger();
            setDecoders();
        }
        else {
            // The EMDK request is asynchronous, so the scanner setup completes later in onOpened.
            initEMDK(context);
        }
        startScan();
    }

    public void onStop() {
        Crashlytics.log(Log.DEBUG, TAG, "onStop");
        stopScan();
        deInitScanner();
        if (this.barcodeManager != null) {
            this.barcodeManager.removeConnectionListener(this);
            this.barcodeManager = null;
            deviceList = null;
        }
        if (this.emdkManager != null) {
            // Only the barcode feature is released; emdkManager is kept, so onResume can get the
            // feature again without reopening EMDK.
            this.emdkManager.release(EMDKManager.FEATURE_TYPE.BARCODE);
        }
    }

    public void onDestroy() {
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy");
        deInitScanner();
        if (this.barcodeManager != null) {
            this.barcodeManager.removeConnectionListener(this);
            this.barcodeManager = null;
            // As in onStop: the list belongs to the released manager, so a later onResume waits
            // for onOpened to list the scanners again.
            deviceList = null;
        }
        if (this.emdkManager != null) {
            // Releases the whole EMDK manager, so a later onResume goes back through initEMDK.
            this.emdkManager.release();
            this.emdkManager = null;
        }
    }

}
