package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Feature switches by id. An override set by the host's privacy settings wins over a switch, and
 * a feature with neither is on; 0 turns it off.
 */
public class Crux {

    public static final Crux INSTANCE = new Crux();

    public final Map<Integer, Integer> switches = new ConcurrentHashMap<>();
    public final Map<Integer, Integer> overrides = new ConcurrentHashMap<>();

    public boolean isEnabled(int id) {
        Integer value = overrides.get(id);
        if (value == null) {
            value = switches.get(id);
        }
        return value == null || value.intValue() != 0;
    }

    public void setSwitch(int id, int value) {
        switches.put(id, value);
    }

    // Delivered switch values are kept in ComaBerenices.CONFIG_FILE as "switch_<id>" = value.
    public void load(Context context) {
        Map<String, ?> values = context.getSharedPreferences(ComaBerenices.CONFIG_FILE, Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (entry.getKey().startsWith("switch_") && entry.getValue() instanceof Integer) {
                try {
                    switches.put(Integer.valueOf(entry.getKey().substring(7)), (Integer) entry.getValue());
                } catch (NumberFormatException ignore) {
                }
            }
        }
    }

    // True when an environment report is due: none was made yet, or the last one is a day old.
    public boolean report(Context context, int flag, String channelId, long lastReportMillis, String id, String model) {
        return lastReportMillis == 0L
                || Math.abs(System.currentTimeMillis() - lastReportMillis) >= TimeUnit.DAYS.toMillis(1);
    }
}
