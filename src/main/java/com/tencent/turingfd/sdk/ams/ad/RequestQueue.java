package com.tencent.turingfd.sdk.ams.ad;

import java.util.LinkedList;

// times of recent requests in ms, oldest first, at most capacity of them
public class RequestQueue {
    public final LinkedList<Long> times = new LinkedList<>();
    /**
     * The list does not enforce capacity; whoever fills it must.
     */
    public final int capacity;

    public RequestQueue(int capacity) {
        this.capacity = capacity;
    }
}
