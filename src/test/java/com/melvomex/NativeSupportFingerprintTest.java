/*
 * Drives the NativeSupportFingerprint plugin through a CordovaHost set up as a Chainway device of
 * a chosen model. The tests cover which models report a reader, the Morpho and FIPS scan modes,
 * and the plugin's enum and template-array helpers. Every helper goes through the shared host
 * field, so each test calls on first to pick the model. A scan always follows the same order:
 * setMode with a mode number, a finger put on the matching reader class, then startScan. The
 * callback's results are then polled until one is neither NO_RESULT nor a quoted "message:" status
 * text.
 */
package com.melvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.garbezo.cordova.plugin.fingerprint.FingerTemplateType;
import com.garbezo.cordova.plugin.fingerprint.FingerType;
import com.garbezo.cordova.plugin.fingerprint.FingerprintMode;
import com.garbezo.cordova.plugin.fingerprint.FingerprintTemplate;
import com.garbezo.cordova.plugin.fingerprint.FingerprintTemplateArray;
import com.rscja.deviceapi.FingerprintWithFIPS;
import com.rscja.deviceapi.FingerprintWithMorpho;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeSupportFingerprintTest {
    /**
     * Replaced on each call to on; call, add, scan and outcome all read it, so it must be set
     * before any of them runs.
     */
    private CordovaHost host;

    private void on(String model) {
        host = CordovaHost.on("Chainway", model);
    }

    private CordovaHost.Result call(String action, String args) {
        return host.call("NativeSupportFingerprint", action, args, 3000);
    }

    private static byte[] bytes(String finger) {
        // These UTF-8 bytes are what the reader sees as the finger, and the plugin hands them back
        // Base64-encoded as data, so "finger-one" must return as the Base64 of these same bytes.
        return finger.getBytes(StandardCharsets.UTF_8);
    }

    private static String base64(byte[] data) {
        // NO_WRAP keeps the Base64 on one line, so it can be spliced into the JSON arguments of
        // add and compared with returned data.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private void add(String userId, byte[] template) {
        // fingerType 2 resolves to RIGHT_INDEX (see the enum test), which a later match reports
        // back. The user ID is spliced in unescaped, so it must hold no quote or backslash.
        host.exec("NativeSupportFingerprint", "addFingerprint", "[{\"userID\":\"" + userId + "\",\"data\":\"" + base64(template) + "\",\"fingerType\":2}]");
    }

    /** Sets the mode, puts the finger on the sensor and scans; returns the outcome, leaving out FIPS status messages. */
    private CordovaHost.Result scan(String mode, String finger, boolean morpho) {
        // The mode is a JSON array, for example "[0]" for a plain scan or "[3, 2]" for an enroll,
        // because swigToEnum(3) is ENROLL.
        host.exec("NativeSupportFingerprint", "setMode", mode);
        // The reader class must fit the model: C70_6735 and C71_6763 read through Morpho, and
        // C71_xxxx reads through FIPS.
        if (morpho) {
            FingerprintWithMorpho.putFinger(bytes(finger));
        } else {
            FingerprintWithFIPS.putFinger(bytes(finger));
        }
        // The finger is already in place when startScan runs, so the first read finds it. runUntil
        // then polls outcome until a final result arrives or 3000 passes, in which case outcome
        // returns null.
        String id = host.exec("NativeSupportFingerprint", "startScan", "[]");
        CordovaHost.runUntil(3000, () -> outcome(id) != null);
        return outcome(id);
    }

    private CordovaHost.Result outcome(String callbackId) {
        for (CordovaHost.Result result : host.resultsOf(callbackId)) {
            // Skips keep-alive NO_RESULT entries and status texts. Status texts arrive
            // JSON-quoted, which is why the prefix starts with a quote character.
            if (result.status != Status.NO_RESULT && !result.message.startsWith("\"message:")) {
                return result;
            }
        }
        return null;
    }

    private List<String> errors(String callbackId) {
        List<String> errors = new ArrayList<>();
        for (CordovaHost.Result result : host.resultsOf(callbackId)) {
            // Collects FIPS status texts as well as failures, because those texts arrive with
            // ERROR status too (see the "message:NO MATCH" check).
            if (result.status == Status.ERROR) {
                errors.add(result.message);
            }
        }
        return errors;
    }

    @Test
    public void onlyTheMorphoModelsReportAFingerprintReader() {
        on("C70_6735");
        assertEquals("true", call("hasHardwareFingerprint", "[]").message);
        on("C71_6763");
        assertEquals("true", call("hasHardwareFingerprint", "[]").message);
        on("C71_xxxx");
        assertEquals("false", call("hasHardwareFingerprint", "[]").message);
        // A model with no fingerprint support at all answers INVALID_ACTION rather than "false".
        on("C72_6735");
        assertEquals(Status.INVALID_ACTION, call("hasHardwareFingerprint", "[]").status);
    }

    @Test
    public void morphoScansEnrollsAuthorizesAndMatches() throws Exception {
        on("C70_6735");
        assertEquals("true", call("openFingerprintReader", "[{}]").message);

        // Mode 0 only captures the finger, so no finger type is known and UNKNOWN_FINGER comes
        // back. The returned data is trimmed before it is compared.
        JSONObject scanned = new JSONObject(scan("[0]", "finger-one", true).message);
        assertEquals(base64(bytes("finger-one")), scanned.getString("data").trim());
        assertEquals("UNKNOWN_FINGER", scanned.getString("finger"));

        // In "[3, 2]" the 2 selects template type 2, which resolves to Morpho_PkCompV2 rather than
        // Sagem_PKCOMPV2, matching the templateType returned.
        JSONObject enrolled = new JSONObject(scan("[3, 2]", "finger-two", true).message);
        assertEquals(base64(bytes("finger-two")), enrolled.getString("data").trim());
        assertEquals("Morpho_PkCompV2", enrolled.getString("templateType"));
        assertEquals("the enrolled finger is stored under its ID", "ID", new JSONObject(scan("[1]", "finger-two", true).message).getString("userId"));

        // Clearing leaves only u1 stored, so the mode 2 scan of finger-two below finds no match.
        call("clearFingerprints", "[]");
        add("u1", bytes("finger-one"));
        assertEquals("u1", new JSONObject(scan("[2]", "finger-one", true).message).getString("userId"));
        CordovaHost.Result invalid = scan("[2]", "finger-two", true);
        assertEquals("\"Invalid Finger\"", invalid.message);

        add("u2", bytes("finger-two"));
        add("u3", bytes("finger-three"));
        JSONObject match = new JSONObject(scan("[1]", "finger-two", true).message);
        assertEquals("u2", match.getString("userId"));
        assertEquals("RIGHT_INDEX", match.getString("finger"));
        // Templates added through addFingerprint report ISO_19794_2_CF_CS, unlike the
        // Morpho_PkCompV2 of an enrolled finger.
        assertEquals("ISO_19794_2_CF_CS", match.getString("templateType"));
        call("removeFingerprint", "[\"u2\"]");
        assertEquals("\"Invalid Finger\"", scan("[1]", "finger-two", true).message);

        // Two scans are started with no finger. The first callback's last result must close it,
        // and the mode stays at 1 from the previous scan.
        String stop = host.exec("NativeSupportFingerprint", "startScan", "[]");
        CordovaHost.runUntil(200, () -> false);
        String again = host.exec("NativeSupportFingerprint", "startScan", "[]");
        CordovaHost.runUntil(200, () -> false);
        List<CordovaHost.Result> stopped = host.resultsOf(stop);
        assertFalse("a new scan closes the one before", stopped.get(stopped.size() - 1).keepCallback);
        // The finger arrives only after the second scan began, which proves the replacing scan is
        // the one still reading.
        FingerprintWithMorpho.putFinger(bytes("finger-one"));
        CordovaHost.runUntil(3000, () -> outcome(again) != null);
        assertEquals("u1", new JSONObject(outcome(again).message).getString("userId"));
        host.exec("NativeSupportFingerprint", "stopScan", "[]");
        assertEquals(Status.OK, call("closeFingerprintReader", "[]").status);
    }

    @Test
    public void fipsEnrollsAuthorizesAndMatchesThroughItsStatusCodes() throws Exception {
        on("C71_xxxx");
        assertEquals("true", call("openFingerprintReader", "[{}]").message);

        JSONObject enrolled = new JSONObject(scan("[3, 2]", "finger-one", false).message);
        // DEFAULT decoding turns the FIPS enroll output back into bytes so it can be re-added as
        // u1's template.
        byte[] template = Base64.decode(enrolled.getString("data"), Base64.DEFAULT);
        add("u1", template);
        CordovaHost.Result authorized = scan("[2]", "finger-one", false);
        assertEquals("u1", new JSONObject(authorized.message).getString("userId"));

        host.exec("NativeSupportFingerprint", "setMode", "[1]");
        String match = host.exec("NativeSupportFingerprint", "startScan", "[]");
        // The 700 wait lets the "Put finger" status be sent before any finger is present.
        CordovaHost.runUntil(700, () -> false);
        FingerprintWithFIPS.putFinger(bytes("finger-two"));
        // A non-matching finger yields the "message:NO MATCH" status, then "Invalid Finger". The
        // callback stays open afterwards, so stopScan must end it.
        CordovaHost.runUntil(2000, () -> errors(match).contains("\"Invalid Finger\""));
        assertTrue(errors(match).contains("\"message:NO MATCH\""));
        assertTrue(errors(match).contains("\"Invalid Finger\""));
        assertTrue(errors(match).contains("\"message:Put finger\""));
        assertTrue(host.resultsOf(match).get(host.resultsOf(match).size() - 1).keepCallback);
        host.exec("NativeSupportFingerprint", "stopScan", "[]");

        host.exec("NativeSupportFingerprint", "setMode", "[0]");
        String refused = host.exec("NativeSupportFingerprint", "startScan", "[]");
        CordovaHost.runUntil(2000, () -> errors(refused).contains("\"Invalid Finger\""));
        // The colon here is the full-width U+FF1A character and must be matched exactly.
        assertTrue(errors(refused).contains("\"message:Message codes\uff1a-1\""));
        assertTrue(errors(refused).contains("\"Invalid Finger\""));
        assertEquals(Status.OK, call("closeFingerprintReader", "[]").status);
    }

    @Test
    public void enumValuesResolveThroughTheirSwigNumbers() {
        assertEquals(FingerType.RIGHT_INDEX, FingerType.swigToEnum(2));
        assertEquals(10, FingerType.LEFT_LITTLE.swigValue());
        // 255 is the number for an unknown finger, not an out-of-range value.
        assertEquals(FingerType.UNKNOWN_FINGER, FingerType.swigToEnum(255));
        assertEquals(FingerTemplateType.Morpho_PkMat, FingerTemplateType.swigToEnum(1));
        assertEquals(FingerTemplateType.Morpho_PkCompV2, FingerTemplateType.swigToEnum(2));
        // Sagem_PKCOMPV2 shares number 2 with Morpho_PkCompV2, and swigToEnum(2) resolves to the
        // Morpho one.
        assertEquals(2, FingerTemplateType.Sagem_PKCOMPV2.swigValue());
        assertEquals(3, FingerTemplateType.Morpho_PkLite.swigValue());
        assertEquals(FingerTemplateType.CLIPON_UNKNOWN, FingerTemplateType.swigToEnum(24));
        assertEquals(FingerprintMode.ENROLL, FingerprintMode.swigToEnum(3));
        // A number with no constant throws IllegalArgumentException instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> FingerprintMode.swigToEnum(4));
        assertThrows(IllegalArgumentException.class, () -> FingerTemplateType.swigToEnum(99));
    }

    @Test
    public void templateArrayRefusesAnIdItHoldsInAnyCase() {
        FingerprintTemplateArray templates = new FingerprintTemplateArray();
        FingerprintTemplate abc = new FingerprintTemplate("abc", null, FingerType.RIGHT_THUMB, FingerTemplateType.NONE);
        // Of the five templates, "ABC" is refused because "abc" is already held, whatever the
        // case. The second null-ID entry is refused as well. Insertion order is kept, so abc lands
        // at index 1 and "abd" at index 2.
        templates.addFingerPrints(new FingerprintTemplate[]{
                new FingerprintTemplate(null, null, FingerType.RIGHT_THUMB, FingerTemplateType.NONE), abc,
                new FingerprintTemplate("ABC", null, FingerType.LEFT_THUMB, FingerTemplateType.NONE),
                new FingerprintTemplate(null, null, FingerType.LEFT_THUMB, FingerTemplateType.NONE),
                new FingerprintTemplate("abd", null, FingerType.LEFT_THUMB, FingerTemplateType.NONE)});

        FingerprintTemplate[] held = templates.toFingerPrintTemplateArray();
        assertEquals(3, held.length);
        assertEquals(abc, held[1]);
        assertEquals("abd", held[2].getID());
    }
}
