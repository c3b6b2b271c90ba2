/*
 * Keeps the app in the foreground while a mobile file access session is active, so that the
 * process is less likely to be killed in the background. Callers use the static start and stop
 * methods, which send the session id and desktop label to onStartCommand as intent extras.
 * onStartCommand builds the ongoing notification through MobileFileAccessNotifier and promotes the
 * service with it. Only after that succeeds does it take a partial wake lock and start a
 * main-thread heartbeat that pulses MainActivity. onDestroy undoes each of these steps, and the
 * static running flag reports the state to other code.
 */
package com.fenrevel.hello;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

/**
 * 连接期间保持进程前台，避免后台被杀导致 LAN 服务器中断。
 */
public class MobileFileAccessForegroundService extends Service {
    private static final String TAG = "MobileFileAccessFGS";
    /**
     * With these values the first pulse comes 5 s after start and later pulses come every 15 s, at
     * 5, 20, 35 s and so on.
     */
    private static final long HEARTBEAT_INITIAL_MS = 5000L;
    private static final long HEARTBEAT_INTERVAL_MS = 15000L;

    /**
     * Set true only after startForeground succeeds and set false as the first step of onDestroy;
     * the heartbeat checks it before each pulse.
     */
    private static volatile boolean running = false;

    private PowerManager.WakeLock wakeLock;
    private Handler heartbeatHandler;
    private Runnable heartbeatRunnable;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null session id becomes "" and a null label becomes "Desktop". From API 26 a foreground
     * start needs startForegroundService, which obliges the service to call startForeground soon
     * after. Exceptions are only logged, so the caller is not told that the start failed.
     */
    public static void start(Context ctx, String sessionId, String desktopLabel) {
        Context app = ctx.getApplicationContext();
        Intent intent = new Intent(app, MobileFileAccessForegroundService.class);
        intent.putExtra(MobileFileAccessNotifier.EXTRA_SESSION_ID, sessionId == null ? "" : sessionId);
        intent.putExtra(MobileFileAccessNotifier.EXTRA_DESKTOP_LABEL,
                desktopLabel == null ? "Desktop" : desktopLabel);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(intent);
            } else {
                app.startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "startForegroundService failed", e);
        }
    }

    /**
     * Stopping the service leads to onDestroy, which does the teardown. Failures are logged and
     * not thrown.
     */
    public static void stop(Context ctx) {
        Context app = ctx.getApplicationContext();
        try {
            app.stopService(new Intent(app, MobileFileAccessForegroundService.class));
        } catch (Exception e) {
            Log.w(TAG, "stopService failed", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates a START_STICKY service. In that case the
        // defaults "" and "Desktop" are used.
        String sessionId = intent != null
                ? intent.getStringExtra(MobileFileAccessNotifier.EXTRA_SESSION_ID)
                : "";
        String desktopLabel = intent != null
                ? intent.getStringExtra(MobileFileAccessNotifier.EXTRA_DESKTOP_LABEL)
                : "Desktop";
        // getStringExtra returns null when the extra is absent. The label may stay null here, but
        // buildActiveSessionNotification replaces a null label with "Desktop".
        if (sessionId == null) sessionId = "";
        MobileFileAccessNotifier.setActiveSessionId(sessionId);
        Notification notification = MobileFileAccessNotifier.buildActiveSessionNotification(
                this,
                sessionId,
                desktopLabel
        );
        // onDestroy cancels this same fixed id, so the two places must stay in step.
        int notifId = MobileFileAccessNotifier.getActiveNotificationId();
        try {
            // From API 29 the foreground service type is passed explicitly, here as data sync.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                        notifId,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                );
            } else {
                startForeground(notifId, notification);
            }
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed", e);
            // If the service cannot become foreground it stops itself, and START_NOT_STICKY keeps
            // the system from recreating it.
            stopSelf();
            return START_NOT_STICKY;
        }
        // The wake lock and heartbeat are taken only once foreground promotion has succeeded, so a
        // failed start holds neither.
        acquireWakeLock();
        startHeartbeat();
        running = true;
        Log.d(TAG, "foreground service started session=" + sessionId);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag first makes a heartbeat run that is already queued return without
        // pulsing or rescheduling.
        running = false;
        stopHeartbeat();
        releaseWakeLock();
        NotificationManagerSafe.cancel(this, MobileFileAccessNotifier.getActiveNotificationId());
        MobileFileAccessNotifier.clearActiveSessionId();
        Log.d(TAG, "foreground service stopped");
        super.onDestroy();
    }

    private void startHeartbeat() {
        // Clears any previous heartbeat, so repeated onStartCommand calls never leave two loops
        // running.
        stopHeartbeat();
        heartbeatHandler = new Handler(Looper.getMainLooper());
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                MainActivity.pulseWebViewForMobileFileAccess();
                // stopHeartbeat nulls the handler, so a run that is in progress during teardown
                // does not post again.
                if (heartbeatHandler != null) {
                    heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
                }
            }
        };
        heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INITIAL_MS);
    }

    private void stopHeartbeat() {
        if (heartbeatHandler != null && heartbeatRunnable != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
        }
        heartbeatHandler = null;
        heartbeatRunnable = null;
    }

    private void acquireWakeLock() {
        // Releases any earlier lock, so repeated starts hold at most one.
        releaseWakeLock();
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Atlayo:MobileFileAccess"
            );
            // Without reference counting, a single release frees the lock however many times it
            // was acquired.
            wakeLock.setReferenceCounted(false);
            // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms, or 6 hours. After that the lock
            // lapses even if the service is still running.
            wakeLock.acquire(6 * 60 * 60 * 1000L);
        } catch (Exception e) {
            Log.w(TAG, "wakeLock acquire failed", e);
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                Log.w(TAG, "wakeLock release failed", e);
            }
        }
        wakeLock = null;
    }

    /**
     * Cancels a notification by id and skips the call when the system returns no
     * NotificationManager.
     */
    private static final class NotificationManagerSafe {
        static void cancel(Context ctx, int id) {
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(id);
            }
        }
    }
}
