package com.tencent.turingfd.sdk.ams.ad;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.SparseArray;

import java.io.Closeable;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtil {

    // The application context, set by the host before the SDK starts. Guarded by this class.
    public static Context appContext;

    // another app's data or install folder: /data/data/<pkg>, /data/user/<n>/<pkg>, /data/app/<pkg>-...
    private static final Pattern FOREIGN_PATH = Pattern.compile("/data/(?:data|user/\\d+|app)/([a-zA-Z][\\w.]*)");

    public static int setBit(int value, boolean on, int bit) {
        return on ? value | (1 << bit) : value;
    }

    // What the native part fills: 0 its error code, 1 the request bytes, 2 custom info; a
    // decoded response has its fields under their own keys.
    public static int getErrorCode(SparseArray<Object> values) {
        Integer code = getValue(values, 0, Integer.class);
        return code == null ? 0 : code.intValue();
    }

    public static byte[] getData(SparseArray<Object> values) {
        byte[] data = getValue(values, 1, byte[].class);
        return data == null ? new byte[0] : data;
    }

    // null when the key is absent or holds another type
    public static <T> T getValue(SparseArray<Object> values, int key, Class<T> type) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    // MD5 of a certificate's encoding, in hex
    public static String certDigest(byte[] encoded) throws NoSuchAlgorithmException {
        return bytesToHex(MessageDigest.getInstance("MD5").digest(encoded));
    }

    public static void closeQuietly(Closeable closeable) {
        IoUtil.closeQuietly(closeable);
    }

    // XOR with the key repeated over the data
    public static byte[] decrypt(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    public static boolean hasNetworkPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }

    // the package of an apk file, null when it can't be read
    public static String getApkPackageName(Context context, String path) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return info == null ? null : info.packageName;
    }

    // the package of another app whose data or install path the line names, else null
    public static String parseForeignPackage(String line, String selfPackageName) {
        Matcher matcher = FOREIGN_PATH.matcher(line);
        while (matcher.find()) {
            if (!matcher.group(1).equals(selfPackageName)) {
                return matcher.group(1);
            }
        }
        return null;
    }

    // the process from /proc/<pid>/status; -1 is this process. null when it can't be read.
    public static ProcessInfo findProcess(int pid) {
        try {
            String status = new String(IoUtil.readFile("/proc/" + (pid == -1 ? "self" : "" + pid) + "/status"));
            ProcessInfo info = new ProcessInfo();
            for (String line : status.split("\n")) {
                String[] field = line.split(":", 2);
                if (field.length < 2) {
                    continue;
                }
                String value = field[1].trim();
                switch (field[0]) {
                    case "Name":
                        info.name = value;
                        break;
                    case "State":
                        info.state = value.split(" ")[0];
                        break;
                    case "Pid":
                        info.pid = Integer.parseInt(value);
                        break;
                    case "PPid":
                        info.parentPid = Integer.parseInt(value);
                        break;
                    case "Uid":
                        info.uid = Integer.parseInt(value.split("\\s+")[0]);
                        break;
                    default:
                        break;
                }
            }
            return info;
        } catch (Throwable e) {
            return null;
        }
    }

    public static List<ProcessInfo> listProcesses() {
        List<ProcessInfo> list = new ArrayList<>();
        File[] dirs = new File("/proc").listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.getName().matches("\\d+")) {
                    ProcessInfo info = findProcess(Integer.parseInt(dir.getName()));
                    if (info != null) {
                        list.add(info);
                    }
                }
            }
        }
        return list;
    }

    // an su binary on the device, or a build signed with test keys
    public static boolean isDeviceModified(Context context) {
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    // a debugger attached to this process
    public static boolean detectRisk(Context context) {
        return Debug.isDebuggerConnected();
    }
}
