package com.fenrevel.hello;

import android.content.Context;

/**
 * In-memory unlock state of the browser keychain. The master password is held only once it has
 * been checked against the stored data, and is forgotten when the process ends or on clear().
 */
public final class KeychainUnlockSession {

  private static String unlockedMaster;

  private KeychainUnlockSession() {}

  public static synchronized boolean isUnlocked() {
    return unlockedMaster != null;
  }

  public static synchronized String peekUnlockedMaster() {
    return unlockedMaster;
  }

  public static synchronized void clear() {
    unlockedMaster = null;
  }

  /** Unlocks with a password the user typed. */
  public static boolean unlock(Context ctx, String password) {
    return unlockFromDecryptedMaster(ctx, password);
  }

  /**
   * Unlocks with a master already in plain text (for example from the fingerprint cache). It must
   * decrypt every stored ciphertext, or equal the master that the app synced.
   */
  public static boolean unlockFromDecryptedMaster(Context ctx, String master) {
    if (master == null || master.isEmpty()) return false;
    Context app = ctx.getApplicationContext();
    boolean decrypts = BrowserPasswordStore.getInstance(app).confirmMasterDecryptsStoredCiphertext(master);
    boolean valid = decrypts
        || (KeychainSecrets.hasMaster(app) && KeychainSecrets.getMaster(app).equals(master.trim()));
    if (!valid) return false;
    synchronized (KeychainUnlockSession.class) {
      unlockedMaster = decrypts ? master : master.trim();
    }
    return true;
  }
}
