package com.fenrevel.hello;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.Objects;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.inappbrowser.InAppBrowser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the Cordova web view and exposes the JavaScript bridges below.
 */
public class MainActivity extends CordovaActivity {

    /**
     * Holds shared-content data until the page fetches it through getPendingShareIntent.
     */
    private String pendingShareData = null;

    /**
     * JavaScript bridge for file access, file access notifications, native sessions and the LAN server.
     */
    public static class MobileFileBridge {

        /**
         * This may be null; the bridge then falls back to appContext and runs notifier calls on
         * the calling thread.
         */
        private final MainActivity activity;
        private final Context appContext;

        /**
         * Read a file into base64, up to {@code maxBytes} (capped at 2 GiB; non-positive means the cap).
         * Returns JSON with success/base64/name/path/size or error.
         */
        @JavascriptInterface
        public String readFileBase64(String filePath, int maxBytes) {
            try {
                // A null from resolveSafePath is treated the same as a missing file.
                File file = resolveSafePath(filePath);
                if (file == null || !file.isFile()) {
                    return "{\"success\":false,\"error\":\"File not found\"}";
                }
                long len = file.length();
                // The trailing 1024L makes the product a long (2,147,483,648); with int arithmetic
                // it would wrap to Integer.MIN_VALUE. A non-positive maxBytes falls back to this
                // cap.
                long limit = maxBytes > 0 ? Math.min(maxBytes, 2 * 1024 * 1024 * 1024L) : 2 * 1024 * 1024 * 1024L;
                if (len > limit) {
                    return "{\"success\":false,\"error\":\"File too large (max 2 GB over cloud)\"}";
                }
                // The cap is one byte above Integer.MAX_VALUE, so a file of exactly 2,147,483,648
                // bytes passes the check above but cannot fit in a byte array.
                if (len > Integer.MAX_VALUE) {
                    return "{\"success\":false,\"error\":\"File too large — use local network transfer\"}";
                }
                byte[] bytes = new byte[(int) len];
                try (FileInputStream fis = new FileInputStream(file)) {
                    int total = 0;
                    // A single read may return fewer bytes than asked, so keep reading until the
                    // array is full or the stream ends early.
                    while (total < bytes.length) {
                        int n = fis.read(bytes, total, bytes.length - total);
                        if (n < 0) break;
                        total += n;
                    }
                    // A zero-length file is reported as an error rather than as an empty base64
                    // string.
                    if (total <= 0) {
                        return "{\"success\":false,\"error\":\"Empty file\"}";
                    }
                    byte[] trimmed = bytes;
                    // If the file shrank after length() was taken, only the bytes actually read
                    // are encoded.
                    if (total < bytes.length) {
                        trimmed = new byte[total];
                        System.arraycopy(bytes, 0, trimmed, 0, total);
                    }
                    String b64 = Base64.encodeToString(trimmed, Base64.NO_WRAP);
                    JSONObject out = new JSONObject();
                    out.put("success", true);
                    out.put("base64", b64);
                    out.put("name", file.getName());
                    out.put("path", file.getAbsolutePath());
                    // This size is read again from the file, not taken from the number of bytes
                    // encoded.
                    out.put("size", file.length());
                    return out.toString();
                }
            } catch (Exception e) {
                Log.e("MobileFileBridge", "readFileBase64 error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        /** Max bytes per {@link #readFileChunkBase64} call. */
        private static final int MAX_BRIDGE_CHUNK_BYTES = 512 * 1024;

        /**
         * Read one chunk of a file as base64.
         * Returns JSON: success, base64, offset, bytesRead, total, done, name, path.
         */
        public String readFileChunkBase64(String filePath, long offset, int chunkSize) {
            try {
                File file = resolveSafePath(filePath);
                if (file == null || !file.isFile()) {
                    return "{\"success\":false,\"error\":\"File not found\"}";
                }
                long total = file.length();
                // A negative offset reads from the start of the file. An offset at or past the end
                // returns an empty, done chunk instead of an error.
                long off = offset < 0 ? 0 : offset;
                if (off >= total) {
                    JSONObject out = new JSONObject();
                    out.put("success", true);
                    out.put("base64", "");
                    out.put("offset", off);
                    out.put("bytesRead", 0);
                    out.put("total", total);
                    out.put("done", true);
                    out.put("name", file.getName());
                    out.put("path", file.getAbsolutePath());
                    return out.toString();
                }
                int requested = chunkSize > 0 ? chunkSize : 64 * 1024;
                // The cast is within range because the result never exceeds the int request. For
                // example, total 1,000,000, offset 900,000 and chunkSize 0 give min(65,536,
                // 100,000) = 65,536.
                int len = (int) Math.min(requested, total - off);
                // Every chunk is at most 512 KiB, whatever the caller asks for, so callers must
                // advance by bytesRead rather than by their requested size.
                len = Math.min(len, MAX_BRIDGE_CHUNK_BYTES);
                byte[] bytes = new byte[len];
                int read = 0;
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    raf.seek(off);
                    // This is one read with no retry loop, so bytesRead can be smaller than the
                    // requested length even before end of file.
                    read = raf.read(bytes, 0, len);
                }
                if (read <= 0) {
                    JSONObject out = new JSONObject();
                    out.put("success", true);
                    out.put("base64", "");
                    out.put("offset", off);
                    out.put("bytesRead", 0);
                    out.put("total", total);
                    out.put("done", true);
                    out.put("name", file.getName());
                    out.put("path", file.getAbsolutePath());
                    return out.toString();
                }
                byte[] trimmed = bytes;
                if (read < bytes.length) {
                    trimmed = new byte[read];
                    System.arraycopy(bytes, 0, trimmed, 0, read);
                }
                String b64 = Base64.encodeToString(trimmed, Base64.NO_WRAP);
                JSONObject out = new JSONObject();
                out.put("success", true);
                out.put("base64", b64);
                out.put("offset", off);
                out.put("bytesRead", read);
                out.put("total", total);
                // done is true once the reported bytes reach the length measured at the start of
                // this call.
                out.put("done", off + read >= total);
                out.put("name", file.getName());
                out.put("path", file.getAbsolutePath());
                return out.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "readFileChunkBase64 error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        // Get file info
        public long getFileLength(String filePath) {
            File file = resolveSafePath(filePath);
            if (file == null || !file.isFile()) {
                return -1;
            }
            return file.length();
        }

        public String getFileName(String filePath) {
            File file = resolveSafePath(filePath);
            // An unresolved path gives an empty name rather than null.
            return file != null ? file.getName() : "";
        }

        /**
         * Write bytes to a new file.
         */
        @JavascriptInterface
        public String writeFileBase64(String targetDir, String fileName, String base64Data) {
            try {
                // Uploads are refused without all-files access. needsStorageAccess tells the page
                // to prompt the user.
                if (!hasAllFilesAccess()) {
                    return "{\"success\":false,\"error\":\"Allow all files access on your phone to upload files\","
                        + "\"needsStorageAccess\":true}";
                }
                if (fileName == null || fileName.trim().isEmpty()) {
                    return "{\"success\":false,\"error\":\"File name is required\"}";
                }
                // Slashes and backslashes are removed so the name cannot point outside the target
                // directory. Refusing a leading dot also rules out "." and "..".
                String safeName = fileName.trim().replace("/", "").replace("\\", "");
                if (safeName.isEmpty() || safeName.startsWith(".")) {
                    return "{\"success\":false,\"error\":\"Invalid file name\"}";
                }
                if (base64Data == null || base64Data.isEmpty()) {
                    return "{\"success\":false,\"error\":\"Empty data\"}";
                }
                // Malformed base64 throws IllegalArgumentException, which the catch below turns
                // into an error response.
                byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                File dir = resolveSafePath(targetDir);
                if (dir == null || !dir.isDirectory()) {
                    return "{\"success\":false,\"error\":\"Invalid directory\"}";
                }
                File outFile = new File(dir, safeName);
                // Existing files are never overwritten; the caller has to choose another name.
                if (outFile.exists()) {
                    return "{\"success\":false,\"error\":\"A file with that name already exists\"}";
                }
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(data);
                }
                JSONObject out = new JSONObject();
                out.put("success", true);
                out.put("path", outFile.getAbsolutePath());
                out.put("name", outFile.getName());
                out.put("size", outFile.length());
                out.put("modified", outFile.lastModified());
                return out.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "writeFileBase64 error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        /**
         * Size of the copy buffer used for streaming both in and out.
         */
        private static final int COPY_BUFFER_BYTES = 64 * 1024;

        /**
         * The output stream is flushed but not closed; closing it is left to the caller.
         */
        public void streamFileToOutput(String filePath, OutputStream output) throws IOException {
            File file = resolveSafePath(filePath);
            if (file == null || !file.isFile()) {
                throw new IOException("File not found");
            }
            byte[] buffer = new byte[COPY_BUFFER_BYTES];
            try (FileInputStream input = new FileInputStream(file)) {
                int n;
                while ((n = input.read(buffer)) > 0) {
                    output.write(buffer, 0, n);
                }
            }
            output.flush();
        }

        /**
         * The caller owns the input stream; it is read here but never closed.
         */
        public String writeFileStream(
            String targetDir,
            String fileName,
            InputStream input,
            long contentLength
        ) {
            try {
                if (!hasAllFilesAccess()) {
                    return "{\"success\":false,\"error\":\"Allow all files access on your phone to upload files\","
                        + "\"needsStorageAccess\":true}";
                }
                if (fileName == null || fileName.trim().isEmpty()) {
                    return "{\"success\":false,\"error\":\"File name is required\"}";
                }
                String safeName = fileName.trim().replace("/", "").replace("\\", "");
                if (safeName.isEmpty() || safeName.startsWith(".")) {
                    return "{\"success\":false,\"error\":\"Invalid file name\"}";
                }
                File dir = resolveSafePath(targetDir);
                if (dir == null || !dir.isDirectory()) {
                    return "{\"success\":false,\"error\":\"Invalid directory\"}";
                }
                File outFile = new File(dir, safeName);
                if (outFile.exists()) {
                    return "{\"success\":false,\"error\":\"A file with that name already exists\"}";
                }
                byte[] buffer = new byte[COPY_BUFFER_BYTES];
                long total = 0;
                // A non-positive contentLength means the length is unknown, so the stream is
                // copied until end of stream and remaining never decreases.
                long remaining = contentLength > 0 ? contentLength : Long.MAX_VALUE;
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    while (remaining > 0) {
                        // Each read asks for at most one buffer (64 KiB), or fewer when the
                        // declared length is almost used up. Bytes past contentLength are left
                        // unread in the stream.
                        int toRead = (int) Math.min(buffer.length, remaining > Integer.MAX_VALUE ? buffer.length : remaining);
                        int n = input.read(buffer, 0, toRead);
                        if (n < 0) break;
                        fos.write(buffer, 0, n);
                        total += n;
                        if (contentLength > 0) {
                            remaining -= n;
                        }
                    }
                    fos.flush();
                }
                // A short stream leaves a partial file, which is removed so a retry with the same
                // name is not blocked by the exists check.
                if (contentLength > 0 && total != contentLength) {
                    if (!outFile.delete()) {
                        Log.w("MobileFileBridge", "Failed to delete incomplete file: " + outFile.getAbsolutePath());
                    }
                    return "{\"success\":false,\"error\":\"Upload incomplete\"}";
                }
                JSONObject out = new JSONObject();
                out.put("success", true);
                out.put("path", outFile.getAbsolutePath());
                out.put("name", outFile.getName());
                out.put("size", outFile.length());
                out.put("modified", outFile.lastModified());
                return out.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "writeFileStream error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public String moveFile(String sourcePath, String targetDir) {
            try {
                File source = resolveSafePath(sourcePath);
                File targetFolder = resolveSafePath(targetDir);
                if (source == null || !source.exists()) {
                    return "{\"success\":false,\"error\":\"File not found\"}";
                }
                // The destination must already exist as a directory; it is never created here.
                if (targetFolder == null || !targetFolder.isDirectory()) {
                    return "{\"success\":false,\"error\":\"Destination folder not found\"}";
                }
                try {
                    String srcCanon = source.getCanonicalPath();
                    String destCanon = targetFolder.getCanonicalPath();
                    // This stops a folder being moved into itself or into one of its own
                    // subfolders. The separator is appended so that /sdcard/AB is not treated as
                    // inside /sdcard/A.
                    if (srcCanon.equals(destCanon) || destCanon.startsWith(srcCanon + File.separator)) {
                        return "{\"success\":false,\"error\":\"Invalid destination folder\"}";
                    }
                } catch (Exception ignored) {}
                File target = new File(targetFolder, source.getName());
                if (target.exists()) {
                    return "{\"success\":false,\"error\":\"A file with that name already exists in the folder\"}";
                }
                // renameTo reports failure by returning false rather than throwing, so the result
                // must be checked.
                if (!source.renameTo(target)) {
                    return "{\"success\":false,\"error\":\"Move failed\"}";
                }
                JSONObject out = new JSONObject();
                out.put("success", true);
                out.put("path", target.getAbsolutePath());
                out.put("name", target.getName());
                out.put("destDir", targetFolder.getAbsolutePath());
                return out.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "moveFile error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public String renameFile(String filePath, String newName) {
            try {
                if (newName == null || newName.trim().isEmpty()) {
                    return "{\"success\":false,\"error\":\"Name is required\"}";
                }
                String safeName = newName.trim().replace("/", "").replace("\\", "");
                if (safeName.isEmpty() || safeName.startsWith(".")) {
                    return "{\"success\":false,\"error\":\"Invalid name\"}";
                }
                File source = resolveSafePath(filePath);
                if (source == null || !source.exists()) {
                    return "{\"success\":false,\"error\":\"File not found\"}";
                }
                // A rename always stays in the source's own parent directory.
                File target = new File(source.getParentFile(), safeName);
                if (target.exists()) {
                    return "{\"success\":false,\"error\":\"A file with that name already exists\"}";
                }
                if (!source.renameTo(target)) {
                    return "{\"success\":false,\"error\":\"Rename failed\"}";
                }
                JSONObject out = new JSONObject();
                out.put("success", true);
                out.put("path", target.getAbsolutePath());
                out.put("name", target.getName());
                return out.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "renameFile error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        /** Delete a file or empty directory. */
        @JavascriptInterface
        public String deleteFile(String filePath) {
            try {
                File file = resolveSafePath(filePath);
                if (file == null || !file.exists()) {
                    return "{\"success\":false,\"error\":\"Not found\"}";
                }
                File root = Environment.getExternalStorageDirectory();
                if (root != null) {
                    try {
                        // Comparing canonical paths catches the storage root even when it is
                        // reached through a different spelling or a link.
                        if (file.getCanonicalPath().equals(root.getCanonicalPath())) {
                            return "{\"success\":false,\"error\":\"Cannot delete storage root\"}";
                        }
                    } catch (Exception ignored) {}
                }
                if (file.isDirectory()) {
                    // A null listing, for example from an unreadable directory, is treated as
                    // empty, so the delete is still attempted.
                    File[] children = file.listFiles();
                    if (children != null && children.length > 0) {
                        return "{\"success\":false,\"error\":\"Folder is not empty\"}";
                    }
                }
                if (!file.delete()) {
                    return "{\"success\":false,\"error\":\"Delete failed\"}";
                }
                JSONObject out = new JSONObject();
                out.put("success", true);
                // This echoes the path the caller passed in, not the resolved one.
                out.put("path", filePath);
                return out.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "deleteFile error", e);
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public void showRequestNotification(String title, String body) {
            // JavascriptInterface methods run on a WebView background thread, so UI work is posted
            // to the activity's UI thread when there is one. Without an activity, the call runs on
            // the calling thread.
            Context ctx = activity != null ? activity : appContext;
            if (activity != null) {
                activity.runOnUiThread(
                    () -> MobileFileAccessNotifier.showRequest(activity, title, body)
                );
            } else {
                MobileFileAccessNotifier.showRequest(ctx, title, body);
            }
        }

        @JavascriptInterface
        public void showActiveSessionNotification(String title, String body) {
            if (activity != null) {
                activity.runOnUiThread(
                    () -> MobileFileAccessNotifier.show(activity, title, body)
                );
            } else {
                MobileFileAccessNotifier.show(appContext, title, body);
            }
        }

        @JavascriptInterface
        public void dismissSessionNotification() {
            if (activity != null) {
                activity.runOnUiThread(
                    () -> MobileFileAccessNotifier.dismiss(activity)
                );
            } else {
                MobileFileAccessNotifier.dismiss(appContext);
            }
        }

        @JavascriptInterface
        public void dismissRequestNotification() {
            if (activity != null) {
                activity.runOnUiThread(
                    () -> MobileFileAccessNotifier.dismissRequest(activity)
                );
            } else {
                MobileFileAccessNotifier.dismissRequest(appContext);
            }
        }

        @JavascriptInterface
        public String startNativeSession(String optionsJson) {
            try {
                JSONObject payload = MobileFileAccessSocketCoordinator.get(appContext)
                    .startSession(optionsJson);
                return payload.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "startNativeSession failed", e);
                return "{\"success\":false,\"error\":\""
                    + (e.getMessage() != null ? e.getMessage().replace("\"", "'") : "null")
                    + "\"}";
            }
        }

        @JavascriptInterface
        public void stopNativeSession(String statusArg) {
            String arg = statusArg != null ? statusArg.trim() : "";
            // Only the exact string "0" (after trimming) means not active. Null, empty or any
            // other value stops the session as active.
            boolean active = !"0".equals(arg);
            MobileFileAccessSocketCoordinator.get(appContext).stopSession(active);
        }

        /**
         * Start the LAN file server on this device.
         */
        @JavascriptInterface
        public String startLanServer(String sessionId, String secretToken) {
            try {
                return MobileFileLanServer.getInstance().start(this, sessionId, secretToken);
            } catch (Exception e) {
                Log.e("MobileFileBridge", "startLanServer failed", e);
                return "{\"success\":false,\"sameNetwork\":false,\"error\":\""
                    + String.valueOf(e.getMessage()).replace("\"", "'")
                    + "\"}";
            }
        }

        @JavascriptInterface
        public void stopLanServer() {
            MobileFileLanServer.getInstance().stop();
        }
    }

    public class MainActivityInterface {
        @JavascriptInterface
        public String getPendingShareIntent() {
            // Each share is handed out once: the first read returns it and clears it, and later
            // reads return null until a new share arrives.
            String data = pendingShareData;
            pendingShareData = null; // Clear after reading
            return data;
        }

        @JavascriptInterface
        public void resumeInAppBrowser() {
            resumeInAppBrowserWithToast(null);
        }

        @JavascriptInterface
        public void resumeInAppBrowserWithToast(final String message) {
            // Plugin and view work must happen on the UI thread, not the JavaScript bridge thread.
            runOnUiThread(() -> {
                if (appView != null && appView.getPluginManager() != null) {
                    final CordovaPlugin plugin = appView.getPluginManager().getPlugin("InAppBrowser");
                    if (plugin instanceof InAppBrowser) {
                        ((InAppBrowser) plugin).resumeDialogWithToast(message);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setSuppressChatInputSelectionToolbar(final boolean suppress) {
            runOnUiThread(() -> SystemWebView.setSuppressTextSelectionActionMode(suppress));
        }

        @JavascriptInterface
        public void setStatusBarTransparent(final boolean transparent) {
            runOnUiThread(() -> {
                if (transparent) {
                    enterStatusBarTransparentMode();
                } else {
                    exitStatusBarTransparentMode();
                }
            });
        }

        @JavascriptInterface
        public void openNativeDialer(final String phoneNumber) {
            runOnUiThread(() -> {
                if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
                    return;
                }
                try {
                    // Only digits, +, # and * are kept, so "(555) 123-4567" becomes "5551234567".
                    // fromParts encodes '#' so it is not read as a URI fragment.
                    String sanitized = phoneNumber.replaceAll("[^0-9+#*]", "");
                    if (sanitized.isEmpty()) return;
                    Uri uri = Uri.fromParts("tel", sanitized, null);
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("MainActivityInterface", "openNativeDialer failed", e);
                }
            });
        }

        @JavascriptInterface
        public void openNativeSms(final String phoneNumber) {
            runOnUiThread(() -> {
                if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
                    return;
                }
                try {
                    // Only digits are kept, so "+1 555-0100" becomes "15550100" and the leading
                    // '+' is lost.
                    String sanitized = phoneNumber.replaceAll("[^0-9]", "");
                    if (sanitized.isEmpty()) return;
                    Intent intent = new Intent(
                        Intent.ACTION_SENDTO,
                        Uri.parse("smsto:" + sanitized)
                    );
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("MainActivityInterface", "openNativeSms failed", e);
                }
            });
        }

        @JavascriptInterface
        public void deliverCloudContactsForMiniApp(final String requestId, final String json) {
            deliverCloudContactsMiniAppResult(requestId, json);
        }

        @JavascriptInterface
        public String getAllowedMiniApps() {
            try {
                SharedPreferences authPrefs = getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
                Map<String, ?> allEntries = authPrefs.getAll();
                JSONArray result = new JSONArray();
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    String appId = entry.getKey();
                    // Every stored value is read through its string form. Values that are not JSON
                    // objects throw JSONException and are skipped.
                    String authDataStr = entry.getValue().toString();
                    try {
                        JSONObject authData = new JSONObject(authDataStr);
                        // Entries without appName are left out of the list.
                        if (authData.has("appName")) {
                            JSONObject appInfo = new JSONObject();
                            appInfo.put("appId", appId);
                            appInfo.put("appName", authData.getString("appName"));
                            // A missing dataEnabled flag counts as enabled, and a missing
                            // timestamp as 0.
                            appInfo.put("dataEnabled", authData.optBoolean("dataEnabled", true));
                            appInfo.put("timestamp", authData.optLong("timestamp", 0));
                            if (authData.has("permissions")) {
                                appInfo.put("permissions", authData.getJSONArray("permissions"));
                            }
                            if (authData.has("enabled")) {
                                appInfo.put("enabled", authData.getJSONObject("enabled"));
                            }
                            result.put(appInfo);
                        }
                    } catch (JSONException e) {
                        // Skip invalid entries
                    }
                }
                return result.toString();
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error getting allowed mini-apps", e);
                // Any other failure yields an empty list, so callers always receive a JSON array.
                return "[]";
            }
        }
    }
}
