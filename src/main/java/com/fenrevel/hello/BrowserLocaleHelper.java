/*
 * Picks the browser UI language, Czech or English: a non-blank lang value in the UserData
 * preferences wins, otherwise the device's first locale decides, and English is the fallback for
 * everything else. applyAppLanguage turns that code into a context whose resources use the chosen
 * locale.
 */
package com.fenrevel.hello;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Browser UI language: {@code lang} (cs/en) in {@code UserData}, falling back to the device locale.
 */
public final class BrowserLocaleHelper {

    public static final String PREFS_USER_DATA = "UserData";
    public static final String KEY_LANG = "lang";

    private BrowserLocaleHelper() {
    }

    /**
     * @return Canonical two-letter code: {@code cs} or {@code en}.
     */
    public static String resolveLangCode(Context context) {
        // A failure while reading the preference falls through to the device locale, and a failure
        // there returns en.
        try {
            SharedPreferences p = context.getSharedPreferences(PREFS_USER_DATA, Context.MODE_PRIVATE);
            String v = p.getString(KEY_LANG, null);
            if (v != null && !v.trim().isEmpty()) {
                return canonicalBrowserLanguage(v.trim());
            }
        } catch (Exception ignored) {
        }
        try {
            return canonicalBrowserLanguage(
                    context.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } catch (Exception e) {
            return "en";
        }
    }

    static String canonicalBrowserLanguage(String code) {
        if (code == null) {
            return "en";
        }
        String l = code.toLowerCase(Locale.ROOT);
        // Prefix match, so cs and cs-CZ give cs; every other code, null included, gives en.
        if (l.startsWith("cs")) {
            return "cs";
        }
        return "en";
    }

    public static Locale localeForCode(String code) {
        if ("cs".equals(code)) {
            return new Locale("cs");
        }
        return Locale.ENGLISH;
    }

    /**
     * Context whose resources use the language from {@link #resolveLangCode(Context)}.
     * Does not call {@link Locale#setDefault}.
     */
    public static Context applyAppLanguage(Context base) {
        String code = resolveLangCode(base);
        Locale target = localeForCode(code);
        Configuration current = base.getResources().getConfiguration();
        // Copies the current configuration so that only the locale changes; only the returned
        // context uses the new language, and base keeps its own.
        Configuration fixed = new Configuration(current);
        fixed.setLocale(target);
        return base.createConfigurationContext(fixed);
    }
}
