/*
 * Robolectric tests of CanisMinor's id requests, run against a local id server from
 * StartApp.startHost, whose request count and last request the tests check. setUp builds a fresh
 * CanisMinor and makes it INSTANCE. Tests seed the shared Centaurus store through save and read
 * its numbered keys back. Some swap in a one-off HTTP server through the system property that
 * TuringHttpClient reads when it is built. Other tests cover cache status, privacy flags, request
 * parameter formats, and parsing of remote attestation bytes.
 */
package com.tencent.turingfd.sdk.ams.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.HandlerThread;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import demo.StartApp;
import server.IdServer;

@RunWith(RobolectricTestRunner.class)
public class CanisMinorTest {
    private IdServer server;
    private Application app;
    private CanisMinor minor;
    /**
     * The same store is given to minor, so values written by save are what minor reads.
     */
    private final Centaurus store = new Centaurus();

    @Before
    public void setUp() throws Exception {
        server = StartApp.startHost();
        app = RuntimeEnvironment.getApplication();
        // Cleared so switches and overrides left by one test do not change the next.
        Crux.INSTANCE.switches.clear();
        Crux.INSTANCE.overrides.clear();
        DeviceUtil.appContext = app;
        // as MainActivity starts it, without running bootstrap
        minor = new CanisMinor();
        minor.config = new TuringConfig();
        minor.config.context = app;
        minor.store = store;
        HandlerThread thread = new HandlerThread("test");
        thread.start();
        minor.handler = minor.new MessageHandler(thread.getLooper(), app);
        // Replacing INSTANCE makes any code that reaches the singleton use this test's object.
        CanisMinor.INSTANCE = minor;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void save(String key, Object value) {
        // "" + value stores numbers as decimal text. The last argument is passed through as true.
        store.save(app, key, "" + value, true);
    }

    // a server that answers every request with this body, and the client pointed at it
    private HttpServer answering(String body) throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back when the property
        // is set.
        HttpServer answer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answer.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // The length is the body's char count, which equals its byte count for the ASCII
            // bodies used here.
            exchange.sendResponseHeaders(200, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes());
            }
        });
        answer.start();
        // Only clients built after this point see the property, since TuringHttpClient reads it in
        // its constructor.
        System.setProperty(TuringHttpClient.SERVER_PROPERTY, "http://127.0.0.1:" + answer.getAddress().getPort() + "/");
        return answer;
    }

    private Auriga fetchWith(String body) throws IOException {
        HttpServer answer = answering(body);
        try {
            // The server is stopped right after the one fetch, with no delay.
            return minor.fetchTuringId(app, false, 0);
        } finally {
            answer.stop(0);
        }
    }

    private static Auriga id(String id, long expireTime) {
        Auriga.Builder builder = new Auriga.Builder(0);
        builder.id = id;
        builder.expireTime = expireTime;
        return new Auriga(builder);
    }

    @Test
    public void startRecordsResourceApksAndRefreshesSidThroughRemoteService() throws Exception {
        minor.config.refreshSid = true;
        // bootstrap runs on its own thread, which is joined for up to 30 s.
        Thread start = new Thread(() -> CanisMinor.bootstrap(minor));
        start.start();
        start.join(30000);
        // After bootstrap, key 405 holds a comma-separated value, the local attest answers -1104,
        // 901 starts with "device=" and 902 holds a time within 10 s of now. With autoRequest left
        // false, the id server saw no request.
        assertTrue(Centaurus.read(app, "405").contains(","));
        assertEquals(-1104, Sagittarius.attest().code);
        assertTrue(Centaurus.read(app, "901").startsWith("device="));
        assertEquals(System.currentTimeMillis(), store.readLong(app, "902"), 10000);
        assertEquals(0, server.requests.get());

        // asked on the main thread, with the connection delivered as a device delivers it
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false);
        assertEquals(0, Sagittarius.queryRemoteAttestation(app).code);
    }

    @Test
    public void getOrRequestIdAnswersValidCacheAndOnlySchedulesOnMainThread() throws Exception {
        // Times here are in seconds. The cached id expires 600 s ahead, and the stored 3600 s
        // lifetime starts now, so the cache is answered and no request starts.
        long now = System.currentTimeMillis() / 1000L;
        save("101", "cached");
        save("102", now + 600);
        save("107", 3600);
        save("108", now);
        assertEquals("cached", minor.getOrRequestId(app, false, 0).id);
        assertFalse(minor.requesting.get());

        // Clearing cachedResult and the stored id forces a miss. On this call the miss answers
        // -10008 and starts a background request, polled for up to 30 s (300 × 100 ms).
        minor.cachedResult.set(null);
        save("101", "");
        assertEquals(-10008, minor.getOrRequestId(app, false, 0).errorCode);
        assertTrue(minor.requesting.get());
        for (int i = 0; i < 300 && minor.requesting.get(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, server.requests.get());

        // off the main thread the request is waited for, and its end wakes the caller
        minor.cachedResult.set(null);
        save("101", "");
        // The 120 s wait is longer than the 30 s join, so a caller that finishes in time was woken
        // by the request ending rather than by the timeout.
        minor.config.syncTimeoutMillis = 120000L;
        Auriga[] result = new Auriga[1];
        Thread caller = new Thread(() -> result[0] = minor.getOrRequestId(app, true, 0));
        caller.start();
        caller.join(30000);
        assertFalse(caller.isAlive());
        assertEquals(2, server.requests.get());
        // The server's id is 32 characters long and is also stored under 101.
        assertEquals(32, result[0].id.length());
        assertEquals(Centaurus.read(app, "101"), result[0].id);
    }

    @Test
    public void requestNewIdRefusals() {
        long now = System.currentTimeMillis();
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        // Without INTERNET permission the refusal is -10012. The refusals after it are -10011, and
        // none of them reaches the server.
        assertEquals(-10012, minor.requestNewId(app, false, false, 0).errorCode);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);

        // within an hour of a "no network" result
        save("109", now);
        assertEquals(-10011, minor.requestNewId(app, false, false, 0).errorCode);
        // Clearing 109 means the next refusal comes from the list of request times alone.
        save("109", 0);
        // 30 requests within the last 30 minutes
        save("402", String.join("_", Collections.nCopies(30, "" + now)));
        assertEquals(-10011, minor.requestNewId(app, false, false, 0).errorCode);
        // backing off after 3 failures: only ignoreLimit passes
        save("402", now);
        save("401", 3);
        assertEquals(-10011, minor.requestNewId(app, false, false, 0).errorCode);
        assertEquals(0, server.requests.get());
        // Passing true as the third argument gets past the limit, makes one request, and resets
        // 401 to "0".
        assertEquals(0, minor.requestNewId(app, false, true, 0).errorCode);
        assertEquals(1, server.requests.get());
        assertEquals("0", Centaurus.read(app, "401"));
    }

    @Test
    public void requestNewIdRecordsFailureNoNetworkAndRequestTime() throws Exception {
        HttpServer answer = answering("102=-15");
        try {
            // The server's 102=-15 arrives as -30015.
            assertEquals(-30015, minor.requestNewId(app, false, false, 2).errorCode);
        } finally {
            answer.stop(0);
        }
        // The failure stores the time in ms under 109, sets the count in 401 to "1", and records
        // one request time. In 204 the 2 passed as the last argument shows up as the third field.
        assertEquals(System.currentTimeMillis(), store.readLong(app, "109"), 10000);
        assertEquals("1", Centaurus.read(app, "401"));
        assertEquals(1, store.loadRequestTimes(app, 30).times.size());
        assertEquals("-30015_0_2_0_0_0", Centaurus.read(app, "204"));
    }

    @Test
    public void fetchTuringIdMapsErrors() throws Exception {
        // A body that is not a form gives -1. Only 101 gives -30000, 102=-15 gives -30015, and
        // 102=0 without an id gives -10010. An unreachable port gives -20001, and no id is stored.
        assertEquals(-1, fetchWith("not a form").errorCode);
        assertEquals(-30000, fetchWith("101=x").errorCode);
        assertEquals(-30015, fetchWith("102=-15").errorCode);
        assertEquals(-10010, fetchWith("102=0").errorCode);
        System.setProperty(TuringHttpClient.SERVER_PROPERTY, "http://127.0.0.1:1/");
        assertEquals(-20001, minor.fetchTuringId(app, false, 0).errorCode);
        assertEquals("", Centaurus.read(app, "101"));
    }

    @Test
    public void fetchTuringIdStoresIdWithTtlFloorOfAnHour() throws Exception {
        // The server's lifetime of 60 s is raised to 3600, so the expiry is about now + 3600
        // (within 5 s). 108 stores the fetch time in seconds.
        Auriga auriga = fetchWith("102=0&101=abc&107=60&104=g");
        long now = System.currentTimeMillis() / 1000L;
        assertEquals("abc", auriga.id);
        assertEquals(now + 3600, auriga.expireTime, 5);
        assertEquals("abc", Centaurus.read(app, "101"));
        assertEquals("g", Centaurus.read(app, "104"));
        assertEquals("3600", Centaurus.read(app, "107"));
        assertEquals(now, store.readLong(app, "108"), 5);
    }

    @Test
    public void cacheStatusFollowsExpiryStoredTtlAndForceRequest() {
        long now = System.currentTimeMillis() / 1000L;
        save("107", 3600);
        save("108", now);
        // With a valid id and a stored lifetime still running the status is 1. A past expiry gives
        // 3 and an error result gives 2. 108 an hour back with a 3600 s lifetime gives 3 even
        // though the id's expiry is ahead, and forceRequest gives 2.
        assertEquals(1, minor.getCacheStatus(id("a", now + 600)));
        assertEquals(3, minor.getCacheStatus(id("a", now - 1)));
        assertEquals(2, minor.getCacheStatus(Auriga.error(-1)));
        save("108", now - 3600);
        assertEquals(3, minor.getCacheStatus(id("a", now + 600)));
        save("108", now);
        minor.config.forceRequest = true;
        assertEquals(2, minor.getCacheStatus(id("a", now + 600)));
    }

    @Test
    public void privacyFlagsWithholdAndroidIdAndTurnProbesOff() {
        // With the privacy check answering false, applyPrivacyFlags(true) leaves out 262, keeps
        // 250, and sends 2001 empty.
        minor.config.privacy = () -> false;
        minor.applyPrivacyFlags(true);
        HashMap<String, String> params = minor.buildRequestParams(app, true, 1, true, 0);
        assertFalse(params.containsKey("262"));
        assertTrue(params.containsKey("250"));
        assertEquals("", params.get("2001"));

        // With false, 250 and 205 are left out and 2001 lists eight probe ids. The order is not
        // checked, hence the set comparison.
        minor.applyPrivacyFlags(false);
        params = minor.buildRequestParams(app, true, 1, true, 0);
        assertFalse(params.containsKey("250"));
        assertFalse(params.containsKey("205"));
        assertEquals(new HashSet<>(Arrays.asList("18", "22", "100", "101", "106", "113", "114", "43")),
                new HashSet<>(Arrays.asList(params.get("2001").split(","))));
    }

    @Test
    public void requestParamsDebugAndExternalInfoFormats() {
        minor.config.externalInfo.put(7, "a_b");
        minor.config.externalInfo.put(3, "d");
        HashMap<String, String> params = minor.buildRequestParams(app, true, 2, false, 5);
        // Entries are sorted by key and sent as key_value joined by commas. An underscore inside a
        // value becomes %5F, so "a_b" becomes "a%5Fb".
        assertEquals("3_d,7_a%5Fb", params.get("406"));
        // The 2 and 5 arguments show up as PT:2 and SRT:5. The value itself is the failure
        // message, so a mismatch shows what was sent.
        assertTrue(params.get("210"), params.get("210").matches(
                "T:" + Eridanus.START_TIME + ",LT:\\d+,F:1,PT:2,PKG:0,SC:0,SRT:5,R:0_1,US:0_0_\\d+"));
    }

    @Test
    public void packageDescriptionIsSentOncePerChange() {
        minor.requestNewId(app, false, false, 0);
        // The first request sends a description under 309 containing ":" + package + ":", and 404
        // still reads "". The second request sends 309 empty.
        assertTrue(server.lastRequest.get("309").contains(":" + app.getPackageName() + ":"));
        assertEquals("", Centaurus.read(app, "404"));
        minor.requestNewId(app, false, false, 0);
        assertEquals(2, server.requests.get());
        assertEquals("", server.lastRequest.get("309"));
    }

    /**
     * Taking ints lets values above 127, such as 0x80, be written as bytes. Only the error code is
     * returned.
     */
    private static int parse(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return Sagittarius.parseAttestationData(data).errorCode;
    }

    @Test
    public void attestationDataLayoutCodes() {
        // null or fewer than four bytes gives -3001. The lengths 0x200000 and 0x80000000 (negative
        // as an int) give -3003. A length of 5 with one byte present gives -3004. A payload with
        // no signature byte gives -3005. Adding 's' gives 0 with content "a".
        assertEquals(-3001, Sagittarius.parseAttestationData(null).errorCode);
        assertEquals(-3001, parse(1, 0, 0));
        assertEquals(-3003, parse(0, 0, 0x20, 0));
        assertEquals(-3003, parse(0, 0, 0, 0x80));
        assertEquals(-3004, parse(5, 0, 0, 0, 'a'));
        assertEquals(-3005, parse(1, 0, 0, 0, 'a'));
        assertEquals(0, parse(1, 0, 0, 0, 'a', 's'));
        assertEquals("a", Sagittarius.parseAttestationData(new byte[]{1, 0, 0, 0, 'a', 's'}).payload.content);
    }
}
