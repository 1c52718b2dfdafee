/*
 * Bridges a Cordova plugin to a Chainway fingerprint scanner. It forwards reader open and close,
 * template storage and scans to one of two scanner implementations. Initialization and scans run
 * on Cordova's thread pool, while the calling thread answers at once with a held NO_RESULT, so the
 * JavaScript callback stays open for later results. Scan outcomes come back through
 * onFingerprintScanned and onFingerprintMessage, which send them on the callback saved by
 * startScan. The static fingerActiveScanning flag decides whether each result keeps that callback
 * open. setMode supplies the mode and template type that the next startScan reads.
 */
package com.garbezo.cordova.plugin.fingerprint;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Acts both as the plugin-facing implementation and as the scanner's event listener; startScan
 * registers this instance as the listener on each scan.
 */
public class NativeSupportFingerprintChainway extends NativeSupportFingerprintBase implements AutoCloseable, FingerprintScannerEventListener.FingerprintScannedListener {

    /*** SCANNER OBJECTS */
    private static CallbackContext currentContext;
    /**
     * Static, so every instance shares one scanner, and each construction replaces it.
     */
    private static IFingerprintScanner scanner;
    /**
     * Chooses the scanner implementation, and the default template type used by addFingerprint.
     */
    private static Boolean useMorpho;
    /**
     * True from startScan until an ending event, stopScan or closeFingerprintReader; the worker
     * and the listener copy it into keepCallback.
     */
    private static Boolean fingerActiveScanning = false;
    /**
     * Null until setMode runs; a null mode matches no branch in startScan and falls to the plain
     * scan.
     */
    private static FingerprintMode scanMode;
    private static FingerTemplateType templateType;

    /**
     * The Boolean is unboxed by the if, so a null argument throws a NullPointerException; true
     * picks the Morpho scanner and false the FIPS one.
     */
    public NativeSupportFingerprintChainway(Boolean useMorpho) {
        this.useMorpho = useMorpho;
        if (useMorpho) {
            this.scanner = new ChainwayMorphoScanner();
        } else {
            this.scanner = new ChainwayFIPSScanner();
        }
    }

    @Override
    public void openFingerprintReader(final CallbackContext callbackContext, JSONObject data) {
        final Activity activity = this.cordova.getActivity();
        // initAPI runs once, synchronously on the calling thread; later opens skip straight to
        // scanner initialization on the pool.
        if (!this.scanner.getAPIInitialized()) {
            this.scanner.initAPI(activity);
            if (this.scanner.getAPIInitialized()) {
                // Scanner initialization runs off the calling thread, and its outcome is reported
                // from the worker.
                this.cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            NativeSupportFingerprintChainway.this.scanner.initScanner(activity);

                            // check if the scanner has been initialized
                            if (NativeSupportFingerprintChainway.this.scanner.getScannerInitialized()) {
                                Log.d("NativeSupportChainway", "ChainwayMorphoScanner initialised");
                                // Success and failure are both reported with OK status; the
                                // boolean payload says whether the scanner came up, and only an
                                // exception yields ERROR.
                                PluginResult result = new PluginResult(PluginResult.Status.OK, true);
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            } else {
                                Log.d("NativeSupportChainway", "ChainwayMorphoScanner Cannot initialise");
                                PluginResult result = new PluginResult(PluginResult.Status.OK, false);
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }
                        } catch (Exception E) {
                            E.printStackTrace();
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, E.getMessage());
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }
                    }
                });
            } else {
                // API failure is reported at once as OK with false, and no worker task is started.
                Log.d("NativeSupportChainway", "ChainwayMorphoScanner API Cannot initialise");
                PluginResult result = new PluginResult(PluginResult.Status.OK, false);
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        } else {
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        NativeSupportFingerprintChainway.this.scanner.initScanner(activity);

                        // check if the scanner has been initialized
                        if (NativeSupportFingerprintChainway.this.scanner.getScannerInitialized()) {
                            Log.d("NativeSupportChainway", "ChainwayMorphoScanner initialised");
                            PluginResult result = new PluginResult(PluginResult.Status.OK, true);
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        } else {
                            Log.d("NativeSupportChainway", "ChainwayMorphoScanner Cannot initialise");
                            PluginResult result = new PluginResult(PluginResult.Status.OK, false);
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }
                    } catch (Exception E) {
                        E.printStackTrace();
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, E.getMessage());
                        result.setKeepCallback(false);
                        callbackContext.sendPluginResult(result);
                    }
                }
            });
        }

        // Held result sent on the calling thread keeps the callback open until the worker's final
        // result, which has keepCallback false, closes it.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    @Override
    public void closeFingerprintReader(CallbackContext callbackContext) {
        // Replaces the scan's callback, so later scan events and the OK below go to this caller.
        this.currentContext = callbackContext;
        if (this.scanner != null) {
            try {
                // A stopScanner failure is only logged, and the flag is still cleared and OK still
                // sent.
                this.scanner.stopScanner();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fingerActiveScanning = false;
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(false);
        if (this.currentContext != null) {
            this.currentContext.sendPluginResult(result);
        }
    }

    @Override
    public Boolean addFingerprint(JSONObject data) {
        try {
            final String pid = data.getString("userID");
            FingerType fingerId = FingerType.UNKNOWN_FINGER;
            if (data.has("fingerType")) {
                fingerId = FingerType.swigToEnum(data.getInt("fingerType"));
            }

            // This local shadows the static templateType, so setMode has no effect on templates
            // added here.
            FingerTemplateType templateType = FingerTemplateType.CLIPON_UNKNOWN;
            if (!this.useMorpho) {
                templateType = FingerTemplateType.Morpho_PkCompV2;
            }
            if (data.has("fingerType")) {
                fingerId = FingerType.swigToEnum(data.getInt("fingerType"));
            }
            if (data.has("templateType")) {
                templateType = FingerTemplateType.swigToEnum(data.getInt("templateType"));
            }
            byte[] template = {};
            if (data.has("data")) {
                // Malformed Base64 makes decode throw, which the outer catch turns into false.
                template = Base64.decode(data.getString("data"), Base64.DEFAULT);
            }
            FingerprintTemplate fTemplate = new FingerprintTemplate(pid, template, fingerId, templateType);
            // A scanner rejection is logged, and the method returns false.
            try {
                this.scanner.addFingerprint(fTemplate);
            } catch (Exception E) {
                E.printStackTrace();
                return false;
            }
            return true;
        } catch (Exception E) {
            E.printStackTrace();
        }
        return false;
    }

    @Override
    public void setMode(int mode, int templateType) {
        this.scanMode = FingerprintMode.swigToEnum(mode);
        this.templateType = FingerTemplateType.swigToEnum(templateType);
    }

    @Override
    public Boolean removeFingerprint(String userId) {
        try {
            this.scanner.removeFingerprint(userId);
            return true;
        } catch (Exception E) {
            E.printStackTrace();
        }
        return false;
    }

    @Override
    public void clearFingerprints() {
        // Failures are only logged, so the caller cannot tell whether the store was cleared.
        try {
            this.scanner.clearFingerprints();
        } catch (Exception E) {
            E.printStackTrace();
        }
    }

    @Override
    public void startScan(CallbackContext callbackContext) throws Exception {
        // A scan still active is stopped first, which closes its own callback.
        if (fingerActiveScanning) {
            this.stopScan();
        }
        // Saved so that listener events and the worker's results reach this caller.
        this.currentContext = callbackContext;

        // Set before the task is submitted, so the worker's holding result keeps the callback open.
        fingerActiveScanning = true;
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // The listener is set inside the worker before each scan call.
                    NativeSupportFingerprintChainway.this.scanner.setFingerEventListener(NativeSupportFingerprintChainway.this);
                    if (NativeSupportFingerprintChainway.this.scanMode == FingerprintMode.AUTHORIZE) {
                        try {
                            // Authorization checks against the first stored template only. An
                            // empty template list throws here, and ends the scan with that error.
                            NativeSupportFingerprintChainway.this.scanner.scanAuthFingerprint(NativeSupportFingerprintChainway.this.scanner.getTemplates()[0]);
                        }catch (Exception E){
                            E.printStackTrace();
                            throw E;
                        }
                    } else if (NativeSupportFingerprintChainway.this.scanMode == FingerprintMode.MATCH) {
                        try {
                            // The templates are read before clearFingerprints, so the loop re-adds
                            // every stored template.
                            FingerprintTemplate[] stored = NativeSupportFingerprintChainway.this.scanner.getTemplates();
                            NativeSupportFingerprintChainway.this.scanner.clearFingerprints();
                            for (FingerprintTemplate temp : stored) {
                                NativeSupportFingerprintChainway.this.scanner.addFingerprint(temp);
                            }
                            // Matching runs against the templates just re-added.
                            NativeSupportFingerprintChainway.this.scanner.scanMatchFingerprint();
                        } catch (Exception E) {
                            E.printStackTrace();
                        }
                    } else if (NativeSupportFingerprintChainway.this.scanMode == FingerprintMode.ENROLL) {
                        try {
                            // Enrollment uses the fixed identifier "ID" and the template type from
                            // setMode.
                            NativeSupportFingerprintChainway.this.scanner.enrollFingerprint("ID", NativeSupportFingerprintChainway.this.templateType);
                        } catch (Exception E) {
                            E.printStackTrace();
                        }
                    } else {
                        try {
                            // Covers every mode other than AUTHORIZE, MATCH and ENROLL, including
                            // a null mode.
                            NativeSupportFingerprintChainway.this.scanner.scanFingerprint(NativeSupportFingerprintChainway.this.templateType);
                        }catch (Exception E){
                            E.printStackTrace();
                        }
                    }

                    PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                    // keepCallback takes whatever the flag holds when the worker reaches this
                    // line: false once an event has already ended the scan.
                    result.setKeepCallback(NativeSupportFingerprintChainway.fingerActiveScanning);
                    if (NativeSupportFingerprintChainway.this.currentContext != null) {
                        NativeSupportFingerprintChainway.this.currentContext.sendPluginResult(result);
                    }

                    // When the scan is still active, the worker pauses 10 ms before its task ends.
                    if (NativeSupportFingerprintChainway.fingerActiveScanning) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception E) {
                    // Reached when listener setup, an authorization start or sending a result
                    // throws; other scan calls log their own failures. This ends the callback with
                    // an error.
                    fingerActiveScanning = false;
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, E.getMessage());
                    result.setKeepCallback(false);
                    if (NativeSupportFingerprintChainway.this.currentContext != null) {
                        NativeSupportFingerprintChainway.this.currentContext.sendPluginResult(result);
                    }
                }
            }
        });

        // Held result from the calling thread, sent whether or not the worker has already started.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

    }

    @Override
    public void stopScan() {
        // Ends the callback with a closing NO_RESULT and then drops the context; the scanner
        // itself is not called, and later events find a null context and send nothing.
        fingerActiveScanning = false;
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(false);
        if (this.currentContext != null) {
            this.currentContext.sendPluginResult(result);
        }
        this.currentContext = null;
    }

    @Override
    public void close() throws Exception {
        this.closeFingerprintReader(this.currentContext);
    }

    @Override
    public void onFingerprintScanned(FingerEventType eventType, FingerprintTemplate template) {
        try {
            if(eventType == FingerEventType.FINGER_SCANNED || eventType == FingerEventType.FINGER_VALIDATED ||
                    eventType == FingerEventType.FINGER_MATCHED || eventType == FingerEventType.FINGER_ENROLLED) {
                JSONObject json = new JSONObject();
                // JSON fields carry the ID, Base64 data, and both enum names and numeric values
                // for finger and template type.
                json.put("userId", template.getID());
                json.put("data", template.getFingerDataBase64());
                json.put("finger", template.getFingerType().toString());
                json.put("fingerId", template.getFingerType().swigValue());
                json.put("templateType", template.getFingerTemplateType().toString());
                json.put("templateTypeId", template.getFingerTemplateType().swigValue());

                PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                result.setKeepCallback(false);
                if (this.currentContext != null) {
                    this.currentContext.sendPluginResult(result);
                }
            }else if(eventType == FingerEventType.FINGER_PROCESSING || eventType == FingerEventType.FINGER_ENROLLING){
                JSONObject json = new JSONObject();
                json.put("userId", template.getID());
                json.put("data", template.getFingerDataBase64());
                json.put("finger", template.getFingerType().toString());
                json.put("fingerId", template.getFingerType().swigValue());
                json.put("templateType", template.getFingerTemplateType().toString());
                json.put("templateTypeId", template.getFingerTemplateType().swigValue());

                // Progress results keep the callback open while the flag is true, so several can
                // stream to one call.
                PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                result.setKeepCallback(fingerActiveScanning);
                if (this.currentContext != null) {
                    this.currentContext.sendPluginResult(result);
                }
            }
        } catch (Exception E) {
            E.printStackTrace();
        }

        // Sent before the flag is cleared below, so during an active scan this ERROR still has
        // keepCallback true, and the callback stays open although the scan has ended.
        if (eventType == FingerEventType.INVALID_FINGER){
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Invalid Finger");
            result.setKeepCallback(fingerActiveScanning);
            if (this.currentContext != null) {
                this.currentContext.sendPluginResult(result);
            }
        }

        // Every event but a progress event ends the scan, so later results close the callback.
        if (eventType != FingerEventType.FINGER_PROCESSING && eventType != FingerEventType.FINGER_ENROLLING) {
            fingerActiveScanning = false;
        }
    }

    @Override
    public void onFingerprintMessage(String msg) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, msg);
        result.setKeepCallback(fingerActiveScanning);
        if (this.currentContext != null) {
            this.currentContext.sendPluginResult(result);
        }
    }

}
