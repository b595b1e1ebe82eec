package com.tencent.turingfd.sdk.ams.ad;

// a response body, or the code of why none came
public class Cassiopeia {
    public final int code;
    public final byte[] data;
    public final int serverCode;
    public final int subCode;

    public Cassiopeia(int code, byte[] data, int serverCode, int subCode) {
        this.code = code;
        this.data = data;
        this.serverCode = serverCode;
        this.subCode = subCode;
    }

    public static Cassiopeia error(int code) {
        return new Cassiopeia(code, new byte[0], 0, 0);
    }
}
