/*
 * Holds stream and file helpers. readFile and readFileOrEmpty read a whole file through readAll,
 * which copies any stream into a byte array. deleteFile removes a whole tree, and closeQuietly
 * closes a stream while swallowing IOException.
 */
package com.tencent.turingfd.sdk.ams.ad;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtil {

    // Reads to the end, as files under /proc report no size.
    public static byte[] readFile(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        try {
            return readAll(in);
        } finally {
            closeQuietly(in);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Loops until read returns -1 and copies only the bytes read on each pass, so a stream
        // that delivers 100 bytes and then 3 gives a 103-byte array.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static byte[] readFileOrEmpty(String path) {
        try {
            return readFile(path);
        } catch (IOException e) {
            // Any IOException, including a missing file, gives an empty array in place of an
            // exception.
            return new byte[0];
        }
    }

    // a file, or a folder with all it holds
    public static void deleteFile(File file) {
        // listFiles returns null for a plain file or a folder that can't be listed, which ends the
        // recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
}
