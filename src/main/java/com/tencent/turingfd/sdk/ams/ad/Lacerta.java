package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's advertising-id services, by maker. The host registers the one of this device
 * under currentKey; the result of its last fetch is kept in cached.
 */
public class Lacerta {

    public static volatile LeoMinor cached;
    public static final Map<String, Entry> providers = new ConcurrentHashMap<>();
    public static final String currentKey = Build.MANUFACTURER;

    public interface Provider {
        LeoMinor fetch(Context context);
    }

    public static class Entry {
        // fetches made so far
        public int attempts;
        public final Provider provider;

        public Entry(Provider provider) {
            this.provider = provider;
        }
    }
}
