/*
 * Runs live location sharing as a location foreground service. start checks permission and
 * launches the service with the notification texts; onStartCommand builds the notification, goes
 * foreground and registers GPS and network updates on the main looper. Each fix, plus the newest
 * last known one, goes out as an ACTION_UPDATE local broadcast with "lat" and "lon". stopSharing,
 * used by the notification's stop action and by every failure after launch, broadcasts
 * ACTION_STOPPED and stops the service, while stop ends it quietly. onDestroy unregisters the
 * listener in both cases.
 */
package com.fenrevel.hello;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Live location sharing: a location foreground service that sends each position fix to
 * {@link SecondaryActivityLauncher} as a local broadcast, with a notification whose stop action
 * ends the sharing.
 */
public class LiveLocationForegroundService extends Service {

    private static final String TAG = "LiveLocationFGS";
    private static final String CHANNEL_ID = "live_location_channel";
    /**
     * Also the request code of the open-app PendingIntent; the stop PendingIntent uses this plus
     * one, so the two stay distinct.
     */
    private static final int NOTIFICATION_ID = 883105;
    /**
     * Passed with MIN_UPDATE_METERS as the minimum time and distance between updates from each
     * provider.
     */
    private static final long MIN_UPDATE_MS = 10000L;
    private static final float MIN_UPDATE_METERS = 10f;

    /**
     * Set by start, though onStartCommand treats any action other than ACTION_STOP as a start.
     */
    private static final String ACTION_START = "com.fenrevel.hello.LIVE_LOCATION_START";
    /** Sent by the notification's stop action. */
    private static final String ACTION_STOP = "com.fenrevel.hello.LIVE_LOCATION_STOP";
    /** Local broadcasts, received by SecondaryActivityLauncher. */
    private static final String ACTION_UPDATE = "com.fenrevel.hello.LIVE_LOCATION_UPDATE";
    private static final String ACTION_STOPPED = "com.fenrevel.hello.LIVE_LOCATION_STOPPED";

    /**
     * Notification texts from the page; onStartCommand replaces any missing one with an English
     * default.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_STOP_LABEL = "stop_label";

    private LocationManager locationManager;
    /**
     * One shared listener, so a single removeUpdates call unregisters it from every provider it
     * was registered with.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            sendUpdate(location);
        }

        // Implemented explicitly: before API 30 these are abstract in the framework interface.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static void start(Context ctx, String title, String text, String stopLabel) {
        Context app = ctx.getApplicationContext();
        // Without a location permission the service could not go foreground (API 34 throws), and
        // a service started with startForegroundService must do so. The page is told sharing
        // stopped instead.
        if (!hasLocationPermission(app)) {
            Log.w(TAG, "location permission missing, live location not started");
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION_STOPPED));
            return;
        }
        Intent intent = new Intent(app, LiveLocationForegroundService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);
        intent.putExtra(EXTRA_STOP_LABEL, stopLabel);
        // startForegroundService exists only from API 26; older versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.startForegroundService(intent);
        } else {
            app.startService(intent);
        }
    }

    /** Stops sharing at the page's request, so no STOPPED broadcast is sent back to it. */
    public static void stop(Context ctx) {
        Context app = ctx.getApplicationContext();
        try {
            // Leads to onDestroy, which removes the location updates; a failure here is only
            // logged.
            app.stopService(new Intent(app, LiveLocationForegroundService.class));
        } catch (Exception e) {
            Log.w(TAG, "stopService failed", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked first, so a tap on the stop action ends sharing without going foreground again.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSharing();
            return START_NOT_STICKY;
        }
        // A null intent falls through to the default texts below.
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
        String stopLabel = intent != null ? intent.getStringExtra(EXTRA_STOP_LABEL) : null;
        // On API 26 and above the channel must exist before the notification is posted.
        createNotificationChannel();
        Notification notification = buildNotification(
                title != null ? title : "Live Location",
                text != null ? text : "Sharing live location...",
                stopLabel != null ? stopLabel : "Stop sharing");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // A failed startForeground still ends with a STOPPED broadcast, so the page learns
            // sharing did not begin.
            Log.e(TAG, "startForeground failed", e);
            stopSharing();
            return START_NOT_STICKY;
        }
        // A repeated start refreshes the notification and registers the updates afresh.
        startLocationUpdates();
        // Not restarted after the process dies: the page that asked for sharing is gone too.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener so no fixes are broadcast after the service has ended.
        stopLocationUpdates();
        super.onDestroy();
    }

    /** The user or a failure ended sharing: tells the page, then stops. */
    private void stopSharing() {
        // Sent before stopping, so the page hears of the end even though the service is going
        // away.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STOPPED));
        stopForeground(true);
        stopSelf();
    }

    private void startLocationUpdates() {
        // Drops any earlier registration and clears locationManager before fetching it again.
        stopLocationUpdates();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Log.e(TAG, "no LocationManager");
            return;
        }
        Location best = null;
        boolean registered = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Providers the device lacks are skipped, for example GPS on a device without it.
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            // Each provider is tried alone: with only coarse permission GPS may throw.
            try {
                locationManager.requestLocationUpdates(
                        provider, MIN_UPDATE_MS, MIN_UPDATE_METERS, listener, Looper.getMainLooper());
                registered = true;
                Location last = locationManager.getLastKnownLocation(provider);
                // The newer fix wins by timestamp: a GPS fix at time 1000 and a network fix at
                // 5000 leave the network one.
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "requestLocationUpdates failed for " + provider, e);
            }
        }
        // Neither provider could be registered, so sharing is ended and the page told.
        if (!registered) {
            Log.e(TAG, "no location provider available");
            stopSharing();
            return;
        }
        // The last known fix gives the page a position before the first fresh one arrives.
        if (best != null) {
            sendUpdate(best);
        }
    }

    private void stopLocationUpdates() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(listener);
            } catch (Exception e) {
                Log.w(TAG, "removeUpdates failed", e);
            }
            // Cleared so a second call does nothing.
            locationManager = null;
        }
    }

    private void sendUpdate(Location location) {
        Intent update = new Intent(ACTION_UPDATE);
        update.putExtra("lat", location.getLatitude());
        update.putExtra("lon", location.getLongitude());
        LocalBroadcastManager.getInstance(this).sendBroadcast(update);
    }

    private static boolean hasLocationPermission(Context ctx) {
        // Either fine or coarse permission is enough to start.
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Low importance: an ongoing status, no sound. Re-creating with the same id is harmless.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Live location", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Shows while your live location is being shared");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    private Notification buildNotification(String title, String text, String stopLabel) {
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setAction(Intent.ACTION_MAIN);
        openApp.addCategory(Intent.CATEGORY_LAUNCHER);
        openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one.
        PendingIntent openPI = PendingIntent.getActivity(this, NOTIFICATION_ID, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(this, LiveLocationForegroundService.class);
        stopIntent.setAction(ACTION_STOP);
        // Delivers ACTION_STOP back to this service, handled at the top of onStartCommand.
        PendingIntent stopPI = PendingIntent.getService(this, NOTIFICATION_ID + 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing keeps the notification from being swiped away while sharing runs.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification_palm)
                .setColor(ContextCompat.getColor(this, R.color.notification_accent))
                .setContentIntent(openPI)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(0, stopLabel, stopPI)
                .build();
    }
}
