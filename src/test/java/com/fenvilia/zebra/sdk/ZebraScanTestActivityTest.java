/*
 * Drives ZebraScanTestActivity and ZebraScanWrapper under Robolectric and checks what reaches the
 * log and the listener. Each test first clears static state with CordovaHost.resetStatics and puts
 * barcodes in front of Scanner. It then pumps the main looper with CordovaHost.runUntil until the
 * expected lines appear. The log checks read ShadowLog with the class name as the tag: the
 * activity's lines carry the barcode text, and ZebraScanManager's lines carry the scanner status.
 */
package com.fenvilia.zebra.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvomex.CordovaHost;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZebraScanTestActivityTest {

    /**
     * Collects the message texts logged under the class's fully qualified name, in the order they
     * were logged.
     */
    private static List<String> logged(Class<?> tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag.getName())) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static boolean loggedData(String barcode) {
        for (String message : logged(ZebraScanTestActivity.class)) {
            // Matches only the ending, so whatever the line holds before "; stringData = " does
            // not matter. For example, "Z1" matches any line that ends "; stringData = Z1".
            if (message.endsWith("; stringData = " + barcode)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theScreenLogsEveryBarcodeUntilStoppedAndAgainWhenResumed() {
        CordovaHost.resetStatics();
        ActivityController<ZebraScanTestActivity> screen = Robolectric.buildActivity(ZebraScanTestActivity.class).setup();
        Scanner.putBarcode("Z1", null);
        Scanner.putBarcode("Z2", null);
        assertTrue(CordovaHost.runUntil(3000, () -> loggedData("Z1") && loggedData("Z2")));
        // The condition never holds, so this simply runs the looper for the full time. That lets
        // late deliveries finish before the screen pauses.
        CordovaHost.runUntil(300, () -> false);

        // While the screen is stopped, Z3 must not be logged. After restart and resume it must
        // arrive, so a barcode put in front during the stop is still read later.
        screen.pause().stop();
        Scanner.putBarcode("Z3", null);
        CordovaHost.runUntil(500, () -> false);
        assertFalse(loggedData("Z3"));
        screen.restart().resume();
        assertTrue(CordovaHost.runUntil(3000, () -> loggedData("Z3")));
        CordovaHost.runUntil(300, () -> false);
        screen.pause().stop().destroy();
    }

    @Test
    public void theTwoDimensionalImagerIsChosenAndRebuiltOnItsConnectionChange() {
        CordovaHost.resetStatics();
        ActivityController<ZebraScanTestActivity> screen = Robolectric.buildActivity(ZebraScanTestActivity.class).setup();
        Scanner.putBarcode("Z1", null);
        // The result of this wait is not asserted, because the asserts below check the same status
        // line.
        CordovaHost.runUntil(3000, () -> logged(ZebraScanManager.class).contains("Status: 2D Barcode Imager is enabled and idle..."));
        List<String> status = logged(ZebraScanManager.class);
        // The default device list must lead to index 1 being selected and to the 2D Barcode Imager
        // being enabled.
        assertTrue(status.contains("Selected scanner index: 1"));
        assertTrue(status.contains("Status: 2D Barcode Imager is enabled and idle..."));

        // Reads the activity's private zebraScanWrapper field so the test can call its connection
        // callback directly.
        ZebraScanWrapper wrapper = ReflectionHelpers.getField(screen.get(), "zebraScanWrapper");
        // Another scanner connecting, followed by the imager disconnecting, must stop reading, so
        // Z2 stays unlogged.
        wrapper.onConnectionChange(new ScannerInfo("Bluetooth Imager"), BarcodeManager.ConnectionState.CONNECTED);
        wrapper.onConnectionChange(new ScannerInfo("2D Barcode Imager"), BarcodeManager.ConnectionState.DISCONNECTED);
        Scanner.putBarcode("Z2", null);
        CordovaHost.runUntil(500, () -> false);
        assertFalse(loggedData("Z2"));
        wrapper.onConnectionChange(new ScannerInfo("2D Barcode Imager"), BarcodeManager.ConnectionState.CONNECTED);
        status = logged(ZebraScanManager.class);
        // After the imager reconnects, one status line joins the idle message with the Bluetooth
        // event, and the last line reports the imager as CONNECTED.
        assertTrue(status.contains("Status: 2D Barcode Imager is enabled and idle... Bluetooth Imager:CONNECTED"));
        assertEquals("Status: 2D Barcode Imager:CONNECTED", status.get(status.size() - 1));
        screen.pause().stop().destroy();
    }

    @Test
    public void aDeviceWithOneScannerReadsWithItAndReleasesItOnDisconnect() {
        CordovaHost.resetStatics();
        // Saves the shared static device list so that finally can restore it for later tests, even
        // when an assert fails.
        List<ScannerInfo> devices = BarcodeManager.devices;
        BarcodeManager.devices = List.of(new ScannerInfo("2D Barcode Imager"));
        try {
            ActivityController<ZebraScanTestActivity> screen = Robolectric.buildActivity(ZebraScanTestActivity.class).setup();
            Scanner.putBarcode("S1", null);
            assertTrue(CordovaHost.runUntil(3000, () -> loggedData("S1")));

            ZebraScanWrapper wrapper = ReflectionHelpers.getField(screen.get(), "zebraScanWrapper");
            // With the only scanner disconnected, S2 must never reach the log.
            wrapper.onConnectionChange(new ScannerInfo("2D Barcode Imager"), BarcodeManager.ConnectionState.DISCONNECTED);
            Scanner.putBarcode("S2", null);
            CordovaHost.runUntil(500, () -> false);
            assertFalse(loggedData("S2"));
            screen.pause().stop().destroy();
        } finally {
            BarcodeManager.devices = devices;
        }
    }

    @Test
    public void rawDataFallsBackToTheTextAndFailedScansAreDropped() {
        CordovaHost.resetStatics();
        // A synchronized list, so the test can read its size while the listener adds to it.
        List<byte[]> raw = Collections.synchronizedList(new ArrayList<>());
        ZebraScanWrapper wrapper = new ZebraScanWrapper(RuntimeEnvironment.getApplication(), (rawData, stringData) -> raw.add(rawData));
        // This test builds the wrapper directly rather than through the activity, so it must be
        // resumed by hand before it reads.
        wrapper.onResume(RuntimeEnvironment.getApplication());
        Scanner.putBarcode("A1", null);
        Scanner.putBarcode("B2", new byte[]{1, 2});
        CordovaHost.runUntil(3000, () -> raw.size() == 2);
        // A1 was put in front with null raw bytes, so the listener gets the UTF-8 bytes of its
        // text. B2's own bytes {1, 2} are passed through unchanged.
        assertArrayEquals("A1".getBytes(StandardCharsets.UTF_8), raw.get(0));
        assertArrayEquals(new byte[]{1, 2}, raw.get(1));

        ArrayList<ScanDataCollection.ScanData> data = new ArrayList<>(List.of(new ScanDataCollection.ScanData("C3", null)));
        // A collection reported as FAILURE is dropped: after the wait, the list still holds only
        // the two earlier reads.
        wrapper.onData(new ScanDataCollection(ScannerResults.FAILURE, data));
        CordovaHost.runUntil(300, () -> false);
        assertEquals(2, raw.size());
        wrapper.onDestroy();
    }
}
