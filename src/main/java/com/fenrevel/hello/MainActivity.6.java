package com.fenrevel.hello;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Objects;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity
{
    /**
     * JavaScript interface for showing notifications
     */
    public static class NotificationInterface {
        private final MainActivity activity;

        public NotificationInterface(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void showNotification(String notificationJson) {
            // Run on UI thread since we're creating notifications
            activity.runOnUiThread(() -> {
                try {
                    JSONObject notificationData = new JSONObject(notificationJson);

                    // Extract notification data
                    String title = decodeUnicodeEscapes(notificationData.optString("title", "Notification"));
                    // "text" wins over "body". Only the title and app name go through escape
                    // decoding.
                    String body = notificationData.optString("text", notificationData.optString("body", ""));
                    String appId = notificationData.optString("app_id", "");
                    // With no app_name, the app ID is shown instead.
                    String appName = decodeUnicodeEscapes(notificationData.optString("app_name", appId));
                    String appUrl = notificationData.optString("app_url", "");
                    
                    // Notification ID from "id", falling back to the current time
                    int appIdInt = notificationData.optInt("id", (int) System.currentTimeMillis());

                    // Without a NotificationManager nothing is posted, and the icon fetch is
                    // skipped too.
                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager == null) {
                        Log.e("NotificationInterface", "NotificationManager is null");
                        return;
                    }

                    String channelId = NotificationSoundHelper.getActiveMiniappChannelId(activity);

                    // Notification channels exist only from Android 8.0. The channel must be ready
                    // before a builder uses its ID.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationSoundHelper.ensureChannelReady(activity, channelId);
                    }

                    // Create intent to open MainActivity and load the miniapp
                    Intent intent = new Intent(activity, MainActivity.class);
                    // The miniapp extras are attached only when a URL is present. Without one, a
                    // tap just opens MainActivity.
                    if (!appUrl.isEmpty()) {
                        intent.putExtra("miniapp_url", appUrl);
                        intent.putExtra("miniapp_name", appName);
                        intent.putExtra("miniapp_id", appId);
                    }
                    // CLEAR_TOP reuses an existing MainActivity and removes activities above it,
                    // instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    
                    // The notification ID is also the request code. Different IDs keep separate
                    // PendingIntents. With FLAG_UPDATE_CURRENT, a repeated ID replaces the extras
                    // of the existing one. Android 12+ requires a mutability flag, which
                    // FLAG_IMMUTABLE provides.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                        activity, 
                        appIdInt, 
                        intent, 
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );

                    // Build notification without the large icon first so it shows immediately
                    android.app.Notification.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder = new android.app.Notification.Builder(activity, channelId);
                    } else {
                        builder = new android.app.Notification.Builder(activity);
                    }

                    // Parse accent color from notification data, or use default
                    String notificationColor = notificationData.optString("color", "");
                    int accentColor;
                    // A colour without "#" gets one added, so "ff0000" parses as "#ff0000". Any
                    // string parseColor rejects falls back to the app accent colour.
                    if (!notificationColor.isEmpty()) {
                        // Try to parse color string (e.g., "#ff0000" or "ff0000")
                        try {
                            String colorStr = notificationColor.trim();
                            if (!colorStr.startsWith("#")) {
                                colorStr = "#" + colorStr;
                            }
                            accentColor = Color.parseColor(colorStr);
                        } catch (Exception e) {
                            accentColor = ContextCompat.getColor(activity, R.color.notification_accent);
                        }
                    } else {
                        accentColor = ContextCompat.getColor(activity, R.color.notification_accent);
                    }

                    // Configure notification with color and small icon
                    builder
                        .setColor(accentColor)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSmallIcon(R.drawable.ic_notification_palm)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
                    
                    // Default priority
                    builder.setPriority(android.app.Notification.PRIORITY_DEFAULT);

                    // Add sound if enabled (default to true if not specified)
                    boolean sound = notificationData.optBoolean("sound", true);
                    // On Android 8.0+ the sound comes from the notification channel, so it is only
                    // set on the builder for older versions.
                    if (sound && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        builder.setDefaults(android.app.Notification.DEFAULT_SOUND);
                    }

                    // Add vibration if enabled (default to true if not specified)
                    boolean vibrate = notificationData.optBoolean("vibrate", true);
                    if (vibrate) {
                        builder.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
                    }

                    // Same ID replaces an earlier notification with that ID
                    int notificationId = appIdInt;

                    notificationManager.notify(notificationId, builder.build());
                    Log.d("NotificationInterface", "Notification displayed: " + title);

                    // If we have an appId, try to fetch and set notification icon asynchronously
                    if (!appId.isEmpty()) {
                        // The notification is already shown without a large icon. If an icon
                        // arrives, it is reposted under the same ID and replaces this one in
                        // place. With an empty app_id there is no icon fetch.
                        fetchAndSetNotificationIconForMainActivity(appId, notificationId, notificationManager, channelId, builder, pendingIntent, title, body, notificationData);
                    }
                } catch (Exception e) {
                    Log.e("NotificationInterface", "Error showing notification: " + e.getMessage(), e);
                }
            });
        }

        /**
         * Fetch notification icon from API and update notification when icon is available
         * Runs in a background thread
         */
        private void fetchAndSetNotificationIconForMainActivity(String appId, int notificationId, NotificationManager notificationManager, 
                                                                 String channelId, android.app.Notification.Builder builder, 
                                                                 PendingIntent pendingIntent, String title, String body, JSONObject notificationData) {
            // Run in background thread to fetch icon
            new Thread(() -> {
                try {
                    // Lookup order is icon_url, then app_icon, then icon, then the API.
                    String iconUrl = notificationData.optString("icon_url", "");
                    if (iconUrl.isEmpty()) {
                        iconUrl = notificationData.optString("app_icon", "");
                    }
                    if (iconUrl.isEmpty()) {
                        iconUrl = notificationData.optString("icon", "");
                    }

                    // If no icon URL in notification, try fetching from API
                    if (iconUrl == null || iconUrl.isEmpty()) {
                        iconUrl = fetchIconUrlFromAPIForMainActivity(appId);
                    }

                    if (iconUrl != null && !iconUrl.isEmpty()) {
                        // Download icon in background
                        Bitmap icon = downloadImageForMainActivity(iconUrl);

                        if (icon != null) {
                            // Update notification with icon on UI thread
                            activity.runOnUiThread(() -> {
                                try {
                                    android.app.Notification.Builder updatedBuilder;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        updatedBuilder = new android.app.Notification.Builder(activity, channelId);
                                    } else {
                                        updatedBuilder = new android.app.Notification.Builder(activity);
                                    }

                                    // Parse accent color from notification data, or use default
                                    String notificationColor = notificationData.optString("color", "");
                                    // The same colour, sound and vibration rules as the first
                                    // post, so the replacement differs only by the large icon.
                                    int accentColor;
                                    if (!notificationColor.isEmpty()) {
                                        try {
                                            String colorStr = notificationColor.trim();
                                            if (!colorStr.startsWith("#")) {
                                                colorStr = "#" + colorStr;
                                            }
                                            accentColor = Color.parseColor(colorStr);
                                        } catch (Exception e) {
                                            accentColor = ContextCompat.getColor(activity, R.color.notification_accent);
                                        }
                                    } else {
                                        accentColor = ContextCompat.getColor(activity, R.color.notification_accent);
                                    }

                                    updatedBuilder
                                        .setColor(accentColor)
                                        .setContentTitle(title)
                                        .setContentText(body)
                                        .setSmallIcon(R.drawable.ic_notification_palm)
                                        .setLargeIcon(icon)
                                        .setContentIntent(pendingIntent)
                                        .setAutoCancel(true);
                                    
                                    // Default priority
                                    updatedBuilder.setPriority(android.app.Notification.PRIORITY_DEFAULT);

                                    // Add sound if enabled
                                    boolean sound = notificationData.optBoolean("sound", true);
                                    if (sound && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                        updatedBuilder.setDefaults(android.app.Notification.DEFAULT_SOUND);
                                    }

                                    // Add vibration if enabled
                                    boolean vibrate = notificationData.optBoolean("vibrate", true);
                                    if (vibrate) {
                                        updatedBuilder.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
                                    }

                                    // Same ID as the first post, so this replaces that
                                    // notification rather than adding a second one.
                                    notificationManager.notify(notificationId, updatedBuilder.build());
                                } catch (Exception e) {
                                    Log.e("NotificationInterface", "Error updating notification with icon", e);
                                }
                            });
                        } else {
                            Log.d("NotificationInterface", "Could not download icon from URL: " + iconUrl);
                        }
                    } else {
                        Log.d("NotificationInterface", "No icon URL found for app: " + appId);
                    }
                } catch (Exception e) {
                    Log.e("NotificationInterface", "Error fetching notification icon", e);
                }
            }).start();
        }

        /**
         * Fetch icon URL from API for a given app ID
         */
        private String fetchIconUrlFromAPIForMainActivity(String appId) {
            try {
                // First try with public=1
                String apiUrl = "https://apps.example/developer_portal/api/apps/get.php?app_id=" + URLEncoder.encode(appId, "UTF-8") + "&public=1&_time=" + System.currentTimeMillis();
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // Parse JSON to extract icon_url
                    String jsonResponse = response.toString();
                    // This is a plain text search, not a JSON parse. It matches only the compact
                    // form "success":true, with no spaces around the colon.
                    if (jsonResponse.contains("\"success\":true") && jsonResponse.contains("\"icon_url\"")) {
                        // The key text "icon_url":" is 12 characters long: quote, 8 letters,
                        // quote, colon, quote. Adding 12 moves past it to the first character of
                        // the value.
                        int iconUrlStart = jsonResponse.indexOf("\"icon_url\":\"") + 12;
                        int iconUrlEnd = jsonResponse.indexOf("\"", iconUrlStart);

                        // indexOf returns -1 when the key is missing, and -1 + 12 = 11, so a start
                        // above 11 means the key was found. An end above the start means the value
                        // is not empty.
                        if (iconUrlStart > 11 && iconUrlEnd > iconUrlStart) {
                            String iconUrl = jsonResponse.substring(iconUrlStart, iconUrlEnd);
                            // Convert relative URL to full URL
                            if (iconUrl.startsWith("/")) {
                                iconUrl = "https://apps.example" + iconUrl;
                            } else if (!iconUrl.startsWith("http://") && !iconUrl.startsWith("https://")) {
                                iconUrl = "https://apps.example/" + iconUrl;
                            }
                            Log.d("NotificationInterface", "Fetched icon_url from API: " + iconUrl);
                            conn.disconnect();
                            return iconUrl;
                        }
                    }
                }
                // Reached when the public lookup returned non-200 or no usable icon_url. The same
                // lookup is then repeated without public=1.
                conn.disconnect();

                // If first call failed, try without public=1 (might be a developer app)
                Log.d("NotificationInterface", "First API call failed, trying without public=1 for developer app");
                String apiUrlPrivate = "https://apps.example/developer_portal/api/apps/get.php?app_id=" + URLEncoder.encode(appId, "UTF-8") + "&_time=" + System.currentTimeMillis();
                URL urlPrivate = new URL(apiUrlPrivate);
                HttpURLConnection connPrivate = (HttpURLConnection) urlPrivate.openConnection();
                connPrivate.setRequestMethod("GET");
                connPrivate.setConnectTimeout(2000);
                connPrivate.setReadTimeout(2000);

                if (connPrivate.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connPrivate.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // Parse JSON to extract icon_url
                    String jsonResponse = response.toString();
                    if (jsonResponse.contains("\"success\":true") && jsonResponse.contains("\"icon_url\"")) {
                        int iconUrlStart = jsonResponse.indexOf("\"icon_url\":\"") + 12;
                        int iconUrlEnd = jsonResponse.indexOf("\"", iconUrlStart);

                        if (iconUrlStart > 11 && iconUrlEnd > iconUrlStart) {
                            String iconUrl = jsonResponse.substring(iconUrlStart, iconUrlEnd);
                            // Convert relative URL to full URL
                            if (iconUrl.startsWith("/")) {
                                iconUrl = "https://apps.example" + iconUrl;
                            } else if (!iconUrl.startsWith("http://") && !iconUrl.startsWith("https://")) {
                                iconUrl = "https://apps.example/" + iconUrl;
                            }
                            Log.d("NotificationInterface", "Fetched icon_url from API (developer app): " + iconUrl);
                            connPrivate.disconnect();
                            return iconUrl;
                        }
                    }
                }
                connPrivate.disconnect();
            } catch (Exception e) {
                Log.d("NotificationInterface", "Could not fetch icon_url from API: " + e.getMessage());
            }
            return null;
        }

        /**
         * Download image from URL and return as Bitmap
         */
        private Bitmap downloadImageForMainActivity(String imageUrl) {
            // URLs taken from the notification data may still be relative, so they are normalized
            // here as well as in the API lookup.
            String normalizedUrl = imageUrl;
            try {
                // Normalize URL
                if (normalizedUrl.startsWith("/")) {
                    normalizedUrl = "https://apps.example" + normalizedUrl;
                } else if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
                    normalizedUrl = "https://apps.example/" + normalizedUrl;
                }

                URL url = new URL(normalizedUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.connect();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode. That case falls through
                    // to return null.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    conn.disconnect();

                    if (bitmap != null) {
                        // Scale down if too large (max 512x512 for notification icons)
                        if (bitmap.getWidth() > 512 || bitmap.getHeight() > 512) {
                            // Scaling keeps the aspect ratio and only shrinks. For example,
                            // 1024×768 gives scale = min(0.5, 0.667) = 0.5, so the result is
                            // 512×384.
                            float scale = Math.min(512.0f / bitmap.getWidth(), 512.0f / bitmap.getHeight());
                            int newWidth = (int) (bitmap.getWidth() * scale);
                            int newHeight = (int) (bitmap.getHeight() * scale);
                            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                        }
                        Log.d("NotificationInterface", "Downloaded icon successfully: " + normalizedUrl);
                        return bitmap;
                    }
                }
                // Reached on a non-200 response or an undecodable body.
                conn.disconnect();
            } catch (Exception e) {
                Log.e("NotificationInterface", "Error downloading icon from URL: " + normalizedUrl, e);
            }
            return null;
        }

        @JavascriptInterface
        public void previewNotificationSound(String soundUri, String soundType) {
            activity.runOnUiThread(() -> {
                // The match is case-sensitive. Any other value, including null, previews as an
                // alert sound.
                boolean isRingtone = "ringtone".equals(soundType);
                NotificationSoundHelper.previewSound(activity, soundUri, isRingtone);
            });
        }

        @JavascriptInterface
        public void stopNotificationSoundPreview() {
            activity.runOnUiThread(NotificationSoundHelper::stopPreview);
        }

        @JavascriptInterface
        public void applyAlertNotificationSound(String soundUri) {
            activity.runOnUiThread(() -> NotificationSoundHelper.applyAlertSound(activity, soundUri));
        }

        @JavascriptInterface
        public void applyCallRingtoneSound(String soundUri) {
            activity.runOnUiThread(() -> NotificationSoundHelper.applyRingtoneSound(activity, soundUri));
        }

        @JavascriptInterface
        public void applyNotificationSound(String soundType, String soundUri) {
            activity.runOnUiThread(() -> {
                // Unlike the preview and lookup methods, this match ignores case, so "Ringtone"
                // also selects the ringtone.
                boolean isRingtone = "ringtone".equalsIgnoreCase(soundType);
                if (isRingtone) {
                    NotificationSoundHelper.applyRingtoneSound(activity, soundUri);
                } else {
                    NotificationSoundHelper.applyAlertSound(activity, soundUri);
                }
            });
        }

        @JavascriptInterface
        public void setMessageNotificationsEnabled(boolean enabled) {
            activity.runOnUiThread(() -> NotificationSoundHelper.setMessageNotificationsEnabled(activity, enabled));
        }

        @JavascriptInterface
        public void setCallNotificationsEnabled(boolean enabled) {
            activity.runOnUiThread(() -> NotificationSoundHelper.setCallNotificationsEnabled(activity, enabled));
        }

        @JavascriptInterface
        public void showIncomingCallNotification(String callJson) {
            activity.runOnUiThread(() -> {
                try {
                    // A null or blank payload is ignored without logging.
                    if (callJson == null || callJson.trim().isEmpty()) {
                        return;
                    }
                    JSONObject obj = new JSONObject(callJson);
                    IncomingCallNotifier.show(
                        activity,
                        IncomingCallNotifier.mapFromJsonObject(obj)
                    );
                } catch (Exception e) {
                    Log.e("NotificationInterface", "showIncomingCallNotification failed", e);
                }
            });
        }

        @JavascriptInterface
        public void dismissIncomingCallNotification(String callId) {
            activity.runOnUiThread(() -> IncomingCallNotifier.dismiss(activity, callId));
        }

        @JavascriptInterface
        public void startOngoingCallNotification(String callId, String callerName, String callerAvatarUrl, String callType) {
            activity.runOnUiThread(() ->
                OngoingCallForegroundService.start(activity, callId, callerName, callerAvatarUrl, callType));
        }

        @JavascriptInterface
        public void stopOngoingCallNotification() {
            activity.runOnUiThread(() -> OngoingCallForegroundService.stop(activity));
        }

        @JavascriptInterface
        public void updateOngoingCallMuteState(boolean isMuted) {
            activity.runOnUiThread(() -> OngoingCallForegroundService.updateMuteState(activity, isMuted));
        }

        @JavascriptInterface
        public void markCallSessionEnded(String callId) {
            // This runs directly on the bridge thread, not the UI thread, because it returns
            // nothing to show.
            CallSessionStore.markEnded(activity, callId);
        }

        @JavascriptInterface
        public String getEndedCallSessionIdsJson() {
            // The value is returned synchronously to JavaScript from the bridge thread.
            return CallSessionStore.getEndedIdsJson(activity);
        }

        @JavascriptInterface
        public String getStoredNotificationSound(String soundType) {
            // "ringtone" must match exactly. Any other type, including null, returns the alert
            // sound.
            boolean isRingtone = "ringtone".equals(soundType);
            if (isRingtone) {
                return NotificationSoundHelper.getStoredRingtone(activity);
            }
            return NotificationSoundHelper.getStoredAlertSound(activity);
        }
    }

    /**
     * Bridge for browsing files on the device's external storage.
     * On Android 11+ browsing needs all files access.
     */
    public static class MobileFileBridge {
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes.
         */
        private static final int PREVIEW_MAX_BYTES = 10 * 1024 * 1024;
        /**
         * The L suffixes keep the product in long: 2 × 1024³ = 2,147,483,648, which is one more
         * than Integer.MAX_VALUE.
         */
        private static final long MAX_REMOTE_TRANSFER_BYTES = 2L * 1024L * 1024L * 1024L;
        /**
         * 64 × 1024 = 65,536 bytes.
         */
        private static final int STREAM_BUFFER_SIZE = 64 * 1024;
        private final Context appContext;
        private final MainActivity activity;

        /** Bridge with an activity, able to request storage access */
        public MobileFileBridge(MainActivity activity) {
            this.activity = activity;
            this.appContext = activity.getApplicationContext();
        }

        /** Bridge from any context; access requests need a MainActivity */
        MobileFileBridge(Context context) {
            this.appContext = context.getApplicationContext();
            // The activity is null when the context is not a MainActivity. In that case
            // requestAllFilesAccess does nothing.
            this.activity = (context instanceof MainActivity) ? (MainActivity) context : null;
        }

        @JavascriptInterface
        public boolean hasAllFilesAccess() {
            // Android 11+ checks the all-files permission. Older versions check
            // READ_EXTERNAL_STORAGE. If the check throws, access counts as not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    return Environment.isExternalStorageManager();
                } catch (Exception e) {
                    return false;
                }
            }
            return ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public void requestAllFilesAccess() {
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (!Environment.isExternalStorageManager()) {
                            // This only opens the settings screen and does not wait for it. The
                            // caller has to call hasAllFilesAccess again to see the outcome.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                            return;
                        }
                    } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The result arrives in onRequestPermissionsResult under this request
                        // code.
                        ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            91002
                        );
                        return;
                    }
                } catch (Exception e) {
                    Log.w("MobileFileBridge", "requestAllFilesAccess primary intent failed", e);
                    try {
                        // This fallback opens the general all-files screen, without preselecting
                        // this package.
                        Intent fallback = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        activity.startActivity(fallback);
                    } catch (Exception ex) {
                        Log.e("MobileFileBridge", "requestAllFilesAccess fallback failed", ex);
                    }
                }
            });
        }

        private File resolveSafePath(String requestedPath) {
            File storageRoot = Environment.getExternalStorageDirectory();
            if (storageRoot == null) {
                return null;
            }
            File target;
            // A null or blank path means the storage root. A relative path is resolved against the
            // root. An absolute path is kept as given and then checked against the root.
            if (requestedPath == null || requestedPath.trim().isEmpty()) {
                target = storageRoot;
            } else {
                target = new File(requestedPath.trim());
                if (!target.isAbsolute()) {
                    target = new File(storageRoot, requestedPath.trim());
                }
            }
            try {
                String rootCanonical = storageRoot.getCanonicalPath();
                String targetCanonical = target.getCanonicalPath();
                // Canonical paths resolve ".." and symbolic links. A request like "../x" resolves
                // outside the root and gets null. The method returns the non-canonical target, not
                // the canonical one.
                if (!targetCanonical.startsWith(rootCanonical)) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
            return target;
        }

        @JavascriptInterface
        public String listDirectory(String requestedPath) {
            try {
                File dir = resolveSafePath(requestedPath);
                if (dir == null) {
                    return "{\"success\":false,\"error\":\"Invalid path\"}";
                }
                if (!dir.exists()) {
                    return "{\"success\":false,\"error\":\"Path not found\"}";
                }
                if (!dir.isDirectory()) {
                    return "{\"success\":false,\"error\":\"Not a directory\"}";
                }
                // Path checks come before the access check, so "Invalid path" or "Path not found"
                // can be returned even without access.
                if (!hasAllFilesAccess()) {
                    return "{\"success\":false,\"error\":\"Allow all files access on your phone to browse every file\",\"needsStorageAccess\":true}";
                }

                // listFiles returns null on an I/O error or denied access. The response then
                // carries an empty entries array.
                File[] children = dir.listFiles();
                JSONArray entries = new JSONArray();
                if (children != null) {
                    // Directories sort before files, then names sort without regard to case.
                    Arrays.sort(children, (first, second) -> {
                        if (first.isDirectory() != second.isDirectory()) {
                            return first.isDirectory() ? -1 : 1;
                        }
                        return first.getName().compareToIgnoreCase(second.getName());
                    });
                    for (File child : children) {
                        // Names starting with "." are left out of the listing.
                        if (child.getName().startsWith(".")) {
                            continue;
                        }
                        JSONObject item = new JSONObject();
                        item.put("name", child.getName());
                        item.put("path", child.getAbsolutePath());
                        item.put("isDirectory", child.isDirectory());
                        item.put("size", child.length());
                        item.put("modified", child.lastModified());
                        entries.put(item);
                    }
                }

                JSONObject response = new JSONObject();
                response.put("success", true);
                response.put("path", dir.getAbsolutePath());
                File parent = dir.getParentFile();
                File storageRoot = Environment.getExternalStorageDirectory();
                if (parent != null && storageRoot != null) {
                    try {
                        String rootCanonical = storageRoot.getCanonicalPath();
                        // parentPath is sent only while the parent lies inside the storage root.
                        // At the root itself the key is absent, so the client has no way to go
                        // above it.
                        if (parent.getCanonicalPath().startsWith(rootCanonical)) {
                            response.put("parentPath", parent.getAbsolutePath());
                        }
                    } catch (Exception ignored) {
                    }
                }
                response.put("entries", entries);
                return response.toString();
            } catch (Exception e) {
                Log.e("MobileFileBridge", "listDirectory error", e);
                // Double quotes in the message become single quotes so the hand-built JSON string
                // stays well formed.
                return "{\"success\":false,\"error\":\"" + Objects.requireNonNull(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }
    }
}
