/*
 * Handles the "End call" button on the ongoing-call notification. It stops the foreground service,
 * then, if the main activity is alive, asks its WebView page to run endCall on the UI thread.
 */
package com.fenrevel.hello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

public class OngoingCallEndReceiver extends BroadcastReceiver {
    private static final String TAG = "OngoingCallEnd";
    public static final String ACTION_END_CALL = "com.fenrevel.hello.ACTION_ONGOING_CALL_END";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored; the call id is only logged.
        if (intent == null || !ACTION_END_CALL.equals(intent.getAction())) return;
        String callId = intent.getStringExtra("call_id");
        Log.d(TAG, "End from ongoing notification callId=" + callId);

        OngoingCallForegroundService.stop(context);

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) return;

        // WebView calls must run on the UI thread. The script tries endCall and then
        // window.endCall, and logs page errors to the console.
        mainActivity.runOnUiThread(() -> {
            WebView webView = mainActivity.getMainWebView();
            if (webView == null) return;
            String js =
                "try{" +
                "if(typeof endCall==='function'){endCall();}" +
                "else if(typeof window.endCall==='function'){window.endCall();}" +
                "}catch(e){console.warn('endCall from notif',e);}";
            webView.evaluateJavascript(js, null);
        });
    }
}
