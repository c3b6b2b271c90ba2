/*
 * Keeps browser bookmarks as one JSON document in private SharedPreferences, shaped as a root
 * whose folders array holds entries with id, title and an items array of url, title and t. Folder
 * and bookmark reads and edits first go through foldersArray, which makes sure a folder with id
 * FOLDER_ID_DEFAULT exists and saves it if it had to be added, so later reloads of the root see
 * it. Local edits rewrite the whole document and stamp cloud_epoch_ms with the current time.
 * mergeFromRemoteIfNewer instead replaces the whole document with a sanitized remote copy, but
 * only when the remote stamp is strictly newer. Public methods lock the single instance, and the
 * private helpers assume that lock is already held.
 */
package com.fenrevel.hello;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Закладки браузера: папки и закладки в SharedPreferences JSON.
 */
public final class BrowserBookmarkStore {

    /**
     * Id of the folder that is recreated whenever it is missing; this class only ever writes an
     * empty title for it, so folderTitleOrNull returns null for it.
     */
    public static final String FOLDER_ID_DEFAULT = "default";

    private static final String PREF = "atlayo_browser_bookmarks_v1";
    private static final String KEY_ROOT = "root";
    /** Метка времени последнего изменения для merge с сервером. */
    private static final String KEY_CLOUD_EPOCH = "cloud_epoch_ms";
    /**
     * Cap on items kept in one folder, applied when a bookmark is added and when a remote copy is
     * sanitized; a newly added head item counts toward it.
     */
    private static final int MAX_ITEMS_PER_FOLDER = 600;
    /**
     * Cap on folders other than the default one, checked by addFolder before it appends a new
     * folder.
     */
    private static final int MAX_CUSTOM_FOLDERS = 80;
    /**
     * Longer folder titles are cut to their first 128 UTF-16 chars.
     */
    private static final int MAX_FOLDER_TITLE_LEN = 128;

    /**
     * Created lazily in getInstance under the class lock, then reused by every later call.
     */
    private static BrowserBookmarkStore sInstance;

    private final SharedPreferences prefs;

    /**
     * Read-only view of one folder as returned by listFolders; a null id or title becomes an empty
     * string.
     */
    public static final class Folder {
        public final String id;
        public final String title;

        Folder(String id, String title) {
            this.id = id != null ? id : "";
            this.title = title != null ? title : "";
        }
    }

    /**
     * Read-only view of one bookmark; addedMs is the stored t value in epoch milliseconds, or the
     * read time when t is absent.
     */
    public static final class Item {
        public final String url;
        public final String title;
        public final long addedMs;

        Item(String url, String title, long addedMs) {
            this.url = url != null ? url : "";
            this.title = title != null ? title : "";
            this.addedMs = addedMs;
        }
    }

    /**
     * ctx is used only on the first call, and only its application context is kept, so the
     * instance holds no reference to a caller's Activity.
     */
    public static synchronized BrowserBookmarkStore getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new BrowserBookmarkStore(ctx);
        }
        return sInstance;
    }

    private BrowserBookmarkStore(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * A missing, empty or unparsable stored string yields an empty root; foldersArray then adds
     * and saves the default folder, so unparsable data is overwritten by a document holding only
     * that folder.
     */
    private JSONObject loadRoot() {
        try {
            String raw = prefs.getString(KEY_ROOT, "");
            if (raw == null || raw.isEmpty()) {
                return new JSONObject();
            }
            return new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Writes without touching cloud_epoch_ms, so adding the default folder does not count as an
     * edit for merging; apply() updates the in-memory preferences at once, which lets callers call
     * loadRoot right after and see the change.
     */
    private void saveRootQuiet(JSONObject root) {
        prefs.edit().putString(KEY_ROOT, root.toString()).apply();
    }

    /** Локальная мутация — штамп для merge с облаком. */
    private void saveRootAfterLocalMutation(JSONObject root) {
        // Root and stamp go through one editor, so they are applied together.
        long now = System.currentTimeMillis();
        prefs.edit()
                .putString(KEY_ROOT, root.toString())
                .putLong(KEY_CLOUD_EPOCH, now)
                .apply();
    }

    /** Метка последнего изменения закладок (для облака). */
    public synchronized long getCloudEpochMs() {
        // Returns 0 when nothing was ever stamped, so any remote copy with a positive stamp is
        // accepted by mergeFromRemoteIfNewer.
        return prefs.getLong(KEY_CLOUD_EPOCH, 0L);
    }

    /** Снимок корня закладок (с папкой по умолчанию). */
    public synchronized JSONObject exportRootJson() {
        // Called for its side effect of saving the default folder, so the reloaded snapshot
        // contains it.
        foldersArray();
        return loadRoot();
    }

    /**
     * Принять закладки с сервера, если {@code remoteCloudEpochMs} новее локального.
     *
     * @return true если локальные данные заменены
     */
    public boolean mergeFromRemoteIfNewer(JSONObject remoteRoot, long remoteCloudEpochMs) {
        synchronized (this) {
            // Only a strictly newer stamp wins: a remote 1000 against a local 1000 keeps the local
            // data.
            if (remoteRoot == null || remoteCloudEpochMs <= getCloudEpochMs()) {
                return false;
            }
            JSONObject cleaned = sanitizeImportedRoot(remoteRoot);
            // Stores the remote stamp rather than the current time, so the local epoch equals the
            // remote one and the same remote copy is not applied again.
            prefs.edit()
                    .putString(KEY_ROOT, cleaned.toString())
                    .putLong(KEY_CLOUD_EPOCH, remoteCloudEpochMs)
                    .apply();
            return true;
        }
    }

    /**
     * Returns the folders array of a freshly loaded root, not of any root the caller holds, so
     * mutating callers reload the root afterwards and edit that copy instead.
     */
    private JSONArray foldersArray() {
        JSONObject root = loadRoot();
        JSONArray folders = root.optJSONArray("folders");
        if (folders == null) {
            folders = new JSONArray();
        }
        try {
            boolean hasDefault = false;
            for (int i = 0; i < folders.length(); i++) {
                JSONObject f = folders.optJSONObject(i);
                if (f != null && FOLDER_ID_DEFAULT.equals(f.optString("id"))) {
                    hasDefault = true;
                    break;
                }
            }
            // Appends the default folder at the end and saves it quietly; a document that already
            // has one is left as it is.
            if (!hasDefault) {
                JSONObject d = new JSONObject();
                d.put("id", FOLDER_ID_DEFAULT);
                d.put("title", "");
                d.put("items", new JSONArray());
                folders.put(d);
                root.put("folders", folders);
                saveRootQuiet(root);
            }
        } catch (Exception ignored) {
        }
        return folders;
    }

    /**
     * Linear search that returns the first folder whose id matches; id must not be null, because
     * it is the receiver of equals.
     */
    private JSONObject folderJsonById(JSONArray folders, String id) {
        for (int i = 0; i < folders.length(); i++) {
            JSONObject f = folders.optJSONObject(i);
            if (f != null && id.equals(f.optString("id"))) {
                return f;
            }
        }
        return null;
    }

    public synchronized List<Folder> listFolders() {
        JSONArray folders = foldersArray();
        List<Folder> out = new ArrayList<>();
        try {
            for (int i = 0; i < folders.length(); i++) {
                JSONObject f = folders.optJSONObject(i);
                if (f == null) {
                    continue;
                }
                String id = f.optString("id");
                String title = f.optString("title");
                out.add(new Folder(id, title));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public synchronized List<Item> listBookmarks(String folderId) {
        // An unknown folderId gives an empty list instead of falling back to the default folder as
        // addBookmark does.
        JSONObject folder = folderJsonById(foldersArray(), folderId);
        List<Item> out = new ArrayList<>();
        if (folder == null) {
            return out;
        }
        JSONArray items = folder.optJSONArray("items");
        if (items == null) {
            return out;
        }
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) {
                    continue;
                }
                // Items with no t get the current time, so their addedMs can differ from one call
                // to the next.
                out.add(new Item(
                        it.optString("url"),
                        it.optString("title"),
                        it.optLong("t", System.currentTimeMillis())));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** @return true если запись добавлена. */
    public boolean addBookmark(String folderId, String urlIn, String titleIn) {
        synchronized (this) {
            // A null result from normalizeHttpsUrl rejects the URL; the normalized form is what
            // gets stored and compared for duplicates.
            String url = BrowserHistoryStore.normalizeHttpsUrl(urlIn);
            if (url == null) {
                return false;
            }
            String title = titleIn != null ? titleIn.trim() : "";
            long now = System.currentTimeMillis();

            // Makes sure the default folder is saved, then reloads so the root being edited
            // includes it.
            foldersArray();
            JSONObject root = loadRoot();
            JSONArray folders = root.optJSONArray("folders");
            if (folders == null) {
                return false;
            }
            // An unknown folderId falls back to the default folder.
            JSONObject folder = folderJsonById(folders, folderId);
            if (folder == null) {
                folder = folderJsonById(folders, FOLDER_ID_DEFAULT);
            }
            if (folder == null) {
                return false;
            }
            JSONArray items = folder.optJSONArray("items");
            if (items == null) {
                items = new JSONArray();
            }
            try {
                // Builds a new list with the new bookmark first, then the old items minus any with
                // the same URL, so adding a URL again moves it to the top with a fresh title and
                // time. With 600 old items and no duplicate, the head plus the first 599 old items
                // are kept and the last one is dropped.
                JSONArray next = new JSONArray();
                JSONObject head = new JSONObject();
                head.put("url", url);
                head.put("title", truncate(title, 512));
                head.put("t", now);
                next.put(head);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o == null) {
                        continue;
                    }
                    String u2 = o.optString("url");
                    if (url.equals(u2)) {
                        continue;
                    }
                    if (next.length() >= MAX_ITEMS_PER_FOLDER) {
                        break;
                    }
                    next.put(o);
                }
                // folder is an object held inside folders inside root, so setting the new array
                // here changes root directly before it is saved.
                folder.put("items", next);
                root.put("folders", folders);
                saveRootAfterLocalMutation(root);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    public synchronized String addFolder(String titleIn) {
        // A null, empty or all-whitespace title creates nothing and returns null.
        String title = titleIn != null ? titleIn.trim() : "";
        if (title.isEmpty()) {
            return null;
        }
        title = truncate(title, MAX_FOLDER_TITLE_LEN);
        foldersArray();
        JSONObject root = loadRoot();
        JSONArray folders = root.optJSONArray("folders");
        if (folders == null) {
            return null;
        }
        try {
            // Counts every folder except the default one; once the count reaches 80 the call
            // returns null without adding.
            int nonDefault = 0;
            for (int i = 0; i < folders.length(); i++) {
                JSONObject f = folders.optJSONObject(i);
                if (f != null && !FOLDER_ID_DEFAULT.equals(f.optString("id"))) {
                    nonDefault++;
                }
            }
            if (nonDefault >= MAX_CUSTOM_FOLDERS) {
                return null;
            }
            // Id is f_ followed by the first 12 hex digits of a random UUID with its dashes
            // removed, for example f_3f2a9c0d1b4e.
            String id = "f_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            JSONObject nf = new JSONObject();
            nf.put("id", id);
            nf.put("title", title);
            nf.put("items", new JSONArray());
            folders.put(nf);
            root.put("folders", folders);
            saveRootAfterLocalMutation(root);
            return id;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Удаляет все закладки, ведущие на этот URL (в любой папке). */
    public synchronized boolean removeBookmarksForUrl(String urlIn) {
        // Normalized the same way as in addBookmark, so a URL matches the form in which it was
        // stored.
        String wantedUrl = BrowserHistoryStore.normalizeHttpsUrl(urlIn);
        if (wantedUrl == null) {
            return false;
        }
        foldersArray();
        JSONObject root = loadRoot();
        JSONArray folders = root.optJSONArray("folders");
        if (folders == null) {
            return false;
        }
        boolean removed = false;
        try {
            // Rewrites the items of every folder, dropping each entry with the wanted URL along
            // with any non-object entries; this rewrite is saved only when at least one URL
            // matched.
            for (int fi = 0; fi < folders.length(); fi++) {
                JSONObject folder = folders.optJSONObject(fi);
                if (folder == null) {
                    continue;
                }
                JSONArray items = folder.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    continue;
                }
                JSONArray next = new JSONArray();
                for (int ii = 0; ii < items.length(); ii++) {
                    JSONObject it = items.optJSONObject(ii);
                    if (it == null) {
                        continue;
                    }
                    if (wantedUrl.equals(it.optString("url"))) {
                        removed = true;
                        continue;
                    }
                    next.put(it);
                }
                folder.put("items", next);
            }
            // When no folder held the URL, nothing is written and the epoch stays as it was.
            if (removed) {
                root.put("folders", folders);
                saveRootAfterLocalMutation(root);
            }
        } catch (Exception ignored) {
            return false;
        }
        return removed;
    }

    /**
     * @param folderId идентификатор папки или {@link #FOLDER_ID_DEFAULT}
     */
    public synchronized String folderTitleOrNull(String folderId) {
        // An unknown id, a blank title and the default folder's empty title all return null.
        JSONObject folder = folderJsonById(foldersArray(), folderId);
        if (folder == null) {
            return null;
        }
        String title = folder.optString("title", "").trim();
        return title.isEmpty() ? null : title;
    }

    /**
     * Cuts by UTF-16 char count; null becomes an empty string.
     */
    private static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        if (s.length() <= max) {
            return s;
        }
        return s.substring(0, max);
    }

    /** Проверяет и обрезает импортированный корень: id папок, URL закладок и лимиты. */
    private JSONObject sanitizeImportedRoot(JSONObject importedRoot) {
        // Evaluates to 100, since 80 + 64 = 144 is larger; it limits how many folders are kept,
        // and skipped folders do not count toward it.
        final int maxFolders = Math.min(MAX_CUSTOM_FOLDERS + 64, 100);
        JSONArray folders = importedRoot.optJSONArray("folders");
        JSONArray next = new JSONArray();
        Set<String> seenFolderIds = new HashSet<>();
        boolean hasDefault = false;

        if (folders != null) {
            try {
                for (int fi = 0; fi < folders.length() && next.length() < maxFolders; fi++) {
                    JSONObject f = folders.optJSONObject(fi);
                    if (f == null) {
                        continue;
                    }
                    String id = f.optString("id", "").trim();
                    // Skips folders whose trimmed id is empty, already seen, or not 1 to 64
                    // letters, digits, dots, underscores or hyphens; if two folders are both named
                    // work, only the first is kept.
                    if (id.isEmpty() || seenFolderIds.contains(id) || !id.matches("[a-zA-Z0-9._\\-]{1,64}")) {
                        continue;
                    }
                    seenFolderIds.add(id);
                    JSONObject folderClean = new JSONObject();
                    String title = truncate(f.optString("title", "").trim(), MAX_FOLDER_TITLE_LEN);
                    JSONArray items = f.optJSONArray("items");
                    JSONArray itemsClean = new JSONArray();
                    if (items != null) {
                        for (int ii = 0; ii < items.length() && itemsClean.length() < MAX_ITEMS_PER_FOLDER; ii++) {
                            JSONObject it = items.optJSONObject(ii);
                            if (it == null) {
                                continue;
                            }
                            // Each item is rebuilt from url, title and t only, with the URL
                            // normalized as in a local add; invalid URLs are skipped and do not
                            // count toward the 600 cap.
                            String u = BrowserHistoryStore.normalizeHttpsUrl(it.optString("url"));
                            if (u == null) {
                                continue;
                            }
                            JSONObject item = new JSONObject();
                            try {
                                item.put("url", u);
                                item.put("title", truncate(it.optString("title"), 512));
                                // A missing t becomes the import time and a negative t becomes 0,
                                // so -5 is stored as 0.
                                item.put("t", Math.max(0L, it.optLong("t", System.currentTimeMillis())));
                                itemsClean.put(item);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    try {
                        folderClean.put("id", id);
                        // The default folder's imported title is discarded.
                        folderClean.put("title", FOLDER_ID_DEFAULT.equals(id) ? "" : title);
                        folderClean.put("items", itemsClean);
                        next.put(folderClean);
                        if (FOLDER_ID_DEFAULT.equals(id)) {
                            hasDefault = true;
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }

        try {
            // When the import has no default folder, an empty one is placed first, ahead of the
            // kept folders in their original order; an imported default folder keeps its own
            // position.
            if (!hasDefault) {
                JSONObject d = new JSONObject();
                d.put("id", FOLDER_ID_DEFAULT);
                d.put("title", "");
                d.put("items", new JSONArray());
                JSONArray merged = new JSONArray();
                merged.put(d);
                for (int i = 0; i < next.length(); i++) {
                    JSONObject z = next.optJSONObject(i);
                    if (z != null && !FOLDER_ID_DEFAULT.equals(z.optString("id"))) {
                        merged.put(z);
                    }
                }
                next = merged;
            }
        } catch (Exception ignored) {
        }

        // Only the folders key is carried over; every other key of the imported root is dropped.
        JSONObject out = new JSONObject();
        try {
            out.put("folders", next);
        } catch (Exception ignored) {
        }
        return out;
    }
}
