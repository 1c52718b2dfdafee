/*
 * Routes JavaScript printer calls to one shared NativeSupportPrinterBase, which its factory
 * creates lazily and which gets the current context on every call. Listing runs on Cordova's
 * thread pool and opens the printer before it lists. The other actions call the implementation
 * directly and let it answer through the callback. Unlike the other bridges here, execute has no
 * outer try, so an exception from the implementation goes up to Cordova instead of becoming an
 * error callback.
 */
package com.garbezo.cordova.plugin;

import com.garbezo.cordova.plugin.printer.NativeSupportPrinterBase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge to the device's printer.
 */
public class NativeSupportPrinter extends CordovaPlugin {
	private static NativeSupportPrinterBase ns;
	
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
    	// A null result from the factory leaves ns null, so every action then returns false.
    	if(ns == null){
    		ns = NativeSupportPrinterBase.getNativeSupportPrinter();
    	};
    	if(ns != null){
    		ns.setContext(cordova.getActivity().getApplicationContext(),this.cordova);
    		if (action.equals("hasHardwarePrinter")) {
    	        boolean isExist = ns.hasHardwarePrinter();
    	        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isExist));
    	        return true;
    	    } else if(action.equals("listPrinters")){
    	    	cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						// Declared outside the try so that listing still runs after a parse
						// failure, with options left null.
						JSONObject options = null;
						try {
							options = args.getJSONObject(0);
							// openPrinter receives the same callback that later carries the list
							// result or the error.
							ns.openPrinter(callbackContext, options);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try{
							// A successful listing sends the returned JSON object as the OK
							// payload; any exception sends its message as an error.
							JSONObject list = ns.listPrinters(options);
							PluginResult r = new PluginResult(PluginResult.Status.OK, list);
							callbackContext.sendPluginResult(r);		
								
						}catch(Exception e){
							callbackContext.error(e.getMessage());
						}
					};
				});
    	    
    	        return true;
    	    } else if(action.equals("openPrinter")){
    	    	// A malformed args[0] is logged and sent to the caller as an error, and the call
    	    	// still returns true.
    	    	try {
					JSONObject options = args.getJSONObject(0);
					ns.openPrinter(callbackContext, options);
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				}
    	    	
    	        return true;
    	    }else if(action.equals("print")){
    	        try {
					JSONObject options = args.getJSONObject(0);
					ns.print(callbackContext, options);
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				}
    	        return true;
    	    }  else if(action.equals("closePrinter")){
				ns.closePrinter(callbackContext);
				
				return true;
    	    } else {
    	        // An unknown action gets an error callback and then the false return below.
    	        callbackContext.error("\"" + action + "\" is not a recognized action.");
    	    }
    	}
    	return false;
    	
    }
}
