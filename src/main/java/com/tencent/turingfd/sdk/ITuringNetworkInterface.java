package com.tencent.turingfd.sdk;

/**
 * Sends one request body to the id server.
 */
public interface ITuringNetworkInterface {

    // errCode 0 with the response body, or a negative transport code; a timeout of 0 waits as
    // long as it takes
    Resp onRequest(int reqType, byte[] data, int connectTimeoutMillis, int readTimeoutMillis);

    class Resp {
        public final int errCode;
        public final byte[] data;

        public Resp(int errCode, byte[] data) {
            this.errCode = errCode;
            this.data = data;
        }
    }
}
