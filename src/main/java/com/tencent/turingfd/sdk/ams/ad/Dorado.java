package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class Dorado {

    public static final Dorado INSTANCE = new Dorado();

    // True when the once-a-day work (switch 17) is due: key 112 is unset or a day old.
    public boolean check(Context context, Centaurus store) {
        long last = store.readLong(context, "112");
        return last == 0L || Math.abs(System.currentTimeMillis() - last) >= TimeUnit.DAYS.toMillis(1);
    }
}
