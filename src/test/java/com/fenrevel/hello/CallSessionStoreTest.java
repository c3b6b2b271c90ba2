/*
 * Checks that CallSessionStore keeps a bounded, most-recent-last list of ended call ids, trims ids
 * on both marking and lookup, and drops the oldest entry once the list holds more than 32.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallSessionStoreTest {
    @Test
    public void keepsThe32MostRecentlyEndedIds() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CallSessionStore.markEnded(ctx, "  ");
        // Marked with surrounding spaces; the lookups below with "a" and " a" both succeed, so ids
        // are trimmed on both sides.
        CallSessionStore.markEnded(ctx, " a ");
        assertTrue(CallSessionStore.isEnded(ctx, "a"));
        assertTrue(CallSessionStore.isEnded(ctx, " a"));
        assertFalse(CallSessionStore.isEnded(ctx, "b"));
        for (int i = 1; i <= 31; i++) CallSessionStore.markEnded(ctx, "c" + i);
        CallSessionStore.markEnded(ctx, "a");   // re-marking refreshes "a"
        // Trace: after the loop the order is a, c1..c31; re-marking "a" moves it to the end
        // (c1..c31, a); adding c32 makes 33 entries, so c1 is dropped, leaving c2..c31, a, c32.
        CallSessionStore.markEnded(ctx, "c32"); // 33rd id: the oldest (c1) goes

        // getEndedIdsJson returns the kept ids as a JSON array string, oldest first.
        JSONArray ids = new JSONArray(CallSessionStore.getEndedIdsJson(ctx));
        assertEquals(32, ids.length());
        assertEquals("c2", ids.getString(0));
        assertEquals("c32", ids.getString(31));
        assertTrue(CallSessionStore.isEnded(ctx, "a"));
        assertFalse(CallSessionStore.isEnded(ctx, "c1"));
    }
}
