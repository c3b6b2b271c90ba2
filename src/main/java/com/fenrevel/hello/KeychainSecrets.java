package com.fenrevel.hello;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

/** Master password stored in its own EncryptedSharedPreferences file (Keystore). */
public final class KeychainSecrets {

  /** The plain file that held the master before; a master found there is moved over once. */
  private static final String PREF = "atlayo_browser_keychain_v1";
  private static final String ENC_PREF = "atlayo_browser_keychain_secure";
  private static final String KEY_MASTER_PLAIN = "master_password_plain";

  private KeychainSecrets() {}

  /**
   * The file is private to the app and separate from the profile prefs. The Keystore master key is
   * created on first use or reused, as in KeychainFingerprintCache. If the encrypted file cannot be
   * opened, the plain one is used.
   */
  public static SharedPreferences prefs(Context ctx) {
    Context app = ctx.getApplicationContext();
    SharedPreferences plain = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    try {
      MasterKey masterKey =
          new MasterKey.Builder(app)
              .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
              .build();
      SharedPreferences enc = EncryptedSharedPreferences.create(
          app,
          ENC_PREF,
          masterKey,
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
      if (plain.contains(KEY_MASTER_PLAIN)) {
        enc.edit().putString(KEY_MASTER_PLAIN, plain.getString(KEY_MASTER_PLAIN, "")).commit();
        plain.edit().remove(KEY_MASTER_PLAIN).commit();
      }
      return enc;
    } catch (GeneralSecurityException | IOException e) {
      Log.e("KeychainSecrets", "encrypted keychain prefs unavailable", e);
      return plain;
    }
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
