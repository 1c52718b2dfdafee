/*
 * Wraps the Chainway Morpho fingerprint device API behind IFingerprintScanner, using one device
 * handle shared by every instance, an in-memory map of templates keyed by ID, and mode flags. Each
 * start method resets the flags and fields for its mode, registers this object as the device
 * callback and starts a capture or a verification. The device later calls messageInfo or one of
 * the two onComplete overloads, which read those same fields and post the outcome to the listener
 * on the main thread. initAPI must run before initScanner and before any start method, because
 * they all dereference the shared handle.
 */
package com.garbezo.cordova.plugin.fingerprint;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rscja.deviceapi.FingerprintWithMorpho;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ChainwayMorphoScanner  implements IFingerprintScanner, FingerprintWithMorpho.PtCaptureCallBack, FingerprintWithMorpho.TemplateVerifyCallBack, FingerprintWithMorpho.EnrollCallBack {

    /**
     * Static, so a new instance reuses or frees whatever handle an earlier instance obtained; null
     * until initAPI succeeds and again after stopScanner.
     */
    public static FingerprintWithMorpho mFingerprint = null;
    /**
     * Static like the handle; set true only when initScanner sees init() return true, and set
     * false by stopScanner or a failed init attempt.
     */
    public static boolean scannerInitialized = false;
    private FingerprintTemplate lastScannedTemplate = null;

    //#region Fingerprint Properties and Constructor.
    WeakReference<FingerprintScannerEventListener.FingerprintScannedListener> listener;
    /**
     * Template type used to label the next captured template; written by every start method and
     * read in the capture callback.
     */
    FingerTemplateType lastType;
    /**
     * Set only by scanAuthFingerprint; when non-null, a successful verification reports this
     * template instead of looking one up by index.
     */
    FingerprintTemplate toMatch;
    /**
     * The three flags are reset by every start method so that only the current mode's flag, if
     * any, is true when a callback arrives.
     */
    Boolean scanMatch = false;
    Boolean scanVerify = false;
    Boolean enroll = false;
    /**
     * ID under which a completed capture in enroll mode is stored in the template map.
     */
    String enrollId = null;
    /**
     * Keyed by template ID, so adding a template whose ID is already present replaces the earlier
     * entry.
     */
    public HashMap<String, FingerprintTemplate> templates;
    public ChainwayMorphoScanner()
    {
        templates = new HashMap<String, FingerprintTemplate>();
    }
    //endregion

    //#region Scanner Activation and Loading Code.
    public void initAPI(Activity activity) {
        // An existing handle is freed before a new one is requested; if getInstance throws,
        // stopScanner runs so the handle ends up null instead of left half set up.
        try {
            if (mFingerprint != null) // free any previous instance before getting a new one
                stopScanner();
            mFingerprint = FingerprintWithMorpho.getInstance();
        } catch (Exception ex) {
            Log.e("ChainwayMorphoScanner", "Exception in initAPI getInstance: " + ex);
            ex.printStackTrace();

            try
            {
                stopScanner();
            }
            catch (Exception ex2)
            {
                Log.e("ChainwayMorphoScanner", "Exception in initAPI getInstance stopScanner: " + ex2);
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when a handle exists and its init() returns true; a missing handle or an
     * exception gives false and clears the flag, while init() returning false gives false and
     * leaves the flag as it was.
     */
    public boolean initScanner(Activity activity) throws Exception {
        try {
            if( mFingerprint != null ) {
                if (mFingerprint.init() == true) {
                    scannerInitialized = true;
                    return true;
                }
            }
            else {
                scannerInitialized = false;
            }
        } catch (Exception ex) {
            scannerInitialized = false;
            Log.e("ChainwayMorphoScanner", "Exception in initAPI getInstance stopScanner: " + ex);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * If free() throws, the handle is not nulled and the exception reaches the caller.
     */
    public void stopScanner() throws Exception {
        if( mFingerprint != null )
            mFingerprint.free();
        mFingerprint = null;
        scannerInitialized = false;
    }

    public boolean getAPIInitialized() {
        return (mFingerprint != null);
    }

    public boolean getScannerInitialized() { return scannerInitialized; }
    //endregion

    //#region Event Handler Code.
    public void setFingerEventListener(FingerprintScannerEventListener.FingerprintScannedListener listener) {
        // Held weakly, so every callback checks get() for null and drops the event once the
        // listener has been collected.
        this.listener = new WeakReference<FingerprintScannerEventListener.FingerprintScannedListener>(listener);
    }
    /**
     * With every flag false and toMatch null, scan takes the capture path and the capture callback
     * reports FINGER_SCANNED.
     */
    public void scanFingerprint(FingerTemplateType type) {
        scanMatch = false;
        scanVerify = false;
        enroll = false;
        toMatch = null;
        scan(scanVerify, type);
    }

    public void addFingerprint(FingerprintTemplate template) throws Exception {
        // The stored copy is normalized, so a CLIPON_UNKNOWN template is kept as
        // ISO_19794_2_CF_CS.
        template = Normalize(template);
        templates.put(template.getID(), template);
    }

    /**
     * Always builds a new template and leaves the argument unchanged; only CLIPON_UNKNOWN is
     * remapped, for example a Morpho_PkLite template keeps its type while CLIPON_UNKNOWN becomes
     * ISO_19794_2_CF_CS.
     */
    private FingerprintTemplate Normalize(FingerprintTemplate template)
    {
        FingerTemplateType tmpType = template.getFingerTemplateType();
        if( tmpType == FingerTemplateType.CLIPON_UNKNOWN)
        {
            tmpType = FingerTemplateType.ISO_19794_2_CF_CS;
        }
        return new FingerprintTemplate(template.getID(), template.getFingerData(), template.getFingerType(), tmpType);
    }

    public void removeFingerprint(String id) {
        templates.remove(id);
    }

    public void clearFingerprints() {
        templates.clear();
    }

    public FingerprintTemplate[] getTemplates() {
        try {
            // A fresh array in the map's iteration order; an empty map gives an empty array.
            return templates.values().toArray(new FingerprintTemplate[0]);
        }
        catch (UnsatisfiedLinkError ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public FingerprintTemplate getFingerprint(String id) {
        if( templates.containsKey(id))
            return templates.get(id);
        else
            return null;
    }

    public void enrollFingerprint(String id, FingerTemplateType type) {
        scanVerify = scanMatch = false;
        enroll = true;
        toMatch = null;
        enrollId = id;
        lastType = type;

        // Morpho_PkCompV2 goes through the PK capture path, whose callback stores the result under
        // enrollId; other types use the device's own enroll with the ID, and in either case the
        // enroll flag makes the callback report FINGER_ENROLLED.
        if(type == FingerTemplateType.Morpho_PkCompV2) {
            mFingerprint.setPtCaptureCallBack(this);
            mFingerprint.startPtCapturePKComp(false);
        }
        else
        {
            mFingerprint.setPtEnrollCallBack(this);
            mFingerprint.startEnroll(0, id);
        }
    }

    public void scanMatchFingerprint() throws Exception
    {
        lastScannedTemplate = null;
        scanMatch = true;
        scanVerify = enroll = false;
        toMatch = null;
        lastType = FingerTemplateType.CLIPON_UNKNOWN;
        // scanMatch is passed as the verify flag, and with toMatch null, scan starts one
        // verification per stored template.
        scan(scanMatch, lastType);
    }

    public void scanAuthFingerprint(FingerprintTemplate auth) throws Exception
    {
        lastScannedTemplate = null;
        scanMatch = false;
        scanVerify = true;
        enroll = false;
        // auth must be non-null, since its type is read on the next line; scan then verifies
        // against its data only.
        toMatch = auth;
        lastType = auth.getFingerTemplateType();
        scan(scanVerify, lastType);
    }

    private void scan(Boolean scanVerify, FingerTemplateType type)
    {
        // The parameter shadows the scanVerify field, so the branch follows whichever flag the
        // caller passed in.
        lastType = type;
        if(scanVerify && toMatch != null)
        {
            mFingerprint.setTemplateVerifyCallBack(this);
            mFingerprint.startTemplateVerify(toMatch.getFingerData(), 0);
        }
        else if(scanVerify)
        {
            mFingerprint.setTemplateVerifyCallBack(this);
            // verify against every stored template
            for (String key:templates.keySet()) {
                FingerprintTemplate curT = templates.get(key);
                mFingerprint.startTemplateVerify(curT.getFingerData(), 0);
            }
        }
        else
        {
            // Morpho_PkCompV2 needs the PK capture call; every other type uses the standard
            // capture.
            if(type == FingerTemplateType.Morpho_PkCompV2) {
                mFingerprint.setPtCaptureCallBack(this);
                mFingerprint.startPtCapturePKComp(false);
            }
            else {
                mFingerprint.setPtCaptureCallBack(this);
                mFingerprint.startPtCapture(false);
            }
        }
    }
    //endregion

    //region Finger Scanning Event Code.
    @Override
    public void messageInfo(String msg, int numFinger)
    {
        // Forward the info message to the listener
        try
        {
            // Forwarded on the calling thread, unlike onComplete, which posts to the main thread;
            // exceptions are only logged.
            if(this.listener != null && this.listener.get() != null) {
                this.listener.get().onFingerprintMessage(msg);
            }
        }
        catch(Exception ex)
        {
            Log.e("ChainwayMorphoScanner", "Exception in onComplete: " + ex);
        }
    }

    //OnComplete for verify.
    @Override
    public void onComplete(boolean finish, int index) {
        // Results are posted to the main looper so the listener always runs on the UI thread
        // whatever thread the device calls back on.
        if(this.listener != null && this.listener.get() != null) {
            if (finish && toMatch != null) {
                new Handler(Looper.getMainLooper()).post(() -> this.listener.get().onFingerprintScanned(FingerEventType.FINGER_VALIDATED, toMatch));
            } else if (finish) {
                if (enroll)
                    new Handler(Looper.getMainLooper()).post(() -> this.listener.get().onFingerprintScanned(FingerEventType.FINGER_ENROLLED, null));
                else {
                    // index is matched to the key at that position in the map's key iteration
                    // order; for keys iterated as a, b, c, index 1 selects b.
                    Object key = templates.keySet().toArray()[index];
                    new Handler(Looper.getMainLooper()).post(() -> this.listener.get().onFingerprintScanned(FingerEventType.FINGER_VALIDATED, templates.get(key)));
                }
            } else {
                // Any unfinished verification is reported as INVALID_FINGER with no template.
                new Handler(Looper.getMainLooper()).post(() -> this.listener.get().onFingerprintScanned(FingerEventType.INVALID_FINGER, null));
            }
        }
    }

    //onComplete for startPTCapture code.
    @Override
    public void onComplete(boolean finish, byte[] template, int numFinger)
    {
        try {
            if (finish == true) {
                // The raw capture is labelled with the lastType set by the start method, with no
                // ID and an unknown finger. An enrolled one is stored under enrollId, as its ID too.
                FingerprintTemplate fileTemplate = new FingerprintTemplate(null, template, FingerType.UNKNOWN_FINGER, lastType);
                // The posted template carries the normalized type, while the copy stored in enroll
                // mode keeps lastType as given.
                FingerprintTemplate tempTemplate = Normalize(fileTemplate);
                if (this.listener != null && this.listener.get() != null) {
                    if (enroll) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            this.listener.get().onFingerprintScanned(FingerEventType.FINGER_ENROLLED, tempTemplate);
                        });
                        templates.put(enrollId, new FingerprintTemplate(enrollId, template, FingerType.UNKNOWN_FINGER, lastType));
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> this.listener.get().onFingerprintScanned(FingerEventType.FINGER_SCANNED, tempTemplate));
                    }
                }
            } else {
                // A capture that did not finish is reported as NO_FINGER with no template.
                lastScannedTemplate = null;
                if (this.listener != null && this.listener.get() != null) {
                    new Handler(Looper.getMainLooper()).post(() -> this.listener.get().onFingerprintScanned(FingerEventType.NO_FINGER, null));
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("ChainwayMorphoScanner", "Exception in onComplete: " + ex);
            ex.printStackTrace();
            // Failures are reported the same way as an unfinished capture, so the listener still
            // gets an event.
            lastScannedTemplate = null;
            if (this.listener != null && this.listener.get() != null) {
                new Handler(Looper.getMainLooper()).post(() -> this.listener.get().onFingerprintScanned(FingerEventType.NO_FINGER, null));
            }
        }
    }
    //endregion
}
