package com.garbezo.cordova.plugin.exid;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson that turns a decoded card into the JSON sent back by NativeSupportExId.
 */
public class GsonHelper {
    public static final Gson customGson = new GsonBuilder().create();
}
