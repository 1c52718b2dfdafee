/*
 * Checks NativeSupportPlugin actions through a CordovaHost set up with a chosen manufacturer and
 * model. The actions covered are getDeviceInfo with its Build fields and capability flags, sensor
 * tracking, beeps, toasts, the permission request and unknown actions. assertFlags joins the five
 * capability flags into one string, so a failure shows every flag of the device at once. The
 * sensor, media and toast checks drive Robolectric shadows and the main looper so the plugin's
 * asynchronous work actually happens.
 */
package com.melvomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeSupportPluginTest {

    private static CordovaHost.Result deviceInfo(String manufacturer, String model) {
        // A fresh host per call keeps each manufacturer and model in its own set-up.
        CordovaHost host = CordovaHost.on(manufacturer, model);
        return host.call("NativeSupportPlugin", "getDeviceInfo", "[]", 2000);
    }

    private static void assertFlags(String manufacturer, String model, boolean barcode, boolean rfid, boolean printer,
                                    boolean fingerprint, boolean beep) throws Exception {
        JSONObject info = new JSONObject(deviceInfo(manufacturer, model).message);
        // The flags are joined in a fixed order: barcode, RFID, printer, fingerprint, beep. For
        // C72_6735 this gives "truetruefalsefalsefalse".
        String flags = "" + info.getBoolean("hasBarcodeReader") + info.getBoolean("hasRfidReader") + info.getBoolean("hasPrinter")
                + info.getBoolean("hasFingerprint") + info.getBoolean("hasScannerBeep");
        assertEquals(manufacturer + " " + model, "" + barcode + rfid + printer + fingerprint + beep, flags);
    }

    @Test
    public void getDeviceInfoGivesBuildFieldsAndTheDeviceCapabilities() throws Exception {
        CordovaHost.Result result = deviceInfo("Chainway", "C72_6735");

        assertEquals(Status.OK, result.status);
        JSONObject info = new JSONObject(result.message);
        assertEquals("Chainway", info.getString("MANUFACTURER"));
        assertEquals("C72_6735", info.getString("MODEL"));
        assertEquals(Build.DEVICE, info.getString("DEVICE"));
        assertFlags("Chainway", "C72_6735", true, true, false, false, false);
    }

    @Test
    public void chainwayCapabilitiesFollowTheSdkModel() throws Exception {
        // Capabilities depend on the exact model string. For example, A8 has RFID but no barcode
        // reader, while A8_X has both, and only C75 has a printer.
        assertFlags("Chainway", "C70_6735", true, true, false, true, false);
        assertFlags("Chainway", "C71_6763", true, false, false, true, false);
        assertFlags("Chainway", "C75", true, false, true, false, false);
        assertFlags("Chainway", "A8", false, true, false, false, false);
        assertFlags("Chainway", "A8_X", true, true, false, false, false);
    }

    @Test
    public void theVendorComesFromTheManufacturerOrTheBuildHost() throws Exception {
        // "WTK" gets the same flags as Chainway for this model. Only Honeywell and Intermec report
        // a scanner beep, and an unknown maker like "Acme" is an error.
        assertFlags("WTK", "C72_6735", true, true, false, false, false);
        assertFlags("Honeywell", "CT60", true, false, false, false, true);
        assertFlags("Intermec", "CN51", true, false, false, false, true);
        assertFlags("Zebra Technologies", "TC52", true, false, false, false, false);
        assertEquals(Status.ERROR, deviceInfo("Acme", "X1").status);

        String host = Build.HOST;
        // With a build host that names the vendor, an unknown manufacturer is still reported as
        // Chainway. The static field is put back in finally so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.class, "HOST", "builder.chainway.net");
        try {
            assertEquals("Chainway", new JSONObject(deviceInfo("Acme", "C72_6735").message).getString("MANUFACTURER"));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "HOST", host);
        }
    }

    @Test
    public void trackSensorsSendsBatteryAndSensorReadingsUntilStopped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is registered before the host exists, so the plugin finds it when tracking
        // starts.
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(pressure).setName("Pressure");
        shadowOf(sensors).addSensor(pressure);
        CordovaHost host = CordovaHost.on("Chainway", "C72_6735");

        String id = host.exec("NativeSupportPlugin", "startTrackSensors", "[]");
        CordovaHost.runUntil(500, () -> false);
        // A temperature of 315 becomes "31.5" (tenths of a degree), and a level of 25 on a scale
        // of 50 becomes "50.0" percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("temperature", 315).putExtra("level", 25).putExtra("scale", 50));
        // Three results are expected here: the keep-alive, the battery temperature and the battery
        // charge.
        CordovaHost.runUntil(500, () -> host.resultsOf(id).size() == 3);
        // Only the first value of the event, 1013.5, is reported.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[]{1013.5f, 2f}).build());
        CordovaHost.runUntil(500, () -> false);
        String stop = host.exec("NativeSupportPlugin", "stopTrackSensors", "[]");

        List<CordovaHost.Result> results = host.resultsOf(id);
        // The five results are the keep-alive, temperature, charge, pressure, and a closing result
        // sent on stop that drops the callback.
        assertEquals(5, results.size());
        assertTrue(results.get(0).keepCallback);
        assertEquals("{\"name\":\"Battery Temp\",\"value\":\"31.5\"}", results.get(1).message);
        assertEquals("{\"name\":\"Battery Charge\",\"value\":\"50.0\"}", results.get(2).message);
        assertEquals("{\"name\":\"Pressure\",\"value\":\"1013.5\"}", results.get(3).message);
        assertTrue(results.get(3).keepCallback);
        assertFalse(results.get(4).keepCallback);
        assertEquals(Status.OK, host.await(stop, 500).status);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // Two starts with a single stop must still leave no battery receiver, so a second start
        // has to release what the first registered.
        host.exec("NativeSupportPlugin", "startTrackSensors", "[]");
        host.exec("NativeSupportPlugin", "startTrackSensors", "[]");
        CordovaHost.runUntil(300, () -> false);
        host.exec("NativeSupportPlugin", "stopTrackSensors", "[]");
        assertTrue("no battery receiver is left", shadowOf((Application) app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
    }

    @Test
    public void beepPlaysTheSoundOfItsTypeAndThePlainBeepWithoutOne() {
        // The info provider lets ShadowMediaPlayer prepare any source, and the create listener
        // records every player in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        CordovaHost host = CordovaHost.on("Chainway", "C72_6735");
        // Types match regardless of case ("Error" plays the error beep), and an object with no
        // type falls back to the plain beep.
        String[] calls = {"[{\"type\":\"beep\"}]", "[{\"type\":\"Error\"}]", "[{\"type\":\"success\"}]", "[{}]"};
        int[] sounds = {R.raw.scan_beep, R.raw.scan_error_beep, R.raw.scan_success_beep, R.raw.scan_beep};

        int[] played = new int[calls.length];
        for (int i = 0; i < calls.length; i++) {
            assertEquals(Status.OK, host.await(host.exec("NativeSupportPlugin", "beep", calls[i]), 1000).status);
            final int count = i + 1;
            // Playback starts asynchronously, so the loop waits until the i-th player exists and
            // is STARTED. count is a final copy of i so the lambda can use it.
            CordovaHost.runUntil(2000, () -> players.size() == count && players.get(count - 1).getState() == ShadowMediaPlayer.State.STARTED);
            played[i] = players.get(i).getSourceResId();
        }
        assertArrayEquals(sounds, played);
        // Advancing the main looper two seconds lets every sound finish. Each player must then
        // reach END, which means it was released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (ShadowMediaPlayer player : players) {
            assertEquals("released once played", ShadowMediaPlayer.State.END, player.getState());
        }
    }

    @Test
    public void toastShowsTheMessageLongByDefaultAndAsksForTheMessage() {
        CordovaHost host = CordovaHost.on("Chainway", "C72_6735");

        assertEquals(Status.OK, host.await(host.exec("NativeSupportPlugin", "toast", "[{\"message\":\"hi\"}]"), 1000).status);
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        host.await(host.exec("NativeSupportPlugin", "toast", "[{\"message\":\"short\",\"duration\":\"short\"}]"), 1000);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // A missing message gives an ERROR whose quoted text begins "Error encountered: ".
        CordovaHost.Result missing = host.await(host.exec("NativeSupportPlugin", "toast", "[{}]"), 1000);
        assertEquals(Status.ERROR, missing.status);
        assertTrue(missing.message.startsWith("\"Error encountered: "));
    }

    @Test
    public void initializeAsksForThePermissionsAndAnUnknownActionIsAnError() {
        CordovaHost host = CordovaHost.on("Chainway", "C72_6735");

        CordovaHost.Result unknown = host.await(host.exec("NativeSupportPlugin", "vibrate", "[]"), 1000);
        assertEquals(Status.ERROR, unknown.status);
        // The action name is quoted inside a JSON string, so its inner quotes arrive escaped.
        assertEquals("\"\\\"vibrate\\\" is not a recognized action.\"", unknown.message);
        // No action called here asks for permissions, so the last request seen is the camera and
        // storage request made on initialize, in that order.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
    }
}
