package com.fenrevel.hello;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pending* fields are static, so they outlive any single activity instance and hold a value
 * until the page reads it. Each getter clears its whole group together.
 */
public class MainActivity extends CordovaActivity {
    private static String pendingAtlayoIdentityClientId;
    private static String pendingAtlayoIdentityClientName;
    private static String pendingAtlayoIdentityExpiresAt;
    private static String pendingAtlayoIdentityRequestedScopes;
    private static String pendingAtlayoIdentityScopeLabels;
    private static String pendingAtlayoIdentitySessionToken;
    private static String pendingChatName;
    private static String pendingChatSub;
    private static String pendingChatTxn;
    private static String pendingChatUid;
    private static String pendingLauncherAction;
    private static String pendingMobileFileDesktopLabel;
    private static String pendingMobileFileDesktopLocalIps;
    private static String pendingMobileFileRequestSocketId;
    private static String pendingMobileFileSessionId;
    private NativeCallOverlay nativeCallOverlay;

    public class MainActivityInterface {
        @JavascriptInterface
        @SuppressWarnings("deprecation")
        public String getPhoneNumber() {
            // Every outcome other than a real number returns "", never null. That covers no
            // telephony service, a missing permission, a null or empty number, and any exception,
            // so the page only needs to test for emptiness.
            try {
                android.telephony.TelephonyManager telephonyManager = 
                    (android.telephony.TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
            
            if (telephonyManager == null) {
                return "";
            }

            // Check if phone number is available based on Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ (API 33+): requires READ_PHONE_NUMBERS
                if (MainActivity.this.checkSelfPermission(android.Manifest.permission.READ_PHONE_NUMBERS) 
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    return "";
                }
            } else {
                // Below Android 13: requires READ_PHONE_STATE
                if (MainActivity.this.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) 
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    return "";
                }
            }

                // SecurityException is caught on its own so it is logged under a separate message
                // from other failures of getLine1Number.
                try {
            String phoneNumber = telephonyManager.getLine1Number();
                    return (phoneNumber != null && !phoneNumber.isEmpty()) ? phoneNumber : "";
                } catch (SecurityException e) {
                    android.util.Log.e("MainActivityInterface", "SecurityException getting phone number", e);
                    return "";
                } catch (Exception e) {
                    android.util.Log.e("MainActivityInterface", "Error getting phone number", e);
                    return "";
                }
            } catch (Exception e) {
                // Catch any other exceptions to prevent crashes
                android.util.Log.e("MainActivityInterface", "Error getting phone number", e);
                return "";
            }
        }

        @JavascriptInterface
        public void requestPhonePermission() {
            // Request code 1001 is what the permission result is reported against, so any result
            // handling must match it. If the permission is already granted, the result is reported
            // as true at once and no dialog is shown.
            MainActivity.this.runOnUiThread(() -> {
                String[] permissions;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13+ (API 33+): requires READ_PHONE_NUMBERS
                    permissions = new String[]{android.Manifest.permission.READ_PHONE_NUMBERS};
                } else {
                    // Below Android 13: requires READ_PHONE_STATE
                    permissions = new String[]{android.Manifest.permission.READ_PHONE_STATE};
                }
                
                // Only permissions[0] is checked; the array always holds exactly one permission
                // for the running API level.
                int permissionGranted = MainActivity.this.checkSelfPermission(permissions[0]);
                if (permissionGranted != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // Request permission
                    androidx.core.app.ActivityCompat.requestPermissions(
                            MainActivity.this, 
                            permissions, 
                            1001
                    );
                } else {
                    // Permission already granted
                    MainActivity.this.notifyPhonePermissionResult(true);
                }
            });
        }

        /**
         * Keeps a caller-supplied name inside dir by comparing canonical paths, so "..", symlinks
         * and "." are resolved before the check. The trailing separator on base is required:
         * without it a sibling such as "/d/cache2/x" would pass a prefix test against "/d/cache".
         * Example: dir "/d/cache" with name "../x.png" gives "/d/x.png", which does not start with
         * "/d/cache/", so it is rejected. A name of "." resolves to "/d/cache" itself and is
         * rejected too. The IOException is caught and logged by the share methods.
         */
        private File resolveCacheFile(File dir, String name) throws java.io.IOException {
            File f = new File(dir, name);
            String base = dir.getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(base)) {
                throw new java.io.IOException("Invalid file name: " + name);
            }
            return f;
        }

        /**
         * Null or empty data returns before the UI-thread hop. Decoding, writing and sharing all
         * fail quietly into the log: malformed base64, a rejected name and I/O errors all end in
         * the catch.
         */
        @JavascriptInterface
        public void shareImageBase64(final String base64Data, final String fileName, final String chooserTitle) {
            if (base64Data == null || base64Data.isEmpty()) {
                android.util.Log.e("MainActivityInterface", "shareImageBase64: empty base64 data");
                return;
            }
            final MainActivity activity = MainActivity.this;
            activity.runOnUiThread(() -> {
                try {
                    byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
                    File cacheDir = activity.getCacheDir();
                    // Without a name each share reuses "share_image.png" in the cache dir,
                    // overwriting the previous file.
                    String safeName = (fileName == null || fileName.isEmpty()) ? "share_image.png" : fileName;
                    File outFile = resolveCacheFile(cacheDir, safeName);
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        fos.write(bytes);
                        fos.flush();
                    }
                    // The authority must match the one the FileProvider is registered under, and
                    // that provider must expose the cache dir, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".cdv.core.file.provider",
                            outFile);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    // The MIME type is always image/png, whatever the decoded bytes are.
                    share.setType("image/png");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    // Lets the app picked in the chooser read the content URI without any storage
                    // permission.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Only null falls back to "Share"; an empty title is passed through as is.
                    String title = (chooserTitle != null) ? chooserTitle : "Share";
                    activity.startActivity(Intent.createChooser(share, title));
                } catch (Exception e) {
                    android.util.Log.e("MainActivityInterface", "shareImageBase64 failed", e);
                }
            });
        }

        @JavascriptInterface
        public void shareVcfBase64(final String base64Data, final String fileName, final String chooserTitle) {
            if (base64Data == null || base64Data.isEmpty()) {
                android.util.Log.e("MainActivityInterface", "shareVcfBase64: empty base64 data");
                return;
            }
            final MainActivity activity = MainActivity.this;
            activity.runOnUiThread(() -> {
                try {
                    byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
                    File cacheDir = activity.getCacheDir();
                    String safeName = (fileName == null || fileName.isEmpty()) ? "contact.vcf" : fileName;
                    File outFile = resolveCacheFile(cacheDir, safeName);
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        fos.write(bytes);
                        fos.flush();
                    }
                    Uri uri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".cdv.core.file.provider",
                            outFile);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/vcard");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String title = (chooserTitle != null) ? chooserTitle : "Share";
                    activity.startActivity(Intent.createChooser(share, title));
                } catch (Exception e) {
                    android.util.Log.e("MainActivityInterface", "shareVcfBase64 failed", e);
                }
            });
        }

        @JavascriptInterface
        public void shareEmlBase64(final String base64Data, final String fileName, final String chooserTitle) {
            if (base64Data == null || base64Data.isEmpty()) {
                android.util.Log.e("MainActivityInterface", "shareEmlBase64: empty base64 data");
                return;
            }
            final MainActivity activity = MainActivity.this;
            activity.runOnUiThread(() -> {
                try {
                    byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
                    File cacheDir = activity.getCacheDir();
                    String safeName = (fileName == null || fileName.isEmpty()) ? "chat_history.eml" : fileName;
                    File outFile = resolveCacheFile(cacheDir, safeName);
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        fos.write(bytes);
                        fos.flush();
                    }
                    Uri uri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".cdv.core.file.provider",
                            outFile);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("message/rfc822");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String title = (chooserTitle != null) ? chooserTitle : "Share";
                    activity.startActivity(Intent.createChooser(share, title));
                } catch (Exception e) {
                    android.util.Log.e("MainActivityInterface", "shareEmlBase64 failed", e);
                }
            });
        }

        @JavascriptInterface
        public void setSpeakerMode(boolean enable) {
            MainActivity.this.runOnUiThread(() -> applyAudioSpeakerMode(enable));
        }

        @JavascriptInterface
        public void setEarpieceMode() {
            MainActivity.this.runOnUiThread(MainActivity.this::applyAudioEarpieceMode);
        }

        @JavascriptInterface
        public void releaseVoipAudioSession() {
            MainActivity.this.runOnUiThread(MainActivity.this::releaseVoipAudioSession);
        }

        /** Native call UI. */
        @JavascriptInterface
        public void nativeCallUiSync(String callId, String type, String line1, String line2, String muted, String speakerOn) {
            runOnUiThread(() -> {
                // The flags arrive as strings. Only "true" counts, in any case and after trimming;
                // null and any other value mean false.
                boolean m = muted != null && "true".equalsIgnoreCase(muted.trim());
                boolean sp = speakerOn != null && "true".equalsIgnoreCase(speakerOn.trim());
                boolean needHardwareTextureLayer = m || sp;
                final boolean isVideoCall = type != null && type.equalsIgnoreCase("video");
                // The WebView layer is set before the overlay is synced, and only when m or sp is
                // true.
                applyMainWebViewLayerForCallVideo(needHardwareTextureLayer);
                getOrCreateNativeCallOverlay().sync(callId, type, line1 != null ? line1 : "", line2 != null ? line2 : "", m, sp);
                // Immersive mode is entered only for a "video" call with m set. Every other sync
                // exits it.
                if (isVideoCall && m) {
                    enterCallImmersiveMode();
                } else {
                    exitCallImmersiveMode();
                }
            });
        }

        @JavascriptInterface
        public void nativeCallUiHide() {
            // Immersive mode and the layer are reset even if no overlay exists. The overlay is not
            // created just to hide it.
            runOnUiThread(() -> {
                exitCallImmersiveMode();
                applyMainWebViewLayerForCallVideo(false);
                if (nativeCallOverlay != null) {
                    nativeCallOverlay.hide();
                }
            });
        }

        @JavascriptInterface
        public void nativeCallUiUpdate(String line1, String line2) {
            runOnUiThread(() -> getOrCreateNativeCallOverlay().updateTexts(line1, line2));
        }

        @JavascriptInterface
        public void nativeCallUiTimerVisible(boolean visible) {
            runOnUiThread(() -> getOrCreateNativeCallOverlay().setTimerVisible(visible));
        }

        @JavascriptInterface
        public void nativeCallUiTimerText(String text) {
            runOnUiThread(() -> getOrCreateNativeCallOverlay().setTimerText(text));
        }

        @JavascriptInterface
        public void nativeCallUiMuteVisual(boolean muted) {
            getOrCreateNativeCallOverlay().setMuteVisual(muted);
        }

        @JavascriptInterface
        public void nativeCallUiSpeakerVisual(boolean speakerOn) {
            getOrCreateNativeCallOverlay().setSpeakerVisual(speakerOn);
        }

        @JavascriptInterface
        public void nativeCallUiRefreshLabels() {
            runOnUiThread(() -> getOrCreateNativeCallOverlay().refreshLocalizedLabels());
        }

        @JavascriptInterface
        public void ensureWebRtcVideoLayer(boolean prewarm) {
            runOnUiThread(() -> applyMainWebViewLayerForCallVideo(prewarm));
        }

        @JavascriptInterface
        public void requestInterfaceReAdd() {
            runOnUiThread(() -> {
                android.util.Log.d("MainActivityInterface", "requestInterfaceReAdd from JS");
                ensureJavaScriptInterfaces();
            });
        }

        /**
         * Read-once: returns the action and clears it, so a second call returns "". A stored empty
         * string counts as "none" and is left in place.
         */
        @JavascriptInterface
        public String getPendingLauncherAction() {
            if (pendingLauncherAction == null || pendingLauncherAction.isEmpty()) return "";
            String a = pendingLauncherAction;
            pendingLauncherAction = null;
            return a;
        }

        /** Same value, without clearing. */
        @JavascriptInterface
        public String peekPendingLauncherAction() {
            if (pendingLauncherAction == null || pendingLauncherAction.isEmpty()) return "";
            return pendingLauncherAction;
        }

        /**
         * Serves the pending chat once. Whether one is pending depends only on pendingChatSub; the
         * other fields fall back to "", "" and "Chat". The JSON is built before any field is
         * cleared, so if building it fails all four values stay set for a later call.
         */
        @JavascriptInterface
        public String getPendingChatIntent() {
            if (pendingChatSub == null) return "";
            try {
                JSONObject o = new JSONObject();
                o.put("chat_sub", pendingChatSub);
                o.put("chat_txn", pendingChatTxn != null ? pendingChatTxn : "");
                o.put("chat_uid", pendingChatUid != null ? pendingChatUid : "");
                o.put("chat_name", pendingChatName != null ? pendingChatName : "Chat");
                String json = o.toString();
                pendingChatSub = null;
                pendingChatTxn = null;
                pendingChatUid = null;
                pendingChatName = null;
                return json;
            } catch (JSONException e) {
                android.util.Log.e("MainActivityInterface", "Error creating pending chat JSON", e);
                return "";
            }
        }

        @JavascriptInterface
        public String getPendingAtlayoIdentityLoginIntent() {
            // Serves the pending identity login once, keyed on the session token. clientName falls
            // back to "Website". The optional keys are left out when their value is null or empty,
            // not sent as "". Fields are cleared only after the JSON has been built.
            if (pendingAtlayoIdentitySessionToken == null) return "";
            try {
                JSONObject o = new JSONObject();
                o.put("sessionToken", pendingAtlayoIdentitySessionToken);
                o.put("clientName", pendingAtlayoIdentityClientName != null ? pendingAtlayoIdentityClientName : "Website");
                if (pendingAtlayoIdentityClientId != null && !pendingAtlayoIdentityClientId.isEmpty()) {
                    o.put("clientId", pendingAtlayoIdentityClientId);
                }
                if (pendingAtlayoIdentityRequestedScopes != null && !pendingAtlayoIdentityRequestedScopes.isEmpty()) {
                    o.put("requestedScopes", pendingAtlayoIdentityRequestedScopes);
                }
                if (pendingAtlayoIdentityScopeLabels != null && !pendingAtlayoIdentityScopeLabels.isEmpty()) {
                    o.put("scopeLabels", pendingAtlayoIdentityScopeLabels);
                }
                if (pendingAtlayoIdentityExpiresAt != null && !pendingAtlayoIdentityExpiresAt.isEmpty()) {
                    o.put("expiresAt", pendingAtlayoIdentityExpiresAt);
                }
                String json = o.toString();
                pendingAtlayoIdentitySessionToken = null;
                pendingAtlayoIdentityClientName = null;
                pendingAtlayoIdentityClientId = null;
                pendingAtlayoIdentityRequestedScopes = null;
                pendingAtlayoIdentityScopeLabels = null;
                pendingAtlayoIdentityExpiresAt = null;
                return json;
            } catch (JSONException e) {
                android.util.Log.e("MainActivityInterface", "Error creating pending Atlayo ID login JSON", e);
                return "";
            }
        }

        @JavascriptInterface
        public String getPendingMobileFileAccessIntent() {
            // Serves the pending mobile file session once, keyed on the session id. The label
            // falls back to "Desktop", the socket id to "", and desktop_local_ips is left out when
            // null or empty. As above, the fields are cleared only after serialising succeeds.
            if (pendingMobileFileSessionId == null) return "";
            try {
                JSONObject o = new JSONObject();
                o.put("session_id", pendingMobileFileSessionId);
                o.put("desktop_label", pendingMobileFileDesktopLabel != null ? pendingMobileFileDesktopLabel : "Desktop");
                o.put("request_socket_id", pendingMobileFileRequestSocketId != null ? pendingMobileFileRequestSocketId : "");
                if (pendingMobileFileDesktopLocalIps != null && !pendingMobileFileDesktopLocalIps.isEmpty()) {
                    o.put("desktop_local_ips", pendingMobileFileDesktopLocalIps);
                }
                String json = o.toString();
                pendingMobileFileSessionId = null;
                pendingMobileFileDesktopLabel = null;
                pendingMobileFileRequestSocketId = null;
                pendingMobileFileDesktopLocalIps = null;
                return json;
            } catch (JSONException e) {
                android.util.Log.e("MainActivityInterface", "Error creating pending mobile file access JSON", e);
                return "";
            }
        }
    }

    // Interface for image viewer
    public static class ImageViewerInterface {
        private final MainActivity activity;
        
        public ImageViewerInterface(MainActivity activity) {
            this.activity = activity;
        }
        
        @JavascriptInterface
        public void openImageViewer(String imageUrl) {
            android.util.Log.d("ImageViewerInterface", "openImageViewer called with URL: " + imageUrl);
            if (imageUrl == null || imageUrl.isEmpty()) {
                android.util.Log.e("ImageViewerInterface", "Image URL is null or empty");
                return;
            }
            
            activity.runOnUiThread(() -> {
                try {
                    android.util.Log.d("ImageViewerInterface", "Creating Intent for ImageViewerActivity");
                    Intent intent = new Intent(activity, ImageViewerActivity.class);
                    intent.putExtra("imageUrl", imageUrl);
                    android.util.Log.d("ImageViewerInterface", "Starting ImageViewerActivity with URL: " + imageUrl);
                    activity.startActivity(intent);
                    android.util.Log.d("ImageViewerInterface", "ImageViewerActivity startActivity called successfully");
                } catch (Exception e) {
                    android.util.Log.e("ImageViewerInterface", "Error opening image viewer", e);
                    activity.runOnUiThread(() -> {
                        android.widget.Toast.makeText(activity, "Error opening image viewer: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }
        
        @JavascriptInterface
        public void onImageEdited(String editedImageUrl) {
            activity.runOnUiThread(() -> {
                try {
                    // Pass the edited image URL to the page's onImageEdited handler
                    android.webkit.WebView webView = activity.getMainWebView();
                    if (webView != null) {
                        // Embeds the URL in a single-quoted JS string literal. Backslashes must be
                        // doubled before quotes are escaped; in the other order the backslash
                        // added for each quote would be doubled as well. Example: a'b\c becomes
                        // 'a\'b\\c'. A null URL throws here and is logged by the catch below. The
                        // handler is only called if the page defines onImageEdited as a function.
                        String script = "if(typeof onImageEdited === 'function') { onImageEdited('" + editedImageUrl.replace("\\", "\\\\").replace("'", "\\'") + "'); }";
                        webView.evaluateJavascript(script, null);
                    }
                } catch (Exception e) {
                    android.util.Log.e("ImageViewerInterface", "Error handling edited image", e);
                }
            });
        }
    }

    // Interface to sync data from WebView to SharedPreferences
    public static class DataSyncInterface {
        private final MainActivity activity;
        
        public DataSyncInterface(MainActivity activity) {
            this.activity = activity;
        }
        
        @JavascriptInterface
        public void syncLanguage(String lang) {
            // Ignores null or empty input. apply() writes asynchronously. The overlay labels are
            // refreshed on the UI thread afterwards, which creates the overlay if it does not
            // exist yet.
            if (lang == null || lang.isEmpty()) return;
            try {
                android.content.SharedPreferences prefs = activity.getSharedPreferences("UserData", android.content.Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lang", lang);
                editor.apply();
                android.util.Log.d("DataSyncBridge", "Language synced to SharedPreferences: " + lang);
                activity.runOnUiThread(() -> {
                    NativeCallOverlay o = activity.getOrCreateNativeCallOverlay();
                    if (o != null) {
                        o.refreshLocalizedLabels();
                    }
                });
            } catch (Exception e) {
                android.util.Log.e("DataSyncBridge", "Error syncing language", e);
            }
        }
        
        @JavascriptInterface
        public void syncThemeColor(String themeColor) {
            // Accepts only "dark" or "light" with exact case. Anything else is dropped without
            // logging.
            if (themeColor == null || (!themeColor.equals("dark") && !themeColor.equals("light"))) return;
            try {
                android.content.SharedPreferences prefs = activity.getSharedPreferences("UserData", android.content.Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString("theme_color", themeColor);
                editor.apply();
                android.util.Log.d("DataSyncBridge", "Theme color synced to SharedPreferences: " + themeColor);
            } catch (Exception e) {
                android.util.Log.e("DataSyncBridge", "Error syncing theme color", e);
            }
        }
        
        @JavascriptInterface
        public void syncPhoneNumber(String phoneNumber) {
            if (phoneNumber == null || phoneNumber.isEmpty()) return;
            try {
                android.content.SharedPreferences prefs = activity.getSharedPreferences("UserData", android.content.Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString("phone_number", phoneNumber);
                editor.apply();
                // Logs only that a number was stored, not the number itself.
                android.util.Log.d("DataSyncBridge", "Phone number synced to SharedPreferences");
            } catch (Exception e) {
                android.util.Log.e("DataSyncBridge", "Error syncing phone number", e);
            }
        }
        
        @JavascriptInterface
        public void syncContacts(String contactsJson) {
            if (contactsJson == null || contactsJson.isEmpty()) return;
            try {
                android.content.SharedPreferences prefs = activity.getSharedPreferences("UserData", android.content.Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString("contacts_json", contactsJson);
                editor.apply();
                // The whole contacts list is stored as one JSON string, replacing any earlier
                // value.
                android.util.Log.d("DataSyncBridge", "Contacts synced to SharedPreferences");
            } catch (Exception e) {
                android.util.Log.e("DataSyncBridge", "Error syncing contacts", e);
            }
        }
    }

    public interface CloudContactsMiniAppCallback {
        void onContacts(String contactsJson);
    }

    // Bridge for audio routing and for re-adding the JavaScript interfaces
    public static class AudioRoutingInterface {
        private final MainActivity activity;
        
        public AudioRoutingInterface(MainActivity activity) {
            this.activity = activity;
        }
        
        @JavascriptInterface
        public void requestInterfaceReAdd() {
            // This method is called from JavaScript to request re-injection of native JavaScript interfaces
            activity.runOnUiThread(() -> {
                android.util.Log.d("AudioRouting", "Interface re-add requested from JavaScript");
                // Re-add JavaScript interfaces to the WebView
                activity.ensureJavaScriptInterfaces();
            });
        }
        
        @JavascriptInterface
        public void setSpeakerMode(boolean enable) {
            activity.runOnUiThread(() -> {
                activity.applyAudioSpeakerMode(enable);
            });
        }
        
        @JavascriptInterface
        public void setEarpieceMode() {
            activity.runOnUiThread(activity::applyAudioEarpieceMode);
        }

        @JavascriptInterface
        public void releaseVoipAudioSession() {
            activity.runOnUiThread(activity::releaseVoipAudioSession);
        }
    }
}
