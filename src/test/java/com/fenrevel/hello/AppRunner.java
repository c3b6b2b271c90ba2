package com.fenrevel.hello;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's start of the app, as the platform does it: HelloApplication runs, then the activity that
 * the intent resolves to (by default MainActivity's launcher entry), or a push goes to
 * FirebaseService, with the stand-ins of the app's servers (stubs/servers) running. Then the main
 * looper runs and what shows is printed, and the screen is saved as a PNG. Options are system properties (see the README):
 * app.action, app.data, app.component (a class name), app.extras (k=v;k2=v2), app.push (k=v;...),
 * app.millis (how long the looper runs, default 3000), app.png (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    /** The activities a test started, for end(). */
    private static final List<ActivityController<? extends Activity>> startedControllers = new ArrayList<>();

    /** Starts the app as the options say and returns the resumed activity, or null after a push. */
    static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String push = System.getProperty("app.push");
        if (push != null) {
            Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                    .setComponent(new ComponentName(app, FirebaseService.class));
            putExtras(intent, push);
            Robolectric.buildService(FirebaseService.class, intent).create().startCommand(0, 1);
            runLooper(app);
            return null;
        }
        Intent intent = new Intent(System.getProperty("app.action", Intent.ACTION_MAIN));
        if (System.getProperty("app.action") == null) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        String data = System.getProperty("app.data");
        if (data != null) intent.setData(Uri.parse(data)).addCategory(Intent.CATEGORY_BROWSABLE);
        putExtras(intent, System.getProperty("app.extras", ""));
        // By default MainActivity's launcher entry; the browser has the app's second one.
        String component = System.getProperty("app.component",
                System.getProperty("app.action") == null && data == null ? "MainActivity" : null);
        if (component != null) {
            intent.setClassName(app, component.contains(".") ? component : app.getPackageName() + "." + component);
        } else {
            intent.setPackage(app.getPackageName());
            List<ResolveInfo> matches = app.getPackageManager().queryIntentActivities(intent, 0);
            if (matches.isEmpty()) throw new IllegalArgumentException("No activity for " + intent);
            intent.setClassName(app, matches.get(0).activityInfo.name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = track(Robolectric.buildActivity(cls, intent).setup());
        runLooper(app);
        return controller.get();
    }

    /** Keeps a started activity's controller for end(). */
    static <A extends Activity> ActivityController<A> track(ActivityController<A> controller) {
        startedControllers.add(controller);
        return controller;
    }

    /**
     * Closes the activities the test started, as leaving the app does. A test that starts
     * MainActivity calls it at its end: the page never finishes loading here, so Cordova's 20 s
     * load timeout would otherwise show its "Application Error" dialog in whatever test runs then.
     */
    static void end() {
        for (ActivityController<? extends Activity> controller : startedControllers) controller.close();
        startedControllers.clear();
    }

    private static void putExtras(Intent intent, String spec) {
        for (String pair : spec.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq).trim(), pair.substring(eq + 1));
        }
    }

    private static void runLooper(Context app) throws InterruptedException {
        long millis = Long.parseLong(System.getProperty("app.millis", "3000"));
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Activity activity = start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // The last activity of its own that the app started comes up, as the platform shows it
        // (a deep link's mini-app screen, say).
        Intent started, own = null;
        while ((started = shadowApp.getNextStartedActivity()) != null) {
            System.out.println("Started activity: " + describe(started));
            ComponentName component = started.getComponent();
            if (component != null && app.getPackageName().equals(component.getPackageName())) own = started;
        }
        if (own != null) {
            Class<? extends Activity> cls = Class.forName(own.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, own).setup().get();
            runLooper(app);
        }
        if (activity != null) {
            System.out.println("Resumed activity: " + activity.getClass().getName()
                    + (activity.isFinishing() ? " (finishing)" : "") + ", title: " + activity.getTitle());
            View root = activity.getWindow().getDecorView();
            printViews(root, "  ");
            savePng(root);
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("Toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Bundle extras = n.extras;
            StringBuilder sb = new StringBuilder("Notification: " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(Notification.EXTRA_TEXT) + " | channel " + n.getChannelId());
            if (n.actions != null) for (Notification.Action a : n.actions) sb.append(" [").append(a.title).append("]");
            System.out.println(sb);
        }
        while ((started = shadowApp.getNextStartedService()) != null) System.out.println("Started service: " + describe(started));
    }

    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getComponent() != null
                ? intent.getComponent().getClassName() : intent.getAction()));
        if (intent.getData() != null) sb.append(" data=").append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) for (String k : extras.keySet()) sb.append(' ').append(k).append('=').append(extras.get(k));
        return sb.toString();
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "Text: " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            System.out.println(indent + "WebView url: " + web.getLastLoadedUrl());
            if (web.getLastEvaluatedJavascript() != null) {
                System.out.println(indent + "WebView script: " + web.getLastEvaluatedJavascript());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printViews(group.getChildAt(i), indent);
        }
    }

    private static void savePng(View root) throws Exception {
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("app.png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
