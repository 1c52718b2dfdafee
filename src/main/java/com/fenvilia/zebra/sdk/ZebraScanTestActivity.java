package com.fenvilia.zebra.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class ZebraScanTestActivity  extends Activity {

    private ZebraScanWrapper zebraScanWrapper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = new View(this);
        // Use an empty view as the screen content.
        setContentView(view);

        // The application context is passed so the scanner manager does not hold this activity.
        // Scans are only logged.
        zebraScanWrapper = new ZebraScanWrapper(getApplicationContext(), (rawData, stringData) -> Log.d(ZebraScanTestActivity.class.getName(), "rawData = " + rawData + "; stringData = " + stringData));
    }

    @Override
    public void onResume() {
        // The activity has become visible (it is now "resumed").
        super.onResume();

        if (zebraScanWrapper != null) {
            zebraScanWrapper.onResume(getApplicationContext());
        }

    }

    /**
     * Stopping fully tears scanning down, so the next onResume has to set it up again.
     */
    @Override
    public void onStop() {
        // The activity is no longer visible (it is now "stopped")
        if (zebraScanWrapper != null)
            zebraScanWrapper.onDestroy();
        super.onStop();
    }

    /**
     * Destruction repeats the teardown that already ran in onStop.
     */
    @Override
    public void onDestroy() {
        // The activity is about to be destroyed.
        if (zebraScanWrapper != null)
            zebraScanWrapper.onDestroy();
        super.onDestroy();
    }

}
