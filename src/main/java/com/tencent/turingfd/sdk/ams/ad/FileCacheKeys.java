package com.tencent.turingfd.sdk.ams.ad;

public class FileCacheKeys {
    // file, in the app's "turingfd" folder, holding the digest of the last reported package description
    public static final String FILE_NAME = "pkg_digest";
}
