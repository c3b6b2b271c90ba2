/*
 * Tests ChatNotificationState's rule for hiding chat message notifications. A message is
 * suppressed only while the app is in the foreground and the open chat matches the message's data.
 * A direct chat matches on chat_txn, peer_txn or chat_uid after trimming. A group chat ignores
 * peer_txn. Because the state is static, setUp puts it back to background with no chat open before
 * each test.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatNotificationStateTest {
    @Before
    public void setUp() {
        ChatNotificationState.setAppInForeground(false);
        ChatNotificationState.clearActiveChatContext();
    }

    /**
     * Builds the push data map, leaving out any key whose value is null so absent and present
     * fields can be tested.
     */
    private static boolean suppress(String chatTxn, String chatUid, String peerTxn) {
        Map<String, String> d = new HashMap<>();
        if (chatTxn != null) d.put("chat_txn", chatTxn);
        if (chatUid != null) d.put("chat_uid", chatUid);
        if (peerTxn != null) d.put("peer_txn", peerTxn);
        return ChatNotificationState.shouldSuppressChatMessageNotification(d);
    }

    @Test
    public void suppressesOnlyInForegroundWithThatChatOpen() {
        ChatNotificationState.setActiveChatContext(true, "t1", "u1");
        // The matching chat is open but the app is in the background, so nothing is suppressed.
        assertFalse(suppress("t1", null, null)); // background
        ChatNotificationState.setAppInForeground(true);
        assertTrue(suppress("t1", null, null));
        // Null data is never suppressed.
        assertFalse(ChatNotificationState.shouldSuppressChatMessageNotification(null));
        ChatNotificationState.setActiveChatContext(false, "t1", "u1");
        assertFalse(suppress("t1", null, null)); // no chat open
    }

    @Test
    public void directChatMatchesTxnPeerTxnOrUid() {
        ChatNotificationState.setAppInForeground(true);
        ChatNotificationState.setActiveChatContext(true, " t1 ", " u1 ");
        // Both the stored context and the incoming values are trimmed before comparing.
        assertTrue(suppress(" t1 ", null, null));
        // A message whose peer_txn equals the open chat's txn counts as the same direct chat.
        assertTrue(suppress("x", null, "t1"));
        assertTrue(suppress(null, "u1", null));
        assertFalse(suppress("t2", "u2", "t3"));
        assertFalse(suppress("", "", ""));
        // A chat_txn starting with group_ is not suppressed in a direct chat even when chat_uid
        // matches.
        assertFalse(suppress("group_9", "u1", null)); // a group message never hits a direct chat

        ChatNotificationState.setActiveChatContext(true, "t1", "");
        // An empty stored uid and an empty incoming uid do not count as a match.
        assertFalse(suppress("t2", "", null)); // blank uids never match each other
    }

    @Test
    public void groupChatIgnoresPeerTxn() {
        ChatNotificationState.setAppInForeground(true);
        // An open group chat: messages match by its txn or its uid.
        ChatNotificationState.setActiveChatContext(true, "group_7", "g7");
        assertTrue(suppress("group_7", null, null));
        assertTrue(suppress("other", "g7", null));
        // peer_txn is not consulted in a group chat, so a peer_txn equal to the open group's txn
        // does not suppress.
        assertFalse(suppress("group_8", null, "group_7"));
    }
}
