package com.tencent.turingfd.sdk.ams.ad;

public class Ara {
    // SharedPreferences file of the SDK's store (Centaurus)
    public static final String PREFS_NAME = "turingfd_store";
}
