/*
 * Routes JavaScript barcode calls to one shared NativeSupportBarcodeBase, which its factory
 * creates lazily on the first call. Every call first hands the implementation the application
 * context and Cordova interface, then dispatches on the action name. Reader and scan actions pass
 * the callback on so the implementation can answer later, and any exception becomes an error
 * callback.
 */
package com.garbezo.cordova.plugin;

import com.garbezo.cordova.plugin.barcode.NativeSupportBarcodeBase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cordova bridge to the device's barcode reader.
 */
public class NativeSupportBarcode extends CordovaPlugin {
	/**
	 * Static, so the one instance is kept across calls and plugin instances; it stays null until
	 * the factory returns one.
	 */
	private static NativeSupportBarcodeBase ns;
	
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    	try{
	    	if(ns == null){
	    		ns = NativeSupportBarcodeBase.getNativeSupportBarcode();
	    	};
	    	// When the factory returns null, no action runs and execute returns false, which
	    	// Cordova reports as an invalid action.
	    	if(ns != null){
	    		ns.setContext(cordova.getActivity().getApplicationContext(),this.cordova);
        		if (action.equals("hasHardwareBarcodeReader")) {
	    	        boolean isExist = ns.hasHardwareBarcodeReader();
	    	        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isExist));
	    	        
	    	    }else if(action.equals("openBarcodeReader")){
	    	    	// Options must be an object at index 0; a missing or non-object entry throws
	    	    	// JSONException, which the catch below sends as an error.
	    	    	JSONObject options = args.getJSONObject(0);
					ns.openBarcodeReader(callbackContext,options);
	    	    	
	    	        return true;
	    	    }else if(action.equals("scanOne")){
	    	    	ns.scanOne(callbackContext);
	    	    	return true;
	    	    }else if(action.equals("startScan")){
	    	    	ns.startScan(callbackContext);
	    	    	return true;
				}
				else if(action.equals("stopScan")){
	    	    	ns.stopScan();
	    	    	return true;
				}
	    	    else if(action.equals("getImage")){
	    	    } else if(action.equals("closeBarcodeReader")){
					ns.closeBarcodeReader(callbackContext);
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
