package com.fenrevel.hello;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Phone number helpers for the contact picker: the user's country, E.164 canonical form,
 * display form and a bare-digit fallback.
 */
public final class PhoneUtils {

    private PhoneUtils() {}

    /**
     * Two-letter ISO region of the user, upper case: the SIM's country, then the network's, then
     * the device locale's. "" when none is known.
     */
    public static String getUserCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String sim = tm.getSimCountryIso();
                if (isRegionCode(sim)) {
                    return sim.trim().toUpperCase(Locale.ROOT);
                }
                String network = tm.getNetworkCountryIso();
                if (isRegionCode(network)) {
                    return network.trim().toUpperCase(Locale.ROOT);
                }
            }
        } catch (Exception ignored) {
        }
        String country = Locale.getDefault().getCountry();
        return isRegionCode(country) ? country.toUpperCase(Locale.ROOT) : "";
    }

    /**
     * The number in E.164 form ("+420601234567"). A number without an international prefix is
     * read as a number of region cc. Never null: "" when the number cannot be parsed or is not a
     * valid number.
     */
    public static String canonicalizePhone(String raw, String cc) {
        Phonenumber.PhoneNumber number = parseValid(raw, cc);
        if (number == null) {
            return "";
        }
        return PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * National format for a number of the user's own region, international format for any other
     * valid number; the trimmed input when the number is not valid.
     */
    public static String formatPhoneForDisplay(Context context, String raw) {
        String trimmed = raw == null ? "" : raw.trim();
        String region = getUserCountryCode(context);
        Phonenumber.PhoneNumber number = parseValid(trimmed, region);
        if (number == null) {
            return trimmed;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        boolean domestic = region.equals(util.getRegionCodeForNumber(number));
        return util.format(number, domestic
                ? PhoneNumberUtil.PhoneNumberFormat.NATIONAL
                : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /**
     * The digits of raw, keeping a leading "+"; spaces, dashes, brackets and any other characters
     * are dropped. "" for null.
     */
    public static String normalizePhoneDigits(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        StringBuilder sb = new StringBuilder(trimmed.length());
        if (trimmed.startsWith("+")) {
            sb.append('+');
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        // A lone "+" carries no number.
        return sb.length() == 1 && sb.charAt(0) == '+' ? "" : sb.toString();
    }

    /** The parsed number when it is valid, else null. */
    private static Phonenumber.PhoneNumber parseValid(String raw, String cc) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        String region = cc == null ? "" : cc.trim().toUpperCase(Locale.ROOT);
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // An unknown region still lets numbers with a "+" prefix parse.
            Phonenumber.PhoneNumber number = util.parse(raw.trim(), region.isEmpty() ? "ZZ" : region);
            return util.isValidNumber(number) ? number : null;
        } catch (NumberParseException e) {
            return null;
        }
    }

    private static boolean isRegionCode(String code) {
        return code != null && code.trim().length() == 2;
    }
}
