/*
 * Saves and loads two bitmaps per tab, a JPEG preview and a PNG favicon, as files in one
 * subdirectory of the app's private files directory, named by tab id. Saving a null or recycled
 * bitmap deletes that tab's file instead of writing one. Loads return null when the file is
 * missing or cannot be decoded, and clear removes every file in the directory. Save methods create
 * the directory on demand and report failures as IOException, while load and clear only log them.
 */
package com.fenrevel.hello;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Cached tab thumbnails and favicon bitmaps under {@code filesDir/browser_tab_restore_art/}.
 */
public final class TabRestoreArtStore {

    private static final String TAG = "TabRestoreArt";
    private static final String DIR_NAME = "browser_tab_restore_art";

    private TabRestoreArtStore() {}

    /**
     * Only builds the path; the directory is created by the save methods, not here.
     */
    public static File directory(Context context) {
        return new File(context.getFilesDir(), DIR_NAME);
    }

    /** Deletes all files in the art cache directory. */
    public static void clear(Context context) {
        File d = directory(context);
        // A missing directory, or a listing that fails and returns null, means there is nothing to
        // delete.
        if (!d.isDirectory()) {
            return;
        }
        File[] files = d.listFiles();
        if (files == null) {
            return;
        }
        // Only direct children are deleted; a file that can't be deleted is logged and the loop
        // moves on to the next one.
        for (File f : files) {
            try {
                if (!f.delete()) {
                    Log.w(TAG, "Could not delete " + f.getAbsolutePath());
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Each tab id maps to exactly one preview path, so saving again for the same tab overwrites
     * the earlier image.
     */
    private static File previewFile(Context context, int tabId) {
        return new File(directory(context), "p_" + tabId + ".jpg");
    }

    private static File faviconFile(Context context, int tabId) {
        return new File(directory(context), "f_" + tabId + ".png");
    }

    public static void savePreview(Context context, int tabId, Bitmap bitmap)
            throws IOException {
        if (bitmap == null || bitmap.isRecycled()) {
            // The result of delete is ignored, so clearing a tab that has no file is not an error.
            previewFile(context, tabId).delete();
            return;
        }
        File dir = directory(context);
        mkdirs(dir);
        File out = previewFile(context, tabId);
        // FileOutputStream truncates any existing file, and try-with-resources closes it even when
        // the compress check throws.
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // JPEG at quality 82 keeps previews small; a false return from compress is turned into
            // an IOException for the caller.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 82, fos)) {
                throw new IOException("JPEG compress failed for tab preview " + tabId);
            }
        }
    }

    public static void saveFavicon(Context context, int tabId, Bitmap bitmap)
            throws IOException {
        if (bitmap == null || bitmap.isRecycled()) {
            faviconFile(context, tabId).delete();
            return;
        }
        File dir = directory(context);
        mkdirs(dir);
        File out = faviconFile(context, tabId);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value has no effect on the output here.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                throw new IOException("PNG compress failed for tab favicon " + tabId);
            }
        }
    }

    private static void mkdirs(File dir) throws IOException {
        // The directory is created only if nothing exists at that path; a failed mkdirs throws
        // with the full path in the message.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("mkdirs failed for " + dir.getAbsolutePath());
        }
    }

    public static Bitmap loadPreview(Context context, int tabId) {
        File f = previewFile(context, tabId);
        // isFile is false both for a missing file and for a directory at that path.
        if (!f.isFile()) {
            return null;
        }
        try {
            // decodeFile returns null for data it cannot decode, and that null is passed straight
            // to the caller.
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Exception e) {
            Log.w(TAG, "loadPreview " + tabId, e);
            return null;
        }
    }

    public static Bitmap loadFavicon(Context context, int tabId) {
        File f = faviconFile(context, tabId);
        if (!f.isFile()) {
            return null;
        }
        try {
            // Same contract as loadPreview: null when the file is absent or can't be decoded.
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Exception e) {
            Log.w(TAG, "loadFavicon " + tabId, e);
            return null;
        }
    }
}
