// Stand-in for Firebase (firebase-messaging needs Google Play services and Google's servers, and
// its POM doesn't resolve under Maven): only the members that the app calls.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp(context);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public String getName() {
        return "[DEFAULT]";
    }

    public Context getApplicationContext() {
        return context;
    }
}
