/*
 * Stand-in for the ExId licence service: not rebuilt. There is no licence server here, so the
 * licence is never authenticated, and nothing can make it so.
 */
package za.co.exid.exidlicense;

public class ExIdLicense {
    public interface ExIdLicenseInitCallbacks {
    }

    private static final ExIdLicense instance = new ExIdLicense();
    public boolean isAutoAcquireLicense;
    public String registerAccount;
    public String registerPass;
    public String registerUser;

    public static ExIdLicense getInstance() {
        return instance;
    }

    public void setExIdLicenseInitCallbacks(ExIdLicenseInitCallbacks callbacks) {
    }

    public boolean IsAuthenticated() {
        return false;
    }

    /** Unreachable while unlicensed: decodes nothing. */
    public SADLCardInfo DecodeBarcode(byte[] data) {
        return null;
    }
}
