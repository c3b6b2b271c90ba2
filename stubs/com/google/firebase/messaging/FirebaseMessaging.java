// Stand-in for Firebase Cloud Messaging (needs Google Play services and Google's servers): the
// token is made once on the device and kept, topics are recorded, and a new token reaches the
// app's FirebaseMessagingService as the platform delivers it.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class FirebaseMessaging {
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String EXTRA_TOKEN = "token";
    private static final String PREFS = "firebase_messaging_standin";
    private static FirebaseMessaging instance;
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Task<String> getToken() {
        String token = prefs().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + context.getPackageName();
            prefs().edit().putString("token", token).apply();
            Intent intent = new Intent(ACTION_NEW_TOKEN).setPackage(context.getPackageName());
            ResolveInfo service = context.getPackageManager().resolveService(
                    new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName()), 0);
            if (service != null) {
                intent.setClassName(context, service.serviceInfo.name);
                context.startService(intent.putExtra(EXTRA_TOKEN, token));
            }
        }
        return Task.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return updateTopics(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return updateTopics(topic, false);
    }

    private Set<String> topics() {
        return new HashSet<>(prefs().getStringSet("topics", new HashSet<>()));
    }

    /**
     * This stub changes topics locally and at once, with no server call, so a valid name never
     * fails; the library's subscription goes through Google's servers and can fail on network
     * errors.
     */
    private synchronized Task<Void> updateTopics(String topic, boolean subscribe) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            return Task.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        Set<String> topics = topics();
        if (subscribe) topics.add(topic); else topics.remove(topic);
        prefs().edit().putStringSet("topics", topics).apply();
        return Task.forResult(null);
    }
}
