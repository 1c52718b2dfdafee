/*
 * Drives a Honeywell AIDC barcode reader for Cordova calls. openBarcodeReader gets the shared
 * AidcManager, asynchronously the first time, and setupScanner creates, configures and claims a
 * reader that this object listens to. scanOne arms a single decode and starts a pool thread that
 * reports a timeout, while startScan arms continuous decoding. onBarcodeEvent sends each read to
 * the callback stored in currentContext and then either re-arms the reader or switches it off. All
 * state lives in static fields, so every instance shares one manager, one reader, one pending
 * callback and one mode, and an open must finish before any scan.
 */
package com.garbezo.cordova.plugin.barcode;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.rscja.utility.StringUtility;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class NativeSupportBarcodeHoneywell extends NativeSupportBarcodeBase implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener, AutoCloseable {
    /**
     * Created once through AidcManager.create and kept afterwards; later opens reuse it and
     * rebuild only the reader.
     */
    private static AidcManager manager;
    /**
     * Set by a successful setupScanner and cleared by closeBarcodeReader; the scan methods report
     * "Initialize scanner first" while it is null.
     */
    private static BarcodeReader barcodeReader;
    private static String decodeCharSet = "ASCII";
    /**
     * Seconds, overwritten by every setupScanner; -1 maps to 6 both for the reader property and
     * for the scanOne wait.
     */
    private static int timeout = 6;
    /**
     * Applied only by scanOne; startScan and continuous re-arming switch aim and light on
     * regardless of these flags.
     */
    private static boolean lightOn = true;
    private static boolean aimOn = true;

    private static String lastScanValue;
    /**
     * True while a decode is armed; a single-mode read or stopScan clears it, which tells the
     * scanOne timeout thread not to report.
     */
    private static boolean scanning = false;
    /**
     * Identifies the current timeout thread; each thread compares itself to this field, so
     * replacing or nulling it silences any older thread.
     */
    private static Runnable lastRunnable;
    /**
     * Receives reads and errors; each scanOne or startScan replaces it, so later results go to the
     * newest caller.
     */
    private static CallbackContext currentContext;
    /**
     * Chooses between re-arming after each read with the callback kept open, and stopping after
     * one read with the callback finished.
     */
    private static boolean continuous = false;

    /**
     * Does nothing and sends no result.
     */
    @Override
    public void getImage(JSONObject params, CallbackContext callbackContext) throws Exception {
    }

    public NativeSupportBarcodeHoneywell() {
    }

    @Override
    public void openBarcodeReader(final CallbackContext callbackContext, final JSONObject params) throws Exception {
        // The first open creates the manager asynchronously and runs setupScanner in its callback,
        // where the final result is sent. NO_RESULT with keepCallback holds the callback open
        // until then.
        if (manager == null) {
            AidcManager.create(getContext(), new AidcManager.CreatedCallback() {
                @Override
                public void onCreated(AidcManager aidcManager) {
                    manager = aidcManager;
                    try {
                        setupScanner(callbackContext, params);
                    } catch (Exception e) {
                        PluginResult r = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                        r.setKeepCallback(false);
                        callbackContext.sendPluginResult(r);
                    }
                }
            });

            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
        } else {
            setupScanner(callbackContext, params);
        }
    }

    /**
     * Closes the reader of an earlier open, then creates and claims a new one, and sends exactly
     * one final OK or ERROR.
     * Without params, timeout becomes 7 seconds and decodeCharSet becomes "ASCII". lightOn and
     * aimOn keep their previous values when absent.
     */
    private void setupScanner(CallbackContext callbackContext, JSONObject params) throws Exception {
        // params must be non-null, since each has() call dereferences it.
        boolean preferred1D = params.has("is1DScanner") ? params.getBoolean("is1DScanner") : false;
        if (params.has("timeout")) {
            timeout = params.getInt("timeout");
        } else {
            timeout = 7;
        }
        boolean enableOCR = params.has("enableOCR") ? params.getBoolean("enableOCR") : false;

        if (params.has("decodeCharSet")) {
            decodeCharSet = params.getString("decodeCharSet");
        } else {
            decodeCharSet = "ASCII";
        }

        if (params.has("lightOn")) {
            lightOn = params.getBoolean("lightOn");
        }
        if (params.has("aimOn")) {
            aimOn = params.getBoolean("aimOn");
        }

        try {
            // A reopen detaches this listener and closes the previous reader before replacing it,
            // so the old reader no longer delivers events here.
            if (barcodeReader != null) {
                barcodeReader.removeBarcodeListener(this);
                barcodeReader.removeTriggerListener(this);
                barcodeReader.close();
            }
            barcodeReader = manager.createBarcodeReader();
            barcodeReader.addBarcodeListener(this);
            barcodeReader.addTriggerListener(this);
            // Order matters because Code 128, EAN-13, Codabar and other codes appear in both set1D
            // and set2D, and the later call wins. With 1D preferred, those shared codes end
            // enabled along with UPC and the other 1D-only codes, while PDF417, Aztec and QR end
            // disabled. Otherwise the shared codes end enabled and the 1D-only codes, such as
            // UPC-A, stay off.
            if (preferred1D) {
                set2D(barcodeReader, false);
                set1D(barcodeReader, true);
            } else {
                set1D(barcodeReader, false);
                set2D(barcodeReader, true);
            }

            // The reader gets the same seconds value that scanOne waits for, with -1 turned into
            // 6.
            if (timeout != -1) {
                barcodeReader.setProperty("TRIG_AUTO_MODE_TIMEOUT", timeout);
            } else {
                barcodeReader.setProperty("TRIG_AUTO_MODE_TIMEOUT", 6);
            }

            if (enableOCR) {
                barcodeReader.setProperty("DEC_OCR_MODE", "normalVideo");
            } else {
                barcodeReader.setProperty("DEC_OCR_MODE", "off");
            }

            // With trigger control set to disable, the scan methods start decoding themselves
            // through aim, light and decode, and onTriggerEvent handles nothing.
            barcodeReader.setProperty("TRIG_CONTROL_MODE", "disable");
            barcodeReader.setProperty("DEC_WINDOW_MODE", true);
            barcodeReader.setProperty("NTF_BAD_READ_ENABLED", true);
            // A failure anywhere from reader creation through claim sends ERROR and returns, so
            // the OK below is sent only after claim succeeds.
            barcodeReader.claim();
        } catch (Exception e) {
            e.printStackTrace();
            PluginResult r = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            r.setKeepCallback(false);
            callbackContext.sendPluginResult(r);
            return;
        }
        PluginResult r = new PluginResult(PluginResult.Status.OK);
        r.setKeepCallback(false);
        callbackContext.sendPluginResult(r);

    }

    private void set1D(BarcodeReader barcodeReader, boolean en) throws Exception {
        barcodeReader.setProperty("DEC_CODABAR_ENABLED", en);
        barcodeReader.setProperty("DEC_CODE11_ENABLED", en);
        barcodeReader.setProperty("DEC_CODE39_ENABLED", en);
        barcodeReader.setProperty("DEC_CODE93_ENABLED", en);
        barcodeReader.setProperty("DEC_CODE128_ENABLED", en);
        barcodeReader.setProperty("DEC_HK25_ENABLED", en);
        barcodeReader.setProperty("DEC_EAN8_ENABLED", en);
        barcodeReader.setProperty("DEC_EAN13_ENABLED", en);
        barcodeReader.setProperty("DEC_GS1_128_ENABLED", en);
        barcodeReader.setProperty("DEC_KOREA_POST_ENABLED", en);
        barcodeReader.setProperty("DEC_MSI_ENABLED", en);
        barcodeReader.setProperty("DEC_TELEPEN_ENABLED", en);
        barcodeReader.setProperty("DEC_UPCA_ENABLE", en);
        barcodeReader.setProperty("DEC_UPCE0_ENABLED", en);
        barcodeReader.setProperty("DEC_UPCE1_ENABLED", en);
        barcodeReader.setProperty("DEC_IATA25_ENABLED", en);
        barcodeReader.setProperty("DEC_TLC39_ENABLED", en);
        barcodeReader.setProperty("DEC_C128_ISBT_ENABLED", en);
    }

    private void set2D(BarcodeReader barcodeReader, boolean en) throws Exception {
        barcodeReader.setProperty("DEC_PDF417_ENABLED", en);
        barcodeReader.setProperty("DEC_AZTEC_ENABLED", en);
        barcodeReader.setProperty("DEC_QR_ENABLED", en);
        barcodeReader.setProperty("DEC_TLC39_ENABLED", en);
        barcodeReader.setProperty("DEC_CODABAR_ENABLED", en);
        barcodeReader.setProperty("DEC_CODE11_ENABLED", en);
        barcodeReader.setProperty("DEC_CODE39_ENABLED", en);
        barcodeReader.setProperty("DEC_CODE93_ENABLED", en);
        barcodeReader.setProperty("DEC_CODE128_ENABLED", en);
        barcodeReader.setProperty("DEC_EAN8_ENABLED", en);
        barcodeReader.setProperty("DEC_EAN13_ENABLED", en);
        barcodeReader.setProperty("DEC_GS1_128_ENABLED", en);
        barcodeReader.setProperty("DEC_MSI_ENABLED", en);
    }


    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {

    }


    @Override
    public void scanOne(CallbackContext callbackContext) throws Exception {
        // Ends a running continuous scan first, so re-arming stops before the mode switches to a
        // single read.
        if (continuous) {
            stopScan();
        }
        NativeSupportBarcodeHoneywell.lastScanValue = "";
        continuous = false;
        NativeSupportBarcodeHoneywell.currentContext = callbackContext;
        try {
            if (barcodeReader == null) {
                throw new Exception("Initialize scanner first");
            }
            barcodeReader.aim(aimOn);
            barcodeReader.light(lightOn);
            barcodeReader.decode(true);
            scanning = true;
            // Reports a timeout if no barcode arrived within the configured number of seconds
            lastRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Polls in 100 ms steps, e.g. timeout 7 gives 7000 ms, about 70 sleeps;
                        // -1 waits the 6 seconds that the reader was given. The scanning flag is
                        // checked only afterwards, under the lock that a read holds, and single-mode
                        // reads clear it, so a read before then suppresses the timeout result. A
                        // later scan replaces lastRunnable, so this one then stays silent.
                        long now = System.currentTimeMillis();
                        while (System.currentTimeMillis() - now < (timeout != -1 ? timeout : 6) * 1000) {
                            Thread.sleep(100);
                        }
                        synchronized (NativeSupportBarcodeHoneywell.this) {
                            if (scanning && lastRunnable == this) {
                                try {
                                    if (barcodeReader != null) {
                                        barcodeReader.aim(false);
                                        barcodeReader.light(false);
                                        barcodeReader.decode(false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                scanning = false;
                                PluginResult r = new PluginResult(PluginResult.Status.ERROR, "Scan Timeout");
                                r.setKeepCallback(false);
                                currentContext.sendPluginResult(r);
                            }
                        }
                    } catch (InterruptedException e) {

                    }
                }
            };
            // The wait runs on Cordova's thread pool, so this call returns at once. NO_RESULT with
            // keepCallback leaves the callback open for either the read or the timeout error.
            this.cordova.getThreadPool().execute(lastRunnable);
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            currentContext.sendPluginResult(r);

        } catch (Exception e) {
            // Without a reader this reports "Initialize scanner first", then switches aim, light
            // and decode off.
            e.printStackTrace();
            PluginResult r = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            r.setKeepCallback(false);
            currentContext.sendPluginResult(r);
            stopScan();
        }
    }

    @Override
    public void startScan(CallbackContext callbackContext) throws Exception {
        NativeSupportBarcodeHoneywell.lastScanValue = "";
        continuous = true;
        // Nulling lastRunnable makes any timeout thread left over from scanOne find itself
        // replaced and stay silent. No new thread is started, so continuous scanning has no
        // timeout.
        lastRunnable = null;
        try {
            NativeSupportBarcodeHoneywell.currentContext = callbackContext;
            if (barcodeReader == null) {
                throw new Exception("Initialize scanner first");
            }
            // Aim and light are forced on here, unlike scanOne, which uses aimOn and lightOn.
            barcodeReader.aim(true);
            barcodeReader.light(true);
            barcodeReader.decode(true);
            scanning = true;
        } catch (Exception e) {
            e.printStackTrace();
            PluginResult r = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            r.setKeepCallback(false);
            currentContext.sendPluginResult(r);
            stopScan();
        }
    }

    @Override
    public void stopScan() {
        NativeSupportBarcodeHoneywell.lastScanValue = "";
        continuous = false;
        try {
            if (barcodeReader != null) {
                barcodeReader.aim(false);
                barcodeReader.light(false);
                barcodeReader.decode(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        scanning = false;
    }


    @Override
    public void closeBarcodeReader(CallbackContext callbackContext) throws Exception {
        if (continuous) {
            stopScan();
        }
        // The reader is detached and closed, while the AidcManager is kept so that a later open
        // reuses it. An error here sends ERROR and returns before barcodeReader is cleared.
        if (barcodeReader != null) {
            try {
                barcodeReader.removeBarcodeListener(this);
                barcodeReader.removeTriggerListener(this);
                barcodeReader.close();
                barcodeReader = null;
            }catch(Exception e){
                e.printStackTrace();
                PluginResult r = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                r.setKeepCallback(false);
                callbackContext.sendPluginResult(r);
                return;
            }
        }

        scanning = false;
        PluginResult r = new PluginResult(PluginResult.Status.OK);
        r.setKeepCallback(false);
        callbackContext.sendPluginResult(r);

    }

    //
    //
    // Scanner Events
    //
    //

    @Override
    public synchronized void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
        // Runs synchronized on this object, the same lock the scanOne timeout thread takes, so the
        // thread's check of scanning and this method's update of it do not interleave.
        if (barcodeReadEvent != null) {
            String barcodeData = barcodeReadEvent.getBarcodeData();
            scanning = true;
            try {
                if (!StringUtility.isEmpty(barcodeData)) {
                    // Each char is narrowed to its low 8 bits; for example, "A1" gives bytes 0x41
                    // and 0x31. bytes2HexString turns those bytes into the barcodeData field,
                    // while barcode keeps the text.
                    byte[] btData = new byte[barcodeData.length()];
                    char[] chData = new char[barcodeData.length()];
                    barcodeData.getChars(0, barcodeData.length(), chData, 0);
                    for (int i = 0; i < barcodeData.length(); i++) {
                        btData[i] = (byte) chData[i];
                    }
                    JSONObject jo = new JSONObject();
                    jo.put("barcode", barcodeData);
                    jo.put("barcodeData", StringUtility.bytes2HexString(btData));

                    PluginResult r = new PluginResult(PluginResult.Status.OK, jo);
                    // keepCallback follows the mode: a continuous read keeps the callback for more
                    // results, and a single read finishes it.
                    r.setKeepCallback(continuous);

                    if (currentContext != null)
                        currentContext.sendPluginResult(r);
                }else{
                    // Empty data ends a single scan with an error; in continuous mode it is
                    // ignored, and the reader is re-armed below.
                    if(!continuous){
                        PluginResult r = new PluginResult(PluginResult.Status.ERROR, "Scan Timeout or Error");
                        currentContext.sendPluginResult(r);
                    }
                }
            } catch (Exception e) {
                PluginResult r = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                r.setKeepCallback(continuous);
                if (currentContext != null)
                    currentContext.sendPluginResult(r);
            }
            // Continuous mode re-arms decoding after every event. A single scan switches the
            // reader off and clears scanning, so the pending timeout thread sends nothing.
            if (continuous) {
                try {
                    barcodeReader.aim(true);
                    barcodeReader.light(true);
                    barcodeReader.decode(true);
                    scanning = true;
                } catch (Exception e) {
                    PluginResult r = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                    r.setKeepCallback(continuous);
                    if (currentContext != null)
                        currentContext.sendPluginResult(r);
                }
            } else {
                try {
                    barcodeReader.aim(false);
                    barcodeReader.light(false);
                    barcodeReader.decode(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                scanning = false;
            }
        }
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent failureEvent) {
    }

    @Override
    public void close() throws Exception {
        if (continuous) {
            stopScan();
        }
    }
}
