/*
 * Stand-in for Zebra's EMDK service: not the vendor's SDK, only the members this project calls. The
 * manager opens through onOpened, posted to the main looper as the service connection does.
 */
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {
    public enum FEATURE_TYPE {
        BARCODE
    }

    public interface EMDKListener {
        void onOpened(EMDKManager manager);

        void onClosed();
    }

    private BarcodeManager barcodeManager;

    public static EMDKResults getEMDKManager(Context context, final EMDKListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(new EMDKManager()));
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    public Object getInstance(FEATURE_TYPE type) {
        if (barcodeManager == null) {
            barcodeManager = new BarcodeManager();
        }
        return barcodeManager;
    }

    public void release(FEATURE_TYPE type) {
        barcodeManager = null;
    }

    public void release() {
        release(FEATURE_TYPE.BARCODE);
    }
}
