/*
 * Streams readings to one Cordova callback kept open across many results: battery temperature and
 * charge from battery-changed broadcasts, and the first value of ambient-temperature, temperature
 * and pressure sensor events. setup must run first, since it stores the context and callback and
 * looks up the sensors; onResume then registers the sensor listeners, and stop removes the
 * listeners and the broadcast receiver and sends a final result that closes the callback. Each
 * reading is sent as a JSON object with name and value strings. Helpers read CPU temperature and
 * load from kernel files.
 */
package com.garbezo.cordova.plugin.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.StrictMode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorHelper implements SensorEventListener {

    /**
     * Set only in setup; onResume, onPause and stop dereference it, so they need setup to have
     * run.
     */
    private SensorManager sensorManager;
    private CallbackContext currentCallbackContext;
    /**
     * Each may be null when the device lacks that sensor, since getDefaultSensor returns null
     * then.
     */
    private Sensor ambientTemperature;
    private Sensor temperature;
    private Sensor pressure;

    protected Context currentContext;

    protected CordovaInterface cordova;

    /**
     * Registered in setup for ACTION_BATTERY_CHANGED, a sticky broadcast, so a first report
     * arrives right after registration and again on each battery change.
     */
    private BroadcastReceiver broadcastreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Defaults of 100 for scale and 0 for level keep the division defined when the extras
            // are missing.
            int maxLevel = intent.getIntExtra("scale", 100);
            int level = intent.getIntExtra("level", 0);
            int temp = intent.getIntExtra("temperature", 0);
            // Battery temperature arrives in tenths of a degree Celsius, so 312 becomes 31.2.
            float fTemp = (float) temp / 10;
            // Charge as a percentage: level 45 with scale 50 gives 90.0; the float multiply avoids
            // integer truncation.
            float bPower = (level * 100.0f) / maxLevel;

            try
            {
                // sensor properties
                JSONObject sensorProperties = new JSONObject();
                sensorProperties.put("name", "Battery Temp");
                sensorProperties.put("value", String.valueOf(fTemp));

                // create plugin result
                PluginResult result = new PluginResult(PluginResult.Status.OK, sensorProperties);

                // Keeping the callback lets each later result reach the same JavaScript success
                // handler.
                result.setKeepCallback(true);

                currentCallbackContext.sendPluginResult(result);
            }
            catch (JSONException ex)
            {
            }

            // Temperature and charge go out as two separate results from the same broadcast.
            try
            {
                // sensor properties
                JSONObject sensorProperties = new JSONObject();
                sensorProperties.put("name", "Battery Charge");
                sensorProperties.put("value", String.valueOf(bPower));

                // create plugin result
                PluginResult result = new PluginResult(PluginResult.Status.OK, sensorProperties);

                result.setKeepCallback(true);

                currentCallbackContext.sendPluginResult(result);
            }
            catch (JSONException ex)
            {
            }

        }
    };
    /**
     * Sends CPU temperature only when the thermal file was read and CPU load only when above zero,
     * so a failed read sends nothing; readUsage blocks the caller for about 360 ms.
     */
    private void reportCPUTemperature()
    {
        float cpuTemp = getCurrentCPUTemperature();
        if (cpuTemp != -1) {
            try {
                // sensor properties
                JSONObject sensorProperties = new JSONObject();
                sensorProperties.put("name", "CPU Temp");
                sensorProperties.put("value", String.valueOf(cpuTemp));

                // create plugin result
                PluginResult result = new PluginResult(PluginResult.Status.OK, sensorProperties);

                result.setKeepCallback(true);

                currentCallbackContext.sendPluginResult(result);
            } catch (JSONException ex) {
            }
        }
        float usage = readUsage();
        if (usage > 0) {
            try {
                // sensor properties
                JSONObject sensorProperties = new JSONObject();
                sensorProperties.put("name", "CPU %");
                sensorProperties.put("value", String.valueOf(usage));

                // create plugin result
                PluginResult result = new PluginResult(PluginResult.Status.OK, sensorProperties);

                result.setKeepCallback(true);

                currentCallbackContext.sendPluginResult(result);
            } catch (JSONException ex) {
            }
        }
    }
    private float getCurrentCPUTemperature() {
        // -1 marks an unreadable thermal file, and reportCPUTemperature checks for it.
        float temp = -1;
        String CPU_TEMP_FILE = "/sys/devices/virtual/thermal/thermal_zone0/temp";
        String cpuTemp = readFile(CPU_TEMP_FILE, '\n');
        if (cpuTemp != null) {
            // The value is used as read with no scaling, so a file holding 45000 reports 45000.0.
            temp = Long.parseLong(cpuTemp);
        }
        return temp;
    }
    /**
     * Reads at most one 4096-byte buffer and returns the text before the first endChar, or all
     * bytes read if none is found; a missing, unreadable or empty file gives null.
     */
    private String readFile(String file, char endChar) {
        // Disk reads are allowed for this thread so StrictMode does not flag them, and the finally
        // block restores the earlier policy on every path.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        FileInputStream is = null;
        String output = null;
        try {
            is = new FileInputStream(file);
            int i = is.read(mBuffer);
            is.close();

            if (i > 0) {

                int idx;
                for (idx = 0; idx < i; idx++) {
                    if (mBuffer[idx] == endChar) {
                        break;
                    }
                }

                output = new String(mBuffer, 0, idx);
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            StrictMode.setThreadPolicy(savedPolicy);
        }
        return output;
    }
    /**
     * Reused by each readFile call on this instance, which caps a single read at 4096 bytes.
     */
    private byte[] mBuffer = new byte[4096];
    /**
     * Samples the first line of /proc/stat twice and returns the growth of the busy sum over the
     * growth of busy plus idle, as a fraction of 1 rather than a percentage.
     */
    private float readUsage() {
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();

            // Busy adds tokens 2, 3 and 5 to 8 and idle is token 4, counting the leading label as
            // token 0.
            String[] toks = load.split(" +");  // Split on one or more spaces

            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            try {
                // The pause sets the sampling window, and the calling thread blocks for it.
                Thread.sleep(360);
            } catch (Exception e) {
            }

            // Rewinding rereads the same open file, whose content the kernel regenerates on each
            // read, so the second line holds newer counters.
            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // For example, busy rising by 30 ticks and idle by 70 gives 30 / 100 = 0.3.
            return (float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // An I/O error yields 0, which reportCPUTemperature treats as nothing to send.
        return 0;
    }

    /**
     * Constructor
     */
    public SensorHelper() {

    }

    /**
     * Registers only the battery receiver here. Sensor listeners are registered in onResume, which
     * NativeSupportBase.startTrackSensors calls right after.
     */
    public final void setup(Context c, CordovaInterface cordova, CallbackContext callbackContext) {
        this.currentContext = c;
        this.cordova = cordova;
        this.currentCallbackContext = callbackContext;
        this.sensorManager = (SensorManager) currentContext.getSystemService(Context.SENSOR_SERVICE);
        this.ambientTemperature = this.sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        this.temperature = this.sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
        this.pressure = this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        currentContext.registerReceiver(this.broadcastreceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // An empty OK result with keep-callback tells the caller tracking started while leaving
        // the callback open for readings.
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(true);
        currentCallbackContext.sendPluginResult(result);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {

        // Events without values are dropped, so values[0] below always exists.
        if (event.values.length == 0) {
            return;
        }
        // sensorValue
        String sensorTypeName = event.sensor.getName();
        String sensorValue = String.valueOf(event.values[0]); // only taking first value
        try
        {
            // sensor properties
            JSONObject sensorProperties = new JSONObject();
            sensorProperties.put("name", sensorTypeName);
            sensorProperties.put("value", sensorValue);

            // create plugin result
            PluginResult result = new PluginResult(PluginResult.Status.OK, sensorProperties);

            result.setKeepCallback(true);

            currentCallbackContext.sendPluginResult(result);
        }
        catch (JSONException ex)
        {
        }

    }

    public void onResume() {
        // One listener serves all three sensors, so onSensorChanged handles each of them, told
        // apart by the name it sends.
        this.sensorManager.registerListener(this, this.ambientTemperature, SensorManager.SENSOR_DELAY_NORMAL);
        this.sensorManager.registerListener(this, this.temperature, SensorManager.SENSOR_DELAY_NORMAL);
        this.sensorManager.registerListener(this, this.pressure, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Removes only the sensor listeners; battery broadcasts keep arriving until stop.
     */
    public void onPause() {
        this.sensorManager.unregisterListener(this);
    }

    /**
     * The battery receiver is registered only in setup, so after stop a later onResume brings back
     * sensor events but not battery data.
     */
    public void stop() {
        this.sensorManager.unregisterListener(this);
        currentContext.unregisterReceiver(this.broadcastreceiver);

        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(false);
        currentCallbackContext.sendPluginResult(result);
    }
}
