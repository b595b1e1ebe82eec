package com.tencent.turingfd.sdk.ams.ad;

/**
 * 10 * 60 * 1000 = 600000 ms, or ten minutes.
 */
public class Phoenix {
    // at least this many ms between two sid refresh tries
    public static final long MIN_INTERVAL = 10 * 60 * 1000L;
}
