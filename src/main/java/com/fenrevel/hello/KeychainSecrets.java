package com.fenrevel.hello;

import android.content.Context;
import android.content.SharedPreferences;

/** Master password stored in its own SharedPreferences file. */
public final class KeychainSecrets {

  private static final String PREF = "atlayo_browser_keychain_v1";
  private static final String KEY_MASTER_PLAIN = "master_password_plain";

  private KeychainSecrets() {}

  /**
   * The file is private to the app and separate from the profile prefs.
   */
  public static SharedPreferences prefs(Context ctx) {
    return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }

  public static boolean hasMaster(Context ctx) {
    String m = prefs(ctx).getString(KEY_MASTER_PLAIN, "");
    return m != null && !m.trim().isEmpty();
  }

  public static String getMaster(Context ctx) {
    String m = prefs(ctx).getString(KEY_MASTER_PLAIN, "");
    return m != null ? m : "";
  }

  public static void setMaster(Context ctx, String plain) {
    String v = plain != null ? plain : "";
    // Stored trimmed. A null becomes "", which hasMaster reports as absent.
    prefs(ctx).edit().putString(KEY_MASTER_PLAIN, v.trim()).apply();
  }
}
