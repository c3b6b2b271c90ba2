/*
 * Stores browser download records in a single SQLite table of url, filename and timestamp, managed
 * through one shared SQLiteOpenHelper. Callers insert rows with addDownload, delete them all with
 * clear and read them newest first with getDownloads, and the helper opens the database lazily on
 * first use.
 */
package com.fenrevel.hello;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class BrowserDownloadStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "browser_downloads.db";
    private static final int DB_VERSION = 1;

    private static BrowserDownloadStore instance;

    /**
     * Builds the helper once with the application context; later calls return that instance
     * whatever context they pass.
     */
    public static synchronized BrowserDownloadStore getInstance(Context context) {
        if (instance == null) {
            instance = new BrowserDownloadStore(context.getApplicationContext());
        }
        return instance;
    }

    private BrowserDownloadStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; AUTOINCREMENT makes SQLite assign
        // ids that are never reused, even after rows are deleted.
        db.execSQL(
                "CREATE TABLE downloads (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "url TEXT," +
                        "filename TEXT," +
                        "timestamp INTEGER" +
                        ")"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all stored download records and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS downloads");
        onCreate(db);
    }

    /**
     * No column has constraints, so null values and repeated URLs are stored exactly as given.
     */
    public void addDownload(String url, String filename, long timestamp) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("filename", filename);
        values.put("timestamp", timestamp);

        db.insert("downloads", null, values);
    }

    public void clear() {
        // Deletes every row but keeps the table; because of AUTOINCREMENT, new ids continue after
        // the highest id ever used.
        getWritableDatabase().delete("downloads", null, null);
    }

    public List<DownloadItem> getDownloads(int limit) {
        List<DownloadItem> list = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // Returns the newest rows first, ordered by timestamp. The limit is passed as SQL LIMIT;
        // a negative value means no limit, so no LIMIT clause is sent. The try block closes the cursor.
        try (Cursor cursor = db.query(
                "downloads",
                null,
                null,
                null,
                null,
                null,
                "timestamp DESC",
                limit < 0 ? null : String.valueOf(limit)
        )) {
            while (cursor.moveToNext()) {
                DownloadItem item = new DownloadItem();
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing,
                // which ends the read before any list is returned.
                item.id = cursor.getLong(
                        cursor.getColumnIndexOrThrow("id")
                );
                item.url = cursor.getString(
                        cursor.getColumnIndexOrThrow("url")
                );
                item.filename = cursor.getString(
                        cursor.getColumnIndexOrThrow("filename")
                );
                item.timestamp = cursor.getLong(
                        cursor.getColumnIndexOrThrow("timestamp")
                );
                list.add(item);
            }
        }

        return list;
    }

    /**
     * Plain mutable holder filled by getDownloads; timestamp holds whatever value addDownload was
     * given.
     */
    public static class DownloadItem {
        public long id;
        public String url;
        public String filename;
        public long timestamp;
    }
}
