/*
 * Unit tests for two device probes: finding another app's package in a path or memory-map line,
 * and reading a TCP table in the /proc/net format to report listening ports. The first test calls
 * the parsing helpers directly. The second writes a three-row table to a temp file and checks
 * which row is reported.
 */
package com.tencent.turingfd.sdk.ams.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ProbesTest {

    @Test
    public void foreignPackagesComeFromOtherAppsPaths() {
        // A path under another app's data or install folder yields that package; the caller's own
        // folder and system paths yield null.
        assertEquals("com.other", DeviceUtil.parseForeignPackage("7f00-7f10 r-xp 00 fd:01 9 /data/data/com.other/lib/a.so", "com.self"));
        assertEquals("com.other", DeviceUtil.parseForeignPackage("/data/app/com.other-1/base.apk", "com.self"));
        assertNull(DeviceUtil.parseForeignPackage("/data/user/0/com.self/files/a", "com.self"));
        assertNull(DeviceUtil.parseForeignPackage("/system/lib/libc.so", "com.self"));
        // Matches only when the package's data path sits nested inside another app's folder.
        assertTrue(PackageMatcher.matches("com.self", "/data/data/com.host/virtual/data/user/0/com.self/files"));
        assertFalse(PackageMatcher.matches("com.self", "/data/user/0/com.self/files"));
    }

    @Test
    public void portScanKeepsRootListeningPortsOnly() throws Exception {
        String address = "00000000000000000000000000000000";
        File table = File.createTempFile("tcp6", null);
        try (FileWriter writer = new FileWriter(table)) {
            writer.write("  sl  local_address remote_address st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n");
            // Port 1F90 (8080) listening (0A) as uid 0; port 0050 (80) listening as uid 10001;
            // port 01BB (443) connected (01) as uid 0. Only the first row is both listening and
            // root-owned.
            writer.write("   0: " + address + ":1F90 " + address + ":0000 0A 00000000:00000000 00:00000000 00000000     0        0 1 1\n");
            writer.write("   1: " + address + ":0050 " + address + ":0000 0A 00000000:00000000 00:00000000 00000000 10001        0 2 1\n");
            writer.write("   2: " + address + ":01BB " + address + ":C350 01 00000000:00000000 00:00000000 00000000     0        0 3 1\n");
        }
        String pattern = "(.{32}:.{3,4})\\s(.{32}:.{3,4})\\s(.{2})\\s.{8}:.{8}\\s.{2}:.{8}\\s.{8}\\s+(.{4,5})";
        assertEquals("v6:8080", NetworkTools.scanPorts(table.getPath(), pattern, "v6"));
        // An unreadable path gives an empty string rather than an exception.
        assertEquals("", NetworkTools.scanPorts(table.getPath() + ".missing", pattern, "v6"));
        table.delete();
    }
}
