package com.tencent.turingfd.sdk.ams.ad;

/**
 * Ids of the probes' hidden strings. Their text is not part of this source, so each id gives
 * empty text and the probes that use it find nothing.
 */
public class StringPool {
    /**
     * Ids are distinct, starting at 1.
     */
    public static final int SCAN_FILE_PATH = 1;
    public static final int SANDBOX_PACKAGE = 2;
    public static final int HOOK_CLASS = 3;
    public static final int USB_STATE_PATH = 4;
    public static final int PROBE_CLASS_1 = 5;
    public static final int PROBE_CLASS_2 = 6;
    public static final int PROBE_CLASS_3 = 7;
    public static final int PROBE_CLASS_4 = 8;
    public static final int PROBE_CLASS_5 = 9;
    public static final int PROBE_CLASS_6 = 10;
    public static final int TCP4_PATH = 11;
    public static final int TCP4_PATTERN = 12;
    public static final int TCP6_PATH = 13;

    /**
     * Every id answers empty text, so callers must cope with an empty path, class or pattern.
     */
    public static String get(int id) {
        return "";
    }
}
