/*
 * Drives a handheld's built-in barcode hardware for a Cordova plugin, choosing at open time one of
 * four back ends: a scanner service whose results arrive as broadcasts, a software 2D decoder that
 * reports through the ScanBack callback, or a blocking 1D or 2D reader that is polled. All state
 * except barcodeModule is static, so every instance shares one open reader, one pending
 * CallbackContext and one continuous-scan flag. scanOne and startScan use whichever back end is
 * non-null, checked in the order receiver, soft decoder, 2D reader, 1D reader. Results reach
 * currentContext as JSON holding the decoded text and a hex string of the raw bytes. stopScan,
 * closeBarcodeReader and close release the hardware, and isClosing makes open tasks still in
 * flight stop early.
 */
package com.garbezo.cordova.plugin.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.barcode.BarcodeUtility;
import com.rscja.deviceapi.Barcode1D;
import com.rscja.deviceapi.Barcode2D;
import com.rscja.utility.StringUtility;
import com.scanner.utility.ScannerUtility;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class NativeSupportBarcodeChainway extends NativeSupportBarcodeBase implements AutoCloseable {
    /**
     * Set while a close is running; the broadcast open path waits on it, and the 1D and
     * soft-decoder open paths return early when they see it.
     */
    private static boolean isClosing = false;
    /**
     * True only between startScan and stopScan; it decides whether results keep the JS callback
     * alive and whether ScanBack re-arms the decoder after each read.
     */
    private static volatile boolean activeScanning = false;
    /**
     * Callback that receives scan results; scanOne, startScan and closeBarcodeReader replace it,
     * and stopScan sets it to null.
     */
    private static CallbackContext currentContext = null;
    /**
     * Bytes last delivered in continuous mode, compared in ScanBack to drop immediate repeats;
     * startScan and stopScan reset it to null.
     */
    private static byte[] lastScannedValue = null;
    /**
     * Holds the re-arm task most recently queued by ScanBack; stopScan clears it.
     */
    private static Runnable lastRunnable = null;
    /**
     * Scan timeout in seconds, 8 by default; the soft decoder gets it converted to milliseconds,
     * the 1D reader and the scanner service get it unchanged, and -1 leaves the 1D reader's own
     * default.
     */
    private static int timeout = 8;
    private static Barcode2D m2DBarcodeReader = null;
    private static Barcode1D m1DBarcodeReader = null;
    private static Barcode2DWithSoft mBarcode2DWithSoft = null;
    private static BarcodeUtility barcodeUtility = null;
    private static BarcodeDataReceiver barcodeDataReceiver = null;
    /**
     * Charset used to turn raw barcode bytes into the "barcode" text in every result and to encode
     * broadcast text back to bytes.
     */
    private static String decodeCharSet = "ASCII";
    /**
     * Per-instance module selector passed to every open, start, stop and close call on the scanner
     * service.
     */
    private BarcodeUtility.ModuleType barcodeModule = BarcodeUtility.ModuleType.AUTOMATIC_ADAPTATION;

    /**
     * Soft decoder callback: length is the count of valid bytes, and any value below 1 is a
     * failure; in continuous mode it queues the next scan itself, so one scan() call from
     * startScan keeps the loop running.
     */
    public Barcode2DWithSoft.ScanCallback ScanBack = new Barcode2DWithSoft.ScanCallback() {
        @Override
        public void onScanComplete(int i, int length, byte[] bytes) {
            // 0 maps to "Scan Timeout", -1 to "Scan Cancel", and any other value below 1 to "Scan
            // Fail".
            if (length < 1) {// 扫码失败 Barcode error
                String error = "Scan Fail";
                if (length == 0) {
                    error = "Scan Timeout";
                } else if (length == -1) {
                    error = "Scan Cancel";
                }
                // In continuous mode a failure is not reported; the decoder is re-armed on a pool
                // thread after a 10 ms pause instead of from inside this callback.
                if (activeScanning) {
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                // Interruption ends continuous mode; the flag is cleared first, so
                                // the error goes out with keepCallback false, and then stopScan
                                // releases the decoder.
                                activeScanning = false;
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                                result.setKeepCallback(activeScanning);
                                if (currentContext != null) {
                                    currentContext.sendPluginResult(result);
                                }
                                stopScan();
                                return;
                            }
                            try {
                                mBarcode2DWithSoft.setScanCallback(ScanBack);
                                mBarcode2DWithSoft.scan();
                            } catch (Exception e) {
                                e.printStackTrace();
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                                result.setKeepCallback(activeScanning);
                                if (currentContext != null) {
                                    currentContext.sendPluginResult(result);
                                }
                            }
                        }
                    });
                } else {
                    // Single-shot mode: the failure text is sent without keepCallback, which ends
                    // the JS callback.
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, error);
                    if (currentContext != null) {
                        currentContext.sendPluginResult(result);
                    }
                }
                return;
            }
            try {
                // Only the first length bytes are valid; for example, length 5 with a 16-byte
                // array yields a 5-byte buffer.
                byte[] buffer = Arrays.copyOf(bytes, length);
                // In continuous mode a read equal to the previous one is skipped, so holding the
                // scanner over one code reports it once until a different code is read.
                if (activeScanning && !Arrays.equals(buffer, lastScannedValue)) {
                    lastScannedValue = buffer;
                    if (currentContext != null) {
                        String barcode = new String(buffer, decodeCharSet);
                        JSONObject barcodeJson = new JSONObject();
                        barcodeJson.put("barcode", barcode);
                        barcodeJson.put("barcodeData", StringUtility.bytes2HexString(buffer));
                        PluginResult result = new PluginResult(PluginResult.Status.OK, barcodeJson);
                        result.setKeepCallback(activeScanning);
                        currentContext.sendPluginResult(result);
                    }
                } else if (!activeScanning) {
                    lastScannedValue = null;
                    if (currentContext != null) {
                        String barcode = new String(buffer, decodeCharSet);
                        JSONObject barcodeJson = new JSONObject();
                        barcodeJson.put("barcode", barcode);
                        barcodeJson.put("barcodeData", StringUtility.bytes2HexString(buffer));
                        PluginResult result = new PluginResult(PluginResult.Status.OK, barcodeJson);
                        result.setKeepCallback(activeScanning);
                        currentContext.sendPluginResult(result);
                    }
                }

                // Re-arms after every successful read in continuous mode, including skipped
                // duplicates, using the same 10 ms pause as the failure path.
                if (activeScanning) {
                    lastRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                activeScanning = false;
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                                result.setKeepCallback(activeScanning);
                                if (currentContext != null) {
                                    currentContext.sendPluginResult(result);
                                }
                                stopScan();
                                return;
                            }
                            try {
                                mBarcode2DWithSoft.setScanCallback(ScanBack);
                                mBarcode2DWithSoft.scan();
                            } catch (Exception e) {
                                e.printStackTrace();
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                                result.setKeepCallback(activeScanning);
                                if (currentContext != null) {
                                    currentContext.sendPluginResult(result);
                                }
                            }
                        }
                    };
                    cordova.getThreadPool().execute(lastRunnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                result.setKeepCallback(activeScanning);
                if (currentContext != null) {
                    currentContext.sendPluginResult(result);
                }
                stopScan();
            }
        }
    };

    @Override
    public void openBarcodeReader(CallbackContext callbackContext, JSONObject options) throws Exception {
        boolean is1DScanner = false;
        boolean is2DScanner = false;
        boolean is2DSoftScanner = false;
        boolean isBroadcastReceiver = false;
        boolean enableAllCodeTypes = false;

        // Timeout from options is in seconds and stays in the shared field for later scans as
        // well.
        if (options.has("timeout")) {
            timeout = options.getInt("timeout");
        }

        // Alter default handling
        String devicemodel = android.os.Build.MODEL == null ? "" : android.os.Build.MODEL;
        String manufacturer = android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER;
        // On this model and manufacturer both flags are set; because the branch below tests the 1D
        // flag before the soft flag, this default opens the 1D reader.
        if (devicemodel.toLowerCase().contains("c4000") && "alps".equalsIgnoreCase(manufacturer.toLowerCase())) {
            is2DSoftScanner = true;
            is1DScanner = true;
        } else {
            // The serial comes from getSerial on API 26 and later when READ_PHONE_STATE is
            // granted, and from Build.SERIAL otherwise; a listed serial clears both flags, so the
            // final branch opens the plain Barcode2D reader.
            String serial = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && ContextCompat.checkSelfPermission(cordova.getActivity(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) ? android.os.Build.getSerial() : android.os.Build.SERIAL;
            if (serial.contains("HCW00018110001") || serial.contains("HC710E190301198") || serial.contains("HC710E190301197")) {
                is2DSoftScanner = false;
                is1DScanner = false;
            } else {
                is2DSoftScanner = true;
            }
        }

        // Only the first of these four keys that is present is used; for example, with both
        // is1DScanner and isBroadcastReceiver given, only is1DScanner takes effect.
        if (options.has("is1DScanner")) {
            is1DScanner = options.getBoolean("is1DScanner");
        } else if (options.has("is2DScanner")) {
            is2DScanner = options.getBoolean("is2DScanner");
            // True clears the other flags so the final branch opens Barcode2D; false leaves the
            // device defaults as they are.
            if (is2DScanner) {
                is1DScanner = false;
                is2DSoftScanner = false;
            }
        } else if (options.has("is2DSoftScanner")) {
            is2DSoftScanner = options.getBoolean("is2DSoftScanner");
        } else if (options.has("isBroadcastReceiver")) {
            // The broadcast flag is checked first below, so it wins even though the other flags
            // are cleared only as a second guard.
            isBroadcastReceiver = options.getBoolean("isBroadcastReceiver");
            is1DScanner = false;
            is2DSoftScanner = false;
        }

        if (options.has("enableAllCodeTypes")) {
            enableAllCodeTypes = options.getBoolean("enableAllCodeTypes");
        }

        // Every key with the scanParam_ prefix becomes a decoder parameter name; for example
        // "scanParam_X": "5" becomes X mapped to "5".
        Iterator<String> keys = options.keys();
        Map<String, String> scanParams = new HashMap<String, String>();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith("scanParam_")) {
                String keyCleaned = key.replace("scanParam_", "");
                scanParams.put(keyCleaned, options.getString(key));
            }
        }

        // Final copies, because the worker Runnables below capture these values.
        final Context baseContext = getContext();
        final NativeSupportBarcodeChainway parent = this;
        final boolean fis2DSoftScanner = is2DSoftScanner;
        final boolean fis1DScanner = is1DScanner;
        final boolean fenableAllCodeTypes = enableAllCodeTypes;
        final Map<String, String> fscanParams = scanParams;

        // Broadcast back end: the scanner service does the reading and delivers results to
        // BarcodeDataReceiver, which forwards them to setLastValue.
        if (isBroadcastReceiver) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        long then = System.currentTimeMillis();
                        // Polls every 10 ms for up to 3000 ms while a close finishes, then
                        // continues even if isClosing is still set.
                        while (isClosing && System.currentTimeMillis() - then < 3 * 1000) {
                            Thread.sleep(10);
                        }

                        barcodeUtility = BarcodeUtility.getInstance();

                        // Direct readers are released before the service opens, so the service is
                        // left as the only owner of the hardware.
                        if (mBarcode2DWithSoft != null) {
                            mBarcode2DWithSoft.close();
                            mBarcode2DWithSoft = null;
                        }

                        if (m2DBarcodeReader != null) {
                            m2DBarcodeReader.close();
                            m2DBarcodeReader = null;
                        }

                        if (m1DBarcodeReader != null) {
                            m1DBarcodeReader.close();
                            m1DBarcodeReader = null;
                        }

                        // The service is set to send results as broadcasts with action
                        // "com.scanner.broadcast" and text extra "data", report failures, stay in
                        // single-scan mode, play no sounds and append no Enter.
                        barcodeUtility.setOutputMode(baseContext, 2);
                        barcodeUtility.setScanResultBroadcast(baseContext, "com.scanner.broadcast", "data"); // set the broadcast;
                        barcodeUtility.open(baseContext, barcodeModule);
                        barcodeUtility.setReleaseScan(baseContext, false); // Keep scanning resources
                        barcodeUtility.setScanFailureBroadcast(baseContext, true);// Scanning failures send a broadcast
                        barcodeUtility.enableContinuousScan(baseContext, false);
                        barcodeUtility.enablePlayFailureSound(baseContext, false); // No sounds on failure or success
                        barcodeUtility.enablePlaySuccessSound(baseContext, false);
                        barcodeUtility.enableEnter(baseContext, false); // Automatic line feed:The displayed result is carried by the Enter tab
                        // The receiver is registered once; later opens reuse it until
                        // closeBarcodeReader or close unregisters it and sets it to null.
                        if (barcodeDataReceiver == null) {
                            barcodeDataReceiver = new BarcodeDataReceiver(parent);
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("com.scanner.broadcast"); // Listen to the broadcast
                            // Registered Receive to process data
                            baseContext.registerReceiver(barcodeDataReceiver, filter);
                        }

                        // OK without keepCallback ends the open call's JS callback.
                        PluginResult result = new PluginResult(PluginResult.Status.OK);
                        result.setKeepCallback(false);
                        callbackContext.sendPluginResult(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                        result.setKeepCallback(false);
                        callbackContext.sendPluginResult(result);
                    }
                }
            });
        } else if (fis1DScanner) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mBarcode2DWithSoft != null) {
                            mBarcode2DWithSoft.close();
                            mBarcode2DWithSoft = null;
                        }

                        if (m2DBarcodeReader != null) {
                            m2DBarcodeReader.close();
                            m2DBarcodeReader = null;
                        }

                        if (m1DBarcodeReader != null) {
                            m1DBarcodeReader.close();
                            m1DBarcodeReader = null;
                        }

                        // Stops here when a close has begun, so no new reader is opened.
                        if (isClosing) {
                            return;
                        }

                        m1DBarcodeReader = Barcode1D.getInstance();

                        // -1 skips setTimeOut and leaves the reader's own timeout in place.
                        if (timeout != -1) {
                            m1DBarcodeReader.setTimeOut(timeout);
                        }

                        m1DBarcodeReader.open();
                        PluginResult result = new PluginResult(PluginResult.Status.OK);
                        result.setKeepCallback(false);
                        callbackContext.sendPluginResult(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                        result.setKeepCallback(false);
                        callbackContext.sendPluginResult(result);
                    }
                }
            });
        } else {
            // Remaining case: the soft decoder when its flag is set, the plain Barcode2D reader
            // otherwise; both start by releasing any reader that is open.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    if (mBarcode2DWithSoft != null) {
                        mBarcode2DWithSoft.close();
                        mBarcode2DWithSoft = null;
                    }

                    if (m1DBarcodeReader != null) {
                        m1DBarcodeReader.close();
                        m1DBarcodeReader = null;
                    }

                    if (m2DBarcodeReader != null) {
                        m2DBarcodeReader.close();
                        m2DBarcodeReader = null;
                    }
                    if (fis2DSoftScanner) {
                        try {
                            // On newer Android versions, the system scanner service's failure
                            // broadcasts and scan key settings are adjusted before the decoder
                            // opens.
                            if (Barcode2DWithSoft.isUpAndroid7()) {
                                BarcodeUtility.getInstance().setScanFailureBroadcast(baseContext, true);//Scanning failures send a broadcast
                                ScannerUtility.getScannerInerface().setScanFailureBroadcast(baseContext, true);
                                BarcodeUtility.getInstance().setParam_zebra(baseContext, 905, 0);//905
                                ScannerUtility.getScannerInerface().setScanKey(baseContext, 0, new int[]{-1, -1});
                            }

                            mBarcode2DWithSoft = Barcode2DWithSoft.getInstance();

                            // isClosing is rechecked between the slow steps so that a close
                            // started during setup stops further configuration.
                            if (isClosing) {
                                return;
                            }

                            if (mBarcode2DWithSoft.open(baseContext)) {
                                if (isClosing) {
                                    return;
                                }

                                // Seconds are converted to milliseconds; 8 becomes 8000.
                                mBarcode2DWithSoft.setTimeOut(timeout * 1000);
                                // Fixed decoder parameters are applied first; enableAllCodeTypes
                                // and caller parameters are set after them.
                                mBarcode2DWithSoft.setParameter(324, 1);
                                mBarcode2DWithSoft.setParameter(300, 0);
                                mBarcode2DWithSoft.setParameter(361, 10);
                                mBarcode2DWithSoft.setParameter(298, 10);
                                if (fenableAllCodeTypes) {
                                    mBarcode2DWithSoft.enableAllCodeTypes();
                                }

                                if (isClosing) {
                                    return;
                                }

                                // Parameter names are looked up as fields of ScanerParamNum
                                if (fscanParams != null && !fscanParams.isEmpty()) {
                                    for (Iterator<Map.Entry<String, String>> iterator = fscanParams.entrySet().iterator(); iterator.hasNext(); ) {
                                        Map.Entry<String, String> param = iterator.next();
                                        // The key must be a public static field name of
                                        // ScanerParamNum; getField throws for an unknown name,
                                        // which lands in the catch below and fails the open with
                                        // an error.
                                        Field field = Barcode2DWithSoft.ScanerParamNum.class.getField(param.getKey());
                                        if (field != null) {
                                            // Values that parse as integers use the int overload,
                                            // for example "5" becomes 5; anything else, such as
                                            // "abc", is passed as a string.
                                            try {
                                                mBarcode2DWithSoft.setParameter(field.getShort(null), Integer.parseInt(param.getValue()));
                                            } catch (NumberFormatException e) {
                                                mBarcode2DWithSoft.setParameter(field.getShort(null), param.getValue());
                                            }
                                        }
                                    }
                                }

                                if (isClosing) {
                                    return;
                                }

                                // ScanBack is registered now, so later scan() calls report to it.
                                mBarcode2DWithSoft.setScanCallback(ScanBack);
                            } else {
                                // open returned false: the error is sent without a message.
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                            return;
                        }
                    } else {
                        try {
                            m2DBarcodeReader = Barcode2D.getInstance();
                            m2DBarcodeReader.open();
                        } catch (Exception e) {
                            e.printStackTrace();
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                            return;
                        }
                    }
                    // Reached only after the soft decoder or Barcode2D opened; this ends the open
                    // call's JS callback.
                    PluginResult result = new PluginResult(PluginResult.Status.OK);
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            });
        }

        // Sent at once with keepCallback true, so the JS callback stays open until the worker
        // sends its final OK or ERROR.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Called by BarcodeDataReceiver for each service result; records the bytes and forwards them
     * to currentContext unless the text is empty, keeping the callback alive only in continuous
     * mode. No duplicate check is done here.
     */
    public void setLastValue(byte[] value, String barcode) {
        lastScannedValue = value;
        if (!StringUtility.isEmpty(barcode)) {
            try {
                JSONObject barcodeJson = new JSONObject();
                barcodeJson.put("barcode", barcode);
                barcodeJson.put("barcodeData", StringUtility.bytes2HexString(value));
                PluginResult result = new PluginResult(PluginResult.Status.OK, barcodeJson);
                result.setKeepCallback(activeScanning);
                if (currentContext != null) {
                    currentContext.sendPluginResult(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                result.setKeepCallback(false);
                if (currentContext != null) {
                    currentContext.sendPluginResult(result);
                }
                stopScan();
            }
        }
    }

    /**
     * Single scan: any continuous scan is stopped first. The service and soft decoder paths report
     * asynchronously (via setLastValue or ScanBack), so barcodeBytes stays empty there; the 1D and
     * 2D paths block in scanBarcode and report below.
     */
    @Override
    public void scanOne(final CallbackContext callbackContext) throws Exception {
        if (activeScanning)
            stopScan();
        currentContext = callbackContext;
        final Context baseContext = getContext();
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] barcodeBytes = new byte[0];
                    boolean scanFailed = false;
                    if (barcodeDataReceiver != null) {
                        // Switches the service to single-scan mode and applies the shared timeout
                        // in seconds before starting.
                        barcodeUtility.setContinuousScanTimeOut(baseContext, 0);
                        barcodeUtility.enableContinuousScan(baseContext, false); // set mode to single
                        barcodeUtility.setBarcodeEncodingFormat(baseContext, 1);
                        barcodeUtility.setScanOutTime(baseContext, timeout); // set timeout
                        barcodeUtility.startScan(baseContext, barcodeModule);
                    } else if (mBarcode2DWithSoft != null) {
                        mBarcode2DWithSoft.setScanCallback(ScanBack);
                        mBarcode2DWithSoft.scan();
                    } else if (m2DBarcodeReader != null) {
                        BarcodeUtility.getInstance().setBarcodeEncodingFormat(baseContext, 1);
                        barcodeBytes = m2DBarcodeReader.scanBarcode();
                        // An empty array from the blocking reader is treated as a timeout or
                        // failure.
                        scanFailed = barcodeBytes.length == 0;
                    } else if (m1DBarcodeReader != null) {
                        barcodeBytes = m1DBarcodeReader.scanBarcode();
                        scanFailed = barcodeBytes.length == 0;
                    } else {
                        throw new Exception("Initialize scanner first");
                    }

                    // The OK result is sent without keepCallback, ending the JS callback; empty
                    // reads send nothing here.
                    if (barcodeBytes.length > 0 && currentContext != null) {
                        JSONObject barcodeJson = new JSONObject();
                        barcodeJson.put("barcode", new String(barcodeBytes, decodeCharSet));
                        barcodeJson.put("barcodeData", StringUtility.bytes2HexString(barcodeBytes));
                        currentContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, barcodeJson));
                    }
                    if (scanFailed) {
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Scan Timeout or Fail");
                        if (currentContext != null) {
                            currentContext.sendPluginResult(result);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                    result.setKeepCallback(false);
                    if (currentContext != null) {
                        currentContext.sendPluginResult(result);
                    }
                    stopScan();
                }
            }
        });
        // NO_RESULT with keepCallback true keeps the JS callback open for the worker's result.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    @Override
    public void getImage(JSONObject options, final CallbackContext callbackContext) {
    }

    /**
     * Continuous scan: activeScanning is set before the worker starts. The service is put in
     * continuous mode, the soft decoder is started once and re-armed by ScanBack, and the blocking
     * readers are polled in a loop until stopScan clears the flag.
     */
    @Override
    public void startScan(final CallbackContext callbackContext) throws Exception {
        if (activeScanning) {
            stopScan();
        }
        currentContext = callbackContext;
        lastScannedValue = null;
        activeScanning = true;
        final Context baseContext = getContext();

        try {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] barcodeBytes = new byte[0];
                        String barcode = null;

                        if (barcodeDataReceiver != null) {
                            // activeScanning is true here unless stopScan ran between the
                            // assignment above and this line.
                            barcodeUtility.enableContinuousScan(baseContext, activeScanning); // set mode to continuous
                            // Sets the service's continuous-scan timeout to 100000 before
                            // starting; the unit is whatever the service uses.
                            barcodeUtility.setContinuousScanTimeOut(baseContext, 100000); // set timeout
                            barcodeUtility.startScan(baseContext, barcodeModule);
                        } else if (mBarcode2DWithSoft != null) {
                            mBarcode2DWithSoft.setScanCallback(ScanBack);
                            mBarcode2DWithSoft.scan();
                        } else {
                            BarcodeUtility.getInstance().setBarcodeEncodingFormat(baseContext, 1);
                            // Each pass blocks in scanBarcode, so the loop notices a cleared flag
                            // only after the current read returns and the 100 ms sleep ends.
                            while (activeScanning) {
                                if (m2DBarcodeReader != null) {
                                    byte[] buffer = m2DBarcodeReader.scanBarcode();
                                    barcode = new String(buffer, decodeCharSet);
                                    barcodeBytes = buffer;
                                } else if (m1DBarcodeReader != null) {
                                    byte[] buffer = m1DBarcodeReader.scanBarcode();
                                    barcode = new String(buffer, decodeCharSet);
                                    barcodeBytes = buffer;
                                } else {
                                    throw new Exception("Initialize scanner first");
                                }

                                // An empty read decodes to an empty string and is skipped, so
                                // timeouts in this loop send nothing.
                                if (!StringUtility.isEmpty(barcode)) {
                                    JSONObject barcodeJson = new JSONObject();
                                    barcodeJson.put("barcode", barcode);
                                    barcodeJson.put("barcodeData", StringUtility.bytes2HexString(barcodeBytes));
                                    PluginResult result = new PluginResult(PluginResult.Status.OK, barcodeJson);
                                    result.setKeepCallback(activeScanning);
                                    if (currentContext != null) {
                                        currentContext.sendPluginResult(result);
                                    }
                                }
                                Thread.sleep(100);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopScan();
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                        result.setKeepCallback(false);
                        if (currentContext != null) {
                            currentContext.sendPluginResult(result);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            result.setKeepCallback(false);
            if (currentContext != null) {
                currentContext.sendPluginResult(result);
            }
            return;
        }

        // keepCallback follows the flag, which is still true here unless the worker has already
        // stopped scanning.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(activeScanning);
        if (currentContext != null) {
            currentContext.sendPluginResult(result);
        }
    }

    /**
     * Ends scanning on any back end: the current callback gets a final NO_RESULT without
     * keepCallback, the shared state is reset, and then the soft decoder or the service is told to
     * stop; hardware errors are only logged.
     */
    @Override
    public void stopScan() {
        {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(false);
            if (currentContext != null) {
                currentContext.sendPluginResult(result);
            }
        }

        final Context baseContext = getContext();
        // Clearing the flag ends the polling loop in startScan and stops ScanBack from queuing
        // further re-arm tasks.
        activeScanning = false;
        currentContext = null;
        lastScannedValue = null;
        lastRunnable = null;
        try {
            // Only one of these runs: the soft decoder when it is open, otherwise the service; the
            // blocking readers stop through the flag alone.
            if (mBarcode2DWithSoft != null) {
                mBarcode2DWithSoft.stopScan();
            } else if (barcodeUtility != null) {
                barcodeUtility.enableContinuousScan(baseContext, false);
                barcodeUtility.stopScan(baseContext, barcodeModule);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void closeBarcodeReader(CallbackContext callbackContext) {
        // Set first so that open tasks still in flight see it and stop before claiming hardware.
        isClosing = true;
        if (activeScanning) {
            stopScan();
        }

        // Assigned after stopScan because stopScan sets currentContext to null.
        currentContext = callbackContext;
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        if (currentContext!= null) {
            currentContext.sendPluginResult(result);
        }

        final Context baseContext = getContext();
        // Every reader, the receiver and the service are released on a pool thread, and then the
        // OK result ends the close call's callback.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mBarcode2DWithSoft != null) {
                        mBarcode2DWithSoft.stopScan();
                        mBarcode2DWithSoft.close();
                        mBarcode2DWithSoft = null;
                    }

                    if (m2DBarcodeReader != null) {
                        m2DBarcodeReader.close();
                        m2DBarcodeReader = null;
                    }

                    if (m1DBarcodeReader != null) {
                        m1DBarcodeReader.close();
                        m1DBarcodeReader = null;
                    }

                    if (barcodeDataReceiver != null) {
                        baseContext.unregisterReceiver(barcodeDataReceiver);
                        barcodeDataReceiver = null;
                    }

                    if (barcodeUtility != null) {
                        barcodeUtility.close(baseContext, barcodeModule);
                        barcodeUtility = null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                isClosing = false;
                PluginResult result = new PluginResult(PluginResult.Status.OK);
                result.setKeepCallback(false);
                if (currentContext != null) {
                    currentContext.sendPluginResult(result);
                }
            }
        });
    }

    /**
     * Synchronous release of the same resources as closeBarcodeReader, with no callback; the
     * finally block clears isClosing even when a close call throws.
     */
    @Override
    public void close() throws Exception {
        isClosing = true;
        try {
            if (activeScanning) {
                stopScan();
            }

            if (mBarcode2DWithSoft != null) {
                // A failure to stop the soft decoder is logged so that close still runs.
                try {
                    mBarcode2DWithSoft.stopScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mBarcode2DWithSoft.close();
                mBarcode2DWithSoft = null;
            }

            if (m2DBarcodeReader != null) {
                m2DBarcodeReader.close();
                m2DBarcodeReader = null;
            }

            if (m1DBarcodeReader != null) {
                m1DBarcodeReader.close();
                m1DBarcodeReader = null;
            }

            if (barcodeDataReceiver != null) {
                getContext().unregisterReceiver(barcodeDataReceiver);
                barcodeDataReceiver = null;
            }

            if (barcodeUtility != null) {
                barcodeUtility.close(getContext(), barcodeModule);
                barcodeUtility = null;
            }

        } finally {
            isClosing = false;
        }
    }

    /**
     * Receives the scanner service's result broadcasts and passes each non-empty result to
     * setLastValue on the owning plugin instance.
     */
    class BarcodeDataReceiver extends BroadcastReceiver {
        private NativeSupportBarcodeChainway sendTo;

        public BarcodeDataReceiver(NativeSupportBarcodeChainway parent) {
            sendTo = parent;
        }

        // 接收扫码广播
        // Receive scan code broadcast
        @Override
        public void onReceive(Context context, Intent intent) {
            // The raw "dataBytes" extra is preferred; the "data" text is used only when no bytes
            // came, and is encoded with decodeCharSet so that barcodeData still holds bytes.
            String data = intent.getStringExtra("data");
            byte[] dataOfBytes = intent.getByteArrayExtra("dataBytes");
            try {
                // A broadcast with both extras missing or empty is ignored.
                if (dataOfBytes != null && dataOfBytes.length > 0) {
                    sendTo.setLastValue(dataOfBytes, new String(dataOfBytes, decodeCharSet));
                } else if (data != null && !data.isEmpty()) {
                    byte[] barcode = data.getBytes(decodeCharSet);
                    sendTo.setLastValue(barcode, data);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
