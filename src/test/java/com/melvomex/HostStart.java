/*
 * Runs as a single Robolectric test that serves as a command-line entry point, configured entirely
 * by system properties. It sets the maker and model and puts the given barcodes, cards, tags and
 * fingers in front of the device classes. It may also send a battery state. Then it takes one of
 * two paths: it runs the Zebra screen for the wait time and prints that screen's log, or it
 * executes each call in order through a CordovaHost that prints every result. Each call waits
 * until its latest result no longer keeps the callback, or until the wait runs out.
 */
package com.melvomex;

import android.content.Intent;
import android.util.Log;

import com.fenvilia.zebra.sdk.ZebraScanTestActivity;
import com.honeywell.aidc.BarcodeReader;
import com.rscja.deviceapi.Barcode2D;
import com.rscja.deviceapi.FingerprintWithFIPS;
import com.rscja.deviceapi.FingerprintWithMorpho;
import com.rscja.deviceapi.Printer;
import com.rscja.deviceapi.RFIDWithISO14443A;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.symbol.emdk.barcode.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The start: boots the Cordova host on a chosen device and runs plugin calls, printing every result
 * the JavaScript side receives; or launches the Zebra scan test screen and prints what it logs.
 * Options are system properties (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void start() {
        ShadowBuild.setManufacturer(System.getProperty("manufacturer", "Chainway"));
        ShadowBuild.setModel(System.getProperty("model", "C72_6735"));
        long wait = Long.parseLong(System.getProperty("wait", "2000"));
        // Any other value, or no value at all, picks the plugin-call path.
        boolean zebraScreen = "zebra".equals(System.getProperty("activity"));
        // Only the plugin path builds a host, and its onResult override prints each result as it
        // arrives. The host constructor resets statics itself, so the screen path has to reset
        // them on its own.
        CordovaHost host = zebraScreen ? null : new CordovaHost() {
            @Override
            protected void onResult(Result result) {
                System.out.println(result);
            }
        };
        if (zebraScreen) {
            CordovaHost.resetStatics();
        }
        // The inputs are put in front before the screen starts reading or any call is made.
        putInFront();
        // The sandbox has no audio decoder and no battery: every sound is playable, and a battery
        // state from the command is the sticky broadcast the system would keep.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Expects three numbers in the form "level,scale,temperature", for example "50,100,250".
        // Any other count sends no battery broadcast.
        String[] battery = list("battery", ",");
        if (battery.length == 3) {
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra("level", Integer.parseInt(battery[0])).putExtra("scale", Integer.parseInt(battery[1]))
                    .putExtra("temperature", Integer.parseInt(battery[2])));
        }
        if (zebraScreen) {
            ActivityController<ZebraScanTestActivity> screen = Robolectric.buildActivity(ZebraScanTestActivity.class).setup();
            CordovaHost.runUntil(wait, () -> false);
            screen.pause().stop().destroy();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ZebraScanTestActivity.class.getName())) {
                System.out.println(item.msg);
            }
            return;
        }
        for (String call : System.getProperty("calls", "NativeSupportPlugin.getDeviceInfo").split(";")) {
            // Splits at the first two dots or spaces into service, action and JSON args.
            // "NativeSupportBarcode.openBarcodeReader [{\"timeout\":1}]" yields three parts, while
            // "NativeSupportPlugin.getDeviceInfo" yields two, in which case "[]" is sent. The
            // limit of 3 keeps any dots inside the args.
            String[] parts = call.trim().split("[. ]", 3);
            String id = host.exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
            CordovaHost.runUntil(wait, () -> {
                List<CordovaHost.Result> results = host.resultsOf(id);
                // A call whose latest result keeps the callback, such as a continuous scan, runs
                // the full wait before the next call starts.
                return !results.isEmpty() && !results.get(results.size() - 1).keepCallback;
            });
        }
        // Gives results that arrive after the last call time to be printed.
        CordovaHost.runUntil(wait, () -> false);
        if (!Printer.getPrinted().isEmpty()) {
            System.out.println("printed: " + Printer.getPrinted());
        }
    }

    /** Puts the command's barcodes, HF card, UHF tags and fingers in front of the stand-in devices. */
    private static void putInFront() {
        for (String barcode : list("barcodes", ",")) {
            Barcode2D.putBarcode(barcode.getBytes(StandardCharsets.UTF_8));
            BarcodeReader.putBarcode(barcode);
            Scanner.putBarcode(barcode, null);
        }
        for (String card : list("card", ";")) {
            String[] fields = card.split(":");
            // The third field is hex with two digits per byte, so "0A1B" gives {0x0A, 0x1B}.
            // Integer division drops an odd last digit.
            byte[] memory = new byte[fields[2].length() / 2];
            for (int i = 0; i < memory.length; i++) {
                memory[i] = (byte) Integer.parseInt(fields[2].substring(2 * i, 2 * i + 2), 16);
            }
            RFIDWithISO14443A.putCard(fields[0], fields[1], memory);
        }
        for (String tag : list("tags", ";")) {
            // The limit of -1 keeps empty trailing fields, so "E1::" still yields three fields.
            String[] fields = tag.split(":", -1);
            RFIDWithUHFUART.putTag(fields[0], fields[1], fields[2]);
        }
        for (String finger : list("fingers", ",")) {
            FingerprintWithMorpho.putFinger(finger.getBytes(StandardCharsets.UTF_8));
            FingerprintWithFIPS.putFinger(finger.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String[] list(String property, String separator) {
        String value = System.getProperty(property, "");
        // An unset or empty property gives no items rather than a single empty item.
        return value.isEmpty() ? new String[0] : value.split(separator);
    }
}
