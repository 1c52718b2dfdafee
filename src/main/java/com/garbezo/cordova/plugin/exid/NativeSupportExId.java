/*
 * Cordova plugin that exposes one action, "decode", which turns a Base64 barcode payload into a
 * JSON object through EXIDHelper. Each call first fetches the shared helper without callbacks. If
 * the licence is not authenticated, the call answers with an error result. Decoding tries SADL
 * first, then ISO 18013, then Swazi ID, and sends the first non-null result as the OK result after
 * serializing it with GsonHelper.
 */
package com.garbezo.cordova.plugin.exid;

import android.util.Base64;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class NativeSupportExId extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        EXIDHelper exIDHelper = null;
        try {
            // On the first call this creates the helper, and its init launches the licence startup
            // activity with no callbacks attached.
            exIDHelper = EXIDHelper.getInstance(this.cordova.getActivity(), null);
        } catch (Exception ex) {
            Log.e("EXIDHelper",  "EXIDHelper error: " + ex.getMessage());
            exIDHelper = null;
        }

        try {
            if (exIDHelper == null || !exIDHelper.isActive()) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ExId not Active or Licensed"));
                return false;
            }

            if (action.equals("decode")) {
                String cardData =  args.getString(0);
                // Malformed Base64 throws an IllegalArgumentException, which the outer catch
                // reports through callbackContext.error.
                byte[] cardBytes = Base64.decode(cardData, Base64.DEFAULT);

                Object decodedCardInfo = exIDHelper.decodeSADLBarcode(cardBytes);

                // Order matters: the first decoder that returns non-null wins. Each decoder
                // returns null on its own exceptions, so a failure falls through to the next
                // format.
                if (decodedCardInfo == null) {
                    decodedCardInfo = exIDHelper.decodeBarcodeISO18013(cardBytes);
                    if (decodedCardInfo == null) {
                        decodedCardInfo = exIDHelper.decodeBarcodeSwaziIdInfo(cardBytes);
                    }
                }

                if (decodedCardInfo == null) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Could not identify or decode data"));
                    return false;
                }

                // The result goes through a Gson string and then a JSONObject so that PluginResult
                // carries a JSON object. If the result does not serialize to an object, a
                // JSONException is thrown and reported by the catch.
                String json = GsonHelper.customGson.toJson(decodedCardInfo);
                JSONObject object = new JSONObject(json);

                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, object));
                return false;
            }

            // Any action other than "decode" ends here.
            callbackContext.error("\"" + action + "\" is not a recognized action.");
        }
        catch(Exception ex)
        {
            callbackContext.error(ex.getMessage());
        }

        return false;
    }

}
