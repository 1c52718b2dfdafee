/*
 * Wraps the ExIdLicense singleton so that callers share one helper that starts licence
 * registration and decodes identity barcodes once the licence is valid. Construction runs init.
 * Unless an earlier init in this process already ran and the licence is authenticated, init stores
 * the callbacks, fills in the registration settings and launches ExIdLicenseStartupActivity. Each
 * of the three decode methods returns null when the licence is missing or not authenticated, and
 * also when the library throws. A null result therefore means either "not licensed" or "not this
 * format". ForceLicenseAcquire runs init and then always launches the startup activity with the
 * force-register extra.
 */
package com.garbezo.cordova.plugin.exid;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import za.co.exid.exidlicense.ExIdLicense;
import za.co.exid.exidlicense.ExIdLicenseStartupActivity;
import za.co.exid.exidlicense.ISO18013;
import za.co.exid.exidlicense.SADLCardInfo;
import za.co.exid.exidlicense.SwaziId;
import za.co.exid.exidlicense.SwaziIdInfo;

public class EXIDHelper {

    private String mlicenseId = "";
    private String mLicenseIdFile = "";
    private String mLicensePath = "";

    private Activity activity = null;
    private static EXIDHelper instance;
    /**
     * Static, so it is shared by every helper in the process. It is set only after startActivity
     * returns, so an exception before that point leaves it false and the next init tries again.
     */
    static boolean isInitDone;

    public EXIDHelper(Activity activity, ExIdLicense.ExIdLicenseInitCallbacks callbacksHander) {
        this.activity = activity;

        init(callbacksHander);
    }

    public boolean isActive() {
        if (ExIdLicense.getInstance() == null)
            return false;
        return ExIdLicense.getInstance().IsAuthenticated();
    }


    private void init(final ExIdLicense.ExIdLicenseInitCallbacks callbacksHander) {

        try {
            // Callbacks are attached only on the first init. A non-null handler passed to a later
            // init is ignored here.
            if (callbacksHander != null && !isInitDone) {
                ExIdLicense.getInstance().setExIdLicenseInitCallbacks(callbacksHander);
            }

            // Registration is relaunched when no init has run yet, or when one has run but the
            // licence is still not authenticated. For example, isInitDone true with
            // IsAuthenticated false launches the startup activity again.
            if (!isInitDone || !ExIdLicense.getInstance().IsAuthenticated()) {
                ExIdLicense.getInstance().isAutoAcquireLicense = false;
                ExIdLicense.getInstance().registerAccount = "sample-account";
                ExIdLicense.getInstance().registerPass = "REGISTER_PASSWORD_PLACEHOLDER";
                ExIdLicense.getInstance().registerUser = "user@mail.example";
                Intent intent = new Intent(activity.getApplicationContext(), ExIdLicenseStartupActivity.class);
                activity.startActivity(intent);
                isInitDone = true;
            }
        } catch (Exception ex) {
            // Any exception, including one from a null activity, is logged and swallowed, and
            // isInitDone keeps its previous value.
            Log.e("EXIDHelper", "Init error: " + ex.getMessage());
        }
    }

    public void ForceLicenseAcquire(ExIdLicense.ExIdLicenseInitCallbacks callbacksHander) {
        // init may already have launched the startup activity, so this call can open it a second
        // time. The registration fields are written again after init, so the values assigned below
        // are the ones in effect when the forced activity starts.
        init(callbacksHander);

        ExIdLicense.getInstance().isAutoAcquireLicense = false;
        ExIdLicense.getInstance().registerAccount = "sample-account";
        ExIdLicense.getInstance().registerPass = "FORCE_REGISTER_PASSWORD_PLACEHOLDER";
        ExIdLicense.getInstance().registerUser = "user@mail.example";

        // Unlike init, this attaches a non-null handler even when an earlier init already ran.
        if (callbacksHander != null)
            ExIdLicense.getInstance().setExIdLicenseInitCallbacks(callbacksHander);

        Intent intent = new Intent(activity, ExIdLicenseStartupActivity.class);
        intent.putExtra(ExIdLicenseStartupActivity.FORCE_REGISTER, true);
        activity.startActivity(intent);
    }

    public SADLCardInfo decodeSADLBarcode(byte[] data) {
        SADLCardInfo decodedCardInfo = null;

        // Same licence guard as the other decoders: the library decoder is never reached unless
        // the licence is authenticated.
        if (ExIdLicense.getInstance() == null || !ExIdLicense.getInstance().IsAuthenticated())
            return null;

        try {
            decodedCardInfo = ExIdLicense.getInstance().DecodeBarcode(data);
        } catch (Exception ex) {
            Log.e("EXIDHelper", "Init error: " + ex.getMessage());
        }

        return decodedCardInfo;
    }

    public SwaziIdInfo decodeBarcodeSwaziIdInfo(byte[] barcodeData) {
        SwaziIdInfo swIdInfo = null;

        if (ExIdLicense.getInstance() == null || !ExIdLicense.getInstance().IsAuthenticated())
            return null;

        try {
            swIdInfo = SwaziId.Decode(barcodeData);
        } catch (Exception ex) {
            Log.e("EXIDHelper", "decodeBarcodeSwaziIdInfo: " + ex.getMessage());
        }

        return swIdInfo;
    }

    public ISO18013 decodeBarcodeISO18013(byte barcodeData[]) {
        ISO18013 iso18013Info = null;

        if (ExIdLicense.getInstance() == null || !ExIdLicense.getInstance().IsAuthenticated())
            return null;

        try {
            iso18013Info = ISO18013.Decode(barcodeData);
        } catch (Exception ex) {
            Log.e("EXIDHelper", "Init error: " + ex.getMessage());
        }

        return iso18013Info;
    }

    /**
     * Lazily creates the single helper. The activity and callbacks are used only on the call that
     * creates it, and later calls return the existing helper whatever arguments they pass. If
     * construction throws, instance stays null, null is returned and the next call tries again.
     */
    public static EXIDHelper getInstance(Activity activity, ExIdLicense.ExIdLicenseInitCallbacks callbacksHander) {
        if (instance == null) {
            try {
                instance = new EXIDHelper(activity, callbacksHander);
            } catch (Exception ex)
            {
                Log.e("EXIDHelper", ex.getMessage());
            }
        }
        return instance;
    }
}
