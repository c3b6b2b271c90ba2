/*
 * Holds process-wide flags for whether the app is in the foreground and which chat is open,
 * identified by a chat txn and uid. It uses them to decide whether an incoming chat push payload
 * should be hidden. The setters write volatile statics, and shouldSuppressChatMessageNotification
 * reads them. Ids on both sides are trimmed, and null becomes empty before any comparison.
 */
package com.fenrevel.hello;

import android.util.Log;

import java.util.Map;

/**
 * Tracks whether a chat conversation is open so incoming chat FCM can be suppressed.
 */
public final class ChatNotificationState {

    private static final String TAG = "ChatNotificationState";

    /**
     * Volatile so that values written on one thread are seen by the thread that evaluates incoming
     * pushes.
     */
    private static volatile boolean appInForeground = false;
    private static volatile boolean chatBubbleActive = false;
    private static volatile String currentChatTxn = "";
    private static volatile String currentChatUid = "";

    private ChatNotificationState() {}

    public static void setAppInForeground(boolean inForeground) {
        appInForeground = inForeground;
        Log.d(TAG, "appInForeground=" + inForeground);
    }

    public static boolean isAppInForeground() {
        return appInForeground;
    }

    public static void setActiveChatContext(boolean active, String chatTxn, String chatUid) {
        chatBubbleActive = active;
        currentChatTxn = chatTxn != null ? chatTxn.trim() : "";
        currentChatUid = chatUid != null ? chatUid.trim() : "";
        Log.d(TAG, "active=" + active + " txn=" + currentChatTxn + " uid=" + currentChatUid);
    }

    public static void clearActiveChatContext() {
        setActiveChatContext(false, "", "");
    }

    /**
     * Suppression needs the app in the foreground, an active chat, a non-null payload, and at
     * least one of chat_txn, chat_uid or peer_txn to be non-empty; anything else returns false.
     */
    public static boolean shouldSuppressChatMessageNotification(Map<String, String> data) {
        if (data == null || !appInForeground || !chatBubbleActive) {
            return false;
        }

        String chatTxn = trim(data.get("chat_txn"));
        String chatUid = trim(data.get("chat_uid"));
        String peerTxn = trim(data.get("peer_txn"));

        if (chatTxn.isEmpty() && chatUid.isEmpty() && peerTxn.isEmpty()) {
            return false;
        }

        // An open group chat matches only by an equal chat_txn or by an equal non-empty chat_uid,
        // and peer_txn is ignored.
        if (currentChatTxn.startsWith("group_")) {
            if (!chatTxn.isEmpty() && chatTxn.equals(currentChatTxn)) {
                return true;
            }
            return !currentChatUid.isEmpty() && !chatUid.isEmpty() && chatUid.equals(currentChatUid);
        }

        // A group payload never suppresses while a one-to-one chat is open.
        if (chatTxn.startsWith("group_")) {
            return false;
        }

        // In a one-to-one chat the open txn can equal the payload's chat_txn or its peer_txn; for
        // example, open "abc" and peer_txn "abc" returns true.
        if (!currentChatTxn.isEmpty()) {
            if (!chatTxn.isEmpty() && chatTxn.equals(currentChatTxn)) {
                return true;
            }
            if (!peerTxn.isEmpty() && peerTxn.equals(currentChatTxn)) {
                return true;
            }
        }

        // Fallback: both uids are non-empty and equal.
        return !currentChatUid.isEmpty()
                && !chatUid.isEmpty()
                && chatUid.equals(currentChatUid);
    }

    private static String trim(String value) {
        return value != null ? value.trim() : "";
    }
}
