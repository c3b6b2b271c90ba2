/*
 * Keeps saved site logins as one JSON array string in private shared preferences; every method
 * re-reads and parses that string, and every write rebuilds the whole array and stores it again.
 * Synchronized methods on the single instance keep each load-modify-save step from interleaving
 * with another. Each row holds a cached plaintext password and, when a master password is
 * available, a KeychainCipher ciphertext; the master comes from KeychainSecrets or, for the viewer
 * and edits, from KeychainUnlockSession. Local edits produce save payloads for
 * BrowserSocketCoordinator, and mergeFromServer folds server rows back in by comparing updated_at
 * timestamps.
 */
package com.fenrevel.hello;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local password store kept in shared preferences. Passwords are encrypted with the master password
 * via {@link KeychainCipher} when one is available. Rows carry a soft-delete flag and updated_at,
 * and can be reconciled with server rows through {@link #mergeFromServer(JSONArray)}.
 */
public final class BrowserPasswordStore {

    /**
     * All rows live under the single KEY_ROWS entry of this preferences file, so any read or write
     * handles the full array at once.
     */
    private static final String PREF = "atlayo_browser_passwords_store_v1";
    private static final String KEY_ROWS = "rows";

    /**
     * Created lazily under the class lock in getInstance; the first caller's context fixes the
     * preferences for the life of the process.
     */
    private static BrowserPasswordStore sInstance;

    private final Context appCtx;
    private final SharedPreferences prefs;

    private BrowserPasswordStore(Context context) {
        // Holding the application context means the singleton keeps no activity alive, whatever
        // context the first caller passes.
        this.appCtx = context.getApplicationContext();
        this.prefs = appCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static synchronized BrowserPasswordStore getInstance(Context context) {
        if (sInstance == null) sInstance = new BrowserPasswordStore(context);
        return sInstance;
    }

    static String normalizeDomain(String host) {
        if (host == null) return "";
        String h = host.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("www.")) h = h.substring(4);
        return h;
    }

    /** Whether a saved row's domain should be offered for the given page host. */
    static boolean domainMatchesSaved(String savedDomain, String pageHost) {
        // Both sides are normalized here, so callers may pass raw hosts or stored domains.
        String s = normalizeDomain(savedDomain);
        String p = normalizeDomain(pageHost);
        if (s.isEmpty() || p.isEmpty()) return false;
        if (s.equals(p)) return true;
        // The length guard needs at least one character plus the dot before the suffix: saved
        // "mail.example.com" (16) against page "example.com" (11) passes 16 >= 13 and ends with
        // ".example.com", so it matches.
        if (s.length() >= p.length() + 2 && s.endsWith("." + p)) return true;
        // The mirror check lets a row saved for a parent domain be offered on its subdomains, so
        // matching works in both directions.
        if (p.length() >= s.length() + 2 && p.endsWith("." + s)) return true;
        return false;
    }

    /** Plain-text password for a row (safe when master is blank—returns empty). */
    static String plaintextWithMaster(JSONObject row, String masterRaw) {
        if (row == null) return "";
        try {
            // Soft-deleted rows never yield a password, even if their plaintext is still stored.
            if (row.optInt("deleted", 0) != 0) return "";
            String p = row.optString("password");
            // A cached plaintext wins over decryption, so rows saved without a master still return
            // their password.
            if (p != null && !p.isEmpty()) return p;
            String enc = row.optString("encrypted_password");
            // The master is trimmed before use, and a blank one skips decryption entirely instead
            // of attempting it.
            String master = masterRaw == null ? "" : masterRaw.trim();
            if (enc != null && !enc.isEmpty() && !master.isEmpty()) {
                return KeychainCipher.decryptToPlain(enc, master);
            }
            return "";
        } catch (Exception ignored) {
            // A failed decryption (wrong master or damaged blob) is reported as an empty password,
            // not as an error.
            return "";
        }
    }

    static String plaintextForRow(Context context, JSONObject row) {
        // Only the persisted master is used here; an unlocked session master is ignored by this
        // path.
        String m = KeychainSecrets.hasMaster(context) ? KeychainSecrets.getMaster(context) : "";
        return plaintextWithMaster(row, m);
    }

    /**
     * Internal saved-password viewer: rows that still need master-password unlock only for
     * passwords (usernames always shown). Used to prompt before listing credentials.
     */
    public synchronized boolean viewerNeedsKeychainPrompt(Context context) {
        Context app = context.getApplicationContext();
        JSONArray rows = loadRows();
        // Tracks whether any non-deleted row exists, because an empty store never needs a prompt.
        boolean anyActive = false;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            if (row.optInt("deleted", 0) != 0) continue;
            anyActive = true;
            String enc = row.optString("encrypted_password");
            // One active row with a non-blank ciphertext is enough to require the prompt, so the
            // scan stops there.
            if (enc != null && !enc.trim().isEmpty()) return true;
        }
        // With no ciphertext anywhere, a prompt is still needed when active rows exist and a
        // master is stored; no active rows always gives false.
        return anyActive && KeychainSecrets.hasMaster(app);
    }

    /** Checks that the candidate master decrypts every stored ciphertext. */
    public synchronized boolean confirmMasterDecryptsStoredCiphertext(String masterRaw) {
        // Unlike plaintextWithMaster, the candidate is not trimmed, so surrounding spaces are part
        // of what is tested.
        String master = masterRaw == null ? "" : masterRaw;
        if (master.isEmpty()) return false;
        JSONArray rows = loadRows();
        ArrayList<String> cipherBlobs = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || row.optInt("deleted", 0) != 0) continue;
            String enc = row.optString("encrypted_password");
            if (enc == null || enc.trim().isEmpty()) continue;
            cipherBlobs.add(enc.trim());
        }
        // With no ciphertext to test against, the candidate cannot be confirmed and the answer is
        // false.
        if (cipherBlobs.isEmpty()) return false;
        // allMatch stops at the first blob that fails; any decryption exception counts as a
        // mismatch.
        return cipherBlobs.parallelStream()
                .allMatch(enc -> {
                    try {
                        KeychainCipher.decryptToPlain(enc, master);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                });
    }

    /**
     * Returns viewer-friendly rows with plaintext password: id, domain, username, password.
     * Usernames are always returned; passwords come from cache when no encrypted blobs require the master password.
     */
    public JSONArray getRowsForInternalSavedPasswordViewer(Context context) {
        Context app = context.getApplicationContext();
        boolean needsKeychain;
        ArrayList<JSONObject> raws;
        // Only the snapshot is taken under the lock; decryption below runs after it is released so
        // slow work does not block other store calls.
        synchronized (this) {
            needsKeychain = viewerNeedsKeychainPrompt(app);
            JSONArray rows = loadRows();
            raws = new ArrayList<>(Math.max(8, rows.length()));
            try {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row != null && row.optInt("deleted", 0) == 0) {
                        // Each row is deep-copied through a string round trip so the decrypting
                        // threads never share objects with stored state.
                        raws.add(new JSONObject(row.toString()));
                    }
                }
            } catch (Exception ignored) {
                // A row that cannot be copied makes the whole viewer list come back empty.
                return new JSONArray();
            }
        }
        // The session master is read once and only when a prompt is needed and the session is
        // unlocked; otherwise rows are decrypted without it.
        final String unlockedMaster =
                (needsKeychain && KeychainUnlockSession.isUnlocked())
                        ? KeychainUnlockSession.peekUnlockedMaster()
                        : "";

        int n = raws.size();
        String[] passwords = new String[n];
        // Three or more rows are decrypted in parallel; each task writes only its own array slot,
        // so no locking is needed for the results.
        if (n >= 3) {
            IntStream.range(0, n).parallel()
                    .forEach(
                            idx -> passwords[idx] =
                                    passwordForViewerRow(appCtx, raws.get(idx), needsKeychain, unlockedMaster));
        } else {
            for (int i = 0; i < n; i++) {
                passwords[i] = passwordForViewerRow(appCtx, raws.get(i), needsKeychain, unlockedMaster);
            }
        }

        JSONArray out = new JSONArray();
        try {
            // Output keeps the stored order of the active rows, and index i pairs each row with
            // its password.
            for (int i = 0; i < n; i++) {
                JSONObject row = raws.get(i);
                JSONObject item = new JSONObject();
                item.put("id", row.optString("id"));
                item.put("domain", row.optString("domain"));
                item.put("username", row.optString("username"));
                String pw = passwords[i];
                item.put("password", pw != null ? pw : "");
                out.put(item);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Picks the master for one row: without a prompt, the stored master or cached plaintext; with
     * a prompt, the session master only while the session is still unlocked; else an empty
     * password.
     */
    private static String passwordForViewerRow(
            Context app,
            JSONObject row,
            boolean needsKeychain,
            String master) {
        String pw = "";
        try {
            if (!needsKeychain) {
                pw = plaintextForRow(app, row);
            } else if (KeychainUnlockSession.isUnlocked()) {
                pw = plaintextWithMaster(row, master);
            }
        } catch (Exception ignored) {
        }
        return pw;
    }

    /**
     * A null row gets the current time.
     */
    static long coerceUpdatedAt(JSONObject row) {
        if (row == null) return System.currentTimeMillis();
        Object v = row.opt("updated_at");
        long t = 0;
        // Accepts a numeric value or a numeric string: " 42 " gives 42, while "abc" fails parsing
        // and gives 0.
        if (v instanceof Number) {
            t = ((Number) v).longValue();
        } else if (v != null) {
            try {
                t = Long.parseLong(String.valueOf(v).trim());
            } catch (Exception ignored) {
                t = 0;
            }
        }
        // A non-positive or unparsable value gets a second chance through optLong before giving
        // up.
        if (t <= 0) {
            t = row.optLong("updated_at", 0);
        }
        // A missing or unusable timestamp becomes the current time, so such a row compares as the
        // newest in mergeFromServer.
        return t > 0 ? t : System.currentTimeMillis();
    }

    static String stringifyId(Object v) {
        if (v == null) return "";
        String s = String.valueOf(v).trim();
        // JSON null prints as "null", so it is treated as no id, just like a missing one; a
        // numeric id 7 becomes "7".
        if ("null".equals(s)) return "";
        return s;
    }

    static String hostFromAnyUrl(String url) {
        if (url == null) return "";
        try {
            // The prefix test is case-sensitive, so only lowercase "about:" pages are excluded
            // here.
            if (url.regionMatches(false, 0, "about:", 0, 6)) return "";
            Uri u = Uri.parse(url);
            // The host is returned as parsed, without normalization; URLs with no host part give
            // "".
            String host = u.getHost();
            return host != null ? host : "";
        } catch (Exception e) {
            return "";
        }
    }

    private JSONArray loadRows() {
        try {
            // A missing entry and a parse failure both give an empty array, so a later save
            // replaces unreadable data.
            String raw = prefs.getString(KEY_ROWS, "");
            if (raw == null || raw.isEmpty()) return new JSONArray();
            return new JSONArray(raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private void saveRows(JSONArray rows) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next loadRows already sees the new rows.
        prefs.edit().putString(KEY_ROWS, rows != null ? rows.toString() : "[]").apply();
    }

    /** Autofill candidates: ids + plaintext passwords for the given site URL. */
    public synchronized JSONArray getCredentialsForPageUrl(String pageUrl) {
        // An empty typed username gives every candidate rank 0, so only recency orders the list.
        return getCredentialsForPageUrl(pageUrl, "");
    }

    /** Autofill candidates: ids + plaintext passwords for the given site URL. */
    public synchronized JSONArray getCredentialsForPageUrl(String pageUrl, String typedUsername) {
        JSONArray rows = loadRows();
        String host = hostFromAnyUrl(pageUrl);
        String typedUser = typedUsername != null ? typedUsername.trim() : "";
        ArrayList<JSONObject> matches = new ArrayList<>();
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                if (row.optInt("deleted", 0) != 0) continue;
                // The raw host is passed on; domainMatchesSaved normalizes it, and an empty host
                // matches nothing.
                if (!domainMatchesSaved(row.optString("domain"), host)) continue;
                JSONObject cred = new JSONObject();
                cred.put("username", row.optString("username"));
                // Uses the stored master only, so encrypted rows without cached plaintext return
                // an empty password here.
                cred.put("password", plaintextForRow(appCtx, row));
                cred.put("id", row.optString("id"));
                cred.put("updated_at", coerceUpdatedAt(row));
                matches.add(cred);
            }
            // Sort key: higher username rank first, then larger updated_at first. With typed "al",
            // "alice" (30) precedes "pal" (20), which precedes "bob" (0).
            Collections.sort(matches, (a, b) -> {
                int ra = usernameMatchRank(typedUser, a.optString("username"));
                int rb = usernameMatchRank(typedUser, b.optString("username"));
                if (ra != rb) return Integer.compare(rb, ra);
                long ta = a.optLong("updated_at", 0);
                long tb = b.optLong("updated_at", 0);
                return Long.compare(tb, ta);
            });
            JSONArray out = new JSONArray();
            for (JSONObject cred : matches) out.put(cred);
            return out;
        } catch (Exception e) {
            // Any JSON error discards all candidates rather than returning a partial list.
            return new JSONArray();
        }
    }

    /**
     * Ranks stored usernames against what the user typed into a login form.
     * Better matches sort first: exact → prefix → substring (substring skipped for very short prefixes).
     */
    private static int usernameMatchRank(String typed, String candidate) {
        // The caller trims the typed text; here it is only lowercased, with the US locale on both
        // sides.
        if (typed.isEmpty()) return 0;
        String t = typed.toLowerCase(Locale.US);
        String c = candidate != null ? candidate.trim().toLowerCase(Locale.US) : "";
        if (c.equals(t)) return 40;
        if (c.startsWith(t)) return 30;
        // One-character input only ranks exact and prefix matches: typed "a" gives "bar" rank 0,
        // while "ba" would rank 20 in "abar".
        if (t.length() >= 2 && c.contains(t)) return 20;
        return 0;
    }

    /** Full rows for UI (plaintext passwords). */
    public synchronized JSONArray getRowsForUi() {
        // Unlike the viewer path, this needs no prompt check; rows decrypt with the stored master
        // or fall back to cached plaintext.
        JSONArray rows = loadRows();
        JSONArray out = new JSONArray();
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                if (row.optInt("deleted", 0) != 0) continue;
                JSONObject item = new JSONObject();
                item.put("id", row.optString("id"));
                item.put("domain", row.optString("domain"));
                item.put("username", row.optString("username"));
                item.put("password", plaintextForRow(appCtx, row));
                out.put(item);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Best-effort reconcile with server payload: newer remote row wins; older remote row is ignored.
     * When a newer remote row has no plaintext, the older local plaintext is kept.
     *
     * @return {@code true} if anything in the local row set changed (worth rebuilding the viewer).
     */
    public synchronized boolean mergeFromServer(JSONArray serverRows) {
        // Null or empty input returns at once without touching storage.
        if (serverRows == null || serverRows.length() == 0) return false;
        boolean dirty = false;
        LinkedHashMap<String, JSONObject> byId;
        try {
            // Works on copies keyed by id; the LinkedHashMap keeps stored order, and new remote
            // ids are appended at the end.
            byId = keyedByIdMap();
        } catch (Exception ignored) {
            return false;
        }
        try {
            for (int r = 0; r < serverRows.length(); r++) {
                JSONObject remote = serverRows.optJSONObject(r);
                if (remote == null) continue;
                String rid = stringifyId(remote.opt("id"));
                // Remote rows without a usable id are skipped.
                if (rid.isEmpty()) continue;
                long remoteAt = coerceUpdatedAt(remote);
                JSONObject local = byId.get(rid);
                // An unknown id is added as-is, including remote tombstones, so deletions made
                // elsewhere are recorded locally.
                if (local == null) {
                    byId.put(rid, cloudRow(remote));
                    dirty = true;
                    continue;
                }
                long localAt = coerceUpdatedAt(local);
                // Only a strictly newer remote row replaces the local one; equal timestamps keep
                // the local row.
                if (remoteAt > localAt) {
                    byId.put(rid, mergeOlderLocalPlain(local, cloudRow(remote)));
                    dirty = true;
                }
            }
        } catch (Exception e) {
            // An error stops the loop, but changes made before it are still saved below when dirty
            // is set.
            e.printStackTrace();
        }
        // Nothing is written when no row changed, so repeated merges of the same payload cost no
        // write.
        if (!dirty) return false;
        JSONArray ordered = new JSONArray();
        for (JSONObject row : byId.values()) {
            ordered.put(row);
        }
        saveRows(ordered);
        return true;
    }

    /**
     * Rows without an id are left out, and a repeated id keeps its first position but the later
     * row's content; a dirty merge saves only what is in this map.
     */
    private LinkedHashMap<String, JSONObject> keyedByIdMap() throws Exception {
        JSONArray rows = loadRows();
        LinkedHashMap<String, JSONObject> out = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String id = stringifyId(row.opt("id"));
            if (!id.isEmpty()) {
                JSONObject copy = new JSONObject(row.toString());
                out.put(id, copy);
            }
        }
        return out;
    }

    /** Normalize a row received from the server into local schema. */
    private JSONObject cloudRow(JSONObject incoming) throws Exception {
        JSONObject copy = new JSONObject();
        copy.put("id", stringifyId(incoming.opt("id")));
        String dom = incoming.optString("domain");
        // Falls back to the "host" field when "domain" is empty, then normalizes either one.
        if (dom == null || dom.isEmpty()) dom = incoming.optString("host");
        copy.put("domain", normalizeDomain(dom != null ? dom : ""));
        copy.put("username", incoming.optString("username"));
        Object enc = incoming.opt("encrypted_password");
        // JSON null and missing ciphertext both become "".
        String encrypted = enc == null || enc == JSONObject.NULL ? "" : String.valueOf(enc).trim();
        copy.put("encrypted_password", encrypted);
        String plain = "";
        // Decryption uses the stored master only; without it, or on failure, the cached plaintext
        // stays empty.
        if (!encrypted.isEmpty() && KeychainSecrets.hasMaster(appCtx)) {
            try {
                plain = KeychainCipher.decryptToPlain(encrypted, KeychainSecrets.getMaster(appCtx));
            } catch (Exception ignored) {
            }
        }
        copy.put("password", plain);
        copy.put("updated_at", coerceUpdatedAt(incoming));
        // Accepts deleted as a number or a boolean and stores it as 1 or 0.
        boolean del = incoming.optInt("deleted", 0) != 0 || incoming.optBoolean("deleted", false);
        copy.put("deleted", del ? 1 : 0);
        return copy;
    }

    private JSONObject mergeOlderLocalPlain(JSONObject localOlder, JSONObject remoteNewerClone) throws Exception {
        // Returns "" when the local row is deleted or cannot be decrypted, in which case the
        // remote row is left unchanged.
        String localPlain = plaintextForRow(appCtx, localOlder);
        if (remoteNewerClone.optString("password").isEmpty() && localPlain.length() > 0) {
            // Keeps a password usable locally when the newer server row could not be decrypted on
            // this device.
            remoteNewerClone.put("password", localPlain);
        }
        return remoteNewerClone;
    }

    /**
     * Server payload for socket save. Encrypts the stored row's plaintext first when it has no
     * ciphertext and a master password is stored.
     */
    public JSONObject buildSocketSavePayload(String sub, JSONObject storedRow) throws Exception {
        JSONObject payload = new JSONObject();
        // A null sub is sent as "".
        payload.put("sub", sub == null ? "" : sub);
        payload.put("id", stringifyId(storedRow.opt("id")));
        payload.put("domain", storedRow.optString("domain"));
        payload.put("username", storedRow.optString("username"));
        String enc = storedRow.optString("encrypted_password");
        String plain = storedRow.optString("password");
        // Encrypts only when the row has plaintext but no ciphertext and a master is stored; the
        // new ciphertext is also written into the caller's row object.
        if ((enc == null || enc.isEmpty()) && plain != null && plain.length() > 0 &&
                KeychainSecrets.hasMaster(appCtx)) {
            // An encryption failure propagates to the caller as an exception.
            String encrypted = KeychainCipher.encryptPlaintext(plain, KeychainSecrets.getMaster(appCtx));
            storedRow.put("encrypted_password", encrypted);
            enc = encrypted;
        }
        payload.put("encrypted_password", enc);
        long ts = coerceUpdatedAt(storedRow);
        payload.put("updated_at", ts > 0 ? ts : System.currentTimeMillis());
        // A boolean deleted flag is read through the fallback: for deleted=true, optInt cannot
        // read a number and returns the fallback 1.
        boolean del = storedRow.optInt("deleted", storedRow.optBoolean("deleted") ? 1 : 0) != 0;
        payload.put("deleted", del ? 1 : 0);
        return payload;
    }

    public synchronized JSONObject upsertCredential(
            String pageUrl, String username, String password) throws Exception {
        String u = username != null ? username : "";
        String p = password != null ? password : "";
        String dom = hostFromAnyUrl(pageUrl);
        // Pages without a host, such as about: pages, are never saved and return null.
        if (dom.isEmpty()) return null;
        JSONArray rows = loadRows();
        String normDomain = normalizeDomain(dom);
        long now = System.currentTimeMillis();
        JSONObject saved = null;
        boolean replacedExisting = false;
        // Finds the first active row whose domain matches in either direction and whose username
        // is exactly equal, case included.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || row.optInt("deleted", 0) != 0) continue;
            String savedDom = row.optString("domain");
            String savedUser = row.optString("username");
            if (domainMatchesSaved(savedDom, dom) && u.equals(savedUser)) {
                saved = new JSONObject(row.toString());
                if (saved.optString("id").isEmpty()) saved.put("id", UUID.randomUUID().toString());
                saved.put("domain", normDomain);
                String enc = "";
                if (p.length() > 0 && KeychainSecrets.hasMaster(appCtx)) {
                    enc = KeychainCipher.encryptPlaintext(p, KeychainSecrets.getMaster(appCtx));
                }
                // An empty password leaves the existing plaintext and ciphertext untouched, so
                // only domain and timestamp change.
                if (p.length() > 0) {
                    // Without a stored master, the old ciphertext is cleared so it cannot disagree
                    // with the new plaintext.
                    saved.put("encrypted_password", enc != null ? enc : "");
                    saved.put("password", p);
                }
                saved.put("updated_at", now);
                saved.put("deleted", 0);
                replacedExisting = true;
                break;
            }
        }
        // A new row is created even for an empty password; its ciphertext then stays "".
        if (!replacedExisting) {
            saved = new JSONObject();
            saved.put("id", UUID.randomUUID().toString());
            saved.put("domain", normDomain);
            saved.put("username", u);
            saved.put("password", p);
            String enc = "";
            if (p.length() > 0 && KeychainSecrets.hasMaster(appCtx)) {
                enc = KeychainCipher.encryptPlaintext(p, KeychainSecrets.getMaster(appCtx));
            }
            saved.put("encrypted_password", enc != null ? enc : "");
            saved.put("updated_at", now);
            saved.put("deleted", 0);
        }
        if (saved == null) return null;
        JSONArray out = new JSONArray();
        // The saved row goes first, so the stored order changes on every upsert.
        out.put(saved);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String savedDom = row.optString("domain");
            String savedUser = row.optString("username");
            // When an existing row was replaced, every other active row with the same domain match
            // and username is dropped too; deleted rows and null entries are handled separately.
            if (replacedExisting && row.optInt("deleted", 0) == 0
                    && domainMatchesSaved(savedDom, dom) && u.equals(savedUser)) continue;
            out.put(new JSONObject(row.toString()));
        }
        saveRows(out);
        String sub = BrowserSocketCoordinator.get(appCtx).getSub();
        // A payload is returned only for a signed-in socket and an encrypted row; the caller sends
        // it, this method does not.
        if (!sub.isEmpty() && !saved.optString("encrypted_password").isEmpty()) {
            return buildSocketSavePayload(sub, saved);
        }
        return null;
    }

    /** Master used for local encryption when editing: the stored master, else the unlocked session's. */
    private static String cryptoMasterForWrites(Context context) {
        Context app = context.getApplicationContext();
        // A stored master takes priority; if it is stored but blank, the session master is not
        // consulted and null is returned.
        if (KeychainSecrets.hasMaster(app)) {
            String m = KeychainSecrets.getMaster(app);
            return (m == null || m.trim().isEmpty()) ? null : m.trim();
        }
        if (KeychainUnlockSession.isUnlocked()) {
            String m = KeychainUnlockSession.peekUnlockedMaster();
            return (m == null || m.trim().isEmpty()) ? null : m.trim();
        }
        return null;
    }

    /**
     * Emit a row update/delete through the socket when {@link BrowserSocketCoordinator#getSub()} is set.
     */
    private void emitSaveRowIfNeeded(Context ctx, JSONObject row) {
        try {
            // Without a socket sub nothing is sent; any failure while building or emitting is
            // swallowed, so the local save already made is kept.
            String sub = BrowserSocketCoordinator.get(appCtx).getSub();
            if (sub.isEmpty()) return;
            JSONObject payload = buildSocketSavePayload(sub, row);
            BrowserSocketCoordinator.get(appCtx).emitSaveBrowserPassword(payload);
        } catch (Exception ignored) {
        }
    }

    /**
     * Update a locally stored credential in place (domain, username, password). Encrypts when a
     * master password is available; otherwise persists plaintext-only.
     */
    public boolean updateCredentialById(Context context, String credentialId, String domain, String username, String password) {
        synchronized (this) {
            // Blank ids are rejected before any read; the id is then trimmed for comparison.
            if (credentialId == null || credentialId.trim().isEmpty()) return false;
            String cid = stringifyId(credentialId);
            String d = domain != null ? domain.trim() : "";
            String u = username != null ? username : "";
            String p = password != null ? password : "";
            // Resolved before the loop so all matching rows are encrypted with the same master,
            // stored or session.
            String master = cryptoMasterForWrites(context);
            JSONArray rows = loadRows();
            JSONArray out = new JSONArray();
            JSONObject updated = null;
            try {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null) continue;
                    String rid = stringifyId(row.opt("id"));
                    // Non-matching rows and deleted rows with this id are copied unchanged; null
                    // entries are dropped from the saved array.
                    if (!cid.equals(rid) || row.optInt("deleted", 0) != 0) {
                        out.put(new JSONObject(row.toString()));
                        continue;
                    }
                    updated = new JSONObject(row.toString());
                    updated.put("domain", normalizeDomain(d));
                    updated.put("username", u);
                    // Plaintext is always replaced; an empty password clears both plaintext and
                    // ciphertext.
                    updated.put("password", p);
                    String enc = "";
                    if (p.length() > 0 && master != null) {
                        enc = KeychainCipher.encryptPlaintext(p, master);
                    }
                    // Without any master the ciphertext is cleared, which also skips the socket
                    // emit below.
                    updated.put("encrypted_password", enc != null ? enc : "");
                    updated.put("updated_at", System.currentTimeMillis());
                    updated.put("deleted", 0);
                    out.put(updated);
                }
                // An id with no active row saves nothing and reports false.
                if (updated == null) return false;
                saveRows(out);
                // Emitted only after the save, so a socket failure never loses the local edit.
                if (updated.optInt("deleted", 0) == 0 && !updated.optString("encrypted_password").isEmpty()) {
                    emitSaveRowIfNeeded(context, updated);
                }
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /** Soft-delete a credential by id. */
    public synchronized boolean deleteCredentialById(Context context, String credentialId) {
        if (credentialId == null || credentialId.trim().isEmpty()) return false;
        String cid = stringifyId(credentialId);
        JSONArray rows = loadRows();
        JSONArray out = new JSONArray();
        boolean removed = false;
        JSONObject tombstone = null;
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                if (!cid.equals(stringifyId(row.opt("id")))) {
                    out.put(new JSONObject(row.toString()));
                    continue;
                }
                // Deleting an id that is already a tombstone returns false at once and saves
                // nothing.
                if (row.optInt("deleted", 0) != 0) return false;
                removed = true;
                tombstone = new JSONObject(row.toString());
                // The tombstone keeps its other fields; a fresh updated_at makes it win over older
                // copies in mergeFromServer.
                tombstone.put("deleted", 1);
                tombstone.put("updated_at", System.currentTimeMillis());
                out.put(tombstone);
            }
            if (!removed || tombstone == null) return false;
            saveRows(out);
            // Sent after saving; buildSocketSavePayload may encrypt the tombstone's plaintext for
            // the payload, but the stored copy is unchanged.
            emitSaveRowIfNeeded(context, tombstone);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
