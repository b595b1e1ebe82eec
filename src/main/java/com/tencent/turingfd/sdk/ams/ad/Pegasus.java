package com.tencent.turingfd.sdk.ams.ad;

/**
 * An attestation result. source is 100 for the local keystore and 200 for the remote service;
 * sid is the attestation content, version the remote service's version (-1 when local).
 */
public class Pegasus {
    public final int code;
    public final int source;
    public final long costMillis;
    public final String sid;
    public final int version;

    public Pegasus(int code, int source, long costMillis, String sid, int version) {
        this.code = code;
        this.source = source;
        this.costMillis = costMillis;
        this.sid = sid;
        this.version = version;
    }

    /**
     * Error results carry an empty sid, zero cost and version -1, from either source.
     */
    public static Pegasus localError(int code) {
        return new Pegasus(code, 100, 0L, "", -1);
    }

    public static Pegasus remoteError(int code) {
        return new Pegasus(code, 200, 0L, "", -1);
    }

    // for the "SOTR" debug field: source_code_cost_version
    @Override
    public String toString() {
        // Example: source 200, code 0, cost 35, version 3 gives "200_0_35_3".
        return source + "_" + code + "_" + costMillis + "_" + version;
    }
}
