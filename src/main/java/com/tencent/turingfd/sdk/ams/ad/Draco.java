package com.tencent.turingfd.sdk.ams.ad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// process-wide debug values: "2" the last native failure, "3" the path of a debug file
public class Draco {
    private static final Draco INSTANCE = new Draco();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static Draco getInstance() {
        return INSTANCE;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }
}
