/*
 * Holds the version and time of the settings last delivered to the SDK, as
 * ComaBerenices.loadAndromeda fills it.
 */
package com.tencent.turingfd.sdk.ams.ad;

public class Andromeda {
    public String clientVersion;
    public long clientTime;
}
