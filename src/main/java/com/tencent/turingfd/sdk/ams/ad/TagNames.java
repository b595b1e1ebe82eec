package com.tencent.turingfd.sdk.ams.ad;

// keys of the values the network and signature probes collect
public class TagNames {
    /**
     * The tags do not include PREFIX; it is a separate constant.
     */
    public static final String PREFIX = "tf_";
    public static final String SIGNATURE_TAG = "sig";
    public static final String ROUTE_TAG = "route";
    public static final String ADDRESS_TAG = "addr";
}
