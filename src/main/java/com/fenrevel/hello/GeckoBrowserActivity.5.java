package com.fenrevel.hello;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.BasicSelectionActionDelegate;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {

    /**
     * The clipboard request awaiting the user's choice. It is null when no sheet is showing. Every
     * path clears it before completing it, so a repeated tap or a late dismiss completes nothing
     * twice.
     */
    @Nullable private GeckoResult<AllowOrDeny> pendingClipboardPermissionResult;

    @Nullable private BasicSelectionActionDelegate atlayoSelectionActionDelegate;
    @Nullable private View clipboardPermissionOverlay;
    @Nullable private View clipboardPermissionScrim;
    @Nullable private View clipboardPermissionSheet;
    @Nullable private TextView clipboardPermissionOriginTv;

    private final OnBackPressedCallback clipboardPermissionBackCallback =
            new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    finishClipboardPermissionRequest(AllowOrDeny.DENY);
                }
            };

    @NonNull
    private static String resolveDownloadDisplayFileName(
            @Nullable String url,
            @Nullable String contentDisposition,
            @Nullable String mimeType) {
        String mime = primaryMimeTypeStripParams(mimeType);
        // guessFileName always gets a type, octet-stream when none is known.
        if (mime == null || mime.isEmpty()) {
            mime = "application/octet-stream";
        }
        String guessed = URLUtil.guessFileName(url, contentDisposition, mime);
        String pathName = decodedLastPathSegmentFilename(url);
        // When the guessed name ends in a generic .bin or .tmp and the URL path gives a name with
        // a usable extension, the path name wins. For example, guessed "file.bin" and path
        // "report.pdf" give "report.pdf".
        if (pathName != null && hasReasonableFilenameExtension(pathName)) {
            String g = guessed != null ? guessed.toLowerCase(Locale.ROOT) : "";
            if (g.endsWith(".bin") || g.endsWith(".tmp")) {
                return pathName;
            }
        }
        if (guessed != null && !guessed.isEmpty()) {
            return guessed;
        }
        // Last resort when neither source yields a name.
        return pathName != null ? pathName : "download";
    }

    private void enqueueDownload(String url, String fileName) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // Respect the user's preferred download directory
            String customPath = getSharedPreferences("BrowserProfile", MODE_PRIVATE)
                    .getString("download_path", "/storage/emulated/0/Download");
            // setOk stays false if building the custom destination throws. The request then falls
            // back to the public Downloads directory instead of failing the download.
            boolean setOk = false;
            try {
                File dir = new File(customPath);
                if (!dir.exists()) dir.mkdirs();
                File targetFile = new File(dir, fileName);
                request.setDestinationUri(Uri.fromFile(targetFile));
                setOk = true;
            } catch (Exception ignored) {}
            if (!setOk) {
                // Fallback to public Downloads dir
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            }

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Without a DownloadManager nothing is enqueued and nothing is recorded. The download
            // history only gains entries for enqueued requests.
            if (dm != null) {
                dm.enqueue(request);
                Toast.makeText(this, "Downloading " + fileName + "...", Toast.LENGTH_SHORT).show();
                BrowserDownloadStore.getInstance(this).addDownload(url, fileName, System.currentTimeMillis());
            }
        } catch (Exception e) {
            Log.e("GeckoAtlayo", "Failed to enqueue download", e);
            Toast.makeText(this, "Download failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Wire the in-page clipboard permission bottom sheet. */
    private void setupClipboardPermissionSheetIfNeeded() {
        // Idempotent: the overlay field marks completed setup. If a required view is missing,
        // nothing is stored, so a later call tries again. The origin TextView is optional.
        if (clipboardPermissionOverlay != null) return;

        View overlay = findViewById(R.id.clipboard_permission_overlay);
        View scrim = findViewById(R.id.clipboard_permission_scrim);
        View sheet = findViewById(R.id.clipboard_permission_sheet);
        TextView origin = findViewById(R.id.clipboard_permission_origin);
        Button allow = findViewById(R.id.clipboard_permission_allow);
        Button deny = findViewById(R.id.clipboard_permission_deny);
        if (overlay == null || scrim == null || sheet == null || allow == null || deny == null) {
            return;
        }

        clipboardPermissionOverlay = overlay;
        clipboardPermissionScrim = scrim;
        clipboardPermissionSheet = sheet;
        clipboardPermissionOriginTv = origin;

        scrim.setOnClickListener(v -> finishClipboardPermissionRequest(AllowOrDeny.DENY));
        allow.setOnClickListener(v -> finishClipboardPermissionRequest(AllowOrDeny.ALLOW));
        deny.setOnClickListener(v -> finishClipboardPermissionRequest(AllowOrDeny.DENY));
    }

    @NonNull
    private BasicSelectionActionDelegate getOrCreateAtlayoSelectionActionDelegate() {
        if (atlayoSelectionActionDelegate == null) {
            atlayoSelectionActionDelegate = new BasicSelectionActionDelegate(this) {
                public GeckoResult<AllowOrDeny> onShowClipboardPermissionRequest(
                        GeckoSession session,
                        GeckoSession.SelectionActionDelegate.ClipboardPermission permission) {
                    // Returned to Gecko right away and completed later on the UI thread by the
                    // sheet buttons, the scrim, back, a Gecko dismiss or lifecycle cancel. A
                    // missing uri becomes "", which hides the origin line.
                    GeckoResult<AllowOrDeny> result = new GeckoResult<>();
                    String origin = permission.uri != null ? permission.uri : "";
                    runOnUiThread(() -> presentClipboardPermissionSheet(origin, result));
                    return result;
                }

                @Override
                public void onDismissClipboardPermissionRequest(GeckoSession session) {
                    runOnUiThread(() -> dismissClipboardPermissionFromGecko());
                    super.onDismissClipboardPermissionRequest(session);
                }
            };
        }
        return atlayoSelectionActionDelegate;
    }

    private void presentClipboardPermissionSheet(String uri, GeckoResult<AllowOrDeny> result) {
        // Denying here keeps Gecko from waiting on a sheet that can never be shown.
        if (isFinishing()) {
            result.complete(AllowOrDeny.DENY);
            return;
        }
        setupClipboardPermissionSheetIfNeeded();
        // Setup leaves these fields null when the layout lacks required views. In that case the
        // request is denied instead of shown. When the overlay is set, scrim and sheet are set
        // too.
        if (clipboardPermissionOverlay == null || clipboardPermissionSheet == null) {
            result.complete(AllowOrDeny.DENY);
            return;
        }

        // Only one request is shown at a time. An older pending request is denied and its sheet
        // hidden at once, so every GeckoResult is completed exactly once.
        if (pendingClipboardPermissionResult != null) {
            pendingClipboardPermissionResult.complete(AllowOrDeny.DENY);
            pendingClipboardPermissionResult = null;
            hideClipboardPermissionSheetImmediate();
        }

        pendingClipboardPermissionResult = result;

        String origin = clipboardOriginLabelForDisplay(uri);
        if (clipboardPermissionOriginTv != null) {
            if (origin.isEmpty()) {
                clipboardPermissionOriginTv.setVisibility(View.GONE);
            } else {
                clipboardPermissionOriginTv.setVisibility(View.VISIBLE);
                clipboardPermissionOriginTv.setText(origin);
            }
        }

        clipboardPermissionOverlay.setVisibility(View.VISIBLE);
        clipboardPermissionScrim.setAlpha(0f);
        clipboardPermissionSheet.clearAnimation();
        clipboardPermissionScrim.clearAnimation();
        clipboardPermissionSheet.animate().cancel();

        // Posted so the sheet has been laid out and getHeight() is measured before it is moved
        // off-screen. The activity may start finishing in between, so the pending request is
        // denied here too.
        clipboardPermissionSheet.post(() -> {
            if (isFinishing()) {
                GeckoResult<AllowOrDeny> pending = pendingClipboardPermissionResult;
                pendingClipboardPermissionResult = null;
                if (pending != null) {
                    pending.complete(AllowOrDeny.DENY);
                }
                hideClipboardPermissionSheetImmediate();
                return;
            }
            float h = clipboardPermissionSheet.getHeight();
            clipboardPermissionSheet.setTranslationY(h);
            clipboardPermissionSheet.animate()
                    .translationY(0f)
                    .setDuration(280L)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            clipboardPermissionScrim.animate()
                    .alpha(1f)
                    .setDuration(280L)
                    .start();
            // Back is intercepted only while a sheet is up. Every hide path turns this off again.
            clipboardPermissionBackCallback.setEnabled(true);
        });
    }

    private void finishClipboardPermissionRequest(AllowOrDeny value) {
        // The field is cleared before completing, so a second click (for example scrim and then
        // button) finds null and only re-runs the hide.
        GeckoResult<AllowOrDeny> pending = pendingClipboardPermissionResult;
        pendingClipboardPermissionResult = null;
        if (pending != null) {
            pending.complete(value);
        }
        hideClipboardPermissionSheetAnimated();
    }

    /** Dismiss requested by Gecko — cancel pending with DENY. */
    private void dismissClipboardPermissionFromGecko() {
        GeckoResult<AllowOrDeny> pending = pendingClipboardPermissionResult;
        pendingClipboardPermissionResult = null;
        if (pending != null) {
            pending.complete(AllowOrDeny.DENY);
        }
        hideClipboardPermissionSheetImmediate();
    }

    private void cancelClipboardPermissionSheetForLifecycle() {
        clipboardPermissionBackCallback.setEnabled(false);
        GeckoResult<AllowOrDeny> pending = pendingClipboardPermissionResult;
        pendingClipboardPermissionResult = null;
        if (pending != null) {
            pending.complete(AllowOrDeny.DENY);
        }
        hideClipboardPermissionSheetImmediate();
    }

    private void hideClipboardPermissionSheetImmediate() {
        clipboardPermissionBackCallback.setEnabled(false);
        if (clipboardPermissionOverlay != null) {
            clipboardPermissionOverlay.setVisibility(View.GONE);
        }
        if (clipboardPermissionSheet != null) {
            clipboardPermissionSheet.animate().cancel();
            // Translation and alpha are reset so the next present starts from a known state.
            clipboardPermissionSheet.setTranslationY(0f);
        }
        if (clipboardPermissionScrim != null) {
            clipboardPermissionScrim.animate().cancel();
            clipboardPermissionScrim.setAlpha(0f);
        }
    }

    private void hideClipboardPermissionSheetAnimated() {
        clipboardPermissionBackCallback.setEnabled(false);
        // With nothing visible there is nothing to animate, so only the state is reset.
        if (clipboardPermissionOverlay == null
                || clipboardPermissionOverlay.getVisibility() != View.VISIBLE) {
            hideClipboardPermissionSheetImmediate();
            return;
        }
        float travel;
        if (clipboardPermissionSheet != null && clipboardPermissionSheet.getHeight() > 0) {
            travel = clipboardPermissionSheet.getHeight();
        } else {
            // The fallback covers a sheet that was never measured: 260 dp, e.g. 715 px at density
            // 2.75.
            travel = 260f * getResources().getDisplayMetrics().density;
        }
        if (clipboardPermissionScrim != null) {
            clipboardPermissionScrim.animate().alpha(0f).setDuration(240L).start();
        }
        if (clipboardPermissionSheet != null) {
            clipboardPermissionSheet.animate()
                    .translationY(travel)
                    .setDuration(260L)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(() -> {
                        if (clipboardPermissionOverlay != null) {
                            clipboardPermissionOverlay.setVisibility(View.GONE);
                        }
                        if (clipboardPermissionSheet != null) {
                            clipboardPermissionSheet.setTranslationY(0f);
                        }
                    })
                    .start();
        }
    }

    @NonNull
    private static String clipboardOriginLabelForDisplay(@Nullable String uri) {
        if (uri == null) return "";
        String t = uri.trim();
        if (t.isEmpty()) return "";
        try {
            Uri u = Uri.parse(t);
            String host = u.getHost();
            if (host != null && !host.isEmpty()) {
                return host;
            }
        } catch (Exception ignored) {}
        // A URI without a host is shown as trimmed raw text. It is capped at 96 characters: 93
        // characters plus "…". A 150-character string becomes 94 characters.
        int max = 96;
        if (t.length() > max) {
            return t.substring(0, max - 3) + "…";
        }
        return t;
    }

    private void copyToClipboard(String label, String text, String message) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the system share sheet for plain text. */
    private void shareText(String text, String chooserTitle) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, chooserTitle));
    }

    @Nullable
    private static String normalizedContextMenuLinkLabel(@Nullable String raw) {
        if (raw == null) return null;
        // Runs of whitespace, including newlines, collapse to one space. Text that is blank after
        // trimming becomes null.
        String t = raw.trim().replaceAll("\\s+", " ");
        return t.isEmpty() ? null : t;
    }

    private static boolean looksLikeHttpUrl(@Nullable String s) {
        if (s == null) return false;
        String t = s.trim();
        return t.regionMatches(true, 0, "http://", 0, 7)
                || t.regionMatches(true, 0, "https://", 0, 8);
    }

    private static boolean sameAsLinkUrl(@Nullable String candidate, @Nullable String linkUri) {
        if (candidate == null || linkUri == null) return false;
        String c = candidate.trim();
        String u = linkUri.trim();
        // An empty candidate never matches. The comparison ignores case.
        return !c.isEmpty() && c.equalsIgnoreCase(u);
    }

    /**
     * Visible link label: prefer DOM text, then tooltip title. Never falls back to {@code linkUri};
     * text or title equal to the link URL yields {@code null}.
     */
    @Nullable
    private static String resolveLinkTextForCopy(@NonNull GeckoSession.ContentDelegate.ContextElement ce) {
        String uri = ce.linkUri != null ? ce.linkUri.trim() : "";
        String fromText = normalizedContextMenuLinkLabel(ce.textContent);
        if (fromText != null && !sameAsLinkUrl(fromText, uri)) {
            return fromText;
        }
        if (ce.title != null) {
            String t = ce.title.trim();
            // A title is stricter than DOM text: it is also rejected when it merely looks like any
            // http(s) URL.
            if (!t.isEmpty() && !sameAsLinkUrl(t, uri) && !looksLikeHttpUrl(t)) {
                return t.replaceAll("\\s+", " ");
            }
        }
        return null;
    }

    @NonNull
    private static String resolveContextMenuLinkHeadline(@NonNull GeckoSession.ContentDelegate.ContextElement ce) {
        // Order: link text, then the link host, then the raw link, then "".
        String uri = ce.linkUri != null ? ce.linkUri.trim() : "";
        String linkText = resolveLinkTextForCopy(ce);
        if (linkText != null && !linkText.isEmpty()) {
            return linkText;
        }
        if (!uri.isEmpty()) {
            try {
                Uri u = Uri.parse(uri);
                String host = u.getHost();
                if (host != null && !host.isEmpty()) {
                    return host;
                }
            } catch (Exception ignored) {}
            return uri;
        }
        return "";
    }

    private void setContextMenuItemIcon(@NonNull TextView item, int drawableRes) {
        Drawable icon = ContextCompat.getDrawable(this, drawableRes);
        if (icon == null) return;
        // Mutated so the tint and bounds apply only to this copy, not to other users of the same
        // drawable resource.
        icon = icon.mutate();
        // 18 dp in pixels, e.g. 54 px at density 3.0.
        int size = Math.round(18f * getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        icon.setColorFilter(
                ContextCompat.getColor(this, R.color.browser_icon_tint),
                PorterDuff.Mode.SRC_IN);
        // Relative placement puts the icon at the start edge, which is the right edge in
        // right-to-left layouts.
        item.setCompoundDrawablesRelative(icon, null, null, null);
    }

    /** Index right after {@code after} in the session list, or -1 when {@code after} is unknown. */
    private int insertIndexAfterSession(@Nullable GeckoSession after) {
        if (after == null) return -1;
        int idx = BrowserSessionManager.getInstance().getSessions().indexOf(after);
        return idx >= 0 ? idx + 1 : -1;
    }

    /**
     * Flattens nested groups into parallel lists. leaves.get(i) is the choice shown as
     * labels.get(i). Null entries and separators are skipped. A group with no items counts as a
     * leaf. A leaf "Apple" inside group "Fruits" is labelled "Fruits · Apple". A group with an
     * empty label keeps the parent prefix.
     */
    private static void flattenChoicePromptLeaves(
            @Nullable GeckoSession.PromptDelegate.ChoicePrompt.Choice[] choices,
            String prefix,
            @NonNull ArrayList<GeckoSession.PromptDelegate.ChoicePrompt.Choice> leaves,
            @NonNull ArrayList<String> labels) {
        if (choices == null) return;
        for (GeckoSession.PromptDelegate.ChoicePrompt.Choice c : choices) {
            if (c == null || c.separator) continue;
            if (c.items != null && c.items.length > 0) {
                String nested = c.label != null ? c.label : "";
                if (!prefix.isEmpty()) {
                    nested = nested.isEmpty() ? prefix : (prefix + " · " + nested);
                }
                flattenChoicePromptLeaves(c.items, nested, leaves, labels);
            } else {
                leaves.add(c);
                String raw = c.label != null ? c.label : "";
                if (!prefix.isEmpty()) {
                    raw = prefix + " · " + raw;
                }
                labels.add(raw);
            }
        }
    }

    private void showGeckoChoicePromptDialog(
            @NonNull GeckoSession.PromptDelegate.ChoicePrompt prompt,
            @NonNull GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result) {
        if (isFinishing()) {
            result.complete(prompt.dismiss());
            return;
        }
        ArrayList<GeckoSession.PromptDelegate.ChoicePrompt.Choice> leaves = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        flattenChoicePromptLeaves(prompt.choices, "", leaves, labels);
        // A prompt with no selectable leaves is dismissed rather than shown as an empty dialog.
        if (leaves.isEmpty()) {
            result.complete(prompt.dismiss());
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        if (prompt.title != null && !prompt.title.isEmpty()) {
            b.setTitle(prompt.title);
        }
        if (prompt.message != null && !prompt.message.isEmpty()) {
            b.setMessage(prompt.message);
        }
        if (prompt.type == GeckoSession.PromptDelegate.ChoicePrompt.Type.MULTIPLE) {
            // Starts from each leaf's current selection. The click listener updates this array in
            // place, and OK reads it back.
            boolean[] checked = new boolean[leaves.size()];
            for (int i = 0; i < leaves.size(); i++) {
                checked[i] = leaves.get(i).selected;
            }
            b.setMultiChoiceItems(labels.toArray(new CharSequence[0]), checked, (dialog, which, isChecked) -> checked[which] = isChecked);
            b.setNegativeButton(android.R.string.cancel, (dialog, which) -> result.complete(prompt.dismiss()));
            b.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                ArrayList<GeckoSession.PromptDelegate.ChoicePrompt.Choice> sel = new ArrayList<>();
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) sel.add(leaves.get(i));
                }
                result.complete(
                        prompt.confirm(sel.toArray(new GeckoSession.PromptDelegate.ChoicePrompt.Choice[0])));
            });
        } else {
            b.setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
                GeckoSession.PromptDelegate.ChoicePrompt.Choice c = leaves.get(which);
                // A disabled choice dismisses the prompt instead of confirming it.
                if (c.disabled) {
                    result.complete(prompt.dismiss());
                    return;
                }
                result.complete(prompt.confirm(c));
            });
        }
        b.setOnCancelListener(d -> result.complete(prompt.dismiss()));
        AlertDialog choiceDialog = b.create();
        // Covers every other way the dialog closes. It only answers when no earlier path has
        // already completed the prompt.
        choiceDialog.setOnDismissListener(d -> {
            if (!prompt.isComplete()) {
                result.complete(prompt.dismiss());
            }
        });
        choiceDialog.show();
    }

}
