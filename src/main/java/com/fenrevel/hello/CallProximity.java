/*
 * Darkens the screen while the proximity sensor reports something near, for as long as either the
 * full-screen call or the minimized call overlay asks for it. Under one lock, the two setters
 * record each source's wish and the latest activity, then applyLocked either starts a proximity
 * wake lock and a sensor listener, or stops both and posts a teardown. Sensor events arrive on the
 * main thread, where applyNearState adds or removes a black view that swallows touches and forces
 * window brightness to zero. All state is static and shared, so the host is always the activity
 * most recently passed to either setter.
 */
package com.fenrevel.hello;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Near/far proximity for VoIP: WakeLock + black overlay + window dim while the ear is near
 * (only during active in-call UI or minimized call overlay).
 */
public final class CallProximity {

    private CallProximity() {}

    /**
     * Held by both public setters around every change to the want flags, the host, the wake lock
     * and the sensor registration.
     */
    private static final Object GUARD = new Object();
    /**
     * Main-thread handler: sensor callbacks are delivered on it and the teardown is posted to it,
     * because views may only be touched on that thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A weak reference lets a finished call screen be collected while this static state lives on.
     */
    private static WeakReference<Activity> hostRef;
    private static PowerManager.WakeLock wakeLock;
    private static SensorManager sensorManager;
    private static boolean sensorListening;
    private static boolean wantFromCallActivity;
    private static boolean wantFromOverlay;
    /**
     * Last near state applied to the window; reapplyPending forces the next sensor event through
     * even when it matches, so a new host still gets the current state.
     */
    private static boolean lastAppliedNear;
    private static boolean reapplyPending;
    /**
     * Set when brightness was forced to 0, so a far reading restores the default only after a near
     * reading has changed it.
     */
    private static boolean brightnessOverridden;
    private static View blackoutView;

    public static void setOverlayWantsProximity(Activity activity, boolean want) {
        synchronized (GUARD) {
            wantFromOverlay = want;
            // A null activity keeps the previous host and only updates the flag.
            if (activity != null) hostRef = new WeakReference<>(activity);
            applyLocked(activity != null ? activity.getApplicationContext() : null);
        }
    }

    /** Full-screen VoIP call UI — blank out display when near ear (like a normal phone). */
    public static void setCallActivityWantsProximity(Activity activity, boolean want) {
        synchronized (GUARD) {
            wantFromCallActivity = want;
            if (activity != null) hostRef = new WeakReference<>(activity);
            applyLocked(activity != null ? activity.getApplicationContext() : null);
        }
    }

    private static void applyLocked(Context userCtx) {
        // Neither source wants proximity: stop the sensor and wake lock now, and undo the window
        // changes on the main thread for the host captured before hostRef is cleared.
        if (!wantFromOverlay && !wantFromCallActivity) {
            Activity host = hostRef != null ? hostRef.get() : null;
            unregisterSensorLocked();
            releaseWakeLockLocked();
            hostRef = null;
            lastAppliedNear = false;
            MAIN.post(() -> tearDownForHost(host));
            return;
        }

        // Set before the context check so the next sensor event is applied even when the listener
        // is already registered.
        reapplyPending = true;
        Context ctx = userCtx;
        if (ctx == null && hostRef != null && hostRef.get() != null) {
            ctx = hostRef.get().getApplicationContext();
        }
        // With no context available, the flag is recorded but nothing starts until a later call
        // supplies an activity.
        if (ctx == null) return;

        acquireWakeLockIfSupported(ctx);
        registerSensorLocked(ctx);
    }

    private static void acquireWakeLockIfSupported(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        // On Q and later, an unsupported proximity wake-lock level skips the lock; the blackout
        // and brightness handling still run from sensor events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            return;
        }
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "Hello:VoipCallProximity");
            // Not reference counted, so a single release frees the lock however many times acquire
            // ran.
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) {
            // The timeout is 10 × 60 × 1000 = 600 000 ms; after it lapses, the lock is taken again
            // only when applyLocked next runs and finds it not held.
            wakeLock.acquire(10 * 60 * 1000L);
        }
    }

    private static void releaseWakeLockLocked() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private static void registerSensorLocked(Context ctx) {
        // Prevents registering the same listener twice across repeated setter calls.
        if (sensorListening) return;
        if (sensorManager == null) {
            sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager == null) return;
        Sensor prox = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (prox == null) return;
        // Passing MAIN makes onSensorChanged, and therefore applyNearState, run on the main
        // thread.
        sensorManager.registerListener(PROXIMITY_LISTENER, prox, SensorManager.SENSOR_DELAY_NORMAL, MAIN);
        sensorListening = true;
    }

    private static void unregisterSensorLocked() {
        if (!sensorListening || sensorManager == null) return;
        sensorManager.unregisterListener(PROXIMITY_LISTENER);
        sensorListening = false;
    }

    private static final SensorEventListener PROXIMITY_LISTENER = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) return;
            float value = event.values[0];
            float max = event.sensor.getMaximumRange();
            // Near means any reading below the sensor's maximum range: with a maximum of 5.0, a
            // reading of 0 is near and 5.0 is far, and a non-positive maximum always reads as far.
            boolean near = max > 0f && value < max;
            applyNearState(near);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    private static void applyNearState(boolean near) {
        // Only changes are applied, unless a re-apply is pending. The second check drops events
        // that arrive after both sources have let go.
        if (near == lastAppliedNear && !reapplyPending) return;
        if (!wantFromOverlay && !wantFromCallActivity) return;
        reapplyPending = false;
        lastAppliedNear = near;
        Activity activity = hostRef != null ? hostRef.get() : null;
        // If the host is gone or closing, the new state is still recorded in lastAppliedNear but
        // nothing is drawn.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        Window window = activity.getWindow();
        if (window == null) return;

        if (near) {
            ensureBlackout(activity);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Brightness 0 takes the window's screen brightness to its minimum on top of the black
            // overlay.
            lp.screenBrightness = 0f;
            window.setAttributes(lp);
            brightnessOverridden = true;
        } else {
            removeBlackout(activity);
            if (brightnessOverridden) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window.setAttributes(lp);
                brightnessOverridden = false;
            }
        }
    }

    private static void tearDownForHost(Activity activity) {
        // Runs on the main thread after the lock has been released, resetting the flags so the
        // next session starts from far.
        lastAppliedNear = false;
        brightnessOverridden = false;
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            removeBlackout(activity);
            Window w = activity.getWindow();
            if (w != null) {
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                w.setAttributes(lp);
            }
        }
        // Cleared even when the host could not be touched, so ensureBlackout builds a fresh view
        // for the next host.
        blackoutView = null;
    }

    private static void ensureBlackout(Activity activity) {
        // An overlay that is still attached is reused; one that was detached is replaced with a
        // new view.
        if (blackoutView != null && blackoutView.getParent() != null) return;
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setId(R.id.call_proximity_blackout);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setBackgroundColor(0xFF000000);
        // Clickable and focusable so taps and key focus on the darkened screen land on the
        // overlay, not on the call buttons beneath it.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        // Added last to the content root so it draws above the call layout.
        root.addView(overlay);
        blackoutView = overlay;
    }

    private static void removeBlackout(Activity activity) {
        if (blackoutView != null) {
            ViewGroup parent = (ViewGroup) blackoutView.getParent();
            if (parent != null) parent.removeView(blackoutView);
            blackoutView = null;
            return;
        }
        if (activity == null) return;
        // With no stored reference, looks up an overlay left in this activity by its id.
        View v = activity.findViewById(R.id.call_proximity_blackout);
        if (v != null && v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }
}
