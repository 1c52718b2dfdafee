package com.melvomex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Boots the real Cordova host with the plugins of res/xml/config.xml, as the app does, and records
 * every result that the JavaScript side would receive.
 */
public class CordovaHost {
    /** One result as the JavaScript side receives it. */
    public static class Result {
        public final String callbackId;
        public final PluginResult.Status status;
        public final String message;
        public final boolean keepCallback;

        Result(String callbackId, PluginResult result) {
            this.callbackId = callbackId;
            this.status = PluginResult.Status.values()[result.getStatus()];
            this.message = result.getMessage();
            this.keepCallback = result.getKeepCallback();
        }

        @Override
        public String toString() {
            return callbackId + " " + status + " " + message + " keepCallback=" + keepCallback;
        }
    }

    /** Classes whose static state outlives a test: the plugins, their vendor classes and the stand-ins. */
    private static final String[] STATEFUL = {
            "com.garbezo.cordova.plugin.NativeSupportPlugin", "com.garbezo.cordova.plugin.NativeSupportBarcode",
            "com.garbezo.cordova.plugin.NativeSupportRFID", "com.garbezo.cordova.plugin.NativeSupportFingerprint",
            "com.garbezo.cordova.plugin.NativeSupportPrinter", "com.garbezo.cordova.plugin.exid.EXIDHelper",
            "com.garbezo.cordova.plugin.barcode.NativeSupportBarcodeChainway",
            "com.garbezo.cordova.plugin.barcode.NativeSupportBarcodeHoneywell",
            "com.garbezo.cordova.plugin.rfid.NativeSupportRFIDChainway",
            "com.garbezo.cordova.plugin.fingerprint.NativeSupportFingerprintChainway",
            "com.garbezo.cordova.plugin.fingerprint.ChainwayMorphoScanner",
            "com.garbezo.cordova.plugin.fingerprint.ChainwayFIPSScanner",
            "com.rscja.deviceapi.Barcode2D", "com.rscja.deviceapi.Barcode1D", "com.zebra.adc.decoder.Barcode2DWithSoft",
            "com.barcode.BarcodeUtility", "com.honeywell.aidc.BarcodeReader", "com.rscja.deviceapi.RFIDWithISO14443A",
            "com.rscja.deviceapi.RFIDWithUHFUART", "com.rscja.deviceapi.RFIDWithUHFA8",
            "com.rscja.deviceapi.FingerprintWithMorpho", "com.rscja.deviceapi.FingerprintWithFIPS",
            "com.rscja.deviceapi.Printer", "com.symbol.emdk.barcode.Scanner", "io.fabric.sdk.android.Fabric"};

    public final AppCompatActivity activity;
    public final CordovaWebViewImpl webView;
    public final List<Result> results = new ArrayList<>();
    private int calls;

    public CordovaHost() {
        resetStatics();
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                Result received = new Result(callbackId, result);
                synchronized (results) {
                    results.add(received);
                }
                onResult(received);
            }
        };
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
    }

    /** Boots the host on a device of this maker and model. */
    public static CordovaHost on(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        return new CordovaHost();
    }

    /** Calls the plugin and waits up to millis for its answer (see await). */
    public Result call(String service, String action, String jsonArgs, long millis) {
        return await(exec(service, action, jsonArgs), millis);
    }

    /** Called for each result as it arrives, on the thread that sent it. */
    protected void onResult(Result result) {
    }

    /** What the JavaScript bridge calls for cordova.exec(service, action, args); returns the callback id. */
    public String exec(String service, String action, String jsonArgs) {
        String callbackId = service + ++calls;
        webView.getPluginManager().exec(service, action, callbackId, jsonArgs);
        return callbackId;
    }

    public List<Result> resultsOf(String callbackId) {
        List<Result> of = new ArrayList<>();
        synchronized (results) {
            for (Result result : results) {
                if (result.callbackId.equals(callbackId)) {
                    of.add(result);
                }
            }
        }
        return of;
    }

    /** Runs the main looper while the thread pool and the stand-ins work, until the test holds or time is up. */
    public static boolean runUntil(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits up to millis for the first result on the callback that is not NO_RESULT. */
    public Result await(String callbackId, long millis) {
        runUntil(millis, () -> answer(callbackId) != null);
        return answer(callbackId);
    }

    private Result answer(String callbackId) {
        for (Result result : resultsOf(callbackId)) {
            if (result.status != PluginResult.Status.NO_RESULT) {
                return result;
            }
        }
        return null;
    }

    /**
     * Clears what a run leaves in static fields: objects and flags go back to null and false, and
     * collections are emptied. Numbers and strings keep their values.
     */
    public static void resetStatics() {
        try {
            for (String name : STATEFUL) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    if (Collection.class.isAssignableFrom(type)) {
                        ((Collection<?>) field.get(null)).clear();
                    } else if (Modifier.isFinal(modifiers) || type == String.class || type == int.class) {
                        continue;
                    } else if (type == boolean.class || type == Boolean.class) {
                        field.set(null, false);
                    } else {
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
