package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;

public class GalacticCore {

    // the store key of the uid that made the last successful request
    public static final String KEY = "502";

    // Re-reads the store's file, so values written by another process of the app are seen.
    @SuppressWarnings("deprecation")
    public static void refresh(Context context, Centaurus store) {
        context.getSharedPreferences(Ara.PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }
}
