package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Parts of the dual-app (cloned app) detection. Each finding is sent as PREFIX + its tag: "a" the
 * data folder, "b" the mapped code, "c" the maker's clone feature, "e" the native check, "f" the
 * flags of all.
 */
public class CloneDetector {

    public static final String PREFIX = "dual_";
    public static final String PATH_TAG = "a";
    public static final String MAPS_TAG = "b";
    public static final String BRAND_TAG = "c";
    public static final String FLAGS_TAG = "f";

    // folders that hold the data folders of the device's primary user
    public static final String[] SYSTEM_PATTERNS = {"^/data/data/?$", "^/data/user/0/?$", "^/data/user_de/0/?$"};

    public static long costMillis;

    // the package's label, or its name when it has none that can be read
    public static String describe(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Throwable e) {
            return packageName;
        }
    }

    // This process runs in a secondary user, where makers put the second copy of an app.
    public static boolean isDualApp() {
        return android.os.Process.myUid() / 100000 != 0;
    }

    public static class Result {
        public final boolean detected;
        public final String info;

        public Result(boolean detected, String info) {
            this.detected = detected;
            this.info = info;
        }
    }
}
