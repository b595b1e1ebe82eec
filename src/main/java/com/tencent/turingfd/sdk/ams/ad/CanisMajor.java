package com.tencent.turingfd.sdk.ams.ad;

// a request body, or the code of why none could be built
public class CanisMajor {
    public final int code;
    public final byte[] data;

    public CanisMajor(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public static CanisMajor error(int code) {
        return new CanisMajor(code, new byte[0]);
    }
}
