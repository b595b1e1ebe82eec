package com.tencent.turingfd.sdk.ams.ad;

public class Eridanus {
    // when the SDK's classes were loaded, in ms
    public static final long START_TIME = System.currentTimeMillis();
}
