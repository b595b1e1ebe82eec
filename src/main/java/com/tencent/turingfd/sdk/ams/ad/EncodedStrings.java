package com.tencent.turingfd.sdk.ams.ad;

/**
 * Ids of the attestation's hidden strings. Their text is not part of this source, so each id
 * gives empty text.
 */
public class EncodedStrings {
    public static final int PROVIDER_PREFIX = 1;
    public static final int REFLECT_CLASS = 2;
    public static final int REFLECT_METHOD = 3;
    public static final int ALIAS_SUFFIX = 4;
    public static final int KEY_PASSWORD = 5;
    public static final int SERVICE_ACTION = 6;
    public static final int SERVICE_PACKAGE = 7;

    public static String decode(int id) {
        return "";
    }
}
