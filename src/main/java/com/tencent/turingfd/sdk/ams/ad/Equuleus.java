package com.tencent.turingfd.sdk.ams.ad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// time spent per probe, in ms, during one request build
public class Equuleus {
    public static final Map<Integer, Long> COSTS = new ConcurrentHashMap<>();

    public static void recordCost(int probe, long millis) {
        COSTS.put(probe, millis);
    }
}
