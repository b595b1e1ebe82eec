package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;

/**
 * Posted by getOrRequestId: requests an id, caches it, then clears `requesting` and wakes the
 * waiting threads, as message 2 of MessageHandler does.
 */
public class Canesatici implements Runnable {
    private final CanisMinor minor;
    private final Context context;
    private final boolean useCache;
    private final int pageType;

    public Canesatici(CanisMinor minor, Context context, boolean useCache, int pageType) {
        this.minor = minor;
        this.context = context;
        this.useCache = useCache;
        this.pageType = pageType;
    }

    @Override
    public void run() {
        Auriga result = minor.requestNewId(context, useCache, false, pageType);
        minor.cacheAuriga(result, false);
        synchronized (minor.requesting) {
            minor.requesting.set(Boolean.FALSE);
            minor.requesting.notifyAll();
        }
    }
}
