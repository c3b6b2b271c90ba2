/*
 * Checks KeychainCipher's colon-separated blob: a fresh salt and IV on every call, ciphertext hex
 * sized for the GCM tag, a round trip with the right master, and decryption that throws for a
 * master differing only in case or for a changed last hex digit.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeychainCipherTest {
    @Test
    public void roundTripsWithMasterAndRefusesWrongMasterOrTampering() throws Exception {
        String plain = "pässwörd ✓";
        String a = KeychainCipher.encryptPlaintext(plain, "master");
        String b = KeychainCipher.encryptPlaintext(plain, "master");
        assertTrue(a, KeychainCipher.looksLikeElectronBlob(a));
        // hex of UTF-8 bytes plus the 16-byte GCM tag, as the desktop app expects
        assertEquals(2 * (plain.getBytes(StandardCharsets.UTF_8).length + 16), a.split(":")[2].length());
        assertNotEquals(a.substring(0, 32), b.substring(0, 32)); // fresh salt each time
        assertNotEquals(a.split(":")[1], b.split(":")[1]);       // fresh IV each time
        assertEquals(plain, KeychainCipher.decryptToPlain(a, "master"));
        assertFails(a, "Master");
        String last = a.substring(a.length() - 1);
        // The final hex digit lies in the tag; swapping it between "0" and "1" guarantees a
        // change.
        assertFails(a.substring(0, a.length() - 1) + ("0".equals(last) ? "1" : "0"), "master");
        // An empty blob decrypts to an empty string whatever master is given.
        assertEquals("", KeychainCipher.decryptToPlain("", "anything"));
    }

    /**
     * Any exception counts as the expected refusal; a normal return fails.
     */
    private static void assertFails(String blob, String master) {
        try {
            KeychainCipher.decryptToPlain(blob, master);
            fail("decrypted with " + master);
        } catch (Exception expected) {
        }
    }
}
