package com.tencent.turingfd.sdk.ams.ad;

// one process, as /proc/<pid>/status describes it
public class ProcessInfo {
    public int pid;
    public int uid;
    /**
     * String fields start empty rather than null, and int fields start at 0.
     */
    public String state = "";
    public int parentPid;
    public String name = "";
}
