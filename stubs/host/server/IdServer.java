// STAND-IN for the SDK's id server, on loopback.
package server;

import com.sun.net.httpserver.HttpServer;
import com.tencent.turingfd.sdk.ams.ad.DeviceUtil;
import com.tencent.turingfd.sdk.ams.ad.TNative$aa;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the SDK's id server, which can't be had here: the JDK's HttpServer on loopback.
 * It decodes a request (the form fields of the native stand-in, TNative$aa) and answers result
 * 0, an id computed from the device fields it received (same device, same id) and a TTL. A body
 * it can't decode gets status 400.
 */
public class IdServer {

    public static final int TTL_SECONDS = 86400;

    // the Android id, the IMEI, the advertising id, and the package with its signature
    private static final String[] DEVICE_FIELDS = {"262", "260", "100", "257"};

    private final HttpServer server;
    public final AtomicInteger requests = new AtomicInteger();
    public volatile Map<String, String> lastRequest;

    public IdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            try {
                Map<String, String> request = TNative$aa.decode(exchange.getRequestBody().readAllBytes());
                requests.incrementAndGet();
                lastRequest = request;
                Map<String, String> fields = new HashMap<>();
                fields.put("102", "0");
                fields.put("101", idOf(request));
                fields.put("107", "" + TTL_SECONDS);
                answer = TNative$aa.encode(fields);
            } catch (IllegalArgumentException e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String idOf(Map<String, String> request) {
        StringBuilder device = new StringBuilder();
        for (String key : DEVICE_FIELDS) {
            device.append(request.getOrDefault(key, "")).append('\n');
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(device.toString().getBytes(StandardCharsets.UTF_8));
            return DeviceUtil.bytesToHex(digest).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
