/*
 * Handles the Decline button of an incoming-call notification. It removes the notification, marks
 * the call ended, sends the rejection through CallRejectHelper, and tells the main activity's
 * WebView page if that activity exists. The call and party ids come from intent extras. The ended
 * mark and the page update are skipped when call_id is null or empty.
 */
package com.fenrevel.hello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

/**
 * Receiver for incoming call notification actions.
 */
public class IncomingCallDeclineReceiver extends BroadcastReceiver {
    private static final String TAG = "IncomingCallDecline";
    public static final String ACTION_DECLINE = "com.fenrevel.hello.ACTION_INCOMING_CALL_DECLINE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any intent without the decline action is ignored.
        if (intent == null || !ACTION_DECLINE.equals(intent.getAction())) {
            return;
        }

        String callId = intent.getStringExtra("call_id");
        String callerTxn = intent.getStringExtra("caller_txn");
        String receiverSub = intent.getStringExtra("receiver_sub");
        String receiverTxn = intent.getStringExtra("receiver_txn");

        Log.d(TAG, "Decline from notification callId=" + callId);

        // Dismiss and reject both run even when call_id is missing; only the session store update
        // depends on it.
        IncomingCallNotifier.dismiss(context, callId);
        if (callId != null && !callId.isEmpty()) {
            CallSessionStore.markEnded(context, callId);
        }
        CallRejectHelper.rejectCall(context, callId, callerTxn, receiverSub, receiverTxn);
        notifyForegroundWebViewIfAny(callId);
    }

    private static void notifyForegroundWebViewIfAny(String callId) {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null || callId == null || callId.isEmpty()) {
            return;
        }
        // WebView methods must run on the UI thread.
        activity.runOnUiThread(() -> {
            WebView webView = activity.getMainWebView();
            if (webView == null) {
                return;
            }
            // Backslashes are escaped first and single quotes second, so the id fits inside a
            // single-quoted JS string; for example, a'b becomes a\'b. The reverse order would
            // double the backslash added for the quote.
            String safeId = callId.replace("\\", "\\\\").replace("'", "\\'");
            // Calls finalizeCallDecline when the page defines it; otherwise it calls whichever of
            // the other three functions exist. Any script error is caught and logged to the
            // console.
            String js = "try{"
                    + "var id='" + safeId + "';"
                    + "if(typeof finalizeCallDecline==='function'){finalizeCallDecline(id);}"
                    + "else{"
                    + "if(typeof markCallRecentlyEnded==='function')markCallRecentlyEnded(id);"
                    + "if(typeof dismissNativeIncomingCallNotification==='function')"
                    + "dismissNativeIncomingCallNotification(id);"
                    + "if(typeof hideCallInterface==='function')hideCallInterface();"
                    + "}"
                    + "}catch(e){console.warn('declineFromNotif',e);}";
            webView.evaluateJavascript(js, null);
        });
    }
}
