/*
 * Tests for BrowserPasswordStore running on Robolectric's application context: saving credentials
 * per page, looking them up by page URL and typed text, deleting them, encrypting passwords with a
 * stored master secret, and merging rows sent by a server. Before each test the store's static
 * singleton is cleared and rebuilt on the current application, so no test sees rows or secrets
 * bound to an earlier test's Context. Results are read through getCredentialsForPageUrl, whose
 * JSON rows carry id, username and password. One test instead reads the raw rows straight from the
 * store's shared preferences.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;

import android.content.Context;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserPasswordStoreTest {
    private Context ctx;
    private BrowserPasswordStore store;

    @Before
    public void setUp() throws Exception {
        // The singleton holds the first test's Context (and so its prefs and KeychainSecrets).
        Field f = BrowserPasswordStore.class.getDeclaredField("sInstance");
        // The static field is private, so reflection must open it before it can be set to null;
        // getInstance below then builds a new store.
        f.setAccessible(true);
        f.set(null, null);
        ctx = RuntimeEnvironment.getApplication();
        store = BrowserPasswordStore.getInstance(ctx);
    }

    /**
     * Shorthand for a lookup by page URL plus whatever the user has typed so far in the username
     * field.
     */
    private JSONArray creds(String url, String typed) {
        return store.getCredentialsForPageUrl(url, typed);
    }

    @Test
    public void upsertReplacesSameUserAndLookupMatchesDomainFamily() throws Exception {
        // A page with no usable host is refused: upsertCredential returns null and saves nothing.
        assertNull(store.upsertCredential("about:blank", "x", "y"));
        store.upsertCredential("https://www.Example.com/login", "alice", "pw1");
        store.upsertCredential("https://example.com/", "bob", "pwB");
        // Same user on the same site with a different path and host case, so the first user's row
        // is replaced rather than added; the count of 2 below depends on it.
        store.upsertCredential("https://www.example.com/other", "alice", "pw2"); // replaces alice

        JSONArray c = creds("https://login.example.com/", "");
        assertEquals(2, c.length());
        // Matching is not a plain suffix test: badexample.com ends in "example.com" but gets
        // nothing, and a different top-level domain gets nothing either.
        assertEquals(0, creds("https://badexample.com/", "").length());
        assertEquals(0, creds("https://example.org/", "").length());

        // Typed text reorders the rows: "BO" matches bob's username regardless of case, so bob
        // comes first even though the other row was saved later.
        c = creds("https://example.com/", "BO"); // bob is older but matches what was typed
        assertEquals("bob", c.getJSONObject(0).getString("username"));
        c = creds("https://example.com/", "alice");
        assertEquals("alice", c.getJSONObject(0).getString("username"));
        // The password is the one from the replacing save, which confirms the replace at upsert
        // time.
        assertEquals("pw2", c.getJSONObject(0).getString("password"));

        String aliceId = c.getJSONObject(0).getString("id");
        // Deletion is by the row id returned from the lookup and reports true when a row was
        // removed.
        assertTrue(store.deleteCredentialById(ctx, aliceId));
        c = creds("https://example.com/", "");
        assertEquals(1, c.length());
        assertEquals("bob", c.getJSONObject(0).getString("username"));

        // Saving another credential keeps the deletion, so the server's older copy stays deleted.
        store.upsertCredential("https://example.com/", "bob", "pwB2");
        // The server row reuses the deleted id with an older updated_at; because the deletion
        // survived the later save, the merge does not bring the row back.
        store.mergeFromServer(new JSONArray().put(new JSONObject().put("id", aliceId)
                .put("domain", "example.com").put("username", "alice").put("updated_at", 2L)));
        assertEquals(1, creds("https://example.com/", "").length());
    }

    @Test
    public void upsertEncryptsWithStoredMaster() throws Exception {
        // The master is stored with surrounding spaces, yet decryption below works with the
        // trimmed value.
        KeychainSecrets.setMaster(ctx, " m@ster ");
        store.upsertCredential("https://site.com/", "u", "secret");
        // Reads the store's own preference file and its "rows" key, falling back to an empty array
        // if nothing was written.
        JSONObject row = new JSONArray(ctx.getSharedPreferences("atlayo_browser_passwords_store_v1",
                Context.MODE_PRIVATE).getString("rows", "[]")).getJSONObject(0);
        String enc = row.getString("encrypted_password");
        // The assertion message is the stored value itself, so a failure shows what was written
        // instead of the blob format.
        assertTrue(enc, KeychainCipher.looksLikeElectronBlob(enc));
        assertEquals("secret", KeychainCipher.decryptToPlain(enc, "m@ster"));
    }

    @Test
    public void serverMergeNewerWinsOlderIgnoredPlaintextKept() throws Exception {
        store.upsertCredential("https://example.com/", "alice", "pw1");
        String id = creds("https://example.com/", "").getJSONObject(0).getString("id");
        long now = System.currentTimeMillis();

        // A server row with the same id but updated_at 1 is older than the local row, so merge
        // returns false and the local username stays.
        assertFalse(store.mergeFromServer(new JSONArray().put(new JSONObject()
                .put("id", id).put("domain", "example.com").put("username", "mallory").put("updated_at", 1L))));
        assertEquals("alice", creds("https://example.com/", "").getJSONObject(0).getString("username"));

        // Three server rows in one merge. The first, newer than the local row, replaces the
        // username but its empty encrypted_password keeps the local password. The second gives its
        // site under "host" in mixed case and is still found. The third is marked deleted and adds
        // nothing; merge returns true because something changed.
        assertTrue(store.mergeFromServer(new JSONArray()
                .put(new JSONObject().put("id", id).put("domain", "www.example.com")
                        .put("username", "alice2").put("encrypted_password", "").put("updated_at", now + 60_000))
                .put(new JSONObject().put("id", "s1").put("host", "Shop.com").put("username", "sam").put("updated_at", 123L))
                .put(new JSONObject().put("id", "s2").put("domain", "gone.com").put("username", "g").put("deleted", true))));
        JSONObject a = creds("https://example.com/", "").getJSONObject(0);
        assertEquals("alice2", a.getString("username"));
        assertEquals("pw1", a.getString("password"));
        assertEquals(1, creds("https://shop.com/", "").length());
        assertEquals(0, creds("https://gone.com/", "").length());
    }
}
