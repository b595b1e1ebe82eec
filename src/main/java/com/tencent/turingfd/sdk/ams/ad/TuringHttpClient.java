package com.tencent.turingfd.sdk.ams.ad;

import com.tencent.turingfd.sdk.ITuringNetworkInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a request body by HTTP POST and answers the response body. The system property
 * SERVER_PROPERTY, when set, names the id server instead of the URL it is made with.
 */
public class TuringHttpClient implements ITuringNetworkInterface {

    public static final String SERVER_PROPERTY = "turingfd.server";

    private final String url;

    public TuringHttpClient(String url) {
        // The property is read once, at construction, so changing it later does not affect an
        // existing client.
        this.url = System.getProperty(SERVER_PROPERTY, url);
    }

    // -1: the server could not be reached or read, -2: it answered another status than 200
    @Override
    public Resp onRequest(int reqType, byte[] data, int connectTimeoutMillis, int readTimeoutMillis) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The stream is closed before getResponseCode, which completes the request.
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            // On a non-200 status the body is left unread.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new Resp(-2, null);
            }
            InputStream in = connection.getInputStream();
            try {
                return new Resp(0, IoUtil.readAll(in));
            } finally {
                IoUtil.closeQuietly(in);
            }
        } catch (IOException e) {
            return new Resp(-1, null);
        } finally {
            // Runs on every path. connection is null only if building the URL or opening the
            // connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
