package com.fenrevel.hello;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Atlayo ID login approval: a notification for a login request pushed by FCM. Tapping it opens
 * MainActivity, which hands the request to the WebView.
 */
public final class AtlayoIdentityLoginNotifier {

    private static final String TAG = "AtlayoIdentityLoginNotifier";
    /** Notification id, also the PendingIntent request code. Distinct from the 91000 range. */
    public static final int REQUEST_NOTIFICATION_ID = 92000;

    private AtlayoIdentityLoginNotifier() {}

    public static void showRequest(
            Context ctx,
            String sessionToken,
            String clientName,
            String clientId,
            String requestedScopes,
            String scopeLabels,
            String expiresAt
    ) {
        Context app = ctx.getApplicationContext();
        // Built on the main thread, like the other request notifications. Only the application
        // context is captured.
        new Handler(Looper.getMainLooper()).post(() ->
                showRequestOnMainThread(app, sessionToken, clientName, clientId,
                        requestedScopes, scopeLabels, expiresAt)
        );
    }

    private static void showRequestOnMainThread(
            Context ctx,
            String sessionToken,
            String clientName,
            String clientId,
            String requestedScopes,
            String scopeLabels,
            String expiresAt
    ) {
        Context locCtx = BrowserLocaleHelper.applyAppLanguage(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationSoundHelper.ensureDefaults(ctx);
        String channelId = NotificationSoundHelper.getActiveChatChannelId(ctx);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationSoundHelper.ensureChannelReady(ctx, channelId);
        }

        // MainActivity compares the flag with the string "true" and reads every value with
        // getString, so all extras are strings. Optional ones are left out when empty.
        Intent openIntent = new Intent(ctx, MainActivity.class);
        openIntent.putExtra("atlayo_id_login_request", "true");
        openIntent.putExtra("session_token", sessionToken != null ? sessionToken : "");
        putIfNotEmpty(openIntent, "client_name", clientName);
        putIfNotEmpty(openIntent, "client_id", clientId);
        putIfNotEmpty(openIntent, "requested_scopes", requestedScopes);
        putIfNotEmpty(openIntent, "scope_labels", scopeLabels);
        putIfNotEmpty(openIntent, "expires_at", expiresAt);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT: a newer request replaces the extras of an
        // earlier one, so a tap opens the latest request.
        PendingIntent contentIntent = PendingIntent.getActivity(
                ctx,
                REQUEST_NOTIFICATION_ID,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(ctx, channelId);
        } else {
            b = new Notification.Builder(ctx);
        }
        String label = clientName == null || clientName.isEmpty() ? "Website" : clientName;
        b.setContentTitle(locCtx.getString(R.string.atlayo_id_notif_request_title))
                .setContentText(locCtx.getString(R.string.atlayo_id_notif_request_body, label))
                .setSmallIcon(R.drawable.ic_notification_palm)
                .setColor(ContextCompat.getColor(ctx, R.color.notification_accent))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        nm.notify(REQUEST_NOTIFICATION_ID, b.build());
        Log.d(TAG, "show login request notification client=" + clientId);
    }

    private static void putIfNotEmpty(Intent intent, String key, String value) {
        if (value != null && !value.isEmpty()) {
            intent.putExtra(key, value);
        }
    }
}
