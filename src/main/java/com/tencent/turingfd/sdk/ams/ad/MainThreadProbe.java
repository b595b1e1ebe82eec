package com.tencent.turingfd.sdk.ams.ad;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Posted to the main looper: marks it responsive and wakes the waiting thread, unless that thread
 * has stopped waiting.
 */
public class MainThreadProbe implements Runnable {
    private final AtomicBoolean timedOut;
    private final AtomicReference<Boolean> responsive;
    private final Object monitor;

    public MainThreadProbe(AtomicBoolean timedOut, AtomicReference<Boolean> responsive, long postTime, Object monitor) {
        this.timedOut = timedOut;
        this.responsive = responsive;
        this.monitor = monitor;
    }

    @Override
    public void run() {
        if (timedOut.get()) {
            return;
        }
        responsive.set(Boolean.TRUE);
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }
}
