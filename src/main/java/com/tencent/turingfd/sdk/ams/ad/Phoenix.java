package com.tencent.turingfd.sdk.ams.ad;

public class Phoenix {
    public static final int MODE = 0;
    // at least this many ms between two sid refresh tries
    public static final long MIN_INTERVAL = 10 * 60 * 1000L;
}
