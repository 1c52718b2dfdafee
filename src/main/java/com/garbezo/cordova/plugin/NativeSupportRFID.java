/*
 * Routes JavaScript RFID calls to one shared NativeSupportRFIDBase, which its factory builds
 * lazily and which gets the current context on every call. A single scan runs on Cordova's thread
 * pool and is answered here from the returned JSON. Open, continuous scan and close hand the
 * callback to the implementation, and exceptions thrown during dispatch become error callbacks.
 */
package com.garbezo.cordova.plugin;

import com.garbezo.cordova.plugin.rfid.NativeSupportRFIDBase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cordova bridge to the device's RFID reader.
 */
public class NativeSupportRFID extends CordovaPlugin {
	private static NativeSupportRFIDBase ns;
	
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    	try{
	    	if(ns == null){
	    		ns = NativeSupportRFIDBase.getNativeSupportRFID();
	    	};
	    	// When the factory returns null, every action falls through to return false.
	    	if(ns != null){
	    		ns.setContext(cordova.getActivity().getApplicationContext(),this.cordova);
				if (action.equals("hasHardwareRFIDReader")) {
					boolean isExist = ns.hasHardwareRFIDReader();
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isExist));

					return true;
				} else if (action.equals("openRFIDReader")) {
					JSONObject options = args.getJSONObject(0);
					ns.openRFIDReader(callbackContext, options);

					return true;
				} else if (action.equals("scanOne")) {
					// The scan runs off the calling thread, so execute returns at once and the
					// reply is sent when the scan finishes.
					cordova.getThreadPool().execute(new Runnable() {
						public void run() {
							try {
								JSONObject data = ns.scanOne();
								// A null result is treated as a timeout and sent as an ERROR
								// status with the text "Scan Timeout".
								if(data != null){
									PluginResult r = new PluginResult(PluginResult.Status.OK, data);
									callbackContext.sendPluginResult(r);
								}else{
									PluginResult r = new PluginResult(PluginResult.Status.ERROR, "Scan Timeout");
									callbackContext.sendPluginResult(r);
								}

							}catch(Exception e){
								callbackContext.error(e.getMessage());
							}
						};
					});

					return true;
				} else if(action.equals("startScan")){
					ns.startScan(callbackContext);

					return true;
				} else if(action.equals("stopScan")){
					// No reply is sent for stopScan; the true return only tells Cordova the action
					// was handled.
					ns.stopScan();

					return true;
				} else if(action.equals("closeRFIDReader")){
					ns.closeRFIDReader(callbackContext);

					return true;
				} else {
					callbackContext.error("\"" + action + "\" is not a recognized action.");
				}
			}
	    	return false;
    	}catch(Exception e){
    		callbackContext.error(e.getMessage());
    		return false;
    	}
    }
}
