/*
 * Serves general device requests from JavaScript: device info, a free-form JSON function call,
 * sensor tracking, beep sounds and toasts. Camera and storage permissions are requested when the
 * plugin initializes. Device work goes through one shared NativeSupportBase, made lazily by its
 * factory and given the current context on every call. Sound playback runs on Cordova's thread
 * pool, the other actions finish during execute, and toast falls through to a shared OK result at
 * the end.
 */
package com.garbezo.cordova.plugin;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.widget.Toast;

import com.melvomex.R;
import com.garbezo.cordova.plugin.device.NativeSupportBase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge for device info, sensors, beeps and toasts.
 */
public class NativeSupportPlugin extends CordovaPlugin {
	/**
	 * Static, so startTrackSensors and a later stopTrackSensors reach the same object.
	 */
	private static NativeSupportBase device;
	/**
	 * The duration value that selects Toast.LENGTH_LONG; it is also the default when the caller
	 * omits duration.
	 */
	private static final String DURATION_LONG = "long";

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		try {
			// Runtime requests are made only on API 27 (Android 8.1) and later; request code 0 is
			// what Cordova passes back to the permission callback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
				cordova.requestPermissions(this, 0, new String[]{
						android.Manifest.permission.CAMERA,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
						android.Manifest.permission.READ_EXTERNAL_STORAGE,
				});
			}
		} catch (Exception e) {
		}
	}

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    	try{
	    	if(device == null){
	    		device = NativeSupportBase.getNativeSupport();
	    	};
	    	if(device != null){
	    		device.setContext(cordova.getActivity().getApplicationContext(),this.cordova);
				}
	    	if (action.equals("getDeviceInfo")) {
					JSONObject deviceInfo = device.getDeviceInfo();
					PluginResult r = new PluginResult(PluginResult.Status.OK, deviceInfo);
					callbackContext.sendPluginResult(r);
					return true;
				}
	    	if(action.equals("function")){
					JSONObject param = args.getJSONObject(0);
					// The whole args[0] object goes to the implementation, and its JSON reply is
					// sent back as the OK payload.
					JSONObject jsonRet = device.function(param);
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,jsonRet));
					return true;
				}
	    	if(action.equals("startTrackSensors")){
					device.startTrackSensors(callbackContext);
					return true;
				}
	    	if(action.equals("stopTrackSensors")){
					device.stopTrackSensors();
					// Stopping answers at once with a bare OK, unlike startTrackSensors, which
					// passes the callback on to the implementation.
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
					return true;
				}
	    	else if (action.equals("beep")) {

					try {
						JSONObject options = args.getJSONObject(0);
						// Without a "type" field, fType is null and the plain beep plays.
						final String fType = options.has("type") ? options.getString("type") : null;
						final Context ctx = this.cordova.getContext();
						// Playback runs off the calling thread; ctx and fType are captured as
						// finals so the runnable can use them.
						this.cordova.getThreadPool().execute(new Runnable() {
							public void run() {
								try{
									// Type matching ignores case; a type such as "warning" matches
									// no branch, plays nothing and still gets OK.
									if(fType==null || fType.equalsIgnoreCase("beep")){
										MediaPlayer player = MediaPlayer.create(ctx, R.raw.scan_beep);
										// Each player releases itself when its sound ends, so no
										// reference to it is kept here.
										player.setOnCompletionListener(MediaPlayer::release);
										player.start();
									}else if(fType.equalsIgnoreCase("error")){
										MediaPlayer player = MediaPlayer.create(ctx, R.raw.scan_error_beep);
										player.setOnCompletionListener(MediaPlayer::release);
										player.start();
									}else if(fType.equalsIgnoreCase("success")){
										MediaPlayer player = MediaPlayer.create(ctx, R.raw.scan_success_beep);
										player.setOnCompletionListener(MediaPlayer::release);
										player.start();
									}
									// OK is sent once playback has started, so a playback exception
									// reports an error instead.
									PluginResult r = new PluginResult(PluginResult.Status.OK);
									callbackContext.sendPluginResult(r);
								}catch(Exception e){
									callbackContext.error("Error encountered: " + e.getMessage());
								}
							};
						});
						// Returning true only means the request was accepted; the result arrives
						// later from the runnable.
						return true;
					} catch (JSONException e) {
						callbackContext.error("Error encountered: " + e.getMessage());
						return false;
					}
				}
    	else if (action.equals("toast")) {

					try {
						JSONObject options = args.getJSONObject(0);
						String message = options.getString("message");
						// Any duration other than "long", for example "short", gives
						// Toast.LENGTH_SHORT.
						String duration = options.has("duration") ? options.getString("duration") : DURATION_LONG;
						Toast.makeText(this.cordova.getActivity(), message, DURATION_LONG.equals(duration) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						callbackContext.error("Error encountered: " + e.getMessage());

						return false;
					}
				}
    	else {
					callbackContext.error("\"" + action + "\" is not a recognized action.");
					return false;
				}
			// Only the toast branch reaches this point, after the toast has been shown.
			PluginResult r = new PluginResult(PluginResult.Status.OK);
	    	callbackContext.sendPluginResult(r);
        return true;
    	}catch(Exception e){
    		callbackContext.error(e.getMessage());
    		return false;
    	}
    }


}
