package com.tencent.turingfd.sdk.ams.ad;

// system packages, left out of the foreign packages sent as "250"
public class Blacklist {
    public static final String[] PATTERNS = {"^android$", "^android\\.", "^com\\.android\\.", "^com\\.google\\.android\\."};
}
