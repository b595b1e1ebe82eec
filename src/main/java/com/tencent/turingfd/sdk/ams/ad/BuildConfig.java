package com.tencent.turingfd.sdk.ams.ad;

public class BuildConfig {
    public static final int CHANNEL_ID = 105001;
}
