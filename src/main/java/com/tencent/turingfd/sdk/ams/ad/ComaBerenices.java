package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings delivered to the SDK, kept in their own SharedPreferences file.
 */
public class ComaBerenices {

    public static final ComaBerenices INSTANCE = new ComaBerenices();
    public static final String CONFIG_FILE = "turingfd_config";

    public static long getLong(Context context, String key, String file, long defaultValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    // the version and time of the delivered settings, null before any were delivered
    public Andromeda loadAndromeda(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
        if (!preferences.contains("client_version")) {
            return null;
        }
        Andromeda andromeda = new Andromeda();
        andromeda.clientVersion = preferences.getString("client_version", "");
        andromeda.clientTime = preferences.getLong("client_time", 0L);
        return andromeda;
    }
}
