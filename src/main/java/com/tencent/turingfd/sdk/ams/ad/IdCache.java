package com.tencent.turingfd.sdk.ams.ad;

// device ids read once per process; null until read
public class IdCache {
    public static String imei;
    public static String androidId;
    public static String model;
}
