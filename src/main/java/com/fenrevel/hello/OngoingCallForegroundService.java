/*
 * Runs a foreground service that keeps a call alive in the background and shows an ongoing
 * notification with Mute and End call buttons. Callers send it intents through the static start,
 * stop and updateMuteState helpers. onStartCommand stores the call details, posts the notification
 * under one fixed id and starts a background download of the caller's avatar. Mute updates and the
 * avatar's arrival rebuild the notification from the same fields and repost it under that id. The
 * active flag, cleared on stop, keeps a late avatar download from reposting after the call ends.
 */
package com.fenrevel.hello;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OngoingCallForegroundService extends Service {

    private static final String TAG = "OngoingCallFGS";
    private static final String CHANNEL_ID = "ongoing_call_channel";
    /**
     * Used by startForeground and every notify call, so each rebuild replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 883104;

    public static final String ACTION_START = "ACTION_START";
    public static final String ACTION_STOP = "ACTION_STOP";
    public static final String ACTION_UPDATE_MUTE = "ACTION_UPDATE_MUTE";

    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_CALLER_NAME = "caller_name";
    public static final String EXTRA_CALL_TYPE = "call_type";
    public static final String EXTRA_ICON_URL = "icon_url";
    public static final String EXTRA_IS_MUTED = "is_muted";

    /**
     * Set only by ACTION_START and read by buildNotification, so a mute update reuses the current
     * call's details.
     */
    private String callId, callerName, callType, iconUrl;
    private boolean isMuted = false;
    /**
     * Written by the download thread and read on the main thread when the notification is rebuilt.
     */
    private Bitmap cachedAvatar = null;
    private boolean active = false;

    /**
     * On Android O and later this is started as a foreground service, which obliges onStartCommand
     * to call startForeground promptly. Earlier versions use a plain start.
     */
    public static void start(Context ctx, String callId, String callType,
                              String callerName, String iconUrl) {
        Intent intent = new Intent(ctx, OngoingCallForegroundService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_CALL_ID, callId);
        intent.putExtra(EXTRA_CALL_TYPE, callType);
        intent.putExtra(EXTRA_CALLER_NAME, callerName);
        intent.putExtra(EXTRA_ICON_URL, iconUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    /**
     * Sent as an ordinary start command; onStartCommand turns ACTION_STOP into stopForeground and
     * stopSelf.
     */
    public static void stop(Context ctx) {
        Intent intent = new Intent(ctx, OngoingCallForegroundService.class);
        intent.setAction(ACTION_STOP);
        ctx.startService(intent);
    }

    public static void updateMuteState(Context ctx, boolean muted) {
        Intent intent = new Intent(ctx, OngoingCallForegroundService.class);
        intent.setAction(ACTION_UPDATE_MUTE);
        intent.putExtra(EXTRA_IS_MUTED, muted);
        ctx.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the sticky service; no notification is
        // posted on this path.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();

        if (ACTION_STOP.equals(action)) {
            // Clearing active first makes any later avatar repost return without notifying.
            active = false;
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_START.equals(action)) {
            this.callId = intent.getStringExtra(EXTRA_CALL_ID);
            this.callType = intent.getStringExtra(EXTRA_CALL_TYPE);
            this.callerName = intent.getStringExtra(EXTRA_CALLER_NAME);
            this.iconUrl = intent.getStringExtra(EXTRA_ICON_URL);
            // Each start resets the mute state and the avatar so nothing carries over from a
            // previous call.
            this.isMuted = false;
            this.cachedAvatar = null;
            this.active = true;

            createNotificationChannel();
            Notification notification = buildNotification();

            try {
                // From Android R the foreground type is declared: microphone for voice calls,
                // microphone plus camera when callType is "video". If that throws, Android S and
                // later retry without a type, while older versions only log the failure.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    int type;
                    if ("video".equals(callType)) {
                        type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                    } else {
                        type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                    }
                    startForeground(NOTIFICATION_ID, notification, type);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                Log.e(TAG, "startForeground failed", e);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        startForeground(NOTIFICATION_ID, notification);
                    } catch (Exception e2) {
                        Log.e(TAG, "startForeground fallback failed", e2);
                    }
                }
            }

            // The avatar is fetched after startForeground, so the first notification appears
            // without it.
            if (iconUrl != null && !iconUrl.isEmpty()) {
                fetchAndUpdateIcon();
            }
        } else if (ACTION_UPDATE_MUTE.equals(action)) {
            // Only the mute label and icon change; the call fields stay as they were.
            this.isMuted = intent.getBooleanExtra(EXTRA_IS_MUTED, false);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
        }
        return START_STICKY;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Low importance keeps the ongoing notification quiet.
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, "Ongoing Calls", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Keeps the call active in the background");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        // Reopens MainActivity as a launcher intent; SINGLE_TOP reuses it when it is already on
        // top.
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setAction(Intent.ACTION_MAIN);
        openApp.addCategory(Intent.CATEGORY_LAUNCHER);
        openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 0, 1 and 2 keep the three PendingIntents separate. FLAG_UPDATE_CURRENT
        // refreshes their extras, such as the call id, on each rebuild.
        PendingIntent openPI = PendingIntent.getActivity(this, 0, openApp,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent endIntent = new Intent(this, OngoingCallEndReceiver.class);
        endIntent.setAction(OngoingCallEndReceiver.ACTION_END_CALL);
        // The end receiver reads this extra under the same "call_id" key.
        endIntent.putExtra(EXTRA_CALL_ID, callId);
        PendingIntent endPI = PendingIntent.getBroadcast(this, 1, endIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent muteIntent = new Intent(this, OngoingCallMuteReceiver.class);
        muteIntent.setAction(OngoingCallMuteReceiver.ACTION_TOGGLE_MUTE);
        PendingIntent mutePI = PendingIntent.getBroadcast(this, 2, muteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String name = (callerName != null && !callerName.isEmpty()) ? callerName : "Ongoing Call";
        String text = "video".equals(callType) ? "Ongoing video call..." : "Ongoing voice call...";

        // The button offers the opposite of the current state, so it reads "Unmute" while muted.
        String muteText = isMuted ? "Unmute" : "Mute";
        int muteIcon = isMuted ? android.R.drawable.ic_lock_silent_mode_off : android.R.drawable.ic_lock_silent_mode;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(name)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification_palm)
            .setContentIntent(openPI)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(muteIcon, muteText, mutePI)
            .addAction(R.drawable.ic_native_call_hangup_small, "End call", endPI);

        if (cachedAvatar != null) {
            builder.setLargeIcon(cachedAvatar);
        }
        return builder.build();
    }

    /**
     * Runs on its own thread because Android does not allow network access on the main thread. It
     * reads the iconUrl field when it runs and uses 8-second connect and read timeouts. A non-200
     * status, an undecodable image or an exception leaves the notification without a large icon.
     */
    private void fetchAndUpdateIcon() {
        new Thread(() -> {
            try {
                URL url = new URL(iconUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Bitmap bmp;
                    try (InputStream is = conn.getInputStream()) {
                        bmp = BitmapFactory.decodeStream(is);
                    } finally {
                        conn.disconnect();
                    }
                    if (bmp != null) {
                        this.cachedAvatar = bmp;
                        // The repost goes through the main looper, so the active check and
                        // buildNotification run on the main thread.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (!active) return;
                            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
                        });
                    }
                } else {
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "fetchAndUpdateIcon failed", e);
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
