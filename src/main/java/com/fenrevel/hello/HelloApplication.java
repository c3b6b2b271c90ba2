/*
 * On each process start it makes sure the default Firebase app exists, then applies notification
 * sound defaults through NotificationSoundHelper. Firebase initialization errors are logged, not
 * rethrown, so startup carries on.
 */
package com.fenrevel.hello;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;

public class HelloApplication extends Application {
    private static final String TAG = "HelloApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        initFirebase();
        NotificationSoundHelper.ensureDefaults(this);
    }

    private void initFirebase() {
        try {
            // Throws IllegalStateException when no default app exists, which selects the
            // initialize branch.
            FirebaseApp.getInstance();
            Log.d(TAG, "Firebase already initialized");
        } catch (IllegalStateException e) {
            try {
                FirebaseApp.initializeApp(this);
                Log.d(TAG, "Firebase initialized");
            } catch (Exception initEx) {
                Log.e(TAG, "Error initializing Firebase", initEx);
            }
        }
    }
}
