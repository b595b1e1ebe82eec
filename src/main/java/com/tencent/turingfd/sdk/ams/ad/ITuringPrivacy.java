/*
 * The host implements this to answer, through isAllowAndroidid, whether the Android ID may be
 * used.
 */
package com.tencent.turingfd.sdk.ams.ad;

public interface ITuringPrivacy {
    boolean isAllowAndroidid();
}
