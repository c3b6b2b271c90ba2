package com.fenrevel.hello;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {
    private TextView workspaceSwitcher;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<JSONObject> mobileWorkspaceRows = new ArrayList<>();
    private boolean mobileWorkspaceBootstrapDone;
    private boolean mobileWorkspaceBootstrapTimedOut;
    private boolean mobileWorkspaceCloudTabsApplied;
    private Runnable mobileWorkspaceBootstrapTimeoutRunnable;

    private long suppressWorkspaceCloudPushUntilElapsedMs;
    private long lastAppliedRemoteWorkspaceUpdatedAtMs;
    private boolean mobileWorkspaceCloudSaveEnabled = true;
    /**
     * Re-enables cloud saving and schedules a save. Every path that forces the flag to true
     * removes this runnable first.
     */
    private final Runnable mobileWorkspaceCloudSaveUnlockRunnable = () -> {
        mobileWorkspaceCloudSaveEnabled = true;
        scheduleMobileWorkspaceCloudSave();
    };

    private ImageButton tabsBottomWorkspaces;
    private FrameLayout tabsWorkspaceOverlay;
    private View tabsWorkspaceScrim;
    private ScrollView tabsWorkspaceSheetScroll;
    private FrameLayout tabsWorkspaceSheetHost;
    private boolean tabsWorkspaceSheetShowing;
    private MobileWorkspaceSheetCallbacks tabsWorkspaceSheetCallbacks;

    private interface MobileWorkspaceSheetCallbacks {
        void onWorkspacePicked(JSONObject row);

        void onNewWorkspaceCard();
    }

    /**
     * Applies the current workspace's state from a fresh list, but only if the server copy is
     * newer. It returns without changes on a failed parse, while finishing or bootstrapping, with
     * no rows, with no stored key, when no row matches the key, when updatedAtMs is missing or not
     * positive, or when the row has no parsable state.
     */
    private void maybeApplyCurrentWorkspaceFromFreshWorkspacesList(boolean parsedOk) {
        if (!parsedOk || isFinishing() || !mobileWorkspaceBootstrapDone || mobileWorkspaceRows.isEmpty()) {
            return;
        }
        SharedPreferences p = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
        String cur = p.getString("browser_mobile_workspace_key", "");
        if (cur == null || cur.isEmpty()) {
            return;
        }
        JSONObject row = BrowserMobileWorkspace.findByWorkspaceKey(mobileWorkspaceRows, cur);
        if (row == null) {
            return;
        }
        long updatedAt = row.optLong("updatedAtMs", 0L);
        if (updatedAt <= 0L) {
            return;
        }
        long localRev = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE)
                .getLong("browser_mobile_workspace_server_rev_ms", 0L);
        // Remote state is applied only when it is strictly newer than both the last applied
        // revision and the stored server revision. For example, with lastApplied 1000 and localRev
        // 1500, updatedAt 1500 is skipped and updatedAt 1600 is applied.
        if (updatedAt <= Math.max(lastAppliedRemoteWorkspaceUpdatedAtMs, localRev)) {
            return;
        }
        JSONObject state = BrowserMobileWorkspace.workspaceStateFromRow(row);
        if (state == null) {
            return;
        }
        // A blank remote label keeps the locally stored label.
        String lab = row.optString("label", "").trim();
        if (!lab.isEmpty()) {
            p.edit().putString("browser_mobile_workspace_label", lab).apply();
        }
        rememberMobileWorkspaceServerRevisionFromRow(row);
        // This is a deadline on the elapsedRealtime clock, 5 s from now. For example, at 120000 ms
        // the deadline is 125000 ms.
        suppressWorkspaceCloudPushUntilElapsedMs = SystemClock.elapsedRealtime() + 5000L;
        mobileWorkspaceCloudSaveEnabled = true;
        // The flag is forced to true directly. A pending unlock is removed so it cannot later run
        // and schedule a second save.
        mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
        applyMobileWorkspaceState(state, true);
        scheduleMobileWorkspaceCloudSave();
    }

    private void handleBrowserWorkspacesResponseOnUi(JSONObject json) {
        boolean ok = json != null && json.optBoolean("success", false);
        // The list is replaced on every response, including failed ones. The rows always hold
        // whatever the latest parse produced.
        mobileWorkspaceRows.clear();
        mobileWorkspaceRows.addAll(BrowserMobileWorkspace.parseWorkspacesListFromResponse(json));
        // This is the first response during bootstrap. The pending timeout is cancelled so it
        // cannot fire after this response. Every branch returns early, so the newer-revision check
        // and the sheet refresh below are skipped until bootstrap is done.
        if (!mobileWorkspaceBootstrapDone) {
            mainHandler.removeCallbacks(mobileWorkspaceBootstrapTimeoutRunnable);
            if (!ok) {
                finishMobileWorkspaceBootstrapLocalFallback();
                return;
            }
            if (mobileWorkspaceRows.isEmpty()) {
                showCreateFirstMobileWorkspaceDialog();
                return;
            }
            SharedPreferences prefs = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
            String preferred = prefs.getString("browser_mobile_workspace_key", "");
            JSONObject pick = BrowserMobileWorkspace.resolveWorkspaceRowForBootstrap(mobileWorkspaceRows, preferred);
            if (pick != null) {
                rememberMobileWorkspaceServerRevisionFromRow(pick);
                mobileWorkspaceBootstrapDone = true;
                mobileWorkspaceCloudTabsApplied = true;
                mobileWorkspaceBootstrapTimedOut = false;
                mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
                mobileWorkspaceCloudSaveEnabled = true;
                persistOutgoingWorkspaceSnapshotsSwapMetaAndApplyState(
                        pick.optString("workspaceKey", ""),
                        pick.optString("label", ""),
                        BrowserMobileWorkspace.workspaceStateFromRow(pick)
                );
                updateWorkspaceSwitcherUi();
                scheduleMobileWorkspaceCloudSave();
            } else {
                showPickMobileWorkspaceDialog();
            }
            return;
        }
        // Handles a successful response that arrives after the bootstrap timeout, when no cloud
        // tabs have been applied yet. This branch is reached only with
        // mobileWorkspaceBootstrapDone already true. Each outcome clears
        // mobileWorkspaceBootstrapTimedOut, so the branch runs at most once.
        if (ok && mobileWorkspaceBootstrapTimedOut && !mobileWorkspaceCloudTabsApplied) {
            SharedPreferences prefs = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
            String preferred = prefs.getString("browser_mobile_workspace_key", "");
            JSONObject pick = BrowserMobileWorkspace.resolveWorkspaceRowForBootstrap(mobileWorkspaceRows, preferred);
            if (pick != null) {
                rememberMobileWorkspaceServerRevisionFromRow(pick);
                mobileWorkspaceBootstrapTimedOut = false;
                mobileWorkspaceCloudTabsApplied = true;
                mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
                mobileWorkspaceCloudSaveEnabled = true;
                persistOutgoingWorkspaceSnapshotsSwapMetaAndApplyState(
                        pick.optString("workspaceKey", ""),
                        pick.optString("label", ""),
                        BrowserMobileWorkspace.workspaceStateFromRow(pick)
                );
                scheduleMobileWorkspaceCloudSave();
            } else if (mobileWorkspaceRows.isEmpty()) {
                mobileWorkspaceBootstrapTimedOut = false;
                showCreateFirstMobileWorkspaceDialog();
            } else {
                mobileWorkspaceBootstrapTimedOut = false;
                showPickMobileWorkspaceDialog();
            }
        }
        // This runs only with a non-empty sub, bootstrap done and rows loaded. Both paths end with
        // the same switcher and sheet refresh.
        if (!BrowserSocketCoordinator.get(this).getSub().isEmpty()
                && mobileWorkspaceBootstrapDone && !mobileWorkspaceRows.isEmpty()) {
            maybeApplyCurrentWorkspaceFromFreshWorkspacesList(ok);
            updateWorkspaceSwitcherUi();
            refreshTabsWorkspaceSheetIfOpen();
            return;
        }
        updateWorkspaceSwitcherUi();
        refreshTabsWorkspaceSheetIfOpen();
    }

    private void showCreateFirstMobileWorkspaceDialog() {
        if (isFinishing()) {
            return;
        }
        EditText edit = new EditText(this);
        edit.setHint(R.string.browser_workspace_name_hint);
        edit.setText(BrowserMobileWorkspace.defaultDeviceLabel());
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // This is 20 dp. For example, at density 2.0 it gives 40 px horizontal and 20 px vertical
        // padding.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        edit.setPadding(pad, pad / 2, pad, pad / 2);
        new AlertDialog.Builder(this)
                .setTitle(R.string.browser_workspace_create_title)
                .setMessage(R.string.browser_workspace_create_message)
                .setView(edit)
                .setPositiveButton(R.string.browser_workspace_create_confirm, (d, w) -> {
                    String label = edit.getText().toString().trim();
                    // An empty name falls back to the default device label.
                    if (label.isEmpty()) {
                        label = BrowserMobileWorkspace.defaultDeviceLabel();
                    }
                    // The flags are set before the save is emitted, so the workspace counts as
                    // bootstrapped even if the save later fails.
                    mobileWorkspaceBootstrapDone = true;
                    mobileWorkspaceCloudTabsApplied = true;
                    mobileWorkspaceBootstrapTimedOut = false;
                    mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
                    mobileWorkspaceCloudSaveEnabled = true;
                    String key = BrowserMobileWorkspace.generateWorkspaceKey();
                    // The current tab previews are copied, then queued under the new key. The new
                    // workspace starts with the previews of the tabs already open, and the emitted
                    // save carries the current serialized state.
                    List<Pair<String, Bitmap>> inheritPreviews = copyTabPreviewBitmapsForPersistence();
                    persistMobileWorkspaceMeta(key, label);
                    queuePersistWorkspaceTabPreviews(key, inheritPreviews);
                    hydrateWorkspaceTabPreviewsFromCacheAsync();
                    BrowserSocketCoordinator.get(this).emitSaveBrowserWorkspace(key, label, serializeMobileWorkspaceState());
                    updateWorkspaceSwitcherUi();
                    scheduleMobileWorkspaceCloudSave();
                })
                .setNegativeButton(R.string.browser_workspace_cancel, (d, w) -> finishMobileWorkspaceBootstrapLocalFallback())
                .setOnCancelListener(dialog -> finishMobileWorkspaceBootstrapLocalFallback())
                .show();
    }

    private void showPickMobileWorkspaceDialog() {
        if (isFinishing()) {
            return;
        }
        // The item array has one extra slot at index n for the skip-local entry. Labels fall back
        // from label to workspaceKey to the default string.
        int n = mobileWorkspaceRows.size();
        String[] items = new String[n + 1];
        for (int i = 0; i < n; i++) {
            JSONObject row = mobileWorkspaceRows.get(i);
            String label = row.optString("label", "").trim();
            String k = row.optString("workspaceKey", "").trim();
            if (label.isEmpty()) {
                label = k;
            }
            if (label.isEmpty()) {
                label = getString(R.string.browser_workspace_default);
            }
            items[i] = label;
        }
        items[n] = getString(R.string.browser_workspace_skip_local);
        CharSequence subtitle = TextUtils.concat(
                getText(R.string.browser_workspace_choose_title),
                "\n\n",
                getText(R.string.browser_workspace_choose_message)
        );
        new AlertDialog.Builder(this)
                .setTitle(subtitle)
                .setItems(items, (d, which) -> {
                    // The last item (index n) is the skip-local choice.
                    if (which == n) {
                        finishMobileWorkspaceBootstrapLocalFallback();
                        return;
                    }
                    // Items were built in row order, so which is the row index.
                    JSONObject row = mobileWorkspaceRows.get(which);
                    rememberMobileWorkspaceServerRevisionFromRow(row);
                    mobileWorkspaceBootstrapDone = true;
                    mobileWorkspaceCloudTabsApplied = true;
                    mobileWorkspaceBootstrapTimedOut = false;
                    mainHandler.removeCallbacks(mobileWorkspaceCloudSaveUnlockRunnable);
                    mobileWorkspaceCloudSaveEnabled = true;
                    persistOutgoingWorkspaceSnapshotsSwapMetaAndApplyState(
                            row.optString("workspaceKey", ""),
                            row.optString("label", ""),
                            BrowserMobileWorkspace.workspaceStateFromRow(row)
                    );
                    updateWorkspaceSwitcherUi();
                    scheduleMobileWorkspaceCloudSave();
                })
                .setOnCancelListener(dialog -> finishMobileWorkspaceBootstrapLocalFallback())
                .show();
    }

    private void updateWorkspaceSwitcherUi() {
        // An empty sub hides the workspace button. The chip text is updated only when the button
        // is visible.
        boolean wsHidden = BrowserSocketCoordinator.get(this).getSub().isEmpty();
        if (tabsBottomWorkspaces != null) {
            tabsBottomWorkspaces.setVisibility(wsHidden ? View.GONE : View.VISIBLE);
        }
        if (workspaceSwitcher != null && !wsHidden) {
            SharedPreferences prefs = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
            String label = prefs.getString("browser_mobile_workspace_label", "");
            if (label.isEmpty()) {
                label = getString(R.string.browser_workspace_default);
            }
            workspaceSwitcher.setText(getString(R.string.browser_workspace_chip_format, label));
        }
        applyTabsOverviewToolbarChrome();
    }

    /**
     * Rebuilds the workspace list from scratch on each call (removeAllViews), so the method can be
     * called again to refresh an open sheet. It returns without changes if the inflated layout
     * lacks any of the four required views.
     */
    private void bindMobileWorkspaceSwitcherContent(
            View root, int viewportW, MobileWorkspaceSheetCallbacks cb) {
        LinearLayout popupWorkspacePanel = root.findViewById(R.id.workspace_popup_panel);
        TextView popupWorkspaceSelectedTitle = root.findViewById(R.id.workspace_popup_selected_title);
        LinearLayout popupWorkspaceNewCard = root.findViewById(R.id.workspace_popup_new_card);
        LinearLayout popupWorkspaceList = root.findViewById(R.id.workspace_popup_workspace_list);
        if (popupWorkspacePanel == null || popupWorkspaceSelectedTitle == null || popupWorkspaceNewCard == null
                || popupWorkspaceList == null) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE);
        String selected = prefs.getString("browser_mobile_workspace_label", "");
        if (selected.isEmpty()) {
            selected = getString(R.string.browser_workspace_default);
        }
        popupWorkspaceSelectedTitle.setText(selected);
        String currentKey = prefs.getString("browser_mobile_workspace_key", "");

        float density = getResources().getDisplayMetrics().density;
        int rowHorizontalPx = Math.round(20 * density);
        int rowVerticalPx = Math.round(12 * density);

        TypedValue selectableOut = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableOut, true);

        popupWorkspaceList.removeAllViews();
        // These are dp values converted to px. For example, at density 3.0 the slot is 78 px, the
        // badge 84 px and the gap 24 px.
        int countSlotPx = Math.round(26 * density);
        int badgeHeightPx = Math.round(28 * density);
        int countBadgePadDp = Math.round(5 * density);
        int labelStartGapPx = Math.round(8 * density);
        for (int i = 0; i < mobileWorkspaceRows.size(); i++) {
            JSONObject row = mobileWorkspaceRows.get(i);
            String key = row.optString("workspaceKey", "");
            // The key is used only when "label" is absent. An empty label stays empty here, unlike
            // in the pick dialog.
            String label = row.optString("label", key);
            int tabCount = BrowserMobileWorkspace.tabCountInSavedState(row);

            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(rowHorizontalPx, rowVerticalPx, rowHorizontalPx, rowVerticalPx);
            // A minimum height of 48 dp keeps each row a full touch target.
            line.setMinimumHeight(Math.round(48 * density));
            line.setBackgroundResource(selectableOut.resourceId);
            line.setClickable(true);
            line.setFocusable(true);

            TextView tabCountTv = new TextView(this);
            tabCountTv.setText(tabCountBadgeLabel(tabCount));
            tabCountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tabCountTv.setTypeface(Typeface.DEFAULT_BOLD);
            tabCountTv.setTextColor(ContextCompat.getColor(this, R.color.browser_text_primary));
            tabCountTv.setIncludeFontPadding(false);
            tabCountTv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    badgeHeightPx);
            tabCountTv.setMinimumWidth(countSlotPx);
            tabCountTv.setLayoutParams(countLp);
            tabCountTv.setPadding(countBadgePadDp, 0, countBadgePadDp, 0);
            tabCountTv.setBackgroundResource(R.drawable.bg_tabs_count_outline);
            tabCountTv.setClickable(false);
            tabCountTv.setFocusable(false);

            TextView labelTv = new TextView(this);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f);
            labelLp.setMarginStart(labelStartGapPx);
            labelTv.setLayoutParams(labelLp);
            labelTv.setText(label);
            // Without a unit this is read as sp, matching the badge's explicit 11 sp.
            labelTv.setTextSize(15);
            labelTv.setTextColor(ContextCompat.getColor(this, R.color.browser_text_primary));
            labelTv.setMaxLines(1);
            labelTv.setEllipsize(TextUtils.TruncateAt.END);

            line.addView(tabCountTv);
            line.addView(labelTv);

            // Only the row whose key equals the stored key is shown bold.
            if (key.equals(currentKey)) {
                labelTv.setTypeface(Typeface.DEFAULT_BOLD);
            }

            final JSONObject rowPick = row;
            line.setOnClickListener(v -> cb.onWorkspacePicked(rowPick));
            popupWorkspaceList.addView(line);
        }

        popupWorkspacePanel.setMinimumWidth(viewportW);
        popupWorkspaceNewCard.setOnClickListener(v -> cb.onNewWorkspaceCard());
        View dividerBeforeNew = root.findViewById(R.id.workspace_popup_divider_before_new_card);
        if (dividerBeforeNew != null) {
            // The divider is hidden when there are no rows, so the new-workspace card is not
            // preceded by an empty separator.
            dividerBeforeNew
                    .setVisibility(mobileWorkspaceRows.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Rebinds only when the sheet is showing, its content is inflated and callbacks exist.
     * Responses arriving while it is hidden only update the stored rows.
     */
    private void refreshTabsWorkspaceSheetIfOpen() {
        if (!tabsWorkspaceSheetShowing
                || tabsWorkspaceSheetHost == null
                || tabsWorkspaceSheetHost.getChildCount() == 0
                || tabsWorkspaceSheetCallbacks == null) {
            return;
        }
        bindMobileWorkspaceSwitcherContent(
                tabsWorkspaceSheetHost.getChildAt(0),
                getResources().getDisplayMetrics().widthPixels,
                tabsWorkspaceSheetCallbacks);
    }

    private void showTabsWorkspaceBottomSheet() {
        if (tabsWorkspaceOverlay == null
                || tabsWorkspaceSheetScroll == null
                || tabsWorkspaceSheetHost == null
                || tabsWorkspaceScrim == null) {
            return;
        }
        if (BrowserSocketCoordinator.get(this).getSub().isEmpty()) {
            return;
        }
        // The sheet still opens at once with an empty list. The response fills it in through
        // refreshTabsWorkspaceSheetIfOpen.
        if (mobileWorkspaceRows.isEmpty()) {
            BrowserSocketCoordinator.get(this).emitLoadBrowserWorkspaces();
        }
        // The layout is inflated once and reused by later opens.
        if (tabsWorkspaceSheetHost.getChildCount() == 0) {
            View inflated = LayoutInflater.from(this).inflate(
                    R.layout.popup_workspace_switcher, tabsWorkspaceSheetHost, false);
            tabsWorkspaceSheetHost.addView(inflated);
        }
        // Each action first slides the sheet away and runs the switch or prompt only after the
        // hide finishes.
        tabsWorkspaceSheetCallbacks = new MobileWorkspaceSheetCallbacks() {
            @Override
            public void onWorkspacePicked(JSONObject row) {
                hideTabsWorkspaceSheetAnimated(() -> switchToMobileWorkspace(row));
            }

            @Override
            public void onNewWorkspaceCard() {
                hideTabsWorkspaceSheetAnimated(GeckoBrowserActivity.this::promptNewMobileWorkspaceCard);
            }
        };
        bindMobileWorkspaceSwitcherContent(
                tabsWorkspaceSheetHost.getChildAt(0),
                getResources().getDisplayMetrics().widthPixels,
                tabsWorkspaceSheetCallbacks);

        // The overlay is made visible before posting, so the scroll view has been laid out and has
        // a height when the post runs. A height of 0 falls back to 800 px as the start offset.
        tabsWorkspaceOverlay.setVisibility(View.VISIBLE);
        tabsWorkspaceSheetShowing = true;
        // Cancelling a running animation also drops its withEndAction. A hide that is still
        // sliding out therefore never sets the overlay to GONE, clears the callbacks or runs its
        // onFinished after this show starts.
        tabsWorkspaceSheetScroll.animate().cancel();
        tabsWorkspaceScrim.animate().cancel();
        tabsWorkspaceSheetScroll.post(() -> {
            float h = tabsWorkspaceSheetScroll.getHeight();
            if (h <= 0f) {
                h = 800f;
            }
            tabsWorkspaceSheetScroll.setTranslationY(h);
            tabsWorkspaceScrim.setAlpha(0f);
            tabsWorkspaceSheetScroll.animate()
                    .translationY(0f)
                    .setDuration(260)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            tabsWorkspaceScrim.animate()
                    .alpha(1f)
                    .setDuration(260)
                    .start();
        });
    }

    /**
     * onFinished always runs exactly once for a call that completes. It runs immediately if views
     * are missing or the sheet is not showing, otherwise after the 240 ms slide-out.
     */
    private void hideTabsWorkspaceSheetAnimated(Runnable onFinished) {
        if (tabsWorkspaceOverlay == null || tabsWorkspaceSheetScroll == null || tabsWorkspaceScrim == null) {
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }
        if (!tabsWorkspaceSheetShowing) {
            tabsWorkspaceSheetCallbacks = null;
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }
        tabsWorkspaceSheetScroll.animate().cancel();
        tabsWorkspaceScrim.animate().cancel();
        float h = tabsWorkspaceSheetScroll.getHeight();
        if (h <= 0f) {
            h = 800f;
        }
        final float targetY = h;
        tabsWorkspaceSheetScroll.animate()
                .translationY(targetY)
                .setDuration(240)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    tabsWorkspaceOverlay.setVisibility(View.GONE);
                    tabsWorkspaceSheetShowing = false;
                    tabsWorkspaceSheetCallbacks = null;
                    // Translation is reset after hiding, so the sheet is not left off-screen.
                    tabsWorkspaceSheetScroll.setTranslationY(0f);
                    if (onFinished != null) {
                        onFinished.run();
                    }
                })
                .start();
        tabsWorkspaceScrim.animate()
                .alpha(0f)
                .setDuration(240)
                .start();
    }

    /** 收起底部抽屉，不跑动画。 */
    private void hideTabsWorkspaceSheetImmediate() {
        if (tabsWorkspaceOverlay != null) {
            tabsWorkspaceOverlay.setVisibility(View.GONE);
        }
        tabsWorkspaceSheetShowing = false;
        tabsWorkspaceSheetCallbacks = null;
        if (tabsWorkspaceSheetScroll != null) {
            // Cancelling here also drops the end action of an in-flight animated hide, so that
            // hide's onFinished never runs.
            tabsWorkspaceSheetScroll.animate().cancel();
            tabsWorkspaceSheetScroll.setTranslationY(0f);
        }
        if (tabsWorkspaceScrim != null) {
            tabsWorkspaceScrim.animate().cancel();
            tabsWorkspaceScrim.setAlpha(0f);
        }
    }

}
