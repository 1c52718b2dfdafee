/*
 * Drives a fingerprint module through FingerprintWithFIPS behind IFingerprintScanner. initAPI
 * obtains the device handle and initScanner initialises it. Each scan, match, verify or enroll
 * request then starts an AsyncTask that issues a command and polls responseContinue until it reads
 * a terminal status code. The handle and the initialized flag are static, so every instance shares
 * one module, and stopScanner on any instance frees it for all of them. Templates are kept only in
 * the in-memory map. Match scans send them in the map's iteration order, so that a returned record
 * index can be mapped back to a template. Scan results reach the listener on the main thread
 * through a Handler, while text messages are sent from the background thread.
 */
package com.garbezo.cordova.plugin.fingerprint;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rscja.deviceapi.FingerprintWithFIPS;
import com.rscja.utility.StringUtility;

import java.util.Arrays;
import java.util.HashMap;

public class ChainwayFIPSScanner implements IFingerprintScanner {

    /**
     * Shared device handle. Null means initAPI has not succeeded yet or stopScanner has freed it.
     */
    public static FingerprintWithFIPS mFingerprint;
    FingerprintScannerEventListener.FingerprintScannedListener listener;

    /**
     * True only after mFingerprint.init() succeeded. Each initScanner call clears it first, and
     * stopScanner clears it.
     */
    public static boolean scannerInitialized;
    /**
     * Set by a successful enrollment and cleared when a new match, verify or enroll task is
     * started.
     */
    private FingerprintTemplate lastScannedTemplate;
    /**
     * Keyed by template ID, so adding a template whose ID already exists replaces the old one.
     * Iteration order of this map decides the record order used in match scans.
     */
    public HashMap<String, FingerprintTemplate> templates = new HashMap<String, FingerprintTemplate>();
    Boolean scanMatch;
    Boolean scanVerify;
    FingerprintTemplate toMatch;

    public void initAPI(Activity activity) {
        try {
            // Frees any existing handle before obtaining a new one, so calling initAPI twice
            // releases the previous module first.
            if (mFingerprint != null)
                stopScanner();

            mFingerprint = FingerprintWithFIPS.getInstance();
        } catch (Exception ex) {

            Log.e(ChainwayFIPSScanner.class.getSimpleName(), "Exception in initAPI getInstance: " + ex);
            ex.printStackTrace();
            // If getInstance fails, stopScanner leaves the handle null and the flag false, so both
            // getters report not initialised.
            try {
                stopScanner();
            } catch (Exception stopEx) {
                Log.e(ChainwayFIPSScanner.class.getSimpleName(), "Exception in initAPI getInstance stopScanner: " + stopEx);
                stopEx.printStackTrace();
            }
        }
    }

    /**
     * Needs a handle from initAPI: without one it returns false. Exceptions from init are logged
     * and reported as false.
     */
    public boolean initScanner(Activity activity) throws Exception {
        scannerInitialized = false;
        try {
            if(mFingerprint != null){
                if(mFingerprint.init()){
                    scannerInitialized = true;
                    return true;
                }
            }
            else
                scannerInitialized = false;
        } catch (Exception ex) {
            Log.e(ChainwayFIPSScanner.class.getSimpleName(), "Exception in initAPI getInstance stopScanner: " + ex);
            ex.printStackTrace();
            scannerInitialized = false;
        }

        return false;
    }

    /**
     * Also works when there is no handle: it still clears the handle and the initialized flag.
     */
    @Override
    public void stopScanner() throws Exception {
        if (mFingerprint != null)
            mFingerprint.free();
        mFingerprint = null;
        scannerInitialized = false;
    }

    public boolean getAPIInitialized() {
        // True as soon as initAPI obtained a handle, even if initScanner has not run or has
        // failed.
        return mFingerprint != null;
    }

    public boolean getScannerInitialized() { return scannerInitialized; }

    public void setFingerEventListener(FingerprintScannerEventListener.FingerprintScannedListener listener) {
        this.listener = listener;
    }

    /**
     * With neither match nor verify set, the task sends no command and goes straight to polling
     * responseContinue.
     */
    public void scanFingerprint(FingerTemplateType type) {
        ScanTask scanTask = new ScanTask(listener, false, false, null);
        scanTask.execute();
    }

    public void addFingerprint(FingerprintTemplate template) throws Exception {
        // A template with an ID already in the map replaces the stored one.
        templates.put(template.getID(), template);
    }

    public void removeFingerprint(String id) {
        templates.remove(id);
    }

    public void clearFingerprints() {
        templates.clear();
    }

    public FingerprintTemplate[] getTemplates() {
        try {
            // Copies the values in the map's current iteration order, which is the same order a
            // match scan uses for record indexes.
            return templates.values().toArray(new FingerprintTemplate[0]);
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for an unknown ID.
     */
    public FingerprintTemplate getFingerprint(String id) {
        if (templates.containsKey(id))
            return templates.get(id);
        return null;
    }

    public void scanMatchFingerprint() throws Exception {
        // Matches the next finger against every stored template.
        lastScannedTemplate = null;
        ScanTask scanTask = new ScanTask(listener, true, false, null);
        scanTask.execute();
    }

    public void scanAuthFingerprint(FingerprintTemplate template) throws Exception {
        // The template must not be null, because the task reads its finger data. If that data is
        // null or empty, no Verify command is sent and the task only polls.
        lastScannedTemplate = null;
        ScanTask scanTask = new ScanTask(listener, false, true, template);
        scanTask.execute();
    }

    /**
     * userId becomes the ID of the template created when enrollment succeeds.
     */
    public void enrollFingerprint(String userId, final FingerTemplateType enrollType) {
        lastScannedTemplate = null;
        EnrollTask enrollTask = new EnrollTask(listener, enrollType, userId);
        enrollTask.execute();
    }

    /**
     * Scan and authenticate/verify.
     */
    class ScanTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Captured when the task is created, so a later setFingerEventListener does not affect a
         * task that is already running.
         */
        FingerprintScannerEventListener.FingerprintScannedListener listener;
        /**
         * Stays false, so the polling loop ends only through one of its return statements.
         */
        private boolean mStop = false;
        Boolean scanMatch;
        Boolean scanVerify;
        FingerprintTemplate toMatch;

        String strMsg;

        /**
         * The template to verify against is stored in the toMatch field.
         */
        public ScanTask(FingerprintScannerEventListener.FingerprintScannedListener listener, boolean scanMatch, boolean scanVerify, FingerprintTemplate template) {
            this.listener = listener;
            this.scanMatch = scanMatch;
            this.scanVerify = scanVerify;
            this.toMatch = template;
        }

        /**
         * Turns module status codes into text. Codes 0x0C, 0x0D and 0x0E fall through to "Put
         * finger". Unknown codes, including negative ones, give "Message codes" plus a full-width
         * colon and the decimal value, for example -3 gives "Message codes：-3".
         */
        public String getStatusMsg(int msgCode) {
            String suggestion;
            switch (msgCode) {
                case 0x65:
                    suggestion = "Processing, please keep finger on the sensor";
                    break;
                case 0x00:
                    suggestion = "Completed";
                    break;
                case 0x01:
                    suggestion = "No finger detected";
                    break;
                case 0x02:
                    suggestion = "Finger image is too light";
                    break;
                case 0x03:
                    suggestion = "Finger is too dry";
                    break;
                case 0x04:
                    suggestion = "Finger image is too dark";
                    break;
                case 0x05:
                    suggestion = "Finger is too high";
                    break;
                case 0x06:
                    suggestion = "Finger is too low";
                    break;
                case 0x07:
                    suggestion = "Finger is too left";
                    break;
                case 0x08:
                    suggestion = "Finger is too right";
                    break;
                case 0x09:
                    suggestion = "Finger image is too small";
                    break;
                case 0x0A:
                    suggestion = "Finger image is too strange";
                    break;
                case 0x0B:
                    suggestion = "Finger has bad quality";
                    break;
                case 0x0C:
                    // Continue code:12
                case 0x0D:
                    // Continue code:13
                case 0x0E:
                    suggestion = "Put finger";
                    break;
                case 0x0F:
                    suggestion = "Remove finger";
                    break;
                case 0x10:
                    suggestion = "Consolidation failed";
                    break;
                case 0x11:
                    suggestion = "Consolidation succeed";
                    break;
                case 0x12:
                    suggestion = "Clean the sensor";
                    break;
                case 0x13:
                    suggestion = "Keep finger on the sensor";
                    break;
                case 0x14:
                    suggestion = "Non specific GUI start (not used now)";
                    break;
                case 0x15:
                    suggestion = "GUI start for verification";
                    break;
                case 0x16:
                    suggestion = "GUI start for enrollment";
                    break;
                case 0x17:
                    suggestion = "GUI start for finger detection";
                    break;
                case 0x18:
                    suggestion = "GUI finished without specification of success of biometric operation";
                    break;
                case 0x19:
                    suggestion = "GUI finished signaling success of biometric operation";
                    break;
                case 0x1A:
                    suggestion = "GUI finished signaling failure of biometric operation";
                    break;
                case 0x1B:
                    suggestion = "GUI start for sensor calibration";
                    break;
                case 0x1C:
                    suggestion = "Finger was swiped too fast";
                    break;
                case 0x1D:
                    suggestion = "Finger was too skewed during swipe";
                    break;
                case 0x1E:
                    suggestion = "Finger swipe was too short";
                    break;
                case 0x1F:
                    suggestion = "Touch sensor with finger";
                    break;
                case 0x20:
                    suggestion = "Image processing started";
                    break;
                case 0x21:
                    suggestion = "Finger swipe is in progress";
                    break;
                case 0x22:
                    suggestion = "Backward movement detected";
                    break;
                case 0x23:
                    suggestion = "Finger joint detected";
                    break;
                case 0x24:
                    suggestion = "Center finger and press harder";
                    break;
                case 0x25:
                    suggestion = "Image processing finished";
                    break;
                case 0x26:
                    suggestion = "Put finger 4th time";
                    break;
                case 0x27:
                    suggestion = "Put finger 5th time";
                    break;
                case 0x2D:
                    suggestion = "Finger doesn't match";
                    break;
                case 0x2E:
                    suggestion = "Signal progress of dynamic enrollment";
                    break;
                case 0x2F:
                    suggestion = "Scanned good image";
                    break;
                case 0x30:
                    suggestion = "NO MATCH";
                    break;
                default:
                    suggestion = "Message codes\uff1a" + msgCode;
                    break;
            }
            return suggestion;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Integer... params) {

            int mIndexRecord = 0;
            int msgCode = 0;

            // The template bytes are turned into a hex string, then into a char array, and that
            // array and its length are passed to Verify.
            if (scanVerify) {
                byte[] fingerData = toMatch.getFingerData();
                if (fingerData != null && fingerData.length > 0) {
                    String hex = StringUtility.bytes2HexString(fingerData);
                    char[] fingerChars = StringUtility.hexString2Chars(hex);
                    msgCode = mFingerprint.Verify(fingerChars, fingerChars.length);
                    strMsg = "message:" + getStatusMsg(msgCode);
                }
            }
            else if(scanMatch) {
                // Clears the fingers held in the module, then calls Verify once per stored
                // template in map iteration order, appending each status text to strMsg.
                mFingerprint.deleteAllFingers();
                strMsg = "";
                for (FingerprintTemplate template : templates.values()) {
                    String hex = StringUtility.bytes2HexString(template.getFingerData());
                    char[] fingerChars = StringUtility.hexString2Chars(hex);
                    msgCode = mFingerprint.Verify(fingerChars, fingerChars.length);
                    strMsg += "message:" + getStatusMsg(msgCode);
                }

                msgCode = mFingerprint.verifyALL(); //match against all loaded fingerprints
                strMsg += "message:" + getStatusMsg(msgCode);
            }

            // Sent from the background thread. For a plain scan strMsg is still null at this
            // point.
            listener.onFingerprintMessage(strMsg);
            publishProgress(msgCode);

            // Each response starts with a 4-byte status code. Codes 0, 48 and negative codes end
            // the task. Any other positive code, such as 0x13 "Keep finger on the sensor", is
            // reported and the loop polls again.
            do {
                byte[] response = mFingerprint.responseContinue();
                msgCode = StringUtility.bytesToInt(Arrays.copyOfRange(response, 0, 4));
                strMsg = "message:" + getStatusMsg(msgCode);

                listener.onFingerprintMessage(strMsg);
                publishProgress(msgCode);

                if (msgCode == 0)//success code
                {
                    // On success, bytes 8 to 12 of the response hold the matched record index.
                    mIndexRecord = StringUtility.bytesToInt(Arrays.copyOfRange(response, 8, 12));
                    strMsg = "Fingerprint ID:" + mIndexRecord;
                    publishProgress(mIndexRecord);

                    if (listener != null)
                    {
                        if (scanVerify) {
                            // In verify mode the listener receives the template that was passed
                            // in, not one looked up by index.
                            new Handler(Looper.getMainLooper()).post(() -> listener.onFingerprintScanned(FingerEventType.FINGER_VALIDATED, toMatch));
                        }
                        else {
                            final int recordIndex = mIndexRecord;
                            // The record index is used as a position in an array built from the
                            // map when the post runs. For example, index 2 selects the third
                            // template in iteration order, so this relies on the map being
                            // unchanged since the templates were sent.
                            new Handler(Looper.getMainLooper()).post(() -> listener.onFingerprintScanned(FingerEventType.FINGER_VALIDATED, templates.values().toArray(new FingerprintTemplate[0])[recordIndex]));
                        }
                    }

                    return "OK";
                } else if (msgCode == 48)//no match
                {
                    new Handler(Looper.getMainLooper()).post(() -> listener.onFingerprintScanned(FingerEventType.INVALID_FINGER, null));
                    return "NO";
                } else if (msgCode < 0)//set msg.
                {
                    // This retry text is only stored and published as progress and is not sent
                    // through onFingerprintMessage. The listener receives INVALID_FINGER instead.
                    strMsg = "Please try again\uff1a"+ getStatusMsg(msgCode);
                    publishProgress(msgCode);
                    new Handler(Looper.getMainLooper()).post(() -> listener.onFingerprintScanned(FingerEventType.INVALID_FINGER, null));
                    return "NO";
                }

            } while (!mStop);
            // Reached only if mStop becomes true.
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        /**
         * Only defers to AsyncTask, so the publishProgress calls in this task have no visible
         * effect in this class.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }
    }

    /**
     * Enroll scanner.
     */
    class EnrollTask extends AsyncTask<Integer, Integer, String> {
        FingerprintScannerEventListener.FingerprintScannedListener listener;
        private boolean mStop = false;
        FingerTemplateType enrollType;
        String userId;

        String strMsg;

        public EnrollTask(FingerprintScannerEventListener.FingerprintScannedListener listener, FingerTemplateType enrollType, String userId) {
            this.listener = listener;
            this.enrollType = enrollType;
            this.userId = userId;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Integer... params) {

            // Starts enrollment. The first status code is only published as progress, and polling
            // begins whatever its value.
            int msgCode = mFingerprint.enroll();
            setMsg("Continue:", msgCode);
            do {
                byte[] response = mFingerprint.responseContinue();
                // The first 4 bytes of the response are the status code. Positive non-zero codes
                // keep the loop polling.
                msgCode = StringUtility.bytesToInt(Arrays.copyOfRange(response, 0, 4));
                setMsg("Continue:", msgCode);
                if (msgCode == 0)//success code
                {
                    int index = StringUtility.bytesToInt(Arrays.copyOfRange(response, 8, 12));
                    // Bytes 12 to 16 hold a length, and 4 is subtracted from it. A template is
                    // built only when the result is positive, so a stored value of 4 gives 0 and
                    // reports INVALID_FINGER.
                    int len = StringUtility.bytesToInt(Arrays.copyOfRange(response, 12, 16)) - 4;
                    // The template data starts at byte 12, so it includes the 4-byte length field
                    // and everything after it to the end of the response.
                    byte[] fpData = Arrays.copyOfRange(response, 12, response.length);

                    if (len > 0) {
                        // The template's ID is userId and its finger type is UNKNOWN_FINGER. The
                        // enrollment type given by the caller is stored with it.
                        FingerprintTemplate template = new FingerprintTemplate(userId, fpData, FingerType.UNKNOWN_FINGER, enrollType);
                        lastScannedTemplate = template;
                        new Handler(Looper.getMainLooper()).post(() -> listener.onFingerprintScanned(FingerEventType.FINGER_ENROLLED, template));
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> listener.onFingerprintScanned(FingerEventType.INVALID_FINGER, null));
                    }

                    return "OK";
                } else if (msgCode < 0)//set msg.
                {
                    // A negative code ends enrollment. The listener receives FINGER_ENROLLING with
                    // a null template, and the task returns.
                    setMsg("Please try again:", msgCode);
                    lastScannedTemplate = null;

                    if (listener != null) {
                        new Handler(Looper.getMainLooper()).post(() -> listener.onFingerprintScanned(FingerEventType.FINGER_ENROLLING, null));
                    }

                    return "Please try again";
                }

            } while (!mStop);
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Stores the prefix text and publishes the code as progress. onProgressUpdate here only
         * calls super, so neither has a visible effect in this class.
         */
        private void setMsg(String str, int msgCode) {
            strMsg = str;
            publishProgress(msgCode);
        }
    }
}
