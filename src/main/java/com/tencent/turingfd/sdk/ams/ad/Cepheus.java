package com.tencent.turingfd.sdk.ams.ad;

// the algorithms the server names for the id
public class Cepheus {
    public final String value;

    public Cepheus(String value) {
        this.value = value;
    }
}
