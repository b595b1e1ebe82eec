package com.tencent.turingfd.sdk.ams.ad;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

// signatures that are not reported, by package
public class ExclusionMap {
    public static final Map<String, Set<String>> ENTRIES = Collections.emptyMap();
}
