package com.tencent.turingfd.sdk.ams.ad;

import java.util.LinkedHashSet;
import java.util.Set;

// classes probed for "271", in the order of their bits
public class ClassNames {
    public static final Set<String> NAMES = new LinkedHashSet<>();
}
