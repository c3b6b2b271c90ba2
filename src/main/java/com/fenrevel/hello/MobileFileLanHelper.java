package com.fenrevel.hello;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;

/**
 * LAN addresses of this phone for {@link MobileFileLanServer}: the private IPv4 addresses of its
 * active network interfaces, compared with the desktop's address hint.
 *
 * The hint is a JSON array string of the desktop's LAN IPv4 addresses (["192.168.1.5"]), a plain
 * comma- or space-separated list, or any other text; entries that are not IPv4 literals are
 * ignored, so a hint that is not JSON only means "no desktop address".
 */
public final class MobileFileLanHelper {

    private static final String TAG = "MobileFileLanHelper";
    /** Prefix length used when an interface reports an unusable one. */
    private static final int DEFAULT_PREFIX_LENGTH = 24;

    private MobileFileLanHelper() {
    }

    /** True when this phone has at least one private IPv4 address, so a LAN server is reachable. */
    public static boolean shouldStartLanServer() {
        return !addresses.get().isEmpty();
    }

    /**
     * This phone's private IPv4 addresses, without duplicates; those in the same subnet as one of
     * the desktop's addresses come first, otherwise interface order is kept.
     */
    public static List<String> getLanHostCandidates(String hint) {
        List<Integer> desktop = parseHint(hint);
        List<String> sameSubnet = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (LocalAddress local : addresses.get()) {
            if (sameSubnet.contains(local.host) || others.contains(local.host)) {
                continue;
            }
            if (local.sharesSubnetWithAny(desktop)) {
                sameSubnet.add(local.host);
            } else {
                others.add(local.host);
            }
        }
        sameSubnet.addAll(others);
        return sameSubnet;
    }

    /** True when one of this phone's private IPv4 addresses shares a subnet with a desktop address. */
    public static boolean isSameLocalNetwork(String hint) {
        List<Integer> desktop = parseHint(hint);
        if (desktop.isEmpty()) {
            return false;
        }
        for (LocalAddress local : addresses.get()) {
            if (local.sharesSubnetWithAny(desktop)) {
                return true;
            }
        }
        return false;
    }

    /** The first of {@link #getLanHostCandidates(String)}, or null when this phone has none. */
    public static String getPreferredLanHost(String hint) {
        List<String> hosts = getLanHostCandidates(hint);
        return hosts.isEmpty() ? null : hosts.get(0);
    }

    /**
     * Where this phone's addresses come from: its network interfaces. A host without a device's
     * network (the tests) stands in for them here.
     */
    static Supplier<List<LocalAddress>> addresses = MobileFileLanHelper::localAddresses;

    /** Private (site-local) IPv4 addresses of the interfaces that are up, loopback excluded. */
    private static List<LocalAddress> localAddresses() {
        List<LocalAddress> out = new ArrayList<>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : interfaces) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress addr = ia.getAddress();
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress() || !addr.isSiteLocalAddress()) {
                        continue;
                    }
                    int prefix = ia.getNetworkPrefixLength();
                    if (prefix < 8 || prefix > 32) {
                        prefix = DEFAULT_PREFIX_LENGTH;
                    }
                    out.add(new LocalAddress(addr.getHostAddress(), prefix));
                }
            }
        } catch (Exception e) {
            // getNetworkInterfaces may return null or throw SocketException.
            Log.w(TAG, "listing network interfaces failed", e);
        }
        return out;
    }

    /** The IPv4 addresses in the hint, each as an int. */
    private static List<Integer> parseHint(String hint) {
        List<Integer> out = new ArrayList<>();
        if (hint == null) {
            return out;
        }
        String trimmed = hint.trim();
        List<String> entries = new ArrayList<>();
        if (trimmed.startsWith("[")) {
            try {
                JSONArray arr = new JSONArray(trimmed);
                for (int i = 0; i < arr.length(); i++) {
                    entries.add(arr.optString(i, ""));
                }
            } catch (Exception e) {
                Log.w(TAG, "LAN hint is not a JSON array");
            }
        } else {
            Collections.addAll(entries, trimmed.split("[,;\\s]+"));
        }
        for (String entry : entries) {
            Integer ip = parseIpv4(entry.trim());
            if (ip != null) {
                out.add(ip);
            }
        }
        return out;
    }

    /** A dotted-quad IPv4 literal as an int, or null. Never resolves names. */
    private static Integer parseIpv4(String s) {
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        int value = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return null;
            }
            int octet = 0;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9') {
                    return null;
                }
                octet = octet * 10 + (c - '0');
            }
            if (octet > 255) {
                return null;
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    /** One private IPv4 address of this phone with its interface's prefix length. */
    static final class LocalAddress {
        final String host;
        final int address;
        final int mask;

        LocalAddress(String host, int prefixLength) {
            this.host = host;
            this.address = parseIpv4(host);
            this.mask = -1 << (32 - prefixLength);
        }

        boolean sharesSubnetWithAny(List<Integer> desktop) {
            for (int ip : desktop) {
                if ((ip & mask) == (address & mask)) {
                    return true;
                }
            }
            return false;
        }
    }
}
