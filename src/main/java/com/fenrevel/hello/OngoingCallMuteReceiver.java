/*
 * Handles the mute button on the ongoing-call notification by running toggleMute in the main
 * activity's WebView on the UI thread. It does not touch the service; the notification's mute
 * label changes only through updateMuteState or a new start.
 */
package com.fenrevel.hello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

public class OngoingCallMuteReceiver extends BroadcastReceiver {
    private static final String TAG = "OngoingCallMute";
    public static final String ACTION_TOGGLE_MUTE = "com.fenrevel.hello.ACTION_ONGOING_CALL_TOGGLE_MUTE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_TOGGLE_MUTE.equals(intent.getAction())) return;
        Log.d(TAG, "Toggle mute from ongoing notification");

        MainActivity mainActivity = MainActivity.getInstance();
        // With no live activity, the tap has no effect.
        if (mainActivity == null) return;

        mainActivity.runOnUiThread(() -> {
            WebView webView = mainActivity.getMainWebView();
            if (webView == null) return;
            String js =
                "try{" +
                "if(typeof toggleMute==='function'){toggleMute();}" +
                "else if(typeof window.toggleMute==='function'){window.toggleMute();}" +
                "}catch(e){console.warn('toggleMute from notif',e);}";
            webView.evaluateJavascript(js, null);
        });
    }
}
