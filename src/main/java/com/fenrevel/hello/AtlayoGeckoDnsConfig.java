package com.fenrevel.hello;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the Gecko config file (YAML with a {@code prefs:} map, read through
 * GeckoRuntimeSettings.Builder.configFilePath) that points Gecko's HTTP and SSL proxy at the
 * {@link LocalDnsProxy} on 127.0.0.1.
 */
public final class AtlayoGeckoDnsConfig {

    private static final String TAG = "AtlayoGeckoDnsConfig";
    private static final String FILE_NAME = "atlayo-geckoview-config.yaml";

    private AtlayoGeckoDnsConfig() {}

    /** The config file in filesDir; it may not exist yet. */
    public static File configFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Rewrites the config for this port. A port of 0 or less (the proxy did not start) writes an
     * empty prefs map, so a proxy port left from an earlier run is not reused.
     */
    public static void ensureGeckoDnsPrefsFile(Context context, int port) {
        StringBuilder yaml = new StringBuilder("prefs:");
        if (port > 0) {
            yaml.append('\n')
                    .append("  network.proxy.type: 1\n")
                    .append("  network.proxy.http: \"127.0.0.1\"\n")
                    .append("  network.proxy.http_port: ").append(port).append('\n')
                    .append("  network.proxy.ssl: \"127.0.0.1\"\n")
                    .append("  network.proxy.ssl_port: ").append(port).append('\n')
                    .append("  network.proxy.no_proxies_on: \"\"\n");
        } else {
            yaml.append(" {}\n");
        }
        File target = configFile(context);
        File tmp = new File(target.getParentFile(), FILE_NAME + ".tmp");
        // Written to a temporary file and renamed, so Gecko never reads a half-written config.
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(yaml.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (IOException e) {
            Log.e(TAG, "writing " + tmp + " failed", e);
            return;
        }
        if (!tmp.renameTo(target)) {
            Log.e(TAG, "renaming " + tmp + " to " + target + " failed");
            tmp.delete();
        }
    }
}
