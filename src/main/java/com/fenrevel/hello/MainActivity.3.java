package com.fenrevel.hello;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity
{
    private static String pendingAtlayoIdentityClientId;
    private static String pendingAtlayoIdentityClientName;
    private static String pendingAtlayoIdentityExpiresAt;
    private static String pendingAtlayoIdentityRequestedScopes;
    private static String pendingAtlayoIdentityScopeLabels;
    private static String pendingAtlayoIdentitySessionToken;
    private static String pendingCallAction;
    private static String pendingCallChatName;
    private static String pendingCallChatSub;
    private static String pendingCallChatTxn;
    private static String pendingCallChatUid;
    private static String pendingCallId;
    private static String pendingCallType;
    private static String pendingChatName;
    private static String pendingChatSub;
    private static String pendingChatTxn;
    private static String pendingChatUid;
    private static String pendingLauncherAction;
    private static String pendingMobileFileDesktopLabel;
    private static String pendingMobileFileDesktopLocalIps;

    /** Flag to prevent duplicate launches from multiple intent handling paths */
    private boolean notificationHandled = false;

    /** Set when a notification tap arrives – cleared after the matching UI is opened once. */
    private boolean chatIntentFromNotificationTap = false;

    private static String pendingMobileFileRequestSocketId;

    private static String pendingMobileFileSessionId;

    private boolean deepLinkHandledInOnCreate = false;

    /** Stores shared data (text or file URIs) for passing to the WebView. */
    private String pendingShareData = null;

    /**
     * Called when the app is already open and a call notification is tapped.
     * Injects JS to handle the call immediately without restarting.
     */
    private void openCallFromNotificationIfReady() {
        runOnUiThread(() -> {
            WebView webView = getMainWebView();
            if (webView == null) return;
            webView.evaluateJavascript(
                "try{"
                  + "if(window.MainActivity&&typeof window.MainActivity.getPendingCallIntent==='function'){"
                  +     "var j=window.MainActivity.getPendingCallIntent();"
                  +     "if(j&&j.length>0&&typeof handlePendingCallFromNotification==='function')"
                  +         "handlePendingCallFromNotification(JSON.parse(j));"
                  + "}"
                + "}catch(e){console.warn('openCallFromNotification',e);}",
                null
            );
            Log.d("MainActivity", "Injected openCallFromNotification JS (app already open)");
        });
    }

    private void cancelIncomingCallNotificationForCallId(String callId) {
        IncomingCallNotifier.dismiss(this, callId);
    }

    private void clearIncomingCallIntentExtras(Intent intent) {
        if (intent == null) return;
        intent.removeExtra("incoming_call");
        intent.removeExtra("incoming_call_action");
        intent.removeExtra("call_id");
        intent.removeExtra("call_type");
        intent.removeExtra("chat_sub");
        intent.removeExtra("chat_txn");
        intent.removeExtra("chat_uid");
        intent.removeExtra("chat_name");
        intent.removeExtra("caller_txn");
        intent.removeExtra("receiver_sub");
        intent.removeExtra("receiver_txn");
        setIntent(intent);
    }

    /**
     * Copies content from a content:// URI to app cache and returns file:// URI.
     */
    private String copyUriToCache(Uri sourceUri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(sourceUri);
            if (inputStream == null) return null;

            String ext = "";
            String filename = "share_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 4);
            String mimeType = getContentResolver().getType(sourceUri);
            if (mimeType != null) {
                String mimeExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (mimeExt != null) {
                    ext = "." + mimeExt;
                    filename += ext;
                }
            }

            File cacheDir = getCacheDir();
            File cacheFile = new File(cacheDir, filename);
            OutputStream outputStream = new FileOutputStream(cacheFile);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();

            return "file://" + cacheFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e("MainActivity", "Error copying shared file", e);
            return null;
        }
    }

    /**
     * Parses ACTION_SEND and ACTION_SEND_MULTIPLE intents.
     * Stores shared data in pendingShareData and notifies the WebView.
     */
    private void handleShareIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        String type = intent.getType();

        if (!(Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))) return;
        if (type == null) return;

        // Process in background thread to handle file copying off main thread
        new Thread(() -> {
            try {
                JSONArray shareItems = new JSONArray();

                if (Intent.ACTION_SEND.equals(action)) {
                    // Single share
                    if ("text/plain".equals(type)) {
                        // Text share
                        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                        if (text != null) {
                            JSONObject item = new JSONObject();
                            item.put("type", "text");
                            item.put("content", text);
                            shareItems.put(item);
                        }
                    } else {
                        // File share
                        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (fileUri != null) {
                            String cachedPath = copyUriToCache(fileUri);
                            if (cachedPath != null) {
                                JSONObject item = new JSONObject();
                                item.put("type", "file");
                                item.put("mimeType", type);
                                item.put("uri", cachedPath);
                                shareItems.put(item);
                            }
                        }
                        // Also check for text extra
                        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                        if (text != null && !text.trim().isEmpty()) {
                            JSONObject item = new JSONObject();
                            item.put("type", "text");
                            item.put("content", text.trim());
                            shareItems.put(item);
                        }
                    }
                } else {
                    // Multiple share
                    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (uris != null) {
                        for (Uri u : uris) {
                            String cachedPath = copyUriToCache(u);
                            if (cachedPath != null) {
                                JSONObject item = new JSONObject();
                                item.put("type", "file");
                                item.put("mimeType", type);
                                item.put("uri", cachedPath);
                                shareItems.put(item);
                            }
                        }
                    }
                    // Also check for text extra
                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (text != null && !text.trim().isEmpty()) {
                        JSONObject item = new JSONObject();
                        item.put("type", "text");
                        item.put("content", text.trim());
                        shareItems.put(item);
                    }
                }

                if (shareItems.length() > 0) {
                    pendingShareData = shareItems.toString();

                    runOnUiThread(() -> {
                        WebView webView = getMainWebView();
                        if (webView != null) {
                            // Let the page pick up the pending share data if its handler is present.
                            webView.evaluateJavascript(
                                "try{if(typeof window.handlePendingShareIntent==='function') window.handlePendingShareIntent();}catch(e){}",
                                null
                            );
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Error handling share intent", e);
            }
        }).start();
    }

    private void extractPendingLauncherAction(Intent intent) {
        if (intent == null) return;
        String action = intent.getStringExtra("atlayo_launcher_action");
        if (action == null || action.isEmpty()) {
            Uri data = intent.getData();
            if (data != null && "atlayo".equals(data.getScheme()) && "shortcut".equals(data.getHost())) {
                List<String> segments = data.getPathSegments();
                if (segments != null && !segments.isEmpty()) {
                    String last = segments.get(segments.size() - 1);
                    if ("scan".equals(last)) {
                        action = "scan";
                    } else if ("my_qr".equals(last)) {
                        action = "my_qr";
                    }
                }
                if (action == null || action.isEmpty()) {
                    String path = data.getPath();
                    if (path != null) {
                        if ("/scan".equals(path) || "/scan/".equals(path)) {
                            action = "scan";
                        } else if ("/my_qr".equals(path) || "/my_qr/".equals(path)) {
                            action = "my_qr";
                        }
                    }
                }
            }
        }
        if (action == null || action.isEmpty()) return;
        if (!"scan".equals(action) && !"my_qr".equals(action)) return;
        pendingLauncherAction = action;
        intent.removeExtra("atlayo_launcher_action");
        if (intent.getData() != null && "shortcut".equals(intent.getData().getHost())) {
            intent.setData(null);
        }
        setIntent(intent);
        Log.d("MainActivity", "pendingLauncherAction stored: " + action);
    }

    private void injectLauncherShortcutJsIfPending() {
        if (pendingLauncherAction == null) return;
        runOnUiThread(() -> {
            WebView webView = getMainWebView();
            if (webView == null) return;
            webView.evaluateJavascript(
                "try{"
                + "var M=window.MainActivity;"
                + "if(!M||typeof M.peekPendingLauncherAction!=='function'||typeof M.getPendingLauncherAction!=='function')return;"
                + "var pk=M.peekPendingLauncherAction();"
                + "if(!pk)return;"
                + "var jsScannerReady=typeof window.ensureBarcodeScanner==='function'||(window.Atlayo&&typeof window.Atlayo.openBarcodeScanner==='function');"
                + "var cordovaReady=window.cordova&&cordova.plugins&&cordova.plugins.barcodeScanner&&typeof cordova.plugins.barcodeScanner.scan==='function';"
                + "if(pk==='scan'&&typeof scanbar==='function'&&(jsScannerReady||cordovaReady)){"
                + "M.getPendingLauncherAction();scanbar('scan');"
                + "}else if(pk==='my_qr'&&typeof showPage==='function'&&typeof generateUserProfileQRCode==='function'){"
                + "M.getPendingLauncherAction();showPage('userprofile_qrcode');generateUserProfileQRCode();"
                + "}"
                + "}catch(e){console.warn('launcherShortcut',e);}",
                null
            );
        });
    }

    private void handleFCMNotificationIntentInternal(Intent intent) {
        if (intent == null) {
            Log.d("MainActivity", "handleFCMNotificationIntent - intent is null");
            return;
        }

        Bundle extras = intent.getExtras();

        Log.d("MainActivity", "handleFCMNotificationIntent - extras: " + (extras != null ? "not null" : "null"));

        if (extras != null) {
            Log.d("MainActivity", "handleFCMNotificationIntent - All extras keys: " + extras.keySet().toString());

            if ("true".equals(extras.getString("incoming_call"))) {
                String callId = extras.getString("call_id");
                String callAction = extras.getString("incoming_call_action");
                if (callAction == null || callAction.isEmpty()) callAction = "open";

                if ("decline".equals(callAction)) {
                    cancelIncomingCallNotificationForCallId(callId);
                    if (callId != null && !callId.isEmpty()) {
                        CallSessionStore.markEnded(this, callId);
                    }
                    String callerPushToken = extras.getString("caller_txn");
                    if (callerPushToken == null || callerPushToken.isEmpty()) {
                        callerPushToken = extras.getString("chat_txn");
                    }
                    CallRejectHelper.rejectCall(
                            this,
                            callId,
                            callerPushToken,
                            extras.getString("receiver_sub"),
                            extras.getString("receiver_txn")
                    );
                    notificationHandled = true;
                    clearIncomingCallIntentExtras(intent);
                    Log.d("MainActivity", "Incoming call declined from notification (no UI)");
                    if (!chatIntentFromNotificationTap) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                moveTaskToBack(true);
                            } catch (Exception ignored) {
                            }
                        }, 150);
                    }
                } else {
                    if ("accept".equals(callAction)) {
                        cancelIncomingCallNotificationForCallId(callId);
                    }
                    pendingCallId       = callId;
                    pendingCallType     = extras.getString("call_type");
                    pendingCallAction   = callAction;
                    pendingCallChatSub  = extras.getString("chat_sub");
                    pendingCallChatTxn  = extras.getString("chat_txn");
                    pendingCallChatUid  = extras.getString("chat_uid");
                    pendingCallChatName = extras.getString("chat_name");
                    notificationHandled = true;
                    Log.d("MainActivity", "Pending incoming call stored action=" + callAction + " id=" + pendingCallId);
                    clearIncomingCallIntentExtras(intent);
                    if (chatIntentFromNotificationTap) {
                        chatIntentFromNotificationTap = false;
                        openCallFromNotificationIfReady();
                    }
                }
                return;
            }

            // Atlayo ID login approval request – store params for the WebView.
            if ("true".equals(extras.getString("atlayo_id_login_request"))) {
                pendingAtlayoIdentitySessionToken = extras.getString("session_token");
                if (pendingAtlayoIdentitySessionToken == null || pendingAtlayoIdentitySessionToken.isEmpty())
                    pendingAtlayoIdentitySessionToken = extras.getString("sessionToken");
                pendingAtlayoIdentityClientName    = extras.getString("client_name");
                if (pendingAtlayoIdentityClientName == null || pendingAtlayoIdentityClientName.isEmpty())
                    pendingAtlayoIdentityClientName = extras.getString("clientName");
                pendingAtlayoIdentityClientId      = extras.getString("client_id");
                if (pendingAtlayoIdentityClientId == null || pendingAtlayoIdentityClientId.isEmpty())
                    pendingAtlayoIdentityClientId  = extras.getString("clientId");
                pendingAtlayoIdentityRequestedScopes = extras.getString("requested_scopes");
                pendingAtlayoIdentityScopeLabels     = extras.getString("scope_labels");
                pendingAtlayoIdentityExpiresAt       = extras.getString("expires_at");
                notificationHandled = true;
                Log.d("MainActivity", "Pending Atlayo ID login stored session=" + pendingAtlayoIdentitySessionToken);
                if (chatIntentFromNotificationTap) {
                    chatIntentFromNotificationTap = false;
                    openAtlayoIdentityLoginFromNotificationIfReady();
                }
                return;
            }

            // Mobile file access request – store params for the WebView.
            if ("true".equals(extras.getString("mobile_file_access_request"))) {
                pendingMobileFileSessionId = extras.getString("session_id");
                pendingMobileFileDesktopLabel = extras.getString("desktop_label");
                if (pendingMobileFileDesktopLabel == null || pendingMobileFileDesktopLabel.isEmpty())
                    pendingMobileFileDesktopLabel = extras.getString("desktop_label");
                pendingMobileFileRequestSocketId = extras.getString("request_socket_id");
                pendingMobileFileDesktopLocalIps = extras.getString("desktop_local_ips");
                if (pendingMobileFileDesktopLocalIps == null || pendingMobileFileDesktopLocalIps.isEmpty())
                    pendingMobileFileDesktopLocalIps = extras.getString("desktop_local_ips");
                notificationHandled = true;
                Log.d("MainActivity", "Pending mobile file access stored session=" + pendingMobileFileSessionId);
                if (chatIntentFromNotificationTap) {
                    chatIntentFromNotificationTap = false;
                    openMobileFileAccessFromNotificationIfReady();
                }
                return;
            }

            // Mobile file access stopped – tell the WebView the session ended.
            if ("true".equals(extras.getString("mobile_file_access_stopped"))) {
                String sessionId = extras.getString("session_id");
                notificationHandled = true;
                injectMobileFileAccessStoppedJs(sessionId);
                return;
            }

            // Check for chat message
            if ("true".equals(extras.getString("chat_message"))) {
                pendingChatSub = extras.getString("chat_sub");
                pendingChatTxn = extras.getString("chat_txn");
                pendingChatUid = extras.getString("chat_uid");
                pendingChatName = extras.getString("chat_name");
                
                if (pendingChatSub != null) {
                    notificationHandled = true;
                    Log.d("MainActivity", "Pending chat stored - will open when app loads: " + pendingChatName);
                    // Only open Chats right away when this came from a notification tap.
                    if (chatIntentFromNotificationTap) {
                        chatIntentFromNotificationTap = false;
                        openChatFromNotificationIfReady();
                    }
                    return;
                }
            }

            String appId = extras.getString("app_id");
            String appName = extras.getString("app_name");
            String appUrl = extras.getString("app_url");

            // Fallback to miniapp_ keys if app_ keys not found
            if (appId == null) appId = extras.getString("miniapp_id");
            if (appUrl == null) appUrl = extras.getString("miniapp_url");
            if (appName == null) {
                appName = extras.getString("miniapp_name");
                if (appName == null || appName.isEmpty()) appName = extras.getString("miniapp_title");
                if (appName == null || appName.isEmpty()) appName = extras.getString("app_title");
                if (appName == null || appName.isEmpty()) appName = extras.getString("app_name");
            }

            Log.d("MainActivity", "handleFCMNotificationIntent - Extracted values - appId: " + appId + ", appUrl: " + appUrl + ", appName: " + appName);

            if (appId != null && appUrl != null) {
                // Check if we already handled this notification
                if (!notificationHandled) {
                    // Fetch full app details and launch in topbar
                    notificationHandled = true;
                    fetchTopbarAndLaunchMiniApp(appId, appUrl, appName != null ? appName : appId);
                    return;
                } else {
                    Log.d("MainActivity", "Notification already handled, skipping duplicate launch");
                    return;
                }
            } else {
                Log.d("MainActivity", "handleFCMNotificationIntent - Missing required data (appId or appUrl is null)");
            }
        } else {
            Log.d("MainActivity", "handleFCMNotificationIntent - No extras in intent");
        }

        // Check for miniapp_url from custom notification (web app format)
        if (intent.hasExtra("miniapp_url")) {
            String miniAppUrl = intent.getStringExtra("miniapp_url");
            String miniAppName = intent.getStringExtra("miniapp_name");
            if (miniAppName == null || miniAppName.isEmpty()) miniAppName = intent.getStringExtra("miniapp_title");
            if (miniAppName == null || miniAppName.isEmpty()) miniAppName = intent.getStringExtra("app_title");
            if (miniAppName == null || miniAppName.isEmpty()) miniAppName = intent.getStringExtra("app_name");
            String miniAppId = intent.getStringExtra("miniapp_id");

            if (miniAppUrl != null && !miniAppUrl.isEmpty() && miniAppId != null) {
                // Fetch full app details and launch in topbar
                if (!notificationHandled) {
                    notificationHandled = true;
                    fetchTopbarAndLaunchMiniApp(miniAppId, miniAppUrl, miniAppName != null ? miniAppName : miniAppId);
                    return;
                } else {
                    Log.d("MainActivity", "Notification already handled, skipping duplicate launch");
                    return;
                }
            } else if (miniAppUrl != null && !miniAppUrl.isEmpty()) {
                // Fallback: just launch with URL
                if (!notificationHandled) {
                    notificationHandled = true;
                    // Extract name from miniapp_title or miniapp_name
                    String finalAppName = intent.getStringExtra("miniapp_title");
                    if (finalAppName == null || finalAppName.isEmpty()) {
                        finalAppName = intent.getStringExtra("miniapp_name");
                    }
                    if (finalAppName == null || finalAppName.isEmpty()) {
                        finalAppName = intent.getStringExtra("app_title");
                    }
                    if (finalAppName == null || finalAppName.isEmpty()) {
                        finalAppName = intent.getStringExtra("app_name");
                    }
                    // Get showbar parameter from notification
                    String showbar = intent.getStringExtra("miniapp_showbar");
                    Intent miniAppIntent = new Intent(this, SecondaryWebViewActivity.class);
                    miniAppIntent.putExtra("url", miniAppUrl);
                    miniAppIntent.putExtra("title", finalAppName != null ? finalAppName : "Mini-App");
                    miniAppIntent.putExtra("showbar", showbar != null ? showbar : "show"); // Pass showbar parameter
                    miniAppIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    miniAppIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    miniAppIntent.setData(android.net.Uri.parse("miniapp://" + miniAppUrl.hashCode()));
                    startActivity(miniAppIntent);
                    return;
                }
            }
        }

        if (!deepLinkHandledInOnCreate) {
            handleDeepLink(intent);
        } else {
            Log.d("MainActivity", "Skipping duplicate handleDeepLink (already handled in onCreate)");
        }
    }
    
}
