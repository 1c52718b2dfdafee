/*
 * Routes JavaScript fingerprint calls to one shared NativeSupportFingerprintBase, which its
 * factory creates lazily. Each call refreshes the implementation's context before dispatching on
 * the action name. Reader lifecycle and scan actions hand over the callback, while mode and
 * enrolment actions take plain values from the JSON array and return without replying. Exceptions,
 * including malformed arguments, are sent back as the error message.
 */
package com.garbezo.cordova.plugin;

import com.garbezo.cordova.plugin.fingerprint.NativeSupportFingerprintBase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cordova bridge to the device's fingerprint reader.
 */
public class NativeSupportFingerprint extends CordovaPlugin {
	/**
	 * Shared by all instances of this plugin; if the factory returns null, creation is tried again
	 * on the next call.
	 */
	private static NativeSupportFingerprintBase ns;
	
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    	try{
	    	if(ns == null){
	    		ns = NativeSupportFingerprintBase.getNativeSupportFingerprint();
	    	};
	    	if(ns != null){
	    		ns.setContext(cordova.getActivity().getApplicationContext(),this.cordova);
        		if (action.equals("hasHardwareFingerprint")) {
	    	        boolean isExist = ns.hasHardwareFingerprint();
	    	        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isExist));
	    	        
	    	    }else if(action.equals("openFingerprintReader")){
					JSONObject options = args.getJSONObject(0);
					ns.openFingerprintReader(callbackContext,options);
					
					return true;
	    	    }else if(action.equals("startScan")){
					ns.startScan(callbackContext);
					
					return true;
	    	    } else if(action.equals("stopScan")){
					ns.stopScan();
					
					return true;
	    	    } else if(action.equals("setMode")){
					int mode = args.getInt(0);
					// The template type is optional: args [2] gives mode 2 and template type 0,
					// and args [2, 1] gives template type 1.
					int templateType = (args.length() > 1) ? args.getInt(1):0;
					ns.setMode(mode,templateType);
					
					return true;
	    	    } else if(action.equals("addFingerprint")){
					JSONObject options = args.getJSONObject(0);
					ns.addFingerprint(options);
					
					return true;
	    	    } else if(action.equals("removeFingerprint")){
					// The key must be at index 0; an absent index throws JSONException, which
					// reaches the outer catch.
					String key = args.getString(0);
					ns.removeFingerprint(key);
					
					return true;
	    	    } else if(action.equals("clearFingerprints")){
					ns.clearFingerprints();
					
					return true;
				} else if(action.equals("closeFingerprintReader")){
					ns.closeFingerprintReader(callbackContext);
					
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
