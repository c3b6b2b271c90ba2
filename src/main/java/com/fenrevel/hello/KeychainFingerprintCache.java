/*
 * Caches the keychain decryption password in an EncryptedSharedPreferences file backed by an
 * Android Keystore master key. An on/off flag is kept separately in the plain profile prefs.
 * enableWithMaster writes the password and then sets the flag, and disableAndClear clears the flag
 * before wiping the file. Callers should check both isFeatureEnabled and hasStoredMaster, because
 * the two values are kept in different files and are not tied together.
 */
package com.fenrevel.hello;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * When enabled: keep a copy of the decryption password in EncryptedSharedPreferences (Keystore).
 */
public final class KeychainFingerprintCache {

  /**
   * Package-visible name of the plain profile prefs file that holds the feature flag.
   */
  static final String PROFILE_PREFS = "BrowserProfile";
  private static final String KEY_FP_ENABLED = "keychain_fingerprint_unlock_enabled";
  private static final String ENC_PREFS_NAME = "atlayo_keychain_fp_secure";
  private static final String KEY_MASTER = "decryption_password_blob";

  private KeychainFingerprintCache() {}

  public static boolean isFeatureEnabled(Context ctx) {
    return ctx.getApplicationContext()
        .getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_FP_ENABLED, false);
  }

  private static void setFeatureEnabled(Context ctx, boolean on) {
    ctx.getApplicationContext()
        .getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_FP_ENABLED, on)
        .apply();
  }

  /**
   * Opens the encrypted file on every call; MasterKey.Builder creates the Keystore key on first
   * use and reuses it afterwards. Errors propagate, and each caller decides whether to swallow
   * them.
   */
  private static SharedPreferences encryptedPrefs(Context ctx)
      throws GeneralSecurityException, IOException {
    Context app = ctx.getApplicationContext();
    MasterKey masterKey =
        new MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build();
    return EncryptedSharedPreferences.create(
        app,
        ENC_PREFS_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
  }

  /**
   * Any failure to open the store reads as "nothing stored".
   */
  public static boolean hasStoredMaster(Context ctx) {
    try {
      String blob =
          encryptedPrefs(ctx).getString(KEY_MASTER, "");
      return blob != null && !blob.trim().isEmpty();
    } catch (Exception e) {
      return false;
    }
  }

  /** Save decryption password in keystore-backed blob; enable feature flag. */
  public static void enableWithMaster(Context ctx, String master) {
    // Blank passwords are rejected, but a non-blank one is stored untrimmed. If the write throws,
    // the flag is not turned on.
    if (master == null || master.trim().isEmpty()) return;
    try {
      encryptedPrefs(ctx).edit().putString(KEY_MASTER, master).apply();
      setFeatureEnabled(ctx, true);
    } catch (Exception e) {
      Log.e("KeychainFingerprintCache", "enableWithMaster failed", e);
    }
  }

  /** Returns null if no blob is stored or the encrypted store cannot be opened. */
  public static String readStoredMaster(Context ctx) {
    try {
      return encryptedPrefs(ctx).getString(KEY_MASTER, null);
    } catch (Exception e) {
      return null;
    }
  }

  public static void disableAndClear(Context ctx) {
    // The flag goes off first, so the feature stays disabled even if the wipe below fails; clear
    // removes every entry in the encrypted file.
    setFeatureEnabled(ctx, false);
    try {
      encryptedPrefs(ctx).edit().clear().apply();
    } catch (Exception e) {
      Log.w("KeychainFingerprintCache", "disableAndClear wipe failed", e);
    }
  }
}
