/*
 * Holds one named value of a report, as NetworkTools builds them.
 */
package com.tencent.turingfd.sdk.ams.ad;

public class KeyValue {
    public String key;
    public String value;
}
