/*
 * Stand-in for the ExId licence registration screen: not rebuilt. It registers nothing and closes.
 */
package za.co.exid.exidlicense;

import android.app.Activity;
import android.os.Bundle;

public class ExIdLicenseStartupActivity extends Activity {
    public static final String FORCE_REGISTER = "FORCE_REGISTER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
