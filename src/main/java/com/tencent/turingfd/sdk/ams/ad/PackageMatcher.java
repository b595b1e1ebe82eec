package com.tencent.turingfd.sdk.ams.ad;

public class PackageMatcher {

    // The line names this app's package inside another app's folder, as an app run in a
    // virtual environment shows.
    public static boolean matches(String packageName, String line) {
        // contains is a cheap pre-check before the full parse.
        return line.contains(packageName) && DeviceUtil.parseForeignPackage(line, packageName) != null;
    }
}
