package com.tencent.turingfd.sdk.ams.ad;

// an advertising id (code 0), or the code of why none was had
public class LeoMinor {
    public final int code;
    public final String value;

    public LeoMinor(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public static LeoMinor error(int code) {
        return new LeoMinor(code, "");
    }
}
