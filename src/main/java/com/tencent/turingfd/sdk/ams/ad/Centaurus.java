package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Map;

/**
 * The SDK's store: text values under numeric keys in the SharedPreferences file Ara.PREFS_NAME.
 * The id lives under 101 to 111, request statistics under 2xx, limits under 4xx, uid data under
 * 5xx and the sid under 901 and 902.
 */
public class Centaurus {

    public static String read(Context context, String key) {
        return context.getSharedPreferences(Ara.PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putValues(Context context, Map<String, String> values) {
        write(context, values, true);
    }

    // commit=true writes at once, otherwise the write is applied in the background.
    private static void write(Context context, Map<String, String> values, boolean commit) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Ara.PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public void save(Context context, String key, String value, boolean commit) {
        write(context, Collections.singletonMap(key, value), commit);
    }

    public void saveAll(Context context, Map<String, String> values, boolean commit) {
        write(context, values, commit);
    }

    // statistics that are sent with the next request
    public void record(Context context, String key, String value) {
        save(context, key, value, false);
    }

    public long readLong(Context context, String key) {
        try {
            return Long.parseLong(read(context, key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public Auriga loadAuriga(Context context) {
        Auriga.Builder builder = new Auriga.Builder(0);
        builder.id = read(context, "101");
        builder.expireTime = readLong(context, "102");
        builder.aulgaId = read(context, "104");
        builder.aulgaHash = read(context, "105");
        builder.correlInfo = read(context, "106");
        builder.fileCacheKey = read(context, "110");
        builder.algorithms = new Cepheus(read(context, "111"));
        return new Auriga(builder);
    }

    // times of the recent requests, in ms, oldest first
    public RequestQueue loadRequestTimes(Context context, int capacity) {
        RequestQueue queue = new RequestQueue(capacity);
        for (String time : read(context, "402").split("_")) {
            try {
                queue.times.add(Long.valueOf(time));
            } catch (NumberFormatException ignore) {
            }
        }
        return queue;
    }

    public void setSidRefreshTime(Context context, long millis) {
        save(context, "902", "" + millis, true);
    }

    public void setUidState(Context context, long state) {
        save(context, "503", "" + state, true);
    }

    public void setFailCount(Context context, long count) {
        save(context, "401", "" + count, true);
    }
}
