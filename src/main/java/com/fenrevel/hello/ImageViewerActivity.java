/*
 * Shows one image full screen from the URL in the intent's "imageUrl" extra and closes on a tap.
 * onCreate checks the extra, builds a black FrameLayout holding an ImageView and a centred
 * spinner, and starts a background thread. The thread reads the raw bytes with readBytes, which
 * handles data, http(s), content and file URLs, then decodes them with decodeSampled sized to the
 * screen. showResult then runs on the main thread and either shows the bitmap or shows a toast and
 * closes.
 */
package com.fenrevel.hello;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Full-screen view of one image, given by the extra "imageUrl" (http/https, data: URI, content:
 * or file:). A tap or Back closes it.
 */
public class ImageViewerActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGE_URL = "imageUrl";
    private static final String TAG = "ImageViewerActivity";
    /**
     * Applied separately to connecting and to each read, so it does not limit the length of the
     * whole download.
     */
    private static final int TIMEOUT_MS = 15000;

    private ImageView imageView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        // A missing or whitespace-only extra ends the activity before any view is built, so the
        // view fields stay null.
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            Toast.makeText(this, "No image provided", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(this);
        root.addView(progressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Both listeners close the viewer, so a tap on the image or on the black margins around it
        // ends it.
        root.setOnClickListener(v -> finish());
        imageView.setOnClickListener(v -> finish());
        setContentView(root);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Longer screen side, for example 2400 on a 1080x2400 display; decodeSampled keeps the
        // decoded longer side at or under twice this.
        final int maxSide = Math.max(dm.widthPixels, dm.heightPixels);
        final String url = imageUrl.trim();
        // Nothing keeps a reference to the thread or cancels it, so it may finish after the
        // activity has closed; showResult checks for that.
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = decodeSampled(readBytes(url), maxSide);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, "Failed to load image: " + url, e);
            }
            final Bitmap result = bitmap;
            runOnUiThread(() -> showResult(result));
        }).start();
    }

    private void showResult(Bitmap bitmap) {
        // The loader thread can finish after the user has already closed the viewer; touching
        // views or toasting then is skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        progressBar.setVisibility(ProgressBar.GONE);
        if (bitmap == null) {
            Toast.makeText(this, "Could not load image", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);
    }

    /** The raw image bytes for the supported URL kinds. Runs off the main thread. */
    private byte[] readBytes(String url) throws IOException {
        // Lower-casing is used only for the scheme checks; substrings come from the original url
        // because base64 text is case-sensitive.
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("data:")) {
            int comma = url.indexOf(',');
            if (comma < 0) {
                throw new IOException("Malformed data URI");
            }
            // The text between "data:" and the comma, for example "image/png;base64".
            String meta = url.substring(5, comma).toLowerCase(Locale.ROOT);
            // Raster images in data URIs are base64; BitmapFactory could not read the others.
            if (!meta.endsWith(";base64")) {
                throw new IOException("Data URI is not base64");
            }
            // Malformed base64 makes decode throw IllegalArgumentException, which the loader
            // thread's catch turns into a null bitmap.
            return Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
        }
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try {
                // Status codes of 400 or more become an IOException; any lower code goes on to
                // read the body.
                int code = conn.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code);
                }
                try (InputStream in = conn.getInputStream()) {
                    return readAll(in);
                }
            } finally {
                // In finally, so the connection is released on the error paths as well.
                conn.disconnect();
            }
        }
        if (lower.startsWith("content:") || lower.startsWith("file:")) {
            // openInputStream may return null, which is reported as an IOException below.
            try (InputStream in = getContentResolver().openInputStream(Uri.parse(url))) {
                if (in == null) {
                    throw new IOException("No stream for " + url);
                }
                return readAll(in);
            }
        }
        throw new IOException("Unsupported image URL");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Decodes bytes, halving the size until the longer side is at most twice maxSide. */
    private static Bitmap decodeSampled(byte[] data, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the header; when the bytes are not a decodable image the
        // sizes stay non-positive and null is returned.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        // Doubles the sample until the scaled side fits, for example an 8000 px side with maxSide
        // 2400: 8000 > 4800 gives sample 2, then 4000 <= 4800 stops.
        while (longest / sample > maxSide * 2) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }
}
