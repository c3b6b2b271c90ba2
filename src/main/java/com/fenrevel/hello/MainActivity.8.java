package com.fenrevel.hello;

import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity
{
    private static String pendingCallAction;
    private static String pendingCallChatName;
    private static String pendingCallChatSub;
    private static String pendingCallChatTxn;
    private static String pendingCallChatUid;
    private static String pendingCallId;
    private static String pendingCallType;
    private NotificationInterface notificationInterface = null;
    private MainActivityInterface mainActivityInterface = null;

    public class MainActivityInterface
    {
        @JavascriptInterface
        public boolean removeMiniAppPermission(String appId) {
            try {
                SharedPreferences prefs = MainActivity.this.getSharedPreferences("MiniAppPermissions", 0);
                SharedPreferences.Editor editor = prefs.edit();
                Log.d("MainActivityInterface", "Removing mini-app permission for appId: " + appId);
                if (prefs.contains(appId)) {
                    Log.d("MainActivityInterface", "Removing original appId format: " + appId);
                    editor.remove(appId);
                }
                String normalizedId = normalizeAppId(appId);
                Log.d("MainActivityInterface", "Normalized appId: " + normalizedId);
                if (prefs.contains(normalizedId)) {
                    Log.d("MainActivityInterface", "Removing normalized appId: " + normalizedId);
                    editor.remove(normalizedId);
                }
                String wrappedId = "3rd." + normalizedId + ".index.html";
                if (prefs.contains(wrappedId)) {
                    Log.d("MainActivityInterface", "Also removing alternative ID format: " + wrappedId);
                    editor.remove(wrappedId);
                }
                if (appId != null && appId.startsWith("3rd.")) {
                    String strippedId = appId.replaceFirst("^3rd\\.", "").replaceFirst("\\.index\\.html$", "");
                    if (prefs.contains(strippedId)) {
                        Log.d("MainActivityInterface", "Also removing alternative ID format: " + strippedId);
                        editor.remove(strippedId);
                    }
                }
                if (appId != null && !appId.startsWith("3rd.")) {
                    String alternativeId = "3rd." + normalizedId + ".index.html";
                    if (prefs.contains(alternativeId)) {
                        Log.d("MainActivityInterface", "Also removing alternative ID format: " + alternativeId);
                        editor.remove(alternativeId);
                    }
                }
                boolean committed = editor.commit();
                Log.d("MainActivityInterface", "Permission removal ".concat(committed ? "succeeded" : "failed"));
                return committed;
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error removing mini-app permission", e);
                return false;
            }
        }

        private String normalizeAppId(String appId) {
            if (appId != null && !appId.isEmpty()) {
                String normalized = appId.replaceAll("[^a-zA-Z0-9._-]", "_");
                // Strip the "3rd.<id>.index.html" wrapper down to the bare id
                if (normalized.startsWith("3rd.") && normalized.endsWith(".index.html")) {
                    normalized = normalized.replaceFirst("^3rd\\.", "").replaceFirst("\\.index\\.html$", "");
                }
                if (normalized.matches("^[a-zA-Z0-9._-]{3,50}$")) {
                    return normalized;
                }
                return normalized.replaceAll("[^a-zA-Z0-9._-]", "_");
            }
            return "default_app";
        }

        @JavascriptInterface
        public String getMiniAppPermission(String appId) {
            try {
                String stored = MainActivity.this.getSharedPreferences("MiniAppPermissions", 0).getString(appId, null);
                if (stored == null) {
                    return "null";
                }
                try {
                    stored = new JSONObject(stored).toString();
                } catch (JSONException e) {
                    // Not valid JSON: return the stored value unchanged
                }
                return stored;
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error getting mini-app permission", e);
                return "null";
            }
        }

        @JavascriptInterface
        public boolean updateMiniAppPermission(String appId, String enabledJson) {
            try {
                SharedPreferences prefs = MainActivity.this.getSharedPreferences("MiniAppPermissions", 0);
                String storedKey = appId;
                String stored = prefs.getString(appId, null);
                if (stored == null) {
                    String alternativeKey = "3rd." + appId + ".index.html";
                    stored = prefs.getString(alternativeKey, null);
                    if (stored != null) {
                        Log.d("MainActivityInterface", "Found permissions with alternative ID: " + alternativeKey);
                        storedKey = alternativeKey;
                    }
                }
                if (stored == null && appId.startsWith("3rd.")) {
                    String strippedKey = appId.replaceFirst("^3rd\\.", "").replaceFirst("\\.index\\.html$", "");
                    stored = prefs.getString(strippedKey, null);
                    if (stored != null) {
                        Log.d("MainActivityInterface", "Found permissions with alternative ID: " + strippedKey);
                        storedKey = strippedKey;
                    }
                }
                if (stored == null) {
                    Log.e("MainActivityInterface", "Cannot update: app permission not found for appId: " + appId);
                    return false;
                }
                SharedPreferences.Editor editor = prefs.edit();
                try {
                    JSONObject permission = new JSONObject(stored);
                    permission.put("enabled", new JSONObject(enabledJson));
                    permission.put("timestamp", System.currentTimeMillis());
                    if (!storedKey.equals(appId)) {
                        // Move the entry found under an alternative key to the requested key
                        Log.d("MainActivityInterface", "Migrating permission from " + storedKey + " to normalized ID: " + appId);
                        editor.putString(appId, permission.toString());
                        editor.remove(storedKey);
                    } else {
                        editor.putString(appId, permission.toString());
                    }
                } catch (JSONException e) {
                    Log.e("MainActivityInterface", "Error parsing permission data", e);
                    return false;
                }
                boolean committed = editor.commit();
                if (committed) {
                    Log.d("MainActivityInterface", "Successfully updated permission for appId: " + appId);
                    return committed;
                }
                Log.e("MainActivityInterface", "Failed to commit permission update for appId: " + appId);
                return committed;
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error updating mini-app permission", e);
                return false;
            }
        }

        @JavascriptInterface
        public void showNotification(String payload) {
            if (MainActivity.this.notificationInterface != null) {
                MainActivity.this.notificationInterface.showNotification(payload);
                return;
            }
            Log.e("MainActivityInterface", "NotificationInterface is null");
        }

        @JavascriptInterface
        public void showMobileFileAccessRequestNotification(String title, String message) {
            MainActivity.this.runOnUiThread(() -> MobileFileAccessNotifier.showRequest(MainActivity.this, title, message));
        }

        @JavascriptInterface
        public void showMobileFileAccessActiveNotification(String title, String message) {
            MainActivity.this.runOnUiThread(() -> MobileFileAccessNotifier.show(MainActivity.this, title, message));
        }

        @JavascriptInterface
        public void dismissMobileFileAccessNotification() {
            MainActivity.this.runOnUiThread(() -> MobileFileAccessNotifier.dismiss(MainActivity.this));
        }

        @JavascriptInterface
        public void dismissMobileFileAccessRequestNotification() {
            MainActivity.this.runOnUiThread(() -> MobileFileAccessNotifier.dismissRequest(MainActivity.this));
        }

        @JavascriptInterface
        public String mobileFileListDirectory(String path) {
            try {
                return MainActivity.this.getMobileFileBridge().listDirectory(path == null ? "" : path);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileListDirectory failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public String mobileFileReadBase64(String path, int maxBytes) {
            try {
                return MainActivity.this.getMobileFileBridge().readFileBase64(path == null ? "" : path, maxBytes);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileReadBase64 failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public void mobileFileReadBase64Async(String path, int maxBytes, String callbackId) {
            String safePath = path != null ? path : "";
            String requestId = callbackId != null ? callbackId.trim() : "";
            if (requestId.isEmpty()) {
                return;
            }
            new Thread(() -> {
                String result;
                try {
                    result = MainActivity.this.getMobileFileBridge().readFileBase64(safePath, maxBytes);
                } catch (Exception e) {
                    Log.e("MainActivityInterface", "mobileFileReadBase64Async failed", e);
                    result = "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
                }
                String response = result == null || result.isEmpty() ? "{\"success\":false,\"error\":\"Read failed\"}" : result;
                // Deliver the result to the page's JS callback on the UI thread
                MainActivity.this.runOnUiThread(() -> {
                    WebView webView = MainActivity.this.getMainWebView();
                    if (webView == null) {
                        return;
                    }
                    webView.evaluateJavascript("if(typeof __onMobileFileReadAsync==='function'){try{__onMobileFileReadAsync("
                            + JSONObject.quote(requestId) + ",JSON.parse(" + JSONObject.quote(response)
                            + "));}catch(e){console.error('[mobileFileReadAsync]',e);}}", null);
                });
            }, "MobileFileReadAsync").start();
        }

        @JavascriptInterface
        public String mobileFileReadChunkBase64(String path, long offset, int length) {
            try {
                return MainActivity.this.getMobileFileBridge().readFileChunkBase64(path == null ? "" : path, offset, length);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileReadChunkBase64 failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public void mobileFileReadChunkBase64Async(String path, long offset, int length, String callbackId) {
            String safePath = path != null ? path : "";
            String requestId = callbackId != null ? callbackId.trim() : "";
            if (requestId.isEmpty()) {
                return;
            }
            new Thread(() -> {
                String result;
                try {
                    result = MainActivity.this.getMobileFileBridge().readFileChunkBase64(safePath, offset, length);
                } catch (Exception e) {
                    Log.e("MainActivityInterface", "mobileFileReadChunkBase64Async failed", e);
                    result = "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
                }
                String response = result == null || result.isEmpty() ? "{\"success\":false,\"error\":\"Chunk read failed\"}" : result;
                // Deliver the result to the page's JS callback on the UI thread
                MainActivity.this.runOnUiThread(() -> {
                    WebView webView = MainActivity.this.getMainWebView();
                    if (webView == null) {
                        return;
                    }
                    webView.evaluateJavascript("if(typeof __onMobileFileReadChunkAsync==='function'){try{__onMobileFileReadChunkAsync("
                            + JSONObject.quote(requestId) + ",JSON.parse(" + JSONObject.quote(response)
                            + "));}catch(e){console.error('[mobileFileReadChunkAsync]',e);}}", null);
                });
            }, "MobileFileReadChunkAsync").start();
        }

        @JavascriptInterface
        public String mobileFileWriteBase64(String path, String fileName, String base64Data) {
            try {
                return MainActivity.this.getMobileFileBridge()
                        .writeFileBase64(path == null ? "" : path, fileName == null ? "" : fileName, base64Data == null ? "" : base64Data);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileWriteBase64 failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public String mobileFileMove(String sourcePath, String targetPath) {
            try {
                return MainActivity.this.getMobileFileBridge().moveFile(sourcePath == null ? "" : sourcePath, targetPath == null ? "" : targetPath);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileMove failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public String mobileFileRename(String path, String newName) {
            try {
                return MainActivity.this.getMobileFileBridge().renameFile(path == null ? "" : path, newName == null ? "" : newName);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileRename failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public String mobileFileDelete(String path) {
            try {
                return MainActivity.this.getMobileFileBridge().deleteFile(path == null ? "" : path);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileDelete failed", e);
                return "{\"success\":false,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
        }

        @JavascriptInterface
        public boolean mobileFileHasAllFilesAccess() {
            try {
                return MainActivity.this.getMobileFileBridge().hasAllFilesAccess();
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileHasAllFilesAccess failed", e);
                return false;
            }
        }

        @JavascriptInterface
        public void mobileFileRequestAllFilesAccess() {
            MainActivity.this.runOnUiThread(() -> MainActivity.this.getMobileFileBridge().requestAllFilesAccess());
        }

        @JavascriptInterface
        public String mobileFileStartLanServer(String token, String allowedJson) {
            try {
                return MainActivity.this.getMobileFileBridge()
                        .startLanServer(token == null ? "" : token, allowedJson == null ? "[]" : allowedJson);
            } catch (Exception e) {
                Log.e("MainActivityInterface", "mobileFileStartLanServer failed", e);
                return "{\"success\":false,\"sameNetwork\":false}";
            }
        }

        @JavascriptInterface
        public void mobileFileStopLanServer() {
            MainActivity.this.getMobileFileBridge().stopLanServer();
        }

        @JavascriptInterface
        public boolean restoreMiniAppPermissionFromCloud(String appId, String permissionJson) {
            try {
                SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("MiniAppPermissions", 0).edit();
                try {
                    JSONObject permission = new JSONObject(permissionJson);
                    if (!permission.has("permissions") || !permission.has("enabled")) {
                        Log.e("MainActivityInterface", "Invalid permission data format: missing required fields");
                        return false;
                    }
                    editor.putString(appId, permissionJson);
                } catch (JSONException e) {
                    Log.e("MainActivityInterface", "Error parsing permission data JSON", e);
                    return false;
                }
                return editor.commit();
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error restoring mini-app permission from cloud", e);
                return false;
            }
        }

        @JavascriptInterface
        public void triggerMiniappPermissionsSync() {
            MainActivity.this.runOnUiThread(() -> {
                WebView webView = MainActivity.this.getMainWebView();
                if (webView != null) {
                    webView.evaluateJavascript("if(typeof syncMiniAppPermissionsToCloud === 'function'){ syncMiniAppPermissionsToCloud(); }",
                            null);
                }
            });
        }

        @JavascriptInterface
        public String ping() {
            return "pong";
        }

        @JavascriptInterface
        public void setBalance(String balance) {
            if (balance != null && !balance.isEmpty()) {
                try {
                    SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("UserData", 0).edit();
                    editor.putString("balance", balance);
                    editor.apply();
                    Log.d("MainActivityInterface", "Balance synced to SharedPreferences: " + balance);
                } catch (Exception e) {
                    Log.e("MainActivityInterface", "Error syncing balance", e);
                }
            }
        }

        @JavascriptInterface
        public String getBalance() {
            try {
                String balance = MainActivity.this.getSharedPreferences("UserData", 0).getString("balance", "0");
                Log.d("MainActivityInterface", "Balance retrieved from SharedPreferences: " + balance);
                return balance;
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error getting balance", e);
                return "0";
            }
        }

        @JavascriptInterface
        public void ensureInterfacesAvailable() {
            Log.d("MainActivityInterface", "ensureInterfacesAvailable called from JavaScript");
            MainActivity activity = MainActivity.this;
            activity.runOnUiThread(() -> activity.ensureJavaScriptInterfaces());
        }

        @JavascriptInterface
        public String checkInterfaceStatus() {
            try {
                JSONObject status = new JSONObject();
                status.put("interfaceAvailable", true);
                status.put("mainActivityInterface", MainActivity.this.mainActivityInterface != null);
                status.put("webViewAvailable", MainActivity.this.getMainWebView() != null);
                if (MainActivity.this.getMainWebView() != null) {
                    status.put("webViewUrl", MainActivity.this.getMainWebView().getUrl());
                }
                return status.toString();
            } catch (JSONException e) {
                Log.e("MainActivityInterface", "Error creating status JSON", e);
                return "{\"error\":\"Failed to create status\"}";
            }
        }

        @JavascriptInterface
        public void setCurrentChatSub(String chatSub) {
            try {
                MainActivity.this.getSharedPreferences("app_prefs", 0).edit()
                        .putString("current_chat_sub", chatSub != null ? chatSub : "").apply();
                Log.d("MainActivityInterface",
                        "setCurrentChatSub: " + (chatSub == null || chatSub.isEmpty() ? "(cleared)" : chatSub));
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error setting current chat sub", e);
            }
        }

        @JavascriptInterface
        public void cancelChatNotification(String chatSub) {
            ChatNotificationHelper.dismissMessageNotification(MainActivity.this, null, chatSub);
        }

        @JavascriptInterface
        public void setActiveChatContext(String contextJson) {
            try {
                SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("app_prefs", 0).edit();
                if (contextJson != null && !contextJson.trim().isEmpty()) {
                    JSONObject context = new JSONObject(contextJson);
                    boolean active = context.optBoolean("active", false);
                    String txn = context.optString("txn", "");
                    String uid = context.optString("uid", "");
                    ChatNotificationState.setActiveChatContext(active, txn, uid);
                    editor.putBoolean("current_chat_bubble_active", active).putString("current_chat_txn", txn)
                            .putString("current_chat_uid", uid).apply();
                    Log.d("MainActivityInterface",
                            "setActiveChatContext active=" + active + " txn=" + txn + " uid=" + uid);
                    return;
                }
                // Empty context clears the active chat
                ChatNotificationState.clearActiveChatContext();
                editor.putBoolean("current_chat_bubble_active", false).putString("current_chat_txn", "")
                        .putString("current_chat_uid", "").apply();
            } catch (Exception e) {
                Log.e("MainActivityInterface", "Error setting active chat context", e);
            }
        }

        @JavascriptInterface
        public String getPendingCallIntent() {
            if (MainActivity.pendingCallId == null) {
                return "";
            }
            try {
                JSONObject call = new JSONObject();
                call.put("call_id", MainActivity.pendingCallId);
                call.put("call_type", MainActivity.pendingCallType != null ? MainActivity.pendingCallType : "audio");
                call.put("call_action",
                        MainActivity.pendingCallAction != null ? MainActivity.pendingCallAction : "open");
                call.put("chat_sub", MainActivity.pendingCallChatSub != null ? MainActivity.pendingCallChatSub : "");
                call.put("chat_txn", MainActivity.pendingCallChatTxn != null ? MainActivity.pendingCallChatTxn : "");
                call.put("chat_uid", MainActivity.pendingCallChatUid != null ? MainActivity.pendingCallChatUid : "");
                call.put("chat_name",
                        MainActivity.pendingCallChatName != null ? MainActivity.pendingCallChatName : "Call");
                String result = call.toString();
                // The pending call is handed out only once
                MainActivity.pendingCallId = null;
                MainActivity.pendingCallType = null;
                MainActivity.pendingCallAction = null;
                MainActivity.pendingCallChatSub = null;
                MainActivity.pendingCallChatTxn = null;
                MainActivity.pendingCallChatUid = null;
                MainActivity.pendingCallChatName = null;
                return result;
            } catch (JSONException e) {
                Log.e("MainActivityInterface", "Error creating pending call JSON", e);
                return "";
            }
        }
    }
}
