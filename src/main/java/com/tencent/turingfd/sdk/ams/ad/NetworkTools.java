/*
 * Reads network facts from the kernel's proc files and from the Java network interface list.
 * collect returns a route entry and an address entry as KeyValue pairs, each keyed by
 * TagNames.PREFIX plus a tag. scanPorts turns a TCP table into a list of ports. Each read failure
 * is swallowed, so callers get partial or empty results, never an exception.
 */
package com.tencent.turingfd.sdk.ams.ad;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkTools {

    /**
     * The default route from /proc/net/route as "interface_gateway" (left out when there is none)
     * and the device's addresses, comma-joined.
     */
    public static List<KeyValue> collect() {
        List<KeyValue> list = new ArrayList<>();
        try {
            for (String line : new String(IoUtil.readFile("/proc/net/route")).split("\n")) {
                String[] fields = line.trim().split("\\s+");
                // Destination 00000000 marks the default route. The header line fails this test
                // because its second field is text, and the break keeps only the first matching
                // route.
                if (fields.length > 2 && "00000000".equals(fields[1])) {
                    // the gateway is written as little-endian hex
                    long gateway = Long.parseLong(fields[2], 16);
                    add(list, TagNames.ROUTE_TAG, fields[0] + "_" + (gateway & 0xFF) + "." + (gateway >> 8 & 0xFF)
                            + "." + (gateway >> 16 & 0xFF) + "." + (gateway >> 24 & 0xFF));
                    break;
                }
            }
        } catch (Throwable ignore) {
        }
        StringBuilder addresses = new StringBuilder();
        try {
            // Loopback addresses are skipped, and IPv6 addresses appear in Java's text form, which
            // may carry a scope suffix such as %wlan0.
            for (NetworkInterface netInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(netInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        if (addresses.length() > 0) {
                            addresses.append(",");
                        }
                        addresses.append(address.getHostAddress());
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        // The address entry is added in every case, with an empty value when no address was found
        // or the listing failed.
        add(list, TagNames.ADDRESS_TAG, addresses.toString());
        return list;
    }

    private static void add(List<KeyValue> list, String tag, String value) {
        KeyValue keyValue = new KeyValue();
        keyValue.key = TagNames.PREFIX + tag;
        keyValue.value = value;
        list.add(keyValue);
    }

    /**
     * Listening ports (state 0A) owned by root (uid 0) in a /proc/net/tcp-style file, as
     * "tag:port,port"; "" when there are none. The pattern's groups are the local address, the
     * remote address, the state and the uid.
     */
    public static String scanPorts(String path, String regex, String tag) {
        StringBuilder ports = new StringBuilder();
        try {
            Pattern pattern = Pattern.compile(regex);
            for (String line : new String(IoUtil.readFile(path)).split("\n")) {
                Matcher matcher = pattern.matcher(line);
                // Each line is matched once with find, so lines with no match, the header
                // included, are skipped. The uid group is trimmed before it is compared with 0.
                if (matcher.find() && "0A".equals(matcher.group(3)) && "0".equals(matcher.group(4).trim())) {
                    String local = matcher.group(1);
                    if (ports.length() > 0) {
                        ports.append(",");
                    }
                    // The local address ends in a hex port after its last colon, so 0100007F:1F90
                    // gives port 8080.
                    ports.append(Integer.parseInt(local.substring(local.lastIndexOf(':') + 1), 16));
                }
            }
        } catch (Throwable ignore) {
        }
        // When no port is found, the result is empty text, not a bare tag with a colon.
        if (ports.length() == 0) {
            return "";
        }
        return tag + ":" + ports;
    }
}
