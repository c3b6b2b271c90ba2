/*
 * Ends the native file access session when the stop broadcast arrives, notifying the desktop, then
 * reports the stop to MainActivity with the intent's session id.
 */
package com.fenrevel.hello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MobileFileAccessStopReceiver extends BroadcastReceiver {

    private static final String TAG = "MobileFileAccessStop";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String sessionId = intent.getStringExtra("session_id");
        Log.d(TAG, "Stop pressed session=" + sessionId);
        // The session_id extra plays no part here; the current session is stopped, and the extra,
        // possibly null, is only passed on below.
        MobileFileAccessSocketCoordinator.get(context).stopSession(true);
        MainActivity.notifyMobileFileAccessStopped(context, sessionId);
    }
}
