/*
 * Checks PhoneUtils from the outside: canonicalizePhone turns text plus a region into an E.164
 * string or "", normalizePhoneDigits strips a string down to digits and one leading plus, and
 * getUserCountryCode and formatPhoneForDisplay depend on the country the TelephonyManager reports.
 * Robolectric supplies that TelephonyManager, and its shadow lets the test set the SIM and network
 * countries.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneUtilsTest {

    @Test
    public void canonicalFormIsE164() {
        // National number read in the given region; the region code is case-insensitive.
        assertEquals("+420601234567", PhoneUtils.canonicalizePhone("601 234 567", "cz"));
        assertEquals("+16502530000", PhoneUtils.canonicalizePhone("(650) 253-0000", "US"));
        // Already international: the region is ignored, and none is needed.
        assertEquals("+420601234567", PhoneUtils.canonicalizePhone(" +420 601-234-567 ", "US"));
        assertEquals("+420601234567", PhoneUtils.canonicalizePhone("+420601234567", null));
        // 00 international prefix of the region.
        assertEquals("+420601234567", PhoneUtils.canonicalizePhone("00420 601 234 567", "DE"));
    }

    @Test
    public void numberThatCannotBeCanonicalisedGivesEmpty() {
        // "12345" gets past parsing but is not a valid Czech number, so the invalid case must also
        // give "" and not throw.
        assertEquals("", PhoneUtils.canonicalizePhone("12345", "CZ"));       // parses, not valid
        assertEquals("", PhoneUtils.canonicalizePhone("601234567", ""));     // national, no region
        assertEquals("", PhoneUtils.canonicalizePhone("not a number", "CZ"));
        assertEquals("", PhoneUtils.canonicalizePhone("   ", "CZ"));
        assertEquals("", PhoneUtils.canonicalizePhone(null, "CZ"));
    }

    @Test
    public void normalizeKeepsDigitsAndLeadingPlusOnly() {
        assertEquals("+420601234567", PhoneUtils.normalizePhoneDigits(" +420 (601) 234-567 "));
        // A plus that is not the first character is dropped, as are dots, so only the digits
        // 6012345 remain.
        assertEquals("6012345", PhoneUtils.normalizePhoneDigits("601+23.45"));
        // A plus with no digits after it gives "", not a bare "+".
        assertEquals("", PhoneUtils.normalizePhoneDigits(" + "));
        assertEquals("", PhoneUtils.normalizePhoneDigits("abc"));
        assertEquals("", PhoneUtils.normalizePhoneDigits(null));
    }

    @Test
    public void displayUsesNationalFormOnlyForTheUsersRegion() {
        Context ctx = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("");
        shadowOf(tm).setNetworkCountryIso("cz"); // no SIM country: the network's
        assertEquals("CZ", PhoneUtils.getUserCountryCode(ctx));
        // The shadow's settings persist through the rest of this method, so CZ stays the user's
        // region for the display checks below; moving these lines changes what those checks
        // expect.
        shadowOf(tm).setSimCountryIso("cz");
        shadowOf(tm).setNetworkCountryIso("de"); // SIM wins over network
        assertEquals("CZ", PhoneUtils.getUserCountryCode(ctx));

        // A number from the user's own region loses its +420 and is shown in national form, while
        // the US number keeps its country code.
        assertEquals("601 234 567", PhoneUtils.formatPhoneForDisplay(ctx, "+420601234567"));
        assertEquals("+1 650-253-0000", PhoneUtils.formatPhoneForDisplay(ctx, "+16502530000"));
        // Input that cannot be canonicalised comes back trimmed, with its inner spacing kept.
        assertEquals("12 34", PhoneUtils.formatPhoneForDisplay(ctx, " 12 34 "));
    }
}
