// STAND-IN for the SDK's native library, which can't be had here.
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the SDK's native library, which can't be had here. It encodes a request as plain
 * form fields ("key=value&...", UTF-8, URL-encoded) and decodes a response in the same form; the
 * id server's stand-in (stubs/host/server/IdServer) speaks it too. Key 0 of each result is the
 * error code.
 */
public class TNative$aa {

    // params to request bytes, under key 1
    public static SparseArray<Object> a(SparseArray<Object> out, Context context, HashMap<String, String> params, int type) {
        out.put(0, 0);
        out.put(1, encode(params));
        return out;
    }

    // response bytes to their fields: 102 (the result) and 107 (the TTL) as Integer, the others as
    // text; error -1 when the bytes are no such form
    public static SparseArray<Object> b(SparseArray<Object> out, byte[] response, int type) {
        try {
            for (Map.Entry<String, String> field : decode(response).entrySet()) {
                int key = Integer.parseInt(field.getKey());
                out.put(key, key == 102 || key == 107 ? Integer.valueOf(field.getValue()) : field.getValue());
            }
            out.put(0, 0);
        } catch (IllegalArgumentException e) {
            out.clear();
            out.put(0, -1);
        }
        return out;
    }

    // prepares the native part for a request
    public static SparseArray<Object> c(SparseArray<Object> out, Context context) {
        out.put(0, 0);
        return out;
    }

    // 206: how many lines of this process's memory map name another app's folder
    public static SparseArray<Object> d(SparseArray<Object> out, Context context, int key) {
        int count = 0;
        for (String line : new String(IoUtil.readFileOrEmpty("/proc/self/maps")).split("\n")) {
            if (DeviceUtil.parseForeignPackage(line, context.getPackageName()) != null) {
                count++;
            }
        }
        out.put(0, 0);
        out.put(key, "" + count);
        return out;
    }

    // fields with a null value are left out
    public static byte[] encode(Map<String, String> fields) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getValue() != null) {
                    body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
                }
            }
            return body.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // throws IllegalArgumentException when the bytes are no such form
    public static Map<String, String> decode(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        try {
            String text = new String(body, "UTF-8");
            if (text.isEmpty()) {
                return fields;
            }
            for (String pair : text.split("&")) {
                int separator = pair.indexOf('=');
                if (separator < 0) {
                    throw new IllegalArgumentException("not a form field: " + pair);
                }
                fields.put(URLDecoder.decode(pair.substring(0, separator), "UTF-8"),
                        URLDecoder.decode(pair.substring(separator + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }
}
