/*
 * Encrypts and decrypts a string under a password. The AES-256 key comes from PBKDF2-HMAC-SHA256
 * over a random 16-byte salt, and the result is stored as lowercase hex "salt:iv:ciphertext".
 * decryptToPlain splits the blob, rebuilds the key from the stored salt and verifies the GCM tag,
 * so it must receive a blob produced by the same format.
 */
package com.fenrevel.hello;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password crypto (PBKDF2-SHA256 100k + AES-256-GCM), encoded as hex "salt:iv:ciphertext".
 */
public final class KeychainCipher {

  private static final int PBKDF2_ITERATIONS = 100_000;
  private static final int SALT_BYTES = 16;
  private static final int GCM_IV_LENGTH_BYTES = 12;
  private static final int AES_KEY_BITS = 256;

  private KeychainCipher() {
  }

  /**
   * Checks shape only: three parts, with hex lengths of 32 (16-byte salt) and 24 (12-byte IV). The
   * characters are not checked to be hex, and the ciphertext part may have any length.
   */
  public static boolean looksLikeElectronBlob(String blob) {
    if (blob == null || blob.length() < 10) return false;
    String[] parts = blob.split(":");
    return parts.length == 3
        && parts[0].length() == 32
        && parts[1].length() == 24;
  }

  public static String encryptPlaintext(String plain, String masterPassword) throws Exception {
    if (plain == null) plain = "";
    if (masterPassword == null || masterPassword.isEmpty()) {
      throw new IllegalArgumentException("Empty master password");
    }
    // A fresh salt and IV are drawn on every call, so encrypting the same text twice gives
    // different blobs.
    byte[] salt = new byte[SALT_BYTES];
    byte[] iv = new byte[GCM_IV_LENGTH_BYTES];
    SecureRandom rnd = new SecureRandom();
    rnd.nextBytes(salt);
    rnd.nextBytes(iv);

    SecretKeySpec key = deriveAes256Key(masterPassword, salt);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
    // In GCM, doFinal appends the 16-byte tag. Example: "abc" yields 19 bytes, or 38 hex chars,
    // giving a blob of 32 + 1 + 24 + 1 + 38 = 96 characters.
    byte[] cipherBytes = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

    StringBuilder sb = new StringBuilder();
    sb.append(bytesToHex(salt)).append(":");
    sb.append(bytesToHex(iv)).append(":");
    sb.append(bytesToHex(cipherBytes));
    return sb.toString();
  }

  public static String decryptToPlain(String encrypted, String masterPassword) throws Exception {
    // An empty or null blob decrypts to "" without using the password.
    if (encrypted == null || encrypted.isEmpty()) return "";
    String[] parts = encrypted.split(":");
    if (parts.length != 3) throw new IllegalArgumentException("Malformed encrypted blob");
    byte[] salt = hexToBytes(parts[0]);
    byte[] iv = hexToBytes(parts[1]);
    byte[] ciphertext = hexToBytes(parts[2]);

    SecretKeySpec key = deriveAes256Key(masterPassword, salt);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
    // A wrong password or an altered blob fails the tag check, and doFinal throws instead of
    // returning garbage.
    byte[] plain = cipher.doFinal(ciphertext);
    return new String(plain, StandardCharsets.UTF_8);
  }

  private static SecretKeySpec deriveAes256Key(String password, byte[] salt) throws Exception {
    // The 256-bit key length requested here is the AES-256 key size; the 100k iterations make each
    // derivation deliberately slow.
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, AES_KEY_BITS);
    SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
    byte[] secret = f.generateSecret(spec).getEncoded();
    return new SecretKeySpec(secret, "AES");
  }

  private static String bytesToHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  private static byte[] hexToBytes(String hex) {
    int len = hex.length();
    if (len % 2 != 0) throw new IllegalArgumentException("Odd-length hex string");
    byte[] out = new byte[len / 2];
    // Each pair of hex characters becomes one byte, high nibble first, which reverses bytesToHex.
    for (int i = 0; i < len; i += 2) {
      out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
          + Character.digit(hex.charAt(i + 1), 16));
    }
    return out;
  }
}
