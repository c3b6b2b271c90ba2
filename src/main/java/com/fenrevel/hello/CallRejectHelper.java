/*
 * Sends a call rejection to the signaling server over a one-off Socket.IO connection. rejectCall
 * validates and trims its inputs, fills a missing sub from two stored preference sets, and hands
 * the work to a new thread. That thread connects, emits register_session when a sub is known and
 * then call_reject, disconnects after a short delay, and waits up to 12 seconds on a latch
 * released by either the delayed disconnect or a connect error. Failures are only logged, and the
 * caller gets no result.
 */
package com.fenrevel.hello;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Rejects a pending call on the signaling server via Socket.IO.
 */
public final class CallRejectHelper {

    private static final String TAG = "CallRejectHelper";
    private static final String SERVER_URL = "https://calls-server.example:8443";

    private CallRejectHelper() {}

    /**
     * Emit call_reject then disconnect, on a background thread.
     */
    public static void rejectCall(
        Context context,
        String callId,
        String callerId,
        String sub,
        String token) {
        // A blank call id ends the request before any thread is started.
        if (callId == null || callId.trim().isEmpty()) {
            Log.w(TAG, "rejectCall: missing callId");
            return;
        }

        String finalCallId = callId.trim();
        String finalCallerId = callerId != null ? callerId.trim() : "";
        String finalSub =
            sub != null ? sub.trim() : "";
        String finalToken =
            token != null ? token.trim() : "";

        // Lookup order for sub is the argument, then "sub" from BrowserSocketCoordinator's auth
        // preferences, then "sub" from "UserData"; it may still end up empty.
        if (finalSub.isEmpty()) {
            finalSub =
                BrowserSocketCoordinator.authPrefs(context.getApplicationContext())
                    .getString("sub", "")
                    .trim();
        }
        if (finalSub.isEmpty()) {
            finalSub =
                context.getApplicationContext()
                    .getSharedPreferences("UserData", Context.MODE_PRIVATE)
                    .getString("sub", "")
                    .trim();
        }
        // An effectively final copy for the lambda, since finalSub is reassigned above.
        String finalSubCopy = finalSub;

        // Runs off the caller's thread because the background method blocks on the latch.
        new Thread(() -> rejectCallBackground(finalCallId, finalCallerId, finalSubCopy, finalToken))
            .start();
    }

    private static void rejectCallBackground(
        String callId,
        String callerId,
        String sub,
        String token) {
        Socket socket = null;
        try {
            IO.Options opts = new IO.Options();
            // forceNew gives a separate connection, disabled reconnection means a failed connect
            // raises a single connect error, and the 8000 ms timeout fits inside the 12 s latch
            // wait.
            opts.forceNew = true;
            opts.reconnection = false;
            opts.timeout = 8000;
            opts.transports = new String[] { "websocket", "polling" };

            socket = IO.socket(URI.create(SERVER_URL), opts);
            Socket finalSocket = socket;
            CountDownLatch latch = new CountDownLatch(1);
            Handler handler = new Handler(Looper.getMainLooper());

            finalSocket.on(Socket.EVENT_CONNECT, args -> {
                Log.d(TAG, "Connected — rejecting call " + callId);
                if (!sub.isEmpty()) {
                    // register_session is sent first so the server can tie this socket to the user
                    // before the reject arrives.
                    finalSocket.emit("register_session", sub, token);
                }
                finalSocket.emit("call_reject", sub, callerId, callId);
                // Waits 500 ms on the main looper before disconnecting, so the emits just queued
                // can leave before the socket closes.
                handler.postDelayed(() -> {
                    try {
                        finalSocket.disconnect();
                    } catch (Exception ignored) {}
                    latch.countDown();
                }, 500);
            });

            finalSocket.on(Socket.EVENT_CONNECT_ERROR, args -> {
                Throwable cause =
                    args.length > 0 && args[0] instanceof Throwable
                        ? (Throwable) args[0]
                        : null;
                Log.e(
                    TAG,
                    "Socket connect error while rejecting call " + callId,
                    cause);
                latch.countDown();
            });

            finalSocket.connect();
            // On timeout, the finally block still disconnects the socket.
            if (!latch.await(12, TimeUnit.SECONDS)) {
                Log.w(TAG, "Timed out rejecting call " + callId);
            }
        } catch (Exception e) {
            Log.e(TAG, "rejectCallBackground failed for " + callId, e);
        } finally {
            if (socket != null) {
                try {
                    socket.disconnect();
                } catch (Exception ignored) {}
            }
        }
    }
}
