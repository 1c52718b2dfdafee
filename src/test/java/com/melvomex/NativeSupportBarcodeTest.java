/*
 * Checks the NativeSupportBarcode plugin through the real Cordova bridge on Chainway, alps and
 * Honeywell devices. Each test boots a CordovaHost for a maker and model, opens the reader with
 * JSON options and puts barcodes in front of Barcode2D or BarcodeReader. It then compares the JSON
 * that scanOne and startScan send back. A barcode result holds its text and its bytes in
 * upper-case hex, so "ABC" comes back with "414243".
 */
package com.melvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import com.honeywell.aidc.BarcodeReader;
import com.rscja.deviceapi.Barcode1D;
import com.rscja.deviceapi.Barcode2D;

import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeSupportBarcodeTest {
    private CordovaHost host;

    /**
     * Sends the action with its JSON array args and waits up to millis for the first result that
     * is not NO_RESULT. It returns null if no such result arrives.
     */
    private CordovaHost.Result call(String action, String args, long millis) {
        return host.call("NativeSupportBarcode", action, args, millis);
    }

    private static String barcode(String text, String hex) {
        return "{\"barcode\":\"" + text + "\",\"barcodeData\":\"" + hex + "\"}";
    }

    private static void put(String... barcodes) {
        for (String barcode : barcodes) {
            // US-ASCII encodes each character as one byte, so the expected hex has two digits per
            // character.
            Barcode2D.putBarcode(barcode.getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** Starts a continuous scan, waits for the given number of barcodes, stops it and returns what came. */
    private List<String> scanContinuously(int count) {
        String id = host.exec("NativeSupportBarcode", "startScan", "[]");
        // Waits for count OK results on the startScan callback. The short pause afterwards lets
        // any extra result arrive and show up in the returned list.
        CordovaHost.runUntil(3000, () -> host.resultsOf(id).stream().filter(r -> r.status == Status.OK).count() >= count);
        CordovaHost.runUntil(300, () -> false);
        // stopScan answers on its own callback, so only results from the startScan callback are
        // gathered below.
        host.exec("NativeSupportBarcode", "stopScan", "[]");
        CordovaHost.runUntil(300, () -> false);
        List<String> barcodes = new ArrayList<>();
        for (CordovaHost.Result result : host.resultsOf(id)) {
            if (result.status == Status.OK) {
                // Every barcode of a continuous scan must keep the callback open for the next one.
                assertTrue(result.keepCallback);
                barcodes.add(result.message);
            }
        }
        return barcodes;
    }

    @Test
    public void onlyChainwayAndHoneywellHaveAReader() {
        // Every maker here except Zebra answers "true", including "wtk" and "Intermec"; Zebra
        // answers "false".
        for (String maker : new String[]{"Chainway", "wtk", "Honeywell", "Intermec", "Zebra"}) {
            host = CordovaHost.on(maker, "M1");
            assertEquals(maker, String.valueOf(!maker.equals("Zebra")), call("hasHardwareBarcodeReader", "[]", 1000).message);
        }
        // Uses the last host booted in the loop, which is Zebra.
        String scan = host.exec("NativeSupportBarcode", "scanOne", "[]");
        CordovaHost.runUntil(300, () -> false);
        assertTrue("Zebra sends nothing", host.resultsOf(scan).isEmpty());

        host = CordovaHost.on("Acme", "M1");
        // For the maker "Acme", even a known action is answered with INVALID_ACTION.
        assertEquals(Status.INVALID_ACTION, call("hasHardwareBarcodeReader", "[]", 1000).status);
        host = CordovaHost.on("Chainway", "C72_6735");
        // The message arrives JSON-encoded, which explains the outer quotes and the escaped inner
        // quotes.
        assertEquals("\"\\\"zoom\\\" is not a recognized action.\"", call("zoom", "[]", 1000).message);
    }

    @Test
    public void chainwayBroadcastModeSendsWhatTheScanServiceBroadcasts() {
        host = CordovaHost.on("Chainway", "C72_6735");
        assertEquals(Status.OK, call("openBarcodeReader", "[{\"isBroadcastReceiver\":true}]", 2000).status);
        // Sends the com.scanner.broadcast intent after the reader has opened in broadcast mode and
        // before any barcode is put in front.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.scanner.broadcast"));
        CordovaHost.runUntil(300, () -> false);

        put("ABC");
        assertEquals(barcode("ABC", "414243"), call("scanOne", "[]", 2000).message);
        put("X1", "Y2");
        List<String> scanned = scanContinuously(2);
        assertEquals(List.of(barcode("X1", "5831"), barcode("Y2", "5932")), scanned);
        assertEquals(Status.OK, call("closeBarcodeReader", "[]", 2000).status);
    }

    @Test
    public void chainwayReaderModesSendTheBarcodeOrTheTimeout() {
        host = CordovaHost.on("Chainway", "C72_6735");
        // With a timeout of 1, the second scanOne has nothing in front and ends with "Scan Timeout
        // or Fail" within its 3000 ms wait.
        assertEquals(Status.OK, call("openBarcodeReader", "[{\"is1DScanner\":true,\"timeout\":1}]", 2000).status);
        put("ONE");
        assertEquals(barcode("ONE", "4F4E45"), call("scanOne", "[]", 2000).message);
        CordovaHost.Result none = call("scanOne", "[]", 3000);
        assertEquals(Status.ERROR, none.status);
        assertEquals("\"Scan Timeout or Fail\"", none.message);

        assertEquals(Status.OK, call("openBarcodeReader", "[{\"is2DScanner\":true}]", 2000).status);
        // Reopening with is2DScanner must close the 1D engine and open the hardware 2D one. Both
        // checks read the private open fields by reflection.
        assertEquals("the 1D engine is closed", false, ReflectionHelpers.getField(Barcode1D.getInstance(), "open"));
        assertEquals("the hardware 2D engine is chosen", true, ReflectionHelpers.getField(Barcode2D.getInstance(), "open"));
        // With is2DSoftScanner set to false, the hardware engine is used for the scans below.
        assertEquals(Status.OK, call("openBarcodeReader", "[{\"is2DSoftScanner\":false}]", 2000).status);
        put("TWO");
        assertEquals(barcode("TWO", "54574F"), call("scanOne", "[]", 2000).message);
        put("T1", "T2");
        assertEquals(List.of(barcode("T1", "5431"), barcode("T2", "5432")), scanContinuously(2));
        assertEquals(Status.OK, call("closeBarcodeReader", "[]", 5000).status);
    }

    @Test
    public void chainwaySoftScannerIsTheDefaultAndDropsRepeatsWhileScanning() {
        host = CordovaHost.on("Chainway", "C72_6735");
        String options = "[{\"timeout\":1,\"enableAllCodeTypes\":true,\"scanParam_QR_ENABLE\":\"1\"}]";
        assertEquals(Status.OK, call("openBarcodeReader", options, 2000).status);

        put("A", "A", "B");
        // The two A's in a row give only one result, so three barcodes put in front yield two
        // results.
        assertEquals(List.of(barcode("A", "41"), barcode("B", "42")), scanContinuously(2));
        CordovaHost.Result none = call("scanOne", "[]", 3000);
        // The default soft scanner's timeout message has no "or Fail", unlike the 1D reader's
        // message above.
        assertEquals("\"Scan Timeout\"", none.message);

        // An unrecognised scanParam_ key makes the open fail with an error.
        CordovaHost.Result unknown = call("openBarcodeReader", "[{\"scanParam_NO_SUCH\":\"1\"}]", 2000);
        assertEquals(Status.ERROR, unknown.status);
        assertEquals(Status.OK, call("closeBarcodeReader", "[]", 2000).status);
    }

    @Test
    public void c4000FromAlpsOpensTheOneDimensionalReader() {
        // Build.HOST is static and shared by later tests, so it is set by reflection here and
        // restored in finally.
        String buildHost = Build.HOST;
        ReflectionHelpers.setStaticField(Build.class, "HOST", "chainway");
        try {
            // An alps C4000 whose host is "chainway" opens the reader that answers a timeout with
            // "Scan Timeout or Fail".
            host = CordovaHost.on("alps", "C4000");
            assertEquals(Status.OK, call("openBarcodeReader", "[{\"timeout\":1}]", 2000).status);
            assertEquals("\"Scan Timeout or Fail\"", call("scanOne", "[]", 3000).message);
            call("closeBarcodeReader", "[]", 2000);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "HOST", buildHost);
        }
    }

    @Test
    public void honeywellOpensOnceAndScansSingleOrContinuously() {
        host = CordovaHost.on("Honeywell", "CT60");
        String open = host.exec("NativeSupportBarcode", "openBarcodeReader", "[{\"timeout\":1}]");
        assertEquals(Status.OK, host.await(open, 2000).status);
        // The first open sends NO_RESULT before OK, while the second open's very first result is
        // already OK.
        assertEquals(Status.NO_RESULT, host.resultsOf(open).get(0).status);
        String again = host.exec("NativeSupportBarcode", "openBarcodeReader", "[{\"timeout\":1,\"is1DScanner\":true}]");
        assertEquals(Status.OK, host.resultsOf(again).get(0).status);

        BarcodeReader.putBarcode("H2");
        BarcodeReader.putBarcode("H3");
        assertEquals(List.of(barcode("H2", "4832"), barcode("H3", "4833")), scanContinuously(2));
        CordovaHost.Result none = call("scanOne", "[]", 3000);
        assertEquals("\"Scan Timeout\"", none.message);
        BarcodeReader.putBarcode("H1");
        assertEquals(barcode("H1", "4831"), call("scanOne", "[]", 2000).message);
        String scan = host.exec("NativeSupportBarcode", "startScan", "[]");
        // Waits 1500 ms before H4 is put in front, well past the wait used by scanOne above.
        CordovaHost.runUntil(1500, () -> false);
        BarcodeReader.putBarcode("H4");
        assertEquals("the single scan's watchdog leaves it running", barcode("H4", "4834"), host.await(scan, 2000).message);
        host.exec("NativeSupportBarcode", "stopScan", "[]");

        // After reopening with a timeout of -1, H5 is put in front 300 ms after scanOne starts,
        // and it must still arrive.
        assertEquals(Status.OK, call("openBarcodeReader", "[{\"timeout\":-1}]", 2000).status);
        String one = host.exec("NativeSupportBarcode", "scanOne", "[]");
        CordovaHost.runUntil(300, () -> false);
        BarcodeReader.putBarcode("H5");
        assertEquals("-1 waits the reader's own timeout", barcode("H5", "4835"), host.await(one, 2000).message);
        assertEquals(Status.OK, call("closeBarcodeReader", "[]", 2000).status);
    }
}
