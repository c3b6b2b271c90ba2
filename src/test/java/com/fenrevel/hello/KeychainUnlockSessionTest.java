/*
 * Exercises KeychainUnlockSession.unlock against what it can verify a master with: one saved
 * through KeychainSecrets, one left as plain text in older preferences, and ciphertext synced into
 * BrowserPasswordStore. Before each test the store singleton is nulled by reflection and the
 * session cleared, so neither synced records nor an unlocked master carry over. A failed unlock
 * must leave the session locked, and a successful one exposes the master through
 * peekUnlockedMaster.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeychainUnlockSessionTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        Field f = BrowserPasswordStore.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        KeychainUnlockSession.clear();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void unlockChecksAgainstSyncedMaster() {
        assertFalse(KeychainUnlockSession.unlock(ctx, "secret")); // nothing to check against
        KeychainSecrets.setMaster(ctx, "secret");
        assertFalse(KeychainUnlockSession.unlock(ctx, "wrong"));
        // An empty entry is refused even though a master exists.
        assertFalse(KeychainUnlockSession.unlock(ctx, ""));
        assertFalse(KeychainUnlockSession.isUnlocked());
        assertTrue(KeychainUnlockSession.unlock(ctx, "secret"));
        assertEquals("secret", KeychainUnlockSession.peekUnlockedMaster());
        assertTrue(KeychainUnlockSession.unlock(ctx, " secret ")); // typed with stray spaces
        // The remembered master is the trimmed form, not what was typed.
        assertEquals("secret", KeychainUnlockSession.peekUnlockedMaster());
    }

    @Test
    public void aMasterSavedInPlainTextBeforeStillUnlocksAndMovesToTheEncryptedFile() {
        // Written with commit so the value is stored before unlock reads it; a successful unlock
        // removes the plain key.
        SharedPreferences old = ctx.getSharedPreferences("atlayo_browser_keychain_v1", Context.MODE_PRIVATE);
        old.edit().putString("master_password_plain", "secret").commit();
        assertTrue(KeychainUnlockSession.unlock(ctx, "secret"));
        assertFalse(old.contains("master_password_plain"));
    }

    @Test
    public void unlockChecksAgainstStoredCiphertext() throws Exception {
        String enc = KeychainCipher.encryptPlaintext("pw", "m2");
        // One record encrypted with "m2"; no master is saved in this test, so unlock can only
        // check by decrypting it.
        BrowserPasswordStore.getInstance(ctx).mergeFromServer(new JSONArray().put(new JSONObject()
                .put("id", "r1").put("domain", "a.com").put("username", "u")
                .put("encrypted_password", enc).put("updated_at", 5L)));
        assertFalse(KeychainUnlockSession.unlock(ctx, "bad"));
        assertFalse(KeychainUnlockSession.isUnlocked());
        assertTrue(KeychainUnlockSession.unlock(ctx, "m2"));
        assertTrue(KeychainUnlockSession.isUnlocked());
    }
}
