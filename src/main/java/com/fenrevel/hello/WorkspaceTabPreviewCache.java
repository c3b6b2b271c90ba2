/*
 * Caches tab preview bitmaps on disk as JPEG files under the app's files directory, with an SQLite
 * table mapping each (workspace key, normalized URL) pair to the file's relative path and write
 * time. store writes the JPEG first, then upserts the row and evicts the oldest rows and their
 * files in one transaction. load looks up the row and decodes the file. Each static entry point
 * opens a fresh helper and closes it before returning, so no connection is held between calls.
 * Both paths pass the URL through normalizeUrl, so a stored entry is found only if its normalized
 * form matches.
 */
package com.fenrevel.hello;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Disk cache for workspace-tab previews (own DB + image dir).
 * <p>
 * Keys are SHA-256 of {@code workspaceKey + '\\0' + normalizedUrl} (64 lowercase hex chars as the image basename).
 */
public final class WorkspaceTabPreviewCache extends SQLiteOpenHelper {

    private static final String TAG = "WsTabPreviewCache";
    private static final String DB_NAME = "workspace_tab_previews.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "entries";
    static final String IMG_SUBDIR = "workspace_tab_preview_img";
    /**
     * Cap checked after every store; at 421 rows, one oldest row and its file are removed.
     */
    private static final int MAX_ROWS = 420;
    private static final int JPEG_QUALITY = 78;

    private static final String COL_WS = "workspace_key";
    private static final String COL_URL = "url_norm";
    private static final String COL_FILE = "rel_path";
    /**
     * Set only by store and used only to order eviction; load never updates it, so eviction
     * follows last write, not last read.
     */
    private static final String COL_UPDATED = "updated_at_ms";

    public WorkspaceTabPreviewCache(Context context) {
        // The application context keeps the helper from holding on to an Activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    static WorkspaceTabPreviewCache open(Context context) {
        return new WorkspaceTabPreviewCache(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key makes a repeat store for the same pair replace its row under
        // CONFLICT_REPLACE instead of adding a second one.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                        + COL_WS + " TEXT NOT NULL,"
                        + COL_URL + " TEXT NOT NULL,"
                        + COL_FILE + " TEXT NOT NULL,"
                        + COL_UPDATED + " INTEGER NOT NULL,"
                        + "PRIMARY KEY (" + COL_WS + ", " + COL_URL + "))"
        );
        // Serves the ascending sort by write time in trimToMaxRows.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ws_preview_updated ON " + TABLE + "(" + COL_UPDATED + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards every row without touching the image files.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    static File imageDir(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), IMG_SUBDIR);
    }

    static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim();
        if (u.isEmpty()) {
            return "";
        }
        Uri uri = Uri.parse(u);
        // Dropping the fragment lets URLs that differ only by #anchor share one entry.
        Uri.Builder b = uri.buildUpon().fragment(null);
        String scheme = uri.getScheme();
        if (scheme != null) {
            b.scheme(scheme.toLowerCase(Locale.ROOT));
        }
        String host = uri.getHost();
        if (host != null) {
            String h = host.toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            // getPort is -1 when no port is given, so no colon is added; an explicit port such as
            // :443 is kept. Rebuilding the authority from host and port drops any user-info.
            String authority = h + (port != -1 ? ":" + port : "");
            b.authority(authority);
        }
        return b.build().toString();
    }

    /** Loads a cached bitmap (RGB_565). */
    public static Bitmap load(Context context, String workspaceKey, String url) {
        // Matches store, which never writes a row for an empty workspace key.
        if (workspaceKey == null || workspaceKey.isEmpty()) {
            return null;
        }
        String urlKey = normalizeUrl(url);
        WorkspaceTabPreviewCache helper = open(context);
        try (Cursor c = helper.getReadableDatabase().query(
                TABLE,
                new String[]{COL_FILE},
                COL_WS + "=? AND " + COL_URL + "=?",
                new String[]{workspaceKey, urlKey},
                null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            String rel = c.getString(0);
            // The stored path is relative to the files dir and is resolved here.
            File f = new File(context.getApplicationContext().getFilesDir(), rel);
            // A row whose file is missing yields null rather than a decode attempt.
            if (!f.isFile()) {
                return null;
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            // RGB_565 halves memory compared with ARGB_8888 and has no alpha, which a JPEG source
            // does not carry anyway.
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            try {
                return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            } catch (Exception e) {
                Log.w(TAG, "decode " + rel, e);
                return null;
            }
        } finally {
            helper.close();
        }
    }

    public static void store(Context context, String workspaceKey, String url, Bitmap bitmap) {
        if (workspaceKey == null || workspaceKey.isEmpty() || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        String urlKey = normalizeUrl(url);
        // The NUL separator keeps pairs such as ("ab","c") and ("a","bc") distinct. The name is
        // deterministic, so storing the same pair again overwrites the same file.
        String digestHex = toHex(sha256((workspaceKey + '\0' + urlKey).getBytes(StandardCharsets.UTF_8)));
        String filename = digestHex + ".jpg";
        File dir = imageDir(context);
        // A failed mkdirs is only logged; the FileOutputStream below then throws, and the catch
        // returns.
        mkdirs(dir);
        File outFile = new File(dir, filename);
        String rel = IMG_SUBDIR + "/" + filename;
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos)) {
                throw new IOException("JPEG compress failed");
            }
        } catch (IOException e) {
            Log.w(TAG, "store file", e);
            // When the write fails, no row is inserted or updated.
            return;
        }

        long now = System.currentTimeMillis();
        WorkspaceTabPreviewCache helper = open(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(COL_WS, workspaceKey);
            cv.put(COL_URL, urlKey);
            cv.put(COL_FILE, rel);
            cv.put(COL_UPDATED, now);
            db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            // Trimming runs in the same transaction, so the insert and the eviction commit
            // together.
            trimToMaxRows(context.getApplicationContext(), db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }

    private static void trimToMaxRows(Context appContext, SQLiteDatabase db) {
        long count = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + TABLE, null);
        // For example, 425 rows give 5 to remove; at or under the cap nothing happens.
        int toRemove = (int) (count - MAX_ROWS);
        if (toRemove <= 0) {
            return;
        }
        File filesDir = appContext.getFilesDir();
        // Takes the oldest rows by write time; the row just inserted carries the current time, so
        // it sorts last.
        try (Cursor c = db.query(
                TABLE,
                new String[]{COL_WS, COL_URL, COL_FILE},
                null,
                null,
                null,
                null,
                COL_UPDATED + " ASC",
                String.valueOf(toRemove)
        )) {
            while (c.moveToNext()) {
                String ws = c.getString(0);
                String url = c.getString(1);
                String rel = c.getString(2);
                db.delete(TABLE, COL_WS + "=? AND " + COL_URL + "=?", new String[]{ws, url});
                File img = new File(filesDir, rel);
                // A file that is already gone is skipped; a failed delete is only logged and
                // leaves the file behind.
                if (img.isFile() && !img.delete()) {
                    Log.w(TAG, "could not delete " + rel);
                }
            }
        }
    }

    private static void mkdirs(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "mkdirs failed " + dir.getAbsolutePath());
        }
    }

    private static byte[] sha256(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(input);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only turns the checked exception
            // into an unchecked one.
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // %02x formats a negative byte as its unsigned value, so -1 becomes "ff" and 32 digest
            // bytes give 64 characters.
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }
}
