/*
 * Manages the notifications for mobile file access. showRequest posts a high-priority,
 * auto-cancelling request notification from the main thread, and its tap intent opens MainActivity
 * with the session, label, socket id and local IP extras. show removes that request and starts
 * MobileFileAccessForegroundService. The service asks buildActiveSessionNotification for the
 * ongoing notification, which has an open action and a stop action broadcast to
 * MobileFileAccessStopReceiver. The active session id is static state shared with the service:
 * show and setActiveSessionId set it, and dismiss and clearActiveSessionId clear it. dismiss tears
 * everything down, including the LAN server.
 */
package com.fenrevel.hello;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * 手机文件访问：
 * - 桌面发起时：请求通知
 * - 授权后：常驻系统通知 + Foreground Service
 */
public final class MobileFileAccessNotifier {

    private static final String TAG = "MobileFileAccessNotifier";
    /**
     * The request notification uses 91000 and the active notification uses 91001. The ids are also
     * used as PendingIntent request codes, and 91002 is the code for the stop broadcast.
     */
    public static final int REQUEST_NOTIFICATION_ID = 91000;
    public static final int ACTIVE_NOTIFICATION_ID = 91001;
    public static final String EXTRA_SESSION_ID = "session_id";
    public static final String EXTRA_DESKTOP_LABEL = "desktop_label";
    /** Desktop local IP hints. */
    public static final String EXTRA_DESKTOP_LOCAL_IPS = "desktop_local_ips";
    /** Socket id of the requesting desktop. */
    public static final String EXTRA_REQUEST_SOCKET_ID = "request_socket_id";

    /**
     * The action set on the stop broadcast that the active notification's stop button sends.
     */
    public static final String ACTION_STOP = "com.fenrevel.hello.MOBILE_FILE_ACCESS_STOP";

    /**
     * null means no active session. An active session whose id was not given is stored as "",
     * never null.
     */
    private static volatile String activeSessionId;

    private MobileFileAccessNotifier() {}

    static void setActiveSessionId(String sessionId) {
        activeSessionId = sessionId == null ? "" : sessionId;
    }

    static void clearActiveSessionId() {
        activeSessionId = null;
    }

    /**
     * Cancels only the request notification and leaves the active session and the service running.
     */
    public static void dismissRequest(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(REQUEST_NOTIFICATION_ID);
        }
        Log.d(TAG, "dismiss request notification");
    }

    /**
     * The id is stored here and again by the service in onStartCommand. getActiveSessionId
     * therefore returns the new id even before the service has started.
     */
    public static void show(Context ctx, String sessionId, String desktopLabel) {
        Context app = ctx.getApplicationContext();
        dismissRequest(app);
        activeSessionId = sessionId == null ? "" : sessionId;
        MobileFileAccessForegroundService.start(app, activeSessionId, desktopLabel);
        Log.d(TAG, "show active session foreground service session=" + activeSessionId);
    }

    /**
     * Build the persistent active-session notification (ongoing).
     * Shown via {@link MobileFileAccessForegroundService}.
     */
    public static Notification buildActiveSessionNotification(Context ctx, String sessionId, String desktopLabel) {
        Context app = ctx.getApplicationContext();
        // Localized strings come from locCtx, which follows the app's chosen language, while the
        // channel, colour and intents use the application context.
        Context locCtx = BrowserLocaleHelper.applyAppLanguage(app);
        NotificationSoundHelper.ensureDefaults(app);
        // The active session notification uses the miniapp channel, and the request notification
        // uses the chat channel.
        String miniappChannel = NotificationSoundHelper.getActiveMiniappChannelId(app);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationSoundHelper.ensureChannelReady(app, miniappChannel);
        }
        String sid = sessionId == null ? "" : sessionId;

        // Tapping the notification opens MainActivity with the pending flag and the session id.
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance to the front instead of stacking
        // another one.
        Intent openIntent = new Intent(app, MainActivity.class);
        openIntent.putExtra("mobile_file_access_pending", "true");
        openIntent.putExtra(EXTRA_SESSION_ID, sid);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 91001 keeps this PendingIntent apart from the request notification's
        // intent, which uses 91000 and targets the same activity. FLAG_UPDATE_CURRENT replaces the
        // extras each time the notification is rebuilt.
        PendingIntent contentIntent = PendingIntent.getActivity(
                app,
                ACTIVE_NOTIFICATION_ID,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent stopIntent = new Intent(app, MobileFileAccessStopReceiver.class);
        stopIntent.setAction(ACTION_STOP);
        stopIntent.putExtra(EXTRA_SESSION_ID, sid);
        // Request code 91001 + 1 = 91002 gives the stop broadcast its own PendingIntent.
        PendingIntent stopPi = PendingIntent.getBroadcast(
                app,
                ACTIVE_NOTIFICATION_ID + 1,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(app, miniappChannel);
        } else {
            b = new Notification.Builder(app);
        }
        String label = desktopLabel == null || desktopLabel.isEmpty() ? "Desktop" : desktopLabel;
        String title = locCtx.getString(R.string.mf_notif_active_title);
        String body = locCtx.getString(R.string.mf_notif_active_body, label);
        // setOngoing(true) and setAutoCancel(false) keep the notification in place when tapped or
        // swiped, so it lasts as long as the service runs.
        b.setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notification_palm)
                .setColor(ContextCompat.getColor(app, R.color.notification_accent))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_DEFAULT);
        // A null icon is passed, so the button shows only the localized stop label.
        b.addAction(
                new Notification.Action.Builder(
                        null,
                        locCtx.getString(R.string.mf_notif_stop),
                        stopPi
                ).build()
        );
        return b.build();
    }

    /**
     * These overloads pass null for the arguments they omit, and the null socket id and IP extras
     * are then left off the intent.
     */
    public static void showRequest(Context ctx, String sessionId, String desktopLabel) {
        showRequest(ctx, sessionId, desktopLabel, null);
    }

    public static void showRequest(Context ctx, String sessionId, String desktopLabel, String desktopSocketId) {
        showRequest(ctx, sessionId, desktopLabel, desktopSocketId, null);
    }

    public static void showRequest(
            Context ctx,
            String sessionId,
            String desktopLabel,
            String desktopSocketId,
            String desktopLocalIps
    ) {
        Context app = ctx.getApplicationContext();
        // The call is posted to the main looper, so it can come from any thread. The application
        // context is captured so the caller's context is not held.
        new Handler(Looper.getMainLooper()).post(() ->
                showRequestOnMainThread(app, sessionId, desktopLabel, desktopSocketId, desktopLocalIps)
        );
    }

    private static void showRequestOnMainThread(
            Context ctx,
            String sessionId,
            String desktopLabel,
            String desktopSocketId,
            String desktopLocalIps
    ) {
        Context locCtx = BrowserLocaleHelper.applyAppLanguage(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // A disabled or ungranted notification state is only logged, and notify is still attempted
        // below.
        if (!nm.areNotificationsEnabled()) {
            Log.w(TAG, "Notifications disabled at OS level");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "POST_NOTIFICATIONS not granted");
            }
        }
        NotificationSoundHelper.ensureDefaults(ctx);
        String channelId = NotificationSoundHelper.getActiveChatChannelId(ctx);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationSoundHelper.ensureChannelReady(ctx, channelId);
        }

        Intent openIntent = new Intent(ctx, MainActivity.class);
        openIntent.putExtra("mobile_file_access_request", "true");
        // Null values fall back to "" and "Desktop", while the socket id and IPs are added only
        // when they are non-empty.
        openIntent.putExtra(EXTRA_SESSION_ID, sessionId != null ? sessionId : "");
        openIntent.putExtra(EXTRA_DESKTOP_LABEL, desktopLabel != null ? desktopLabel : "Desktop");
        if (desktopSocketId != null && !desktopSocketId.isEmpty()) {
            openIntent.putExtra(EXTRA_REQUEST_SOCKET_ID, desktopSocketId);
        }
        if (desktopLocalIps != null && !desktopLocalIps.isEmpty()) {
            openIntent.putExtra(EXTRA_DESKTOP_LOCAL_IPS, desktopLocalIps);
        }
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 91000 with FLAG_UPDATE_CURRENT means a new request replaces the extras of
        // any earlier request intent.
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
        String label = desktopLabel == null || desktopLabel.isEmpty() ? "Desktop" : desktopLabel;
        // Unlike the active notification, this one cancels itself on tap, shows its post time and
        // uses high priority.
        b.setContentTitle(locCtx.getString(R.string.mf_notif_request_title))
                .setContentText(locCtx.getString(R.string.mf_notif_request_body, label))
                .setSmallIcon(R.drawable.ic_notification_palm)
                .setColor(ContextCompat.getColor(ctx, R.color.notification_accent))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        // Reusing the same id replaces any request notification already shown instead of adding a
        // second one.
        nm.notify(REQUEST_NOTIFICATION_ID, b.build());
        Log.d(TAG, "show request notification session=" + sessionId);
    }

    /**
     * Teardown for a session. It stops the foreground service, whose onDestroy also cancels the
     * active notification and clears the id, and stops the LAN server singleton. It then cancels
     * both notifications and clears the id directly, so the result does not wait on the service.
     */
    public static void dismiss(Context ctx) {
        Context app = ctx.getApplicationContext();
        MobileFileAccessForegroundService.stop(app);
        MobileFileLanServer.getInstance().stop();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(ACTIVE_NOTIFICATION_ID);
            nm.cancel(REQUEST_NOTIFICATION_ID);
        }
        activeSessionId = null;
        Log.d(TAG, "dismiss notifications");
    }

    public static String getActiveSessionId() {
        return activeSessionId;
    }

    /**
     * Returns the fixed id the service uses for startForeground and cancel.
     */
    public static int getActiveNotificationId() {
        return ACTIVE_NOTIFICATION_ID;
    }
}
