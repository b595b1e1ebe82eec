/*
 * Obtains a device identifier from a remote service, keeps it in memory and in the Centaurus
 * store, and refreshes it when it expires. getOrRequestId is the entry point: it reads the cached
 * Auriga, classifies it with getCacheStatus, and then returns it, queues a background refresh on
 * the handler, or blocks on the requesting monitor until a result arrives. requestNewId applies
 * the no-network pause, the failure back-off and a request-count window, then calls fetchTuringId.
 * fetchTuringId gathers probe values through buildRequestParams, fillDeviceInfo and
 * fillNetworkInfo, sends them with sendRequest, and persists the decoded fields. config, store and
 * handler must be assigned before any request path runs, and Crux switches loaded by
 * prepareRequest decide which probes run.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.tencent.turingfd.sdk.ITuringNetworkInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public class CanisMinor {

    /**
     * Shared instance; all state below lives on it, so every caller sees the same cache and
     * request flag.
     */
    public static CanisMinor INSTANCE = new CanisMinor();
    /**
     * 30 minutes, that is 1,800,000 ms; in requestNewId a full queue of request times whose oldest
     * entry is younger than this blocks a new request.
     */
    public static long windowMillis = TimeUnit.MINUTES.toMillis(30L);
    // back-off bounds in seconds, indexed by the number of consecutive failures
    public static int[] retryDelays = {0, 15, 30, 90, 240, 360, 600, 1200, 2400, 3200, 4800, 7200};
    /**
     * Read by nearly every method without a null check; only getOrRequestId returns -10002 when it
     * is null.
     */
    public TuringConfig config;
    /**
     * Receives what=2 messages from scheduleMessage and Runnables posted by getOrRequestId; the
     * requests run on this handler's looper, not on the caller's thread.
     */
    public Handler handler;
    /**
     * Persistent key-value store behind the numeric keys; getCachedAuriga caches error code 1 when
     * it is null.
     */
    public Centaurus store;
    public boolean running = false;
    /**
     * Serializes threads in the blocking branch of getOrRequestId, so only one at a time re-reads
     * the cache and waits for a request.
     */
    public final Object lock = new Object();

    /**
     * In-memory copy of the last good result; null means it has not yet been loaded from the
     * store. Guarded by synchronizing on the reference object itself.
     */
    public final AtomicReference<Auriga> cachedResult = new AtomicReference<>(null);

    /**
     * TRUE while a background request is queued or running; the object is also the monitor that
     * getOrRequestId waits on and that MessageHandler notifies.
     */
    public final AtomicReference<Boolean> requesting = new AtomicReference<>(Boolean.FALSE);

    /**
     * Start-up sequence that blocks its thread for config.startDelayMillis, then prepares
     * switches, records resource overlay packages, refreshes the stored sid and, once the user
     * agreement holds, may start an id request.
     */
    public static void bootstrap(CanisMinor minor) {
        Context context;
        synchronized (DeviceUtil.class) {
            context = DeviceUtil.appContext;
        }
        GalacticCore.refresh(context, minor.store);
        try {
            // An interrupt only cuts the delay short; the remaining steps still run.
            Thread.sleep(minor.config.startDelayMillis);
        } catch (InterruptedException ignore) {
        }
        // Stays true unless a stored sid exists and its last refresh is younger than the
        // configured period.
        boolean needSidRefresh = true;
        // startRun=true reports the environment and enables the privacy-gated switches before
        // Crux.load, so the isEnabled checks below see the loaded switches.
        minor.prepareRequest(context, 1, true);
        if (Crux.INSTANCE.isEnabled(39)) {
            StringBuilder builder = new StringBuilder();
            try {
                // Each maps line ends with the path of the mapped file, if any.
                String data = new String(IoUtil.readFile("/proc/self/maps"));
                String[] lines = data.split("\n");
                HashSet<String> paths = new HashSet<>();
                for (String line : lines) {
                    // resource apks mapped into this process
                    String[] info = line.split(" +");
                    if (info.length >= 2) {
                        String contentStr = info[info.length - 1].trim();
                        String name = null;
                        try {
                            File file = new File(contentStr);
                            if (file.exists()) {
                                name = file.getName();
                            } else {
                                continue;
                            }
                        } catch (Throwable ignore) {
                        }
                        if (name == null) {
                            continue;
                        }
                        // Only files whose name contains "res" and ends with ".apk" pass; names
                        // with a fixed substring and the framework resource apk are excluded.
                        if (!name.contains("res")) {
                            continue;
                        }
                        if (!name.endsWith(".apk")) {
                            continue;
                        }
                        if (name.contains("mediatek")) {
                            continue;
                        }
                        if (TextUtils.equals("/system/framework/framework-res.apk", contentStr)) {
                            continue;
                        }
                        // The same file can appear on several maps lines; the set keeps each path
                        // once, so a package is appended only once.
                        if (paths.contains(contentStr)) {
                            continue;
                        }
                        paths.add(contentStr);
                        // A path whose package cannot be resolved is dropped; two generated
                        // overlay package names are skipped as well.
                        String packageName = DeviceUtil.getApkPackageName(context, contentStr);
                        if (packageName != null) {
                            if (TextUtils.equals(packageName, "android.auto_generated_rro__")) {
                                continue;
                            }
                            if (TextUtils.equals(packageName, "android.overlay")) {
                                continue;
                            }
                            // Names are joined with ':', for example "a.b:c.d".
                            if (builder.length() > 0) {
                                builder.append(":");
                            }
                            builder.append(packageName);
                        }
                    }
                }
            } catch (Throwable ignore) {
            }
            // The comma is always added, and the system Resources class name follows it only when
            // it differs from the framework class, e.g. "a.b:c.d," or "a.b,x.y.CustomResources".
            builder.append(",");
            String resourcesClass = Resources.getSystem().getClass().getName();
            if (!TextUtils.equals("android.content.res.Resources", resourcesClass)) {
                builder.append(resourcesClass);
            }
            String contentStr = builder.toString();
            // Removes pipe characters and all whitespace. The result is stored under "405" and
            // later sent as "239" by fillDeviceInfo.
            contentStr = contentStr.replaceAll("(\\|)|\\s*|\t|\r|\n", "");
            minor.store.save(context, "405", contentStr, true);
        }

        // The sid refresh needs both config.refreshSid and switch 45.
        if (minor.config.refreshSid) {
            Centaurus store = minor.store;
            if (Crux.INSTANCE.isEnabled(45)) {
                long lastRefresh = 0L;
                try {
                    // A missing or unparsable "902" leaves 0, so the elapsed time is huge and a
                    // refresh is attempted.
                    lastRefresh = Long.valueOf(Centaurus.read(context, "902"));
                } catch (Throwable ignore) {
                }
                // Inside Phoenix.MIN_INTERVAL nothing happens, not even a timestamp update. Since
                // the outer check requires elapsed ≥ MIN_INTERVAL, the skip below applies only
                // when MIN_INTERVAL ≤ elapsed < period.
                if (Math.abs(lastRefresh - System.currentTimeMillis()) >= Phoenix.MIN_INTERVAL) {
                    if (!TextUtils.isEmpty(Centaurus.read(context, "901"))) {
                        long elapsed = Math.abs(lastRefresh - System.currentTimeMillis());
                        // The period defaults to 3,600,000 ms (one hour). Example: a stored sid
                        // refreshed 20 minutes ago is kept without a new attestation.
                        if (elapsed < ComaBerenices.getLong(context, "sid_refresh_period", ComaBerenices.CONFIG_FILE, 3600000L)) {
                            needSidRefresh = false;
                        }
                    }
                    if (needSidRefresh) {
                        // The local attestation is tried first; a nonzero code falls back to the
                        // remote query, and only code 0 stores the sid under "901".
                        Pegasus pegasus = Sagittarius.attest();
                        if (pegasus.code != 0) {
                            pegasus = Sagittarius.queryRemoteAttestation(context);
                        }
                        if (pegasus.code == 0) {
                            String sid = pegasus.sid;
                            HashMap<String, String> map = new HashMap<>();
                            map.put("901", sid);
                            Centaurus.putValues(context, map);
                        }
                    }
                    // The refresh time is written whether or not a new sid was obtained, so the
                    // next attempt waits out the interval again.
                    store.setSidRefreshTime(context, System.currentTimeMillis());
                }
            }
        }
        TuringConfig config = minor.config;
        if (config.autoRequest) {
            AgreementListener listener = config.agreementListener;
            // A null listener falls back to the default one; without agreement no request is
            // started here.
            if ((listener == null ? TuringConfig.DEFAULT_AGREEMENT_LISTENER : listener).userAgreement()) {
                // sync=false means the blocking branch waits at most 10 s; pageType 0 marks this
                // start-up request.
                minor.getOrRequestId(minor.config.context, false, 0);
            }
        }
    }

    /**
     * Runs on the handler's looper. what=1 performs a synchronous lookup with page type 3; what=2
     * carries an Integer page type in obj, fetches a new id, caches it only if it succeeded, then
     * clears the request flag and wakes every waiter.
     */
    public class MessageHandler extends Handler {

        public Context context;

        public MessageHandler(Looper looper, Context ctx) {
            super(looper);
            context = ctx;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    getOrRequestId(context, true, 3);
                    break;
                case 2:
                    // obj is the Integer that scheduleMessage attached as the request type.
                    int pageType = (Integer) msg.obj;
                    Auriga result = requestNewId(context, true, false, pageType);
                    // force=false keeps the previous cached value when this request fails.
                    cacheAuriga(result, false);
                    // Clearing the flag under the monitor lets scheduleMessage queue again.
                    // notifyAll releases threads blocked in getOrRequestId; without it they would
                    // sleep until their timeout.
                    synchronized (requesting) {
                        requesting.set(Boolean.FALSE);
                        requesting.notifyAll();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds probe results to params under numeric keys. Each probe is gated by its own Crux switch
     * and swallows its exceptions, and several record their elapsed time with Equuleus.recordCost
     * so fetchTuringId can report them.
     */
    public final void fillDeviceInfo(Context context, HashMap<String, String> params) {
        Crux crux = Crux.INSTANCE;
        if (crux.isEnabled(39)) {
            // Sends the overlay package list that bootstrap saved under "405".
            params.put("239", Centaurus.read(context, "405"));
        }
        if (crux.isEnabled(100)) {
            long start = System.currentTimeMillis();
            HashSet<String> packageNames = new HashSet<>();
            try {
                // Each line of the pooled file is parsed for a package name other than this app's;
                // names matching any Blacklist pattern are removed afterwards.
                String path = StringPool.get(StringPool.SCAN_FILE_PATH);
                String[] lines = new String(IoUtil.readFile(path)).split("\\n");

                String selfPackageName = context.getPackageName();
                String matchResult;
                for (String line : lines) {
                    matchResult = DeviceUtil.parseForeignPackage(line, selfPackageName);
                    if (matchResult != null) {
                        packageNames.add(matchResult);
                    }
                }
            } catch (Throwable ignore) {
            }
            Set<String> filteredPackageNames = new HashSet<>();
            String[] rules = Blacklist.PATTERNS;
            for (String line : packageNames) {
                for (String rule : rules) {
                    // Patterns are compiled for every name; a name matching several patterns is
                    // still added to the set once.
                    if (Pattern.compile(rule).matcher(line).find()) {
                        filteredPackageNames.add(line);
                    }
                }
            }
            packageNames.removeAll(filteredPackageNames);

            String packageNamesInfo;
            if (packageNames.size() > 0) {
                StringBuilder builder = new StringBuilder();
                ArrayList<String> list = new ArrayList<>();
                list.addAll(packageNames);
                Iterator<String> iterator = list.iterator();
                int count = 0;
                // at most 8 names, joined by "_"
                while (iterator.hasNext()) {
                    count++;
                    builder.append(iterator.next());
                    if (count >= 8) {
                        break;
                    }
                    if (iterator.hasNext()) {
                        builder.append("_");
                    }
                }
                packageNamesInfo = builder.toString();
            } else {
                packageNamesInfo = "";
            }
            params.put("250", packageNamesInfo == null ? "" : packageNamesInfo);
            // Cost code 30 covers reading, parsing and filtering.
            Equuleus.recordCost(30, System.currentTimeMillis() - start);
        }
        if (crux.isEnabled(101)) {
            long start = System.currentTimeMillis();
            PackageManager packageManager = context.getPackageManager();
            boolean found;
            if (packageManager != null) {
                // Bit positions 0 to 3 are passed to DeviceUtil.setBit, and the combined value is
                // reduced to "1" when positive, otherwise "0".
                String sandboxPackage = StringPool.get(StringPool.SANDBOX_PACKAGE);
                try {
                    // Any failure, including a missing package, counts as not found.
                    packageManager.getPackageInfo(sandboxPackage, PackageManager.GET_META_DATA);
                    found = true;
                } catch (Throwable ignore) {
                    found = false;
                }
            } else {
                found = false;
            }
            int value = DeviceUtil.setBit(0, found, 0);

            found = false;
            try {
                String path = StringPool.get(StringPool.SCAN_FILE_PATH);
                String content = new String(IoUtil.readFile(path));
                if (!TextUtils.isEmpty(content)) {
                    String[] lines = content.split("\\n");
                    if (lines != null && lines.length != 0) {
                        String packageName = context.getPackageName();
                        for (String line : lines) {
                            // Bit 1 is set when any line of the pooled file matches this app's
                            // package.
                            if (PackageMatcher.matches(packageName, line)) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable ignore) {
            }

            value = DeviceUtil.setBit(value, found, 1);

            // checks whether the main looper runs a posted task within the wait time
            Object monitor = new Object();
            AtomicReference<Boolean> responsive = new AtomicReference<>();
            AtomicBoolean timedOut = new AtomicBoolean(false);
            responsive.set(Boolean.FALSE);
            Handler mainHandler = new Handler(context.getMainLooper());
            long postTime = System.currentTimeMillis();
            // The probe receives the timedOut flag, the result holder, the post time and the
            // monitor.
            mainHandler.post(new MainThreadProbe(timedOut, responsive, postTime, monitor));
            synchronized (monitor) {
                try {
                    // Waits at most 100 ms. When called on the main thread itself, the posted task
                    // cannot run during this wait, so it lasts the full 100 ms.
                    monitor.wait(100L);
                } catch (InterruptedException ignore) {
                }
            }
            // Set after the wait so a probe that runs later can tell it arrived too late. Bit 2
            // takes whatever responsive holds, FALSE unless the probe changed it.
            timedOut.set(true);
            value = DeviceUtil.setBit(value, responsive.get().booleanValue(), 2);

            found = false;
            try {
                String path = StringPool.get(StringPool.HOOK_CLASS);
                // Bit 3 is set only if the system class loader can load the pooled class name.
                ClassLoader.getSystemClassLoader().loadClass(path);
                found = true;
            } catch (Throwable ignore) {
            }

            value = DeviceUtil.setBit(value, found, 3);

            params.put("251", value > 0 ? "1" : "0");
            Equuleus.recordCost(31, System.currentTimeMillis() - start);
        }
        if (crux.isEnabled(102)) {
            // The secure setting defaults to 0, so a missing entry reports "0".
            boolean ret = Settings.Secure.getInt(context.getContentResolver(), "mock_location", 0) != 0;
            params.put("252", ret ? "1" : "0");
        }

        if (crux.isEnabled(103)) {
            int value = 0;

            // Only below API 24; on newer releases and for unreadable or unknown states the value
            // stays 0.
            if (Build.VERSION.SDK_INT < 24) {
                String openstr = StringPool.get(StringPool.USB_STATE_PATH);
                File adbPath = new File(openstr);
                BufferedReader buffer = null;

                String ret = "";
                try {
                    buffer = new BufferedReader(new FileReader(adbPath));
                    ret = buffer.readLine();
                } catch (Throwable ignore) {
                } finally {
                    if (buffer != null) {
                        IoUtil.closeQuietly(buffer);
                    }
                }
                // "CONFIGURED" with adb_enabled > 0 gives 1 and without it 3; "DISCONNECTED" gives
                // 2; "CONNECTED" gives 3.
                if (!TextUtils.isEmpty(ret)) {
                    if ("CONFIGURED".equals(ret)) {
                        boolean ok = false;
                        try {
                            ok = Settings.Secure.getInt(context.getContentResolver(), "adb_enabled", 0) > 0;
                        } catch (Throwable ignore) {
                        }
                        if (ok) {
                            value = 1;
                        } else {
                            value = 3;
                        }
                    } else if ("DISCONNECTED".equals(ret)) {
                        value = 2;
                    } else if ("CONNECTED".equals(ret)) {
                        value = 3;
                    }
                }
            }

            params.put("253", "" + value);
        }

        if (crux.isEnabled(104)) {
            int value = 2;
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            Intent intent = null;
            try {
                // registerReceiver with a null receiver returns the last sticky battery broadcast
                // without registering anything.
                intent = context.registerReceiver(null, filter);
            } catch (Throwable ignore) {
            }
            // Result: 0 when no intent or charging from a source other than USB or AC, 1 when not
            // charging, 2 when charging from AC (the initial value), 3 when charging from USB.
            if (intent != null) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL);
                if (!isCharging) {
                    value = 1;
                } else {
                    int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
                        value = 3;
                    } else if (chargePlug != BatteryManager.BATTERY_PLUGGED_AC) {
                        value = 0;
                    }
                }
            } else {
                value = 0;
            }
            params.put("254", "" + value);
        }
        if (crux.isEnabled(105)) {
            int value = -1;
            Intent intent = null;
            try {
                intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            } catch (Throwable ignore) {
            }
            if (intent != null &&
                    TextUtils.equals(intent.getAction(), Intent.ACTION_BATTERY_CHANGED)) {
                try {
                    int levelCur = intent.getIntExtra("level", 0);
                    int levelTotal = intent.getIntExtra("scale", 100);
                    if (levelTotal != 0) {
                        // Percentage with integer division, clamped to 0..100. Example: level 45,
                        // scale 50 gives 90. It stays -1 when there is no intent, the scale is 0,
                        // or reading fails.
                        value = levelCur * 100 / levelTotal;
                        if (value < 0)
                            value = 0;
                        if (value > 100)
                            value = 100;
                    }
                } catch (Throwable ignore) {
                }
            }
            params.put("255", "" + value);
        }
        if (crux.isEnabled(106)) {
            long start = System.currentTimeMillis();
            List<KeyValue> list = NetworkTools.collect();
            String result = "";
            // Takes the value of the first collected entry whose key contains ROUTE_TAG, or "" if
            // none matches.
            for (KeyValue keyValue : list) {
                if (keyValue.key.contains(TagNames.ROUTE_TAG)) {
                    result = keyValue.value;
                    break;
                }
            }
            params.put("256", result == null ? "" : result);
            Equuleus.recordCost(32, System.currentTimeMillis() - start);
        }

        if (crux.isEnabled(107)) {
            String value = "";
            Map<String, Set<String>> exclusionList = ExclusionMap.ENTRIES;
            List<KeyValue> list = new ArrayList<>();
            String packageName = context.getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                String signatureMd5 = "";
                ByteArrayInputStream inputStream = null;
                try {
                    PackageManager pm = context.getPackageManager();

                    //获取应用的签名
                    PackageInfo packageInfo = pm.getPackageInfo(pm.getPackagesForUid(context.getPackageManager().getApplicationInfo(packageName, 0).uid)[0], PackageManager.GET_SIGNATURES);
                    Signature sig = packageInfo.signatures[0];

                    inputStream = new ByteArrayInputStream(sig.toByteArray());

                    //获取签名证书对象
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    X509Certificate x509Cert = (X509Certificate) certificateFactory.generateCertificate(inputStream);

                    // On any failure the digest stays "" and the value becomes "pkg_" with nothing
                    // after the separator.
                    signatureMd5 = DeviceUtil.certDigest(x509Cert.getEncoded());
                } catch (Throwable ex) {
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Throwable ex) {
                    }
                }

                KeyValue keyValue = new KeyValue();
                keyValue.key = TagNames.PREFIX + TagNames.SIGNATURE_TAG;
                keyValue.value = packageName + "_" + signatureMd5;

                list.add(keyValue);
            }

            // The list holds at most one entry, so "257" is "package_digest" or "".
            if (list.size() != 0) {
                value = list.get(0).value;
            }
            params.put("257", value == null ? "" : value);
        }

        if (crux.isEnabled(113)) {
            long start = System.currentTimeMillis();

            int ret = 0;
            try {
                Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
                if (netInterfaces != null) {
                    List<NetworkInterface> netInterfaceList = Collections.list(netInterfaces);
                    for (NetworkInterface netInterface : netInterfaceList) {
                        // Only interfaces that are up and have at least one address count.
                        // matches() needs the whole name, so "tun0" qualifies but "tun" or "tunx"
                        // do not.
                        if (netInterface.isUp() && netInterface.getInterfaceAddresses().size() != 0) {
                            if (netInterface.getName().matches("tun\\d+")) {
                                ret = 1;
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable ignore) {
                // Any exception during enumeration reports "0".
                ret = 0;
            }

            params.put("258", ret == 1 ? "1" : "0");

            Equuleus.recordCost(40, System.currentTimeMillis() - start);
        }

        if (crux.isEnabled(114)) {
            long start = System.currentTimeMillis();
            boolean ret = false;
            try {
                // A throwing check counts as no risk.
                ret = DeviceUtil.detectRisk(context);
            } catch (Throwable ignore) {
            }
            params.put("259", ret ? "1" : "0");

            Equuleus.recordCost(41, System.currentTimeMillis() - start);
        }

        if (crux.isEnabled(44)) {
            long ts = System.currentTimeMillis();
            StringBuilder builder = new StringBuilder();

            int pid = android.os.Process.myPid();
            // The parent pid must be nonzero and different from this process's pid; otherwise
            // "240" is sent as "".
            ProcessInfo pinfo = DeviceUtil.findProcess(-1);
            if (pinfo != null && pinfo.parentPid != 0 && pinfo.parentPid != pid) {
                int parentPid = pinfo.parentPid;
                builder.append(pid);
                builder.append(",");
                builder.append(pinfo.uid);
                builder.append(",");
                builder.append(pinfo.state);
                builder.append(",");
                builder.append(parentPid);
                builder.append(",");
                List<ProcessInfo> infoList = DeviceUtil.listProcesses();
                // The parent's name is appended only if the process list contains it. Without a
                // match the value ends in a comma, e.g. "pid,uid,state,ppid,".
                for (ProcessInfo pi : infoList) {
                    if (pi.pid == parentPid) {
                        builder.append(pi.name);
                        break;
                    }
                }
            }
            params.put("240", builder.toString());
            Equuleus.recordCost(42, System.currentTimeMillis() - ts);
        }
    }

    /**
     * Performs one request: prepares switches, builds and packs parameters, sends them, maps every
     * failure to a negative code, and on success stores the id fields and their ttl for
     * getCacheStatus. Timing and size records written here are echoed in the next request by
     * fillNetworkInfo.
     */
    public final Auriga fetchTuringId(Context context, boolean force, int pageType) {
        // force doubles as startRun, so environment reporting and the privacy-gated switches
        // depend on it.
        long prepareCost = prepareRequest(context, 1, force);
        long obtainStart = System.currentTimeMillis();
        long buildReqTS = System.currentTimeMillis();

        CanisMajor req;
        // Once the counter "301" in the Ara preferences reaches 10, no parameters are built and
        // -10005 is returned.
        if (context.getSharedPreferences(Ara.PREFS_NAME, Context.MODE_PRIVATE).getInt("301", 0) >= 10) {
            req = CanisMajor.error(-10005);
        } else {

            // Cleared first so that "205" reports only the costs recorded while building this
            // request.
            Equuleus.COSTS.clear();

            HashMap<String, String> params = buildRequestParams(context, force, 1, true, pageType);

            SparseArray<Object> encoded;
            try {
                // Any throwable is saved under Draco key "2" as a stack trace and ends the request
                // with -10006.
                encoded = TNative$aa.a(new SparseArray<>(), context, params, 1);
            } catch (Throwable ex) {
                Draco.getInstance().put("2", Log.getStackTraceString(ex));

                req = CanisMajor.error(-10006);
                return Auriga.error(req.code);
            }

            long buildCost = System.currentTimeMillis() - buildReqTS;
            // Stored as "ms_force", e.g. a 35 ms build with force true gives "35_1".
            store.record(context, "201", buildCost + "_" + (force ? 1 : 0));

            int errCode = DeviceUtil.getErrorCode(encoded);
            byte[] reqData = DeviceUtil.getData(encoded);

            String backInfo = "";
            String customInfo = DeviceUtil.getValue(encoded, 2, String.class);
            if (customInfo == null) {
                customInfo = "";
            }
            backInfo += customInfo;

            StringBuilder costInfo = new StringBuilder();
            for (Integer subCode : Equuleus.COSTS.keySet()) {
                // Each recorded cost adds ",code_ms". Example: custom info "abc" with costs
                // {30:12, 8:4} gives "abc,30_12,8_4", in key-set order.
                costInfo.append(",").append(subCode.intValue()).append("_").append(Equuleus.COSTS.get(subCode));
            }
            backInfo += costInfo.toString();
            store.record(context, "205", backInfo);

            long reqSize = reqData.length;
            // Packed size in bytes, e.g. "2048_1".
            store.record(context, "203", reqSize + "_" + (force ? 1 : 0));

            // A nonzero code from the packed result wins; an empty payload becomes -10003.
            if (errCode != 0) {
                req = CanisMajor.error(errCode);
            } else if (reqData.length == 0) {
                req = CanisMajor.error(-10003);
            } else {
                req = new CanisMajor(0, reqData);
            }
        }

        long obtainCost = System.currentTimeMillis() - obtainStart;

        if (req.code != 0) {
            return Auriga.error(req.code);
        }

        long sendTimeStart = System.currentTimeMillis();

        Cassiopeia resp = sendRequest(1, req.data);

        // Wi-Fi gives 0, mobile with a proxy 2, mobile without 1, other or disconnected -1. An
        // exception mentioning ACCESS_NETWORK_STATE gives 0 and any other gives -1;
        // fillNetworkInfo uses a different mapping.
        int netType = -1;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null
                    && (info.getState() == NetworkInfo.State.CONNECTING || info.getState() == NetworkInfo.State.CONNECTED)) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = 0;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (Proxy.getDefaultHost() != null || Proxy.getHost(context) != null) {
                        netType = 2;
                    } else {
                        netType = 1;
                    }
                }
            }
        } catch (Throwable ex) {
            String msg = ex.getMessage();
            if (msg != null && msg.contains("ACCESS_NETWORK_STATE")) {
                //no permission
                netType = 0;
            } else {
                netType = -1;
            }
        }

        // Covers both the send and the network-type lookup.
        long sendCost = System.currentTimeMillis() - sendTimeStart;

        // Fields: netType_send_prepare_force_bytes_obtain_total, e.g. "0_120_15_1_2048_40_175".
        String value = netType + "_" + sendCost + "_" + prepareCost + "_" + (force ? 1 : 0) + "_" + req.data.length + "_" + obtainCost + "_" + (System.currentTimeMillis() - obtainStart);

        store.record(context, "202", value);

        // A transport error is returned with empty ids and no decoding.
        if (resp.code != 0) {
            return new Auriga(resp.code, Auriga.EMPTY, 0, 0);
        }

        byte[] respData = resp.data;
        SparseArray<Object> decoded;
        try {
            decoded = TNative$aa.b(new SparseArray<>(), respData, 1);
        } catch (Throwable ignore) {
            // Decoding failure gives -10007.
            return Auriga.error(-10007);
        }
        int respErrCode = DeviceUtil.getErrorCode(decoded);

        Auriga auriga;
        if (respErrCode != 0) {
            auriga = Auriga.error(respErrCode);
        } else {
            Integer ret = DeviceUtil.getValue(decoded, 102, Integer.class);
            // A missing result code gives -30000. A negative code r gives r - 30000, e.g. -5
            // becomes -30005.
            if (ret == null) {
                auriga = Auriga.error(-30000);
            } else if (ret.intValue() < 0) {
                auriga = Auriga.error(ret.intValue() - 30000);
            } else {
                String id = DeviceUtil.getValue(decoded, 101, String.class);
                if (id == null) {
                    id = "";
                }
                // A non-negative code with no id gives r - 10010, e.g. 0 becomes -10010.
                if (TextUtils.isEmpty(id)) {
                    auriga = Auriga.error(ret.intValue() - 10010);
                } else {
                    String aulgaId = DeviceUtil.getValue(decoded, 104, String.class);
                    if (aulgaId == null) {
                        aulgaId = "";
                    }
                    String aulgaHash = DeviceUtil.getValue(decoded, 105, String.class);
                    if (aulgaHash == null) {
                        aulgaHash = "";
                    }
                    String correlInfo = DeviceUtil.getValue(decoded, 106, String.class);
                    if (correlInfo == null) {
                        correlInfo = "";
                    }
                    Integer ttl = DeviceUtil.getValue(decoded, 107, Integer.class);
                    String resId = DeviceUtil.getValue(decoded, 108, String.class);
                    if (resId == null) {
                        resId = "";
                    }
                    String aulga = DeviceUtil.getValue(decoded, 150, String.class);
                    if (aulga == null) {
                        aulga = "";
                    }
                    // The ttl has a floor of 3600 seconds: 600 or a missing value become 3600,
                    // while 7200 is kept.
                    if (ttl == null || ttl.intValue() < 3600) {
                        ttl = 3600;
                    }
                    // Expiry is in seconds since the epoch, e.g. now 1,000,000 s with ttl 3600
                    // gives 1,003,600.
                    long expireAt = System.currentTimeMillis() / 1000L + ttl.intValue();
                    Auriga.Builder builder = new Auriga.Builder(0);
                    builder.expireTime = expireAt;
                    builder.id = id;
                    builder.aulgaId = aulgaId;
                    builder.aulgaHash = aulgaHash;
                    builder.correlInfo = correlInfo;
                    builder.fileCacheKey = resId;
                    builder.algorithms = new Cepheus(aulga);
                    auriga = new Auriga(builder);

                    // Keys 101 and 102 are always written; 104, 105, 106, 110 and 111 only when
                    // non-empty.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("101", auriga.id);
                    map.put("102", "" + auriga.expireTime);
                    if (!TextUtils.isEmpty(auriga.aulgaId)) {
                        map.put("104", auriga.aulgaId);
                    }
                    if (!TextUtils.isEmpty(auriga.aulgaHash)) {
                        map.put("105", auriga.aulgaHash);
                    }
                    if (!TextUtils.isEmpty(auriga.correlInfo)) {
                        map.put("106", auriga.correlInfo);
                    }
                    if (!TextUtils.isEmpty(auriga.fileCacheKey)) {
                        map.put("110", auriga.fileCacheKey);
                    }
                    Cepheus algorithms = auriga.algorithms;
                    if (algorithms != null && !TextUtils.isEmpty(algorithms.value)) {
                        map.put("111", algorithms.value);
                    }
                    store.saveAll(context, map, true);
                    long ttlSeconds = ttl.intValue();
                    // getCacheStatus compares the ttl "107" against the fetch time "108", both in
                    // seconds.
                    store.save(context, "107", "" + ttlSeconds, true);
                    store.save(context, "108", "" + System.currentTimeMillis() / 1000L, true);
                }
            }
        }
        return auriga;
    }

    /**
     * Loads the stored result once and caches it, even an error. With no store, error 1 is cached
     * and returned until cacheAuriga replaces it.
     */
    public final Auriga getCachedAuriga(Context context) {
        Auriga auriga;
        synchronized (cachedResult) {
            auriga = cachedResult.get();
            if (auriga == null) {
                auriga = store != null ? store.loadAuriga(context) : Auriga.error(1);
                cachedResult.set(auriga);
            }
        }
        return auriga;
    }

    /**
     * Null is ignored, and a failed result replaces the cache only with force; the shown callers
     * pass false, so an error cannot overwrite a good cached value.
     */
    public final void cacheAuriga(Auriga result, boolean force) {
        synchronized (cachedResult) {
            if (result != null) {
                if (force || result.errorCode == 0) {
                    cachedResult.set(result);
                }
            }
        }
    }

    public final void scheduleRefresh() {
        // Request type 3 is sent with no delay and arrives in MessageHandler as the page type.
        scheduleMessage(3, 0L);
    }

    /**
     * Does nothing while a request is pending; otherwise it sets the flag and sends what=2.
     * MessageHandler clears the flag after the request, so at most one queued refresh exists at a
     * time.
     */
    public final void scheduleMessage(int requestType, long delay) {
        synchronized (requesting) {
            if (requesting.get().booleanValue()) {
                return;
            }
            requesting.set(Boolean.TRUE);
            Message msg = Message.obtain(handler, 2, Integer.valueOf(requestType));
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Returns a usable result or an error code according to the cache status, starting or waiting
     * for a refresh as needed.
     */
    public final Auriga getOrRequestId(Context context, boolean sync, int pageType) {
        Auriga auriga = getCachedAuriga(context);

        if (config == null) {
            return Auriga.error(-10002);
        }

        int cacheStatus = getCacheStatus(auriga);
        // Status 1 returns the valid cached id without any request.
        if (cacheStatus == 1) {
            return auriga;
        } else if (cacheStatus == 2) {
            // The main thread never blocks here; it queues a refresh and gets -10008 at once.
            if (Looper.myLooper() == Looper.getMainLooper()) {

                scheduleRefresh();

                return Auriga.error(-10008);
            }
            Auriga old = auriga;
            synchronized (lock) {
                // Another thread may have refreshed the cache while this one waited for the lock;
                // a new valid value is returned without a second request.
                auriga = getCachedAuriga(context);

                if (auriga == old || getCacheStatus(auriga) != 1) {
                    synchronized (requesting) {
                        if (!requesting.get().booleanValue()) {
                            requesting.set(Boolean.TRUE);
                            // A request starts only if none is already in flight; otherwise this
                            // thread just waits for the current one.
                            handler.post(new Canesatici(this, context, false, pageType));
                        }
                        try {
                            // sync waits up to config.syncTimeoutMillis, otherwise 10 s.
                            long timeOut = sync ? config.syncTimeoutMillis : 10000L;
                            // wait releases the monitor so MessageHandler can clear the flag and
                            // notify; a timeout also ends it without a notify.
                            requesting.wait(timeOut);
                        } catch (InterruptedException ignore) {
                        }
                    }

                    auriga = getCachedAuriga(context);

                    // The same object means no new result was cached, either from a timeout or
                    // because a failed result is never cached; that case returns -10004.
                    if (auriga == old) {
                        auriga = Auriga.error(-10004);
                    }
                }
            }
            if (auriga.errorCode == 0) {
                // After a successful blocking lookup, a type-4 request is queued with a 3000 ms
                // delay, unless one is already pending.
                scheduleMessage(4, 3000L);
            }
            return auriga;
        } else if (cacheStatus == 3) {
            // An expired id is still returned as is, while a refresh is queued in the background.
            scheduleRefresh();
        }

        return auriga;
    }

    // 1: cached id is valid, 2: a request is required, 3: cached id has expired
    public final int getCacheStatus(Auriga auriga) {
        // forceRequest makes every lookup require a request.
        if (config.forceRequest) {
            return 2;
        }
        if (auriga.errorCode == 0 && !TextUtils.isEmpty(auriga.id)) {
            long ts = System.currentTimeMillis() / 1000L;
            // Expired once the current second reaches expireTime.
            if (ts >= auriga.expireTime) {
                return 3;
            }
            Context ctx;
            synchronized (DeviceUtil.class) {
                ctx = DeviceUtil.appContext;
            }
            String ttlText = Centaurus.read(ctx, "107");
            long ttl = 0L;
            try {
                // A missing or unparsable ttl leaves 0, and since the difference is never below 0,
                // status 3 follows.
                ttl = Long.valueOf(ttlText);
            } catch (Throwable ignore) {
            }
            Context ctx1;
            synchronized (DeviceUtil.class) {
                ctx1 = DeviceUtil.appContext;
            }
            long lastUpdateAt = store.readLong(ctx1, "108");
            // Example: fetched at 1000 s with ttl 3600, now 4000 gives 3000 < 3600, so 1; at 4700
            // it gives 3. abs also expires the id when the clock moves back by the ttl.
            if (Math.abs(ts - lastUpdateAt) >= ttl) {
                return 3;
            }
            return 1;
        }
        return 2;
    }

    /**
     * Applies permission and rate limits, logs the attempt, reports the package description when
     * it changed, fetches an id, then updates the no-network pause, failure count, uid and result
     * records.
     */
    public final Auriga requestNewId(Context context, boolean useCache, boolean ignoreLimit, int pageType) {
        if (!DeviceUtil.hasNetworkPermission(context)) {
            return Auriga.error(-10012);
        }

        if (!this.config.forceRequest) {
            Context ctx;
            synchronized (DeviceUtil.class) {
                ctx = DeviceUtil.appContext;
            }
            long now = System.currentTimeMillis() / 1000L;
            // "109" holds the time of the last -30015 result in ms; within an hour of it every
            // request is refused with -10011. A cleared value of 0 always passes.
            long lastNoNetworkTimeStamp = store.readLong(ctx, "109") / 1000L;

            boolean allowed;
            boolean needCheck = Math.abs(now - lastNoNetworkTimeStamp) > 3600L;

            if (needCheck) {
                Context ctx1;
                synchronized (DeviceUtil.class) {
                    ctx1 = DeviceUtil.appContext;
                }
                // The request-time queue holds up to 30 entries; an empty queue allows the
                // request.
                RequestQueue requestTimes = store.loadRequestTimes(ctx1, 30);
                if (requestTimes.times.size() != 0) {
                    Context ctx2;
                    synchronized (DeviceUtil.class) {
                        ctx2 = DeviceUtil.appContext;
                    }
                    String countText = Centaurus.read(ctx2, "401");
                    long count;
                    try {
                        count = Long.valueOf(countText);
                    } catch (Throwable ignore) {
                        count = 0L;
                    }
                    boolean ok;
                    // The back-off uses the consecutive failure count "401"; with no failures it
                    // is skipped.
                    if (count > 0L) {
                        long lastUpdateTs = requestTimes.times.getLast();
                        long elapsedMillis = Math.abs(System.currentTimeMillis() - lastUpdateTs);

                        int index;
                        // Example: count 3 uses retryDelays[2..3], a random wait of 30 to 90 s;
                        // counts of 11 or more use 4800 to 7200 s.
                        if (count < retryDelays.length) {
                            index = (int) count;
                        } else {
                            index = retryDelays.length - 1;
                        }

                        if (index >= 1) {
                            int minDelay = retryDelays[index - 1];
                            int maxDelay = retryDelays[index];
                            // The shown table is strictly increasing, so this check does not
                            // trigger with it.
                            if (minDelay >= maxDelay) {
                                throw new IllegalArgumentException("");
                            }
                            // nextInt(max - min + 1) + min gives an inclusive range.
                            int randWaitTimeSeconds = new Random().nextInt(maxDelay - minDelay + 1) + minDelay;
                            long waitMillis = TimeUnit.SECONDS.toMillis(randWaitTimeSeconds);

                            ok = elapsedMillis > waitMillis;
                        } else {
                            ok = true;
                        }
                    } else {
                        ok = true;
                    }
                    if (!ok) {
                        // ignoreLimit only bypasses the back-off; the window check below does not
                        // apply in that case.
                        allowed = ignoreLimit;
                    } else {
                        Long time = requestTimes.times.getFirst();
                        // A full queue whose oldest entry is under 30 minutes old refuses the
                        // request, even after the back-off has passed.
                        if (requestTimes.times.size() >= requestTimes.capacity
                                && Math.abs(System.currentTimeMillis() - time.longValue()) < windowMillis) {
                            allowed = false;
                        } else {
                            allowed = true;
                        }
                    }
                } else {
                    allowed = true;
                }
            } else {
                allowed = false;
            }

            if (!allowed) {
                return Auriga.error(-10011);
            }
        }

        {
            // record this request time
            Context ctx;
            synchronized (DeviceUtil.class) {
                ctx = DeviceUtil.appContext;
            }
            // Logged before the network call, so every attempt counts toward the window whatever
            // its outcome; this also runs under forceRequest.
            RequestQueue requestTimes = store.loadRequestTimes(ctx, 30);
            long now = System.currentTimeMillis();
            // At capacity the head, the oldest time, is removed before the new time is added.
            if (requestTimes.times.size() >= requestTimes.capacity) {
                requestTimes.times.poll();
            }
            requestTimes.times.offer(now);
            synchronized (DeviceUtil.class) {
                ctx = DeviceUtil.appContext;
            }
            // Saved as '_'-joined millisecond times, e.g. "t1_t2_t3", under "402".
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < requestTimes.times.size(); ++i) {
                builder.append(requestTimes.times.get(i));
                if (i != requestTimes.times.size() - 1) {
                    builder.append("_");
                }
            }
            store.save(ctx, "402", builder.toString(), true);
        }

        // package description, reported only when its digest differs from the cached one
        String debugInfo = "";
        // Builds
        // "length:cert:package:versionName:versionCode:firstInstall:lastUpdate:flags:lastModifiedSec"
        // for this app, compares its digest with the one kept in a private file, and reports the
        // text only when they differ.
        synchronized (FileCacheKeys.class) {
            String cacheFileName = FileCacheKeys.FILE_NAME;
            String packageInfoText = null;
            String packageName = context.getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo;
                try {
                    packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                } catch (Throwable ignore) {
                    packageInfo = null;
                }
                if (packageInfo != null) {
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    if (applicationInfo != null && applicationInfo.sourceDir != null) {
                        String sourceDir = applicationInfo.sourceDir;
                        File apkFile = new File(sourceDir);
                        int flags = applicationInfo.flags;
                        long length;
                        try {
                            // Only an exception gives -1 here; a missing file does not throw.
                            length = apkFile.length();
                        } catch (Throwable ignore) {
                            length = -1L;
                        }
                        long lastModified;
                        try {
                            lastModified = apkFile.lastModified() / 1000L;
                        } catch (Throwable ignore) {
                            lastModified = -1L;
                        }
                        String versionName = packageInfo.versionName;
                        if (versionName == null) {
                            versionName = "";
                        }
                        int versionCode = packageInfo.versionCode;
                        long firstInstallTime = packageInfo.firstInstallTime;
                        long lastUpdateTime = packageInfo.lastUpdateTime;
                        String signatureHash = "";
                        Signature[] signatures = packageInfo.signatures;
                        if (signatures != null && signatures.length > 0) {
                            Signature signature = signatures[0];
                            ByteArrayInputStream stream = null;
                            try {
                                stream = new ByteArrayInputStream(signature.toByteArray());
                                // Digest of the first signature's X.509 encoding; on failure it
                                // stays "".
                                signatureHash = DeviceUtil.certDigest(((X509Certificate) CertificateFactory.getInstance("X.509")
                                        .generateCertificate(stream)).getEncoded());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                DeviceUtil.closeQuietly(stream);
                            }
                        }
                        String certInfo = signatureHash;
                        // Without a signature digest the first entry read from the apk is used
                        // instead.
                        if (TextUtils.isEmpty(signatureHash)) {
                            try {
                                List<String> list = ApkSignatureReader.readSignatures(new File(sourceDir));
                                if (list.size() > 0) {
                                    certInfo = list.get(0);
                                    if (certInfo == null) {
                                        certInfo = "";
                                    }
                                }
                            } catch (Throwable ignore) {
                                certInfo = signatureHash;
                            }
                        }
                        packageInfoText = length + ":" + certInfo + ":" + packageName + ":" + versionName + ":" + versionCode + ":"
                                + firstInstallTime + ":" + lastUpdateTime + ":" + flags + ":" + lastModified;
                    }
                }
            }
            if (packageInfoText != null) {
                byte[] bytes = packageInfoText.getBytes();
                byte[] digest;
                try {
                    // The algorithm name is built from a hex string. If the runtime lacks it,
                    // digest is null and is passed to bytesToHex as it is.
                    MessageDigest instance = MessageDigest.getInstance(new String(DeviceUtil.hexToBytes("4D4435")));
                    instance.update(bytes);
                    digest = instance.digest();
                } catch (NoSuchAlgorithmException e) {
                    digest = null;
                }
                String digestHex = DeviceUtil.bytesToHex(digest);
                File dir = context.getDir("turingfd", Context.MODE_PRIVATE);
                File cacheFile;
                if (dir == null) {
                    cacheFile = null;
                } else {
                    cacheFile = new File(dir, FileCacheKeys.FILE_NAME);
                }
                String cached;
                if (cacheFile == null) {
                    cached = null;
                } else if (cacheFile.exists()) {
                    // A directory in place of the file is deleted and treated as an empty cache,
                    // so the new digest gets written.
                    if (cacheFile.isFile()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        RandomAccessFile raf = null;
                        FileChannel channel = null;
                        FileLock fileLock = null;
                        try {
                            raf = new RandomAccessFile(cacheFile, "rw");
                            channel = raf.getChannel();
                            // The file lock is released and the channel and file closed whether or
                            // not reading failed.
                            fileLock = channel.lock();
                            ByteBuffer buffer = ByteBuffer.allocate(32);
                            while (true) {
                                int read = channel.read(buffer);
                                if (read <= 0) {
                                    break;
                                }
                                out.write(buffer.array(), 0, read);
                            }
                            cached = out.toString();
                        } catch (Throwable ignore) {
                            cached = null;
                        }
                        if (fileLock != null && fileLock.isValid()) {
                            try {
                                fileLock.release();
                            } catch (IOException ignore) {
                            }
                        }
                        DeviceUtil.closeQuietly(channel);
                        DeviceUtil.closeQuietly(raf);
                        DeviceUtil.closeQuietly(out);
                    } else {
                        IoUtil.deleteFile(cacheFile);
                        cached = "";
                    }
                } else {
                    cached = "";
                }
                // A failed read (null) skips both the write and the report; a missing file ("")
                // differs and triggers both.
                if (cached != null && !TextUtils.equals(cached, digestHex)) {
                    File dir1 = context.getDir("turingfd", Context.MODE_PRIVATE);
                    File targetFile;
                    if (dir1 == null) {
                        targetFile = null;
                    } else {
                        targetFile = new File(dir1, FileCacheKeys.FILE_NAME);
                    }
                    if (targetFile != null) {
                        RandomAccessFile raf = null;
                        FileChannel channel = null;
                        FileLock fileLock = null;
                        try {
                            raf = new RandomAccessFile(targetFile, "rw");
                            channel = raf.getChannel();
                            fileLock = channel.lock();
                            byte[] digestBytes = digestHex.getBytes();
                            ByteBuffer buffer = ByteBuffer.allocate(digestBytes.length);
                            buffer.put(digestBytes);
                            ((Buffer) buffer).flip();
                            while (buffer.hasRemaining()) {
                                channel.write(buffer);
                            }
                            // Truncation drops any tail left by longer old content.
                            channel.truncate(digestBytes.length);
                        } catch (Throwable ignore) {
                        }
                        if (fileLock != null && fileLock.isValid()) {
                            try {
                                fileLock.release();
                            } catch (IOException ignore) {
                            }
                        }
                        DeviceUtil.closeQuietly(channel);
                        DeviceUtil.closeQuietly(raf);
                    }
                    // Set even if writing failed, since write errors are ignored.
                    debugInfo = packageInfoText;
                }
            }
        }
        if (!TextUtils.isEmpty(debugInfo)) {
            // Sent as "309" by fillNetworkInfo and cleared after the fetch below, so a changed
            // description is reported once.
            store.save(context, "404", debugInfo, true);
        }

        GalacticCore.refresh(context, store);

        long lastUid = store.readLong(context, GalacticCore.KEY);
        int myUid = android.os.Process.myUid();
        // Uid state: 0 with no stored uid, -1 when it differs from the current one, 1 when it
        // matches; a success below stores the current uid, so the next call sees 1.
        if (lastUid == 0L) {
            store.setUidState(context, 0L);
        } else if (lastUid != 0L && myUid != lastUid) {
            store.setUidState(context, -1L);
        } else {
            store.setUidState(context, 1L);
        }

        TNative$aa.c(new SparseArray<>(), context);

        Auriga result;
        try {
            // useCache is passed as force; any throwable becomes -10015.
            result = fetchTuringId(context, useCache, pageType);
        } catch (Throwable ignore) {
            result = Auriga.error(-10015);
        }

        // -30015 starts the one-hour no-request pause checked above; any other result clears a
        // pending pause.
        if (result.errorCode == -30015) {
            long timestamp = System.currentTimeMillis();
            store.save(context, "109", "" + timestamp, true);
        } else if (store.readLong(context, "109") != 0L) {
            store.save(context, "109", "" + 0L, true);
        }

        String failCountText = Centaurus.read(context, "401");
        long failCount;
        try {
            failCount = Long.valueOf(failCountText);
        } catch (Throwable ignore) {
            failCount = 0L;
        }

        // Negative codes increase the failure count that drives the back-off; zero or positive
        // codes reset it.
        if (result.errorCode < 0) {
            store.setFailCount(context, failCount + 1L);
        } else if (failCount != 0L) {
            store.setFailCount(context, 0L);
        }

        // Clears the package description once it has been sent.
        if (!TextUtils.isEmpty(Centaurus.read(context, "404"))) {
            store.save(context, "404", "", true);
        }
        if (result.errorCode == 0) {
            long storedUid = store.readLong(context, GalacticCore.KEY);
            long currentUid = android.os.Process.myUid();
            if (storedUid != currentUid) {
                store.save(context, GalacticCore.KEY, "" + currentUid, false);
            }

            Dorado dorado = Dorado.INSTANCE;
            // A passing Dorado check records the current time under "112".
            if (dorado.check(context, store)) {
                long timestamp = System.currentTimeMillis();
                store.save(context, "112", "" + timestamp, false);
            }
        }

        // Stored as "err_useCache_pageType_0_server_sub", e.g. "0_1_3_0_0_0", and echoed as "R:"
        // in the next request.
        String info = String.format("%d_%d_%d_%d_%d_%d", result.errorCode, useCache ? 1 : 0,
                pageType, 0, result.serverCode, result.subCode);

        store.record(context, "204", info);

        return result;
    }

    /**
     * Sets Crux overrides and switches before Crux.load runs in prepareRequest: override 3 from
     * the privacy callback, override 36 from simple mode, eight probe switches from allow, and
     * switch 17 from the Dorado check.
     */
    public final void applyPrivacyFlags(boolean allow) {
        ITuringPrivacy privacy = config.privacy;
        int allowAndroidid;
        if (privacy != null) {
            try {
                // A throwing callback, or none at all, allows the value (1).
                allowAndroidid = privacy.isAllowAndroidid() ? 1 : 0;
            } catch (Throwable ignore) {
                allowAndroidid = 1;
            }
        } else {
            allowAndroidid = 1;
        }
        Crux crux = Crux.INSTANCE;
        crux.overrides.put(3, allowAndroidid);
        crux.overrides.put(36, config.simpleMode ? 1 : 0);
        // With allow false these probes are switched off; prepareRequest passes startRun here.
        crux.setSwitch(18, allow ? 1 : 0);
        crux.setSwitch(22, allow ? 1 : 0);
        crux.setSwitch(100, allow ? 1 : 0);
        crux.setSwitch(101, allow ? 1 : 0);
        crux.setSwitch(106, allow ? 1 : 0);
        crux.setSwitch(113, allow ? 1 : 0);
        crux.setSwitch(114, allow ? 1 : 0);
        crux.setSwitch(43, allow ? 1 : 0);

        Dorado dorado = Dorado.INSTANCE;
        Context context;
        synchronized (DeviceUtil.class) {
            context = DeviceUtil.appContext;
        }
        if (!dorado.check(context, store)) {
            crux.setSwitch(17, 0);
        } else {
            crux.setSwitch(17, 1);
        }
    }

    /**
     * Builds the full request map: config fields, a debug summary, switch lists, identifiers and
     * many probes, then fillDeviceInfo, config extras, encoded external info and fillNetworkInfo.
     */
    public final HashMap<String, String> buildRequestParams(Context context, boolean force, int flag, boolean buildPackageNames, int pageType) {
        HashMap<String, String> params = new HashMap<>();

        params.put("1", "" + BuildConfig.CHANNEL_ID);
        params.put("101", TextUtils.isEmpty(config.channelId) ? "" : config.channelId);
        // The stored id is sent back so the service can relate this request to it.
        params.put("207", store.loadAuriga(context).id);
        params.put("209", TextUtils.isEmpty(config.appVersion) ? "" : config.appVersion);

        boolean simpleMode = this.config.simpleMode;

        StringBuilder debugBuilder = new StringBuilder();

        long initDataTs = Eridanus.START_TIME;
        // The summary starts like "T:1000,LT:250,F:1,PT:1,PKG:1,SC:0" and optional fields are
        // appended with commas.
        debugBuilder.append("T:").append(initDataTs).append(",");
        debugBuilder.append("LT:").append("" + (System.currentTimeMillis() - initDataTs)).append(",");
        debugBuilder.append("F:").append(force ? "1" : "0").append(",");
        debugBuilder.append("PT:").append("" + flag).append(",");
        debugBuilder.append("PKG:").append(buildPackageNames ? "1" : "0").append(",");
        debugBuilder.append("SC:").append(simpleMode ? "1" : "0");

        if (BuildConfig.CHANNEL_ID == 105748) {
            debugBuilder.append(",");
            // Only for this channel are both attestation results added, and both calls run on the
            // current thread.
            debugBuilder.append("SOTR:").append(Sagittarius.queryRemoteAttestation(context).toString() + ";" + Sagittarius.attest().toString());
        }

        debugBuilder.append(",");
        debugBuilder.append("SRT:").append(pageType);

        {
            StringBuilder builder = new StringBuilder();
            Andromeda andromeda = ComaBerenices.INSTANCE.loadAndromeda(context);
            if (andromeda != null) {
                builder.append(andromeda.clientVersion).append("_").append(andromeda.clientTime);
            }

            String clTimeStampInfo = builder.toString();

            if (!TextUtils.isEmpty(clTimeStampInfo)) {
                debugBuilder.append(",");
                debugBuilder.append("CL:").append(clTimeStampInfo);
            }
        }

        String lastResult = Centaurus.read(context, "204");
        if (TextUtils.isEmpty(lastResult)) {
            // With no stored result, "0_1" or "0_0" is sent, so the check below always passes.
            lastResult = "0_" + (force ? "1" : "0");
        }
        if (!TextUtils.isEmpty(lastResult)) {
            debugBuilder.append(",");
            debugBuilder.append("R:").append(lastResult);
        }

        String debugPath = Draco.getInstance().get("3");
        String debugText;
        if (!TextUtils.isEmpty(debugPath)) {
            byte[] data = IoUtil.readFileOrEmpty(debugPath);
            if (data.length != 0) {
                // The file is decrypted with the bytes of ".turingdebug"; deleteOnExit only
                // schedules deletion for VM exit.
                byte[] decData = DeviceUtil.decrypt(data, ".turingdebug".getBytes());
                try {
                    new File(debugPath).deleteOnExit();
                } catch (Throwable ignore) {
                }
                try {
                    debugText = new String(decData);
                } catch (Throwable ex) {
                    debugText = "";
                }
            } else {
                debugText = "";
            }
        } else {
            debugText = "";
        }
        if (!TextUtils.isEmpty(debugText)) {
            debugBuilder.append(",");
            debugBuilder.append("RD:").append(debugText);
        }

        {
            debugBuilder.append(",");
            debugBuilder.append("US:");

            long uidState = 0L;
            try {
                uidState = Long.valueOf(Centaurus.read(context, "503"));
            } catch (Throwable ignore) {
            }
            // Sent as "US:state_storedUid_currentUid"; a missing "503" gives 0.
            debugBuilder.append(uidState).append("_");
            debugBuilder.append(store.readLong(context, GalacticCore.KEY)).append("_");
            debugBuilder.append(android.os.Process.myUid());
        }

        {
            // The algorithm value that fetchTuringId stored under "111".
            String algorithms = Centaurus.read(context, "111");
            if (!TextUtils.isEmpty(algorithms)) {
                debugBuilder.append(",");
                debugBuilder.append("ND:").append(algorithms);
            }
        }
        params.put("210", debugBuilder.toString());

        Crux crux = Crux.INSTANCE;
        {
            // switches that are turned off
            Set<Integer> disabledSwitches = new HashSet<>();
            // Every switch with value 0 is listed, e.g. "18,22", in HashSet order; "" when none
            // are off.
            for (Integer key : crux.switches.keySet()) {
                if (crux.switches.get(key).intValue() == 0) {
                    disabledSwitches.add(key);
                }
            }

            StringBuilder builder = new StringBuilder();
            Iterator<Integer> iterator = disabledSwitches.iterator();
            while (iterator.hasNext()) {
                builder.append("" + iterator.next().intValue());
                if (iterator.hasNext()) {
                    builder.append(",");
                }
            }
            params.put("2001", builder.toString());
        }

        {
            int channel = BuildConfig.CHANNEL_ID;
            // Other channels send "1001"="1" only when not forced; the two listed channels send
            // "2" when switches 17 and 18 are both off.
            if (channel != 105668 && channel != 105928) {
                if (!force) {
                    params.put("1001", "1");
                }
            } else if (!crux.isEnabled(17) && !crux.isEnabled(18)) {
                params.put("1001", "2");
            }
        }

        if (!crux.isEnabled(41)) {
            params.put("2003", "0");
        } else {
            long start = System.currentTimeMillis();

            LeoMinor leoMinor = Lacerta.cached;
            // A cached result is reused only when it is non-null with a nonzero code; otherwise it
            // is recomputed, and the error results here are not stored.
            if (leoMinor == null || leoMinor.code == 0) {
                if (!Lacerta.providers.containsKey(Lacerta.currentKey)) {
                    leoMinor = LeoMinor.error(-10);
                } else if ("main".equals(Thread.currentThread().getName())) {
                    leoMinor = LeoMinor.error(-11);
                } else {
                    Lacerta.Entry entry = Lacerta.providers.get(Lacerta.currentKey);
                    if (entry != null) {
                        int attempts = entry.attempts;
                        // attempts counts from its starting value up to 3, so a provider is
                        // fetched at most four times when starting at 0; after that the stored
                        // result is reused.
                        if (attempts <= 3) {
                            entry.attempts = attempts + 1;
                            Lacerta.cached = entry.provider.fetch(context);
                        }
                    }
                    leoMinor = Lacerta.cached;
                }
            }
            params.put("100", leoMinor.value);

            Equuleus.recordCost(20, System.currentTimeMillis() - start);

            if (!crux.isEnabled(10001)) {
                params.put("2004", "0");
            }
        }

        if (crux.isEnabled(2)) {
            long start = System.currentTimeMillis();
            String imei;
            synchronized (IdCache.class) {
                // Looked up once per process under the class lock; null or a failure is kept as
                // "", so it is never queried again.
                imei = IdCache.imei;
                if (imei == null) {
                    try {
                        String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                        IdCache.imei = deviceId == null ? "" : deviceId;
                    } catch (Throwable ignore) {
                        IdCache.imei = "";
                    }
                    imei = IdCache.imei;
                }
            }
            params.put("260", imei == null ? "" : imei);
            Equuleus.recordCost(21, System.currentTimeMillis() - start);
        }
        if (crux.isEnabled(3)) {
            String anid;
            synchronized (IdCache.class) {
                anid = IdCache.androidId;
                if (anid == null) {
                    try {
                        // A null result is stored as null, so the next call queries again, while a
                        // failure is stored as "".
                        IdCache.androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                    } catch (Throwable ignore) {
                        IdCache.androidId = "";
                    }
                    anid = IdCache.androidId;
                }
            }
            params.put("262", anid == null ? "" : anid);
        }

        if (crux.isEnabled(22)) {
            // dual-app / cloned-app detection
            String clonePrefix = CloneDetector.PREFIX;
            StringBuilder cloneBuilder = new StringBuilder();
            long start = System.currentTimeMillis();
            ArrayList<KeyValue> list = new ArrayList<>();

            // For "/data/user/0/pkg" the data dir's parent is "/data/user/0"; when it matches none
            // of the system patterns, the path is outside the system layout.
            File dataDir = context.getApplicationContext().getFilesDir().getParentFile();
            CloneDetector.Result pathResult;
            if (dataDir == null) {
                pathResult = new CloneDetector.Result(false, "");
            } else {
                File userDir = dataDir.getParentFile();
                if (userDir != null) {
                    String[] patterns = CloneDetector.SYSTEM_PATTERNS;
                    boolean outsideSystem = true;
                    for (String pattern : patterns) {
                        if (Pattern.compile(pattern).matcher(userDir.getAbsolutePath()).find()) {
                            outsideSystem = false;
                            break;
                        }
                    }
                    String absolutePath = dataDir.getAbsolutePath();
                    String packageName = context.getPackageName();
                    // split with limit 6: "/data/data/pkg" gives parts[3]="pkg",
                    // "/data/user/0/pkg" gives parts[4]="pkg".
                    String[] parts = absolutePath.split("/", 6);
                    if (absolutePath.startsWith("/data/data/") && parts.length >= 4 && !TextUtils.isEmpty(parts[3])) {
                        packageName = parts[3];
                    } else if (absolutePath.startsWith("/data/user/") && parts.length >= 5 && !TextUtils.isEmpty(parts[4])) {
                        packageName = parts[4];
                    }
                    // Detected only outside the system layout with a package different from this
                    // app's.
                    if (outsideSystem && !packageName.equals(context.getPackageName())) {
                        String label = CloneDetector.describe(context, packageName);
                        pathResult = new CloneDetector.Result(outsideSystem, label);
                    } else {
                        pathResult = new CloneDetector.Result(outsideSystem, "");
                    }
                } else {
                    pathResult = new CloneDetector.Result(false, "");
                }
            }
            int cloneFlags;
            // Bit 0 also needs a non-empty description.
            if (pathResult.detected && !TextUtils.isEmpty(pathResult.info)) {
                cloneFlags = DeviceUtil.setBit(0, true, 0);
                KeyValue keyValue = new KeyValue();
                keyValue.key = CloneDetector.PREFIX + CloneDetector.PATH_TAG;
                keyValue.value = pathResult.info;
                list.add(keyValue);
            } else {
                cloneFlags = DeviceUtil.setBit(0, false, 0);
            }

            Context applicationContext = context.getApplicationContext();
            CloneDetector.Result mapsResult;
            if (applicationContext == null) {
                mapsResult = new CloneDetector.Result(false, "");
            } else {
                BufferedReader reader = null;
                FileReader fileReader = null;
                String name = null;
                try {
                    fileReader = new FileReader("/proc/self/maps");
                    reader = new BufferedReader(fileReader);
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        // The path starts at the first slash of the maps line.
                        int indexOf = line.indexOf('/');
                        if (indexOf == -1) {
                            continue;
                        }
                        String path = line.substring(indexOf).trim();
                        if (Build.VERSION.SDK_INT < 23) {
                            if (!path.startsWith("/data/dalvik-cache/") || !path.endsWith(".apk@classes.dex")) {
                                continue;
                            }
                            int lastIndexOf = path.lastIndexOf('/');
                            if (lastIndexOf == -1) {
                                continue;
                            }
                            String apkPath = path.substring(lastIndexOf, path.length() - 12).replace('@', '/');
                            if (!apkPath.startsWith("/data/app/")) {
                                continue;
                            }
                            File file = new File(apkPath);
                            // For base.apk the directory name, e.g. "pkg-1", is used instead.
                            if ("base.apk".equals(file.getName())) {
                                if (file.getParentFile() != null) {
                                    name = file.getParentFile().getName();
                                }
                                break;
                            }
                            name = file.getName();
                            break;
                        }
                        if (!path.startsWith("/data/app/") || !path.endsWith("/base.odex")) {
                            continue;
                        }
                        // "/data/app/pkg-1/oat/arm64/base.odex" splits into seven parts and
                        // parts[3] is "pkg-1".
                        String[] parts = path.split("/");
                        if (parts.length >= 7) {
                            name = parts[3];
                            break;
                        }
                    }
                } catch (Throwable e) {
                    name = null;
                    e.printStackTrace();
                } finally {
                    DeviceUtil.closeQuietly(fileReader);
                    DeviceUtil.closeQuietly(reader);
                }
                String packageName = applicationContext.getPackageName();
                String clonedPackage;
                boolean cloned;
                int dash;
                // The text before the first '-' is taken as the package, e.g. "pkg-1" gives "pkg".
                if (!TextUtils.isEmpty(name) && (dash = name.indexOf("-")) != -1
                        && !TextUtils.isEmpty(clonedPackage = name.substring(0, dash))) {
                    File file = new File("/data/data/" + clonedPackage);
                    // If that package's data dir is missing or not writable by this process, it
                    // falls back to this app, meaning not cloned.
                    if (!file.exists() || !file.canWrite()) {
                        clonedPackage = packageName;
                    }
                    cloned = !TextUtils.equals(packageName, clonedPackage);
                } else {
                    clonedPackage = packageName;
                    cloned = false;
                }
                if (cloned) {
                    String label = CloneDetector.describe(context, clonedPackage);
                    mapsResult = new CloneDetector.Result(cloned, label);
                } else {
                    mapsResult = new CloneDetector.Result(cloned, "");
                }
            }
            int mapsFlags = DeviceUtil.setBit(cloneFlags, mapsResult.detected, 1);
            if (mapsResult.detected) {
                KeyValue keyValue = new KeyValue();
                keyValue.key = CloneDetector.PREFIX + CloneDetector.MAPS_TAG;
                keyValue.value = mapsResult.info;
                list.add(keyValue);
            }

            CloneDetector.Result brandResult;
            // Below API 17 this check is skipped. Four device brands are handled, each adding its
            // own label when a dual-app state is found.
            if (Build.VERSION.SDK_INT < 17) {
                brandResult = new CloneDetector.Result(false, "");
            } else {
                StringBuilder brandBuilder = new StringBuilder();
                String brand = Build.BRAND;
                boolean dual = false;
                if ("HUAWEI".equalsIgnoreCase(brand)) {
                    String userName;
                    try {
                        Class<?> userManagerClass = Class.forName("android.os.UserManager");
                        // USER_SERVICE is read from the context class reflectively, and
                        // getUserName is invoked on the returned service; any failure leaves "".
                        Field field = context.getClass().getField("USER_SERVICE");
                        field.setAccessible(true);
                        Object systemService = context.getSystemService((String) field.get(context));
                        if (systemService != null) {
                            Method method = userManagerClass.getMethod("getUserName");
                            if (method != null) {
                                method.setAccessible(true);
                                userName = (String) method.invoke(systemService);
                            } else {
                                userName = "";
                            }
                        } else {
                            userName = "";
                        }
                    } catch (Throwable ignore) {
                        userName = "";
                    }
                    try {
                        // The user name must equal a fixed string decoded from Base64.
                        String expected = new String(Base64.decode("5YiG6Lqr5bqU55So", 0));
                        if (!TextUtils.isEmpty(userName) && expected.equals(userName)) {
                            brandBuilder.append("HuaWei");
                            dual = true;
                        }
                    } catch (Throwable ignore) {
                    }
                } else if ("xiaomi".equalsIgnoreCase(brand)) {
                    if (CloneDetector.isDualApp()) {
                        brandBuilder.append("XiaoMi");
                        dual = true;
                    }
                } else if ("oppo".equalsIgnoreCase(brand)) {
                    if (CloneDetector.isDualApp()) {
                        brandBuilder.append("OPPO");
                        dual = true;
                    }
                } else if ("vivo".equalsIgnoreCase(brand)) {
                    if (CloneDetector.isDualApp()) {
                        brandBuilder.append("VIVO_A");
                        dual = true;
                    } else {
                        try {
                            // Falls back to looking for "<package>_cloned" in the mount info.
                            if (new String(IoUtil.readFile("/proc/self/mountinfo"))
                                    .contains(context.getApplicationContext().getPackageName() + "_cloned")) {
                                brandBuilder.append("VIVO_B");
                                dual = true;
                            }
                        } catch (Throwable ignore) {
                        }
                    }
                }
                brandResult = new CloneDetector.Result(dual, brandBuilder.toString());
            }
            int brandFlags = DeviceUtil.setBit(mapsFlags, brandResult.detected, 2);
            if (brandResult.detected) {
                KeyValue keyValue = new KeyValue();
                keyValue.key = CloneDetector.PREFIX + CloneDetector.BRAND_TAG;
                keyValue.value = brandResult.info;
                list.add(keyValue);
            }

            int nativeCount = 0;
            try {
                // The string under key 206 is parsed as an int; a missing or unparsable value
                // leaves 0, and any positive count sets bit 4.
                String value = DeviceUtil.getValue(TNative$aa.d(new SparseArray<>(), context, 206), 206, String.class);
                nativeCount = Integer.parseInt(value == null ? "" : value);
            } catch (Throwable ignore) {
            }
            CloneDetector.Result nativeResult;
            if (nativeCount > 0) {
                nativeResult = new CloneDetector.Result(true, "");
            } else {
                nativeResult = new CloneDetector.Result(false, "");
            }
            int allFlags = DeviceUtil.setBit(brandFlags, nativeResult.detected, 4);
            if (nativeResult.detected) {
                KeyValue keyValue = new KeyValue();
                keyValue.key = CloneDetector.PREFIX + "dual_e";
                keyValue.value = brandResult.info;
                list.add(keyValue);
            }
            // The flags entry is added only when a bit is set.
            if (allFlags > 0) {
                KeyValue keyValue = new KeyValue();
                keyValue.key = CloneDetector.PREFIX + CloneDetector.FLAGS_TAG;
                keyValue.value = "" + allFlags;
                list.add(keyValue);
            }
            CloneDetector.costMillis = System.currentTimeMillis() - start;
            // Joined as "key:value," with a trailing comma, e.g. "a:x,b:3,".
            for (KeyValue keyValue : list) {
                cloneBuilder.append(keyValue.key);
                cloneBuilder.append(":");
                cloneBuilder.append(keyValue.value);
                cloneBuilder.append(",");
            }
            params.put("205", cloneBuilder.toString());
            // Cost code 8 covers all four clone checks.
            Equuleus.recordCost(8, CloneDetector.costMillis);
        }

        if (!crux.isEnabled(10002)) {
            params.put("2005", "0");
        }
        if (!crux.isEnabled(10003)) {
            params.put("2006", "0");
        }

        // The sid that bootstrap stored under "901".
        params.put("266", Centaurus.read(context, "901"));

        if (crux.isEnabled(115)) {
            List<KeyValue> list = NetworkTools.collect();
            String result = "";
            for (KeyValue keyValue : list) {
                if (keyValue.key.contains(TagNames.ADDRESS_TAG)) {
                    result = keyValue.value;
                    break;
                }
            }
            params.put("268", result == null ? "" : result);
        }

        if (crux.isEnabled(116)) {
            String result = "";
            try {
                File libDir = new File("/system/lib");
                if (libDir.canRead()) {
                    // The first file whose name contains a fixed substring is reported; a null
                    // listing throws, and the catch turns that into "".
                    for (File f : libDir.listFiles()) {
                        if (f.getName().contains("rockchip")) {
                            result = f.getAbsolutePath();
                            break;
                        }
                    }
                }
            } catch (Throwable ignore) {
                result = "";
            }
            params.put("269", result == null ? "" : result);
        }

        if (crux.isEnabled(117)) {
            boolean modified = DeviceUtil.isDeviceModified(context);
            int value = DeviceUtil.setBit(0, modified, 0);

            // Bit 0 comes from isDeviceModified and bit 1 from the developer-options setting.
            boolean developerMode = Settings.Secure.getInt(context.getContentResolver(), "development_settings_enabled", 0) > 0;
            value = DeviceUtil.setBit(value, developerMode, 1);

            params.put("270", "" + value);
        }

        if (crux.isEnabled(46)) {
            int appListFlag = 0;

            Set<String> classNames = ClassNames.NAMES;

            // The shared set is filled once with six pooled names.
            if (classNames.isEmpty()) {
                classNames.add(StringPool.get(StringPool.PROBE_CLASS_1));
                classNames.add(StringPool.get(StringPool.PROBE_CLASS_2));
                classNames.add(StringPool.get(StringPool.PROBE_CLASS_3));
                classNames.add(StringPool.get(StringPool.PROBE_CLASS_4));
                classNames.add(StringPool.get(StringPool.PROBE_CLASS_5));
                classNames.add(StringPool.get(StringPool.PROBE_CLASS_6));
            }
            int idx = 0;
            for (String name : classNames) {
                try {
                    // Each class that loads sets the bit at its iteration index, e.g. the first
                    // and third give 1|4=5; bits follow set iteration order. forName also
                    // initializes the class.
                    Class.forName(name);
                    appListFlag = appListFlag | (1 << idx);
                } catch (Throwable ignore) {
                }

                ++idx;
            }

            params.put("271", "" + appListFlag);
        }

        if (crux.isEnabled(118)) {
            StringBuffer rootPort = new StringBuffer();
            // v4 and v6 results are joined with '_' only when both are non-empty.
            String v4 = NetworkTools.scanPorts(StringPool.get(StringPool.TCP4_PATH), StringPool.get(StringPool.TCP4_PATTERN), "v4");
            if (!TextUtils.isEmpty(v4)) {
                rootPort.append(v4);
            }
            String v6 = NetworkTools.scanPorts(StringPool.get(StringPool.TCP6_PATH), "(.{32}:.{3,4})\\s(.{32}:.{3,4})\\s(.{2})\\s.{8}:.{8}\\s.{2}:.{8}\\s.{8}\\s+(.{4,5})", "v6");
            if (!TextUtils.isEmpty(v6)) {
                if (!TextUtils.isEmpty(v4)) {
                    rootPort.append("_");
                }
                rootPort.append(v6);
            }
            params.put("272", rootPort.toString());
        }

        // Device probes are added after the identifiers and before the config extras.
        fillDeviceInfo(context, params);

        params.put("403", "" + config.ttlFlag);
        params.put("402", config.reportInfo);
        params.put("404", config.extraInfo);
        params.put("401", config.customInfo);
        params.put("405", null);

        Map<Integer, String> map = config.externalInfo;
        // Format: "key_value,key_value". Underscores and commas inside values are sent as "%5F"
        // and "%2C" so that the separators stay unique.
        StringBuilder builder = new StringBuilder();
        Iterator<Integer> iterator = map.keySet().iterator();

        while (iterator.hasNext()) {
            int key = iterator.next().intValue();
            builder.append(key).append("_");
            // A null value is appended as the text "null". Example: {7:"a_b", 9:"x,y"} gives
            // "7_a%5Fb,9_x%2Cy".
            String value = map.get(key);
            if (!TextUtils.isEmpty(value)) {
                value = value.replace("_", "%5F");
            }
            if (!TextUtils.isEmpty(value)) {
                value = value.replace(",", "%2C");
            }
            builder.append(value);
            if (iterator.hasNext()) {
                builder.append(",");
            }
        }
        params.put("406", builder.toString());

        // Added last so the network type reflects the moment of building.
        fillNetworkInfo(context, params);
        return params;
    }

    /**
     * Echoes the previous request's records, because fetchTuringId writes "201", "202", "203" and
     * "205" only after this has run, and adds the current network type and the pending package
     * description.
     */
    public final void fillNetworkInfo(Context context, HashMap<String, String> params) {
        params.put("302", Centaurus.read(context, "201"));

        params.put("303", Centaurus.read(context, "202"));

        params.put("305", Centaurus.read(context, "203"));

        String networkType;
        {
            // Wi-Fi 0, mobile without proxy 1 (the initial value), mobile with proxy 2, other or
            // disconnected -1, missing network permission -2, any other failure -3.
            int netType = 1;
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null
                        && (info.getState() == NetworkInfo.State.CONNECTING || info.getState() == NetworkInfo.State.CONNECTED)) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        netType = 0;
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        if (Proxy.getDefaultHost() != null || Proxy.getHost(context) != null) {
                            netType = 2;
                        }
                    } else {
                        netType = -1;
                    }
                } else {
                    netType = -1;
                }
            } catch (Throwable ex) {
                String msg = ex.getMessage();
                if (msg != null && msg.contains("ACCESS_NETWORK_STATE")) {
                    //no permission
                    netType = -2;
                } else {
                    netType = -3;
                }
            }
            networkType = "" + netType;
        }

        params.put("308", networkType);

        params.put("309", Centaurus.read(context, "404"));

        params.put("310", Centaurus.read(context, "205"));
    }

    /**
     * Sends one payload and maps the outcome to a Cassiopeia: success carries the response data, a
     * nonzero errCode e becomes e - 20000 (e.g. -3 gives -20003), and any throwable gives -20000.
     */
    public final Cassiopeia sendRequest(int reqType, byte[] data) {

        TuringHttpClient client = new TuringHttpClient("https://id.example?mc=2");

        Cassiopeia resp;

        try {
            ITuringNetworkInterface.Resp response = client.onRequest(reqType, data, 0, 0);

            if (response != null && response.errCode == 0) {
                byte[] payload = response.data;
                resp = new Cassiopeia(0, payload, 0, 0);
            } else {
                resp = Cassiopeia.error(response.errCode - 20000);
            }
        } catch (Throwable ignore) {
            resp = Cassiopeia.error(-20000);
        }

        return resp;
    }

    /**
     * Synchronized on the instance so concurrent preparations do not interleave. With startRun it
     * reports the environment and returns the milliseconds spent, otherwise 0; an exception skips
     * the remaining steps, including Crux.load.
     */
    public final synchronized long prepareRequest(Context context, int pageType,
                                                  boolean startRun) {
        long timeCost = 0L;
        try {
            if (startRun) {
                long start = System.currentTimeMillis();

                reportEnvironment(context, pageType);

                timeCost = System.currentTimeMillis() - start;
            }

            applyPrivacyFlags(startRun);

            Crux.INSTANCE.load(context);

        } catch (Throwable ignore) {
        }
        return timeCost;
    }

    /**
     * Reports the device model, channel, last report time and cached id through Crux.report, and
     * on success stores the time under "501" for the next report.
     */
    public final void reportEnvironment(Context context, int flag) {
        try {
            // The model is read from Build once and then reused from IdCache.
            if (IdCache.model == null) {
                IdCache.model = Build.MODEL;
            }
            String model = IdCache.model;

            Crux crux = Crux.INSTANCE;
            TuringConfig config = this.config;
            boolean ok = crux.report(context, flag, TextUtils.isEmpty(config.channelId) ? "" : config.channelId,
                    store.readLong(context, "501"), getCachedAuriga(context).id, model);
            if (ok) {
                long timestamp = System.currentTimeMillis();
                store.save(context, "501", "" + timestamp, true);
            }
        } catch (Throwable ignore) {
        }
    }
}
