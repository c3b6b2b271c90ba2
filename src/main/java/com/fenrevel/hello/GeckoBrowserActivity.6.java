package com.fenrevel.hello;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import java.security.cert.X509Certificate;
import java.util.IdentityHashMap;
import java.util.List;
import org.mozilla.geckoview.GeckoSession;

public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {
    private AtlayoGeckoView geckoView;
    private android.widget.LinearLayout tabUndoBar;
    private android.widget.Button btnTabUndoRecover;
    private final android.os.Handler tabUndoHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private Runnable tabUndoHideRunnable;
    private androidx.recyclerview.widget.RecyclerView recyclerTabs;
    private TabsAdapter tabsAdapter;
    private ImageView iconSecurity;
    private long lastAppliedRemoteWorkspaceUpdatedAtMs = 0L;
    private FrameLayout tabsOverviewLayout;
    /** Session whose preview is captured once the tabs overview no longer covers it. */
    private GeckoSession thumbnailDeferredSession;

    /** Set while a user-initiated tab close animation runs; prevents overlapping close animations. */
    private boolean tabsOverviewCloseAnimRunning;

    private final java.util.Map<GeckoSession, String> pendingAtlayoCanonicalUri = new IdentityHashMap<>();

    private final IdentityHashMap<GeckoSession, Integer> atlayoNavEpoch = new IdentityHashMap<>();

    private static X509Certificate sAtlayoTunnelRootCa;

    private final IdentityHashMap<GeckoSession, String> pendingChromeNavigateUrl = new IdentityHashMap<>();

    private final IdentityHashMap<GeckoSession, Boolean> sessionCanGoBack = new IdentityHashMap<>();

    private final IdentityHashMap<GeckoSession, KeychainViewerBackUi> keychainViewerBackUi = new IdentityHashMap<>();

    /**
     * Undo record for a closed tab. autoReplacementTab is non-null only when closing the last tab
     * made the homepage tab, so undo must remove that tab again.
     */
    private static final class UndoTabCloseState {
        final String url;
        final int closedIndex;
        final GeckoSession autoReplacementTab;
        UndoTabCloseState(String url, int closedIndex, GeckoSession autoReplacementTab) {
            this.url = url;
            this.closedIndex = closedIndex;
            this.autoReplacementTab = autoReplacementTab;
        }
    }

    private interface MenuItemBuilder {
        void add(String label, Runnable action);
    }

    private void showContextMenuDialog(GeckoSession session, GeckoSession.ContentDelegate.ContextElement element) {
        // An image source URI alone also counts as an image, even when the element type is not
        // image.
        boolean isImage = element.type == GeckoSession.ContentDelegate.ContextElement.TYPE_IMAGE
                || element.srcUri != null;
        boolean isLink = element.linkUri != null;
        
        // Nothing is shown for elements that are neither links nor images.
        if (!isImage && !isLink) return;

        if (getWindow() != null) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                decorView.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
            }
        }

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_context_menu);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            dialog.getWindow().setGravity(android.view.Gravity.CENTER);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        LinearLayout cmHeader = dialog.findViewById(R.id.cm_header);
        android.widget.TextView cmTitle = dialog.findViewById(R.id.cm_title);
        android.widget.TextView cmSubtitle = dialog.findViewById(R.id.cm_subtitle);
        View cmHeaderDivider = dialog.findViewById(R.id.cm_header_divider);
        LinearLayout cmItems = dialog.findViewById(R.id.cm_items);

        if (isLink) {
            cmHeader.setVisibility(View.VISIBLE);
            cmHeaderDivider.setVisibility(View.VISIBLE);
            cmTitle.setText(resolveContextMenuLinkHeadline(element));
            // This is a second null check, since isLink already guarantees linkUri is non-null
            // here.
            cmSubtitle.setText(element.linkUri != null ? element.linkUri : "");
            ImageView contextFav = dialog.findViewById(R.id.cm_favicon);
            cmTitle.setCompoundDrawables(null, null, null, null);
            TabFaviconLoader.load(this, contextFav, element.linkUri);
        }

        Runnable addDivider = () -> {
            View divider = new View(this);
            divider.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(0xFFE0E0E0);
            cmItems.addView(divider);
        };

        MenuItemBuilder addItem = (label, action) -> {
            android.widget.TextView item = (android.widget.TextView) getLayoutInflater()
                    .inflate(R.layout.item_context_menu, cmItems, false);
            item.setText(label);
            // Icon chosen by matching the label text
            int iconRes = 0;
            if (label.equals(getString(R.string.atlayo_cm_open_new_tab))) {
                iconRes = android.R.drawable.ic_menu_add;
            } else if (label.equals(getString(R.string.atlayo_cm_open_background))) {
                iconRes = android.R.drawable.ic_menu_recent_history;
            } else if (label.equals(getString(R.string.atlayo_cm_copy_link)) || label.equals(getString(R.string.atlayo_cm_copy_image_link))) {
                iconRes = android.R.drawable.ic_menu_edit;
            } else if (label.equals(getString(R.string.atlayo_cm_copy_link_text))) {
                iconRes = android.R.drawable.ic_menu_sort_alphabetically;
            } else if (label.equals(getString(R.string.atlayo_cm_share_link))) {
                iconRes = android.R.drawable.ic_menu_share;
            } else if (label.equals(getString(R.string.atlayo_cm_save_image))) {
                iconRes = android.R.drawable.ic_menu_save;
            } else if (label.equals(getString(R.string.atlayo_cm_open_image))) {
                iconRes = android.R.drawable.ic_menu_gallery;
            }

            if (iconRes != 0) {
                setContextMenuItemIcon(item, iconRes);
            }

            item.setOnClickListener(v -> {
                // The dialog is dismissed before the action runs, so actions that open new UI do
                // not appear under it.
                dialog.dismiss();
                action.run();
            });
            cmItems.addView(item);
        };

        boolean hasLink = isLink;
        addItem.add(getString(R.string.atlayo_cm_open_new_tab), () -> {
            // When the element is both a link and an image, the link target wins over the image
            // source.
            String url = hasLink ? element.linkUri : element.srcUri;
            createNewTab(url, insertIndexAfterSession(session), true, false);
        });
        addItem.add(getString(R.string.atlayo_cm_open_background), () -> {
            String url = hasLink ? element.linkUri : element.srcUri;
            createNewTab(url, insertIndexAfterSession(session), false, false);
        });

        addDivider.run();

        String displayLinkUrl = isLink ? element.linkUri : element.srcUri;
        addItem.add(getString(R.string.atlayo_cm_copy_link), () -> {
            copyToClipboard("link", displayLinkUrl, getString(R.string.atlayo_cm_link_copied));
        });

        String linkText = isLink ? resolveLinkTextForCopy(element) : element.altText;
        // The copy-text entry is left out when there is no link text or alt text.
        if (linkText != null && !linkText.isEmpty()) {
            addItem.add(getString(R.string.atlayo_cm_copy_link_text), () -> {
                copyToClipboard("text", linkText, getString(R.string.atlayo_cm_text_copied));
            });
        }

        addItem.add(getString(R.string.atlayo_cm_share_link), () -> {
            shareText(displayLinkUrl, getString(R.string.atlayo_cm_share_link_chooser));
        });

        if (isImage) {
            addDivider.run();
            addItem.add(getString(R.string.atlayo_cm_save_image), () -> {
                offerDownloadForAbsoluteUrl(element.srcUri, null, null);
            });
            addItem.add(getString(R.string.atlayo_cm_open_image), () -> {
                createNewTab(element.srcUri, insertIndexAfterSession(session), true, false);
            });
            addItem.add(getString(R.string.atlayo_cm_copy_image_link), () -> {
                copyToClipboard("link", element.srcUri, getString(R.string.atlayo_cm_image_link_copied));
            });
            if (isLink) {
                addItem.add(getString(R.string.atlayo_cm_share_link), () -> {
                     shareText(element.srcUri, getString(R.string.atlayo_cm_share_image_link_chooser));
                });
            }
        }

        dialog.show();
    }

    private void showDownloadConfirmDialog(String url, String filename) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_download_confirm);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            dialog.getWindow().setGravity(android.view.Gravity.BOTTOM);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        android.widget.TextView tvFilename = dialog.findViewById(R.id.download_filename);
        android.widget.CheckBox cbDoNotAsk = dialog.findViewById(R.id.download_do_not_ask);
        android.widget.Button btnConfirm = dialog.findViewById(R.id.btn_download_confirm);
        android.widget.Button btnCancel = dialog.findViewById(R.id.btn_download_cancel);

        tvFilename.setText(filename);

        btnConfirm.setOnClickListener(v -> {
            // The "do not ask" choice is saved only on confirm. Cancelling never saves it.
            if (cbDoNotAsk.isChecked()) {
                getSharedPreferences("BrowserProfile", MODE_PRIVATE)
                        .edit()
                        .putBoolean("download_do_not_ask", true)
                        .apply();
            }
            dialog.dismiss();
            enqueueDownload(url, filename);
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void dismissTabClosedUndoBar() {
        if (tabUndoHideRunnable != null) {
            tabUndoHandler.removeCallbacks(tabUndoHideRunnable);
            tabUndoHideRunnable = null;
        }
        if (tabUndoBar != null) {
            tabUndoBar.setVisibility(View.GONE);
        }
    }

    private void applyTabUndoBarBottomInset() {
        if (tabUndoBar == null) {
            return;
        }
        ViewGroup.LayoutParams lp0 = tabUndoBar.getLayoutParams();
        // Margins are reset only when the bar sits in a LinearLayout. Other parent layouts are
        // left untouched.
        if (!(lp0 instanceof android.widget.LinearLayout.LayoutParams)) {
            return;
        }
        android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) lp0;
        lp.setMargins(0, 0, 0, 0);
        tabUndoBar.setLayoutParams(lp);
    }

    private void undoCloseTab(UndoTabCloseState st) {
        // The tab is recreated at its old position first. The replacement is then removed without
        // ever leaving the list empty.
        createNewTab(st.url, st.closedIndex);
        if (st.autoReplacementTab != null) {
            pendingAtlayoCanonicalUri.remove(st.autoReplacementTab);
            atlayoNavEpoch.remove(st.autoReplacementTab);
            pendingChromeNavigateUrl.remove(st.autoReplacementTab);
            sessionCanGoBack.remove(st.autoReplacementTab);
            keychainViewerBackUi.remove(st.autoReplacementTab);
            discardThemeColorState(st.autoReplacementTab);
            BrowserSessionManager.getInstance().removeSession(st.autoReplacementTab);
            tabsAdapter.notifyDataSetChanged();
            updateTabCountBadge();
        }
    }

    private void showTabClosedUndoBar(UndoTabCloseState st) {
        // Clearing first cancels the previous tab's pending hide. Otherwise it would hide this new
        // bar early.
        dismissTabClosedUndoBar();
        if (tabUndoBar == null || btnTabUndoRecover == null) {
            return;
        }
        btnTabUndoRecover.setOnClickListener(v -> {
            dismissTabClosedUndoBar();
            undoCloseTab(st);
        });
        applyTabUndoBarBottomInset();
        tabUndoBar.setVisibility(View.VISIBLE);
        // The runnable clears its own field, so a later dismiss does not try to cancel a callback
        // that has already run.
        tabUndoHideRunnable = () -> {
            tabUndoHideRunnable = null;
            if (tabUndoBar != null) {
                tabUndoBar.setVisibility(View.GONE);
            }
        };
        // The undo bar hides itself after 5 seconds if it is not used.
        tabUndoHandler.postDelayed(tabUndoHideRunnable, 5000L);
    }

    /**
     * @param allowAnim when true and the tabs overview is open, fades and shrinks the card before removing.
     */
    private void closeTabViaUser(GeckoSession session, boolean allowAnim) {
        // The index is taken before any animation starts. The same value is later used for the
        // undo position and for notifyItemRemoved, so it must be read while the session is still
        // in the list.
        int removedIndexPrecheck = BrowserSessionManager.getInstance().getSessions().indexOf(session);
        if (removedIndexPrecheck < 0) {
            // The session is already gone, for example after a second tap on a card being removed.
            // Only the grid is refreshed so it stops showing a stale card.
            tabsAdapter.notifyDataSetChanged();
            return;
        }
        String url = BrowserSessionManager.getInstance().getUrl(session);
        boolean overviewOpen = tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE;
        // Without animation, with the overview hidden, or while another close animation runs, the
        // tab closes at once. Close animations therefore never overlap.
        if (!allowAnim || !overviewOpen || recyclerTabs == null || tabsOverviewCloseAnimRunning) {
            finalizeCloseTabViaUser(session, removedIndexPrecheck, url);
            return;
        }
        // A card that is scrolled off screen has no holder to animate, so it closes immediately.
        androidx.recyclerview.widget.RecyclerView.ViewHolder vh =
                recyclerTabs.findViewHolderForAdapterPosition(removedIndexPrecheck);
        if (vh == null) {
            finalizeCloseTabViaUser(session, removedIndexPrecheck, url);
            return;
        }
        View v = vh.itemView;
        v.animate().cancel();
        tabsOverviewCloseAnimRunning = true;
        // Transient state keeps RecyclerView from recycling or rebinding this card while it fades.
        // Otherwise another tab's card could be animated or left invisible.
        v.setHasTransientState(true);
        v.setAlpha(1f);
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.animate()
                .alpha(0f)
                .scaleX(0.88f)
                .scaleY(0.88f)
                .setDuration(280L)
                .setInterpolator(new android.view.animation.DecelerateInterpolator())
                .withEndAction(() -> {
                    tabsOverviewCloseAnimRunning = false;
                    v.animate().cancel();
                    v.setHasTransientState(false);
                    finalizeCloseTabViaUser(session, removedIndexPrecheck, url);
                })
                .start();
    }

    private void finalizeCloseTabViaUser(GeckoSession session, int removedIndex, String url) {
        List<GeckoSession> sessions = BrowserSessionManager.getInstance().getSessions();
        int idx = sessions.indexOf(session);
        if (idx < 0) {
            return;
        }
        // This must be captured before removal, because after removing the only tab the list is
        // empty.
        boolean wasMulti = sessions.size() > 1;
        // Per-session state is cleared before the session manager drops the session. All of these
        // maps compare keys by identity, so a leftover entry would never match a later session.
        pendingAtlayoCanonicalUri.remove(session);
        atlayoNavEpoch.remove(session);
        pendingChromeNavigateUrl.remove(session);
        sessionCanGoBack.remove(session);
        keychainViewerBackUi.remove(session);
        discardThemeColorState(session);
        BrowserSessionManager.getInstance().removeSession(session);

        boolean createdReplacement = false;
        GeckoSession autoReplacement = null;
        // Closing the last tab always opens the homepage in a new tab, so at least one tab remains
        // whenever a replacement can be created.
        if (BrowserSessionManager.getInstance().getSessions().isEmpty()) {
            autoReplacement = createNewTab(getBrowserHomepage(), -1);
            createdReplacement = autoReplacement != null;
        } else {
            GeckoSession current = BrowserSessionManager.getInstance().getCurrentSession();
            if (current != null) {
                switchTab(current);
            }
        }

        // A targeted removal animation only fits when one card simply disappears. Adding a
        // replacement, or emptying a single-tab list, changes the whole data set.
        if (createdReplacement || !wasMulti) {
            tabsAdapter.notifyDataSetChanged();
        } else {
            tabsAdapter.notifyItemRemoved(removedIndex);
        }
        updateTabCountBadge();
        scheduleMobileWorkspaceCloudSave();
        // Undo is offered only from the tabs overview. Closing from elsewhere cannot be reverted.
        if (tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE) {
            showTabClosedUndoBar(new UndoTabCloseState(url, removedIndex, autoReplacement));
        }
    }

    private void switchTab(GeckoSession session) {
        switchTab(session, null);
    }

    /**
     * Switches to {@code session}, first capturing a preview of the previously shown tab, and then navigates
     * the session to {@code chromeNavigateUrl} when it is not null.
     */
    private void switchTab(GeckoSession session, String chromeNavigateUrl) {
        hideNativePasswordSuggestionsNow();
        // The prior session is read before switching, so its preview can be captured while it is
        // still on screen.
        GeckoSession prior = geckoView != null ? geckoView.getSession() : null;
        if (prior != null && prior != session) {
            cancelBrowserSwipeRefreshUi();
        }
        Runnable apply =
                () -> {
                    if(!isDestroyed()) {
                        applySwitch(session);
                        if (chromeNavigateUrl != null) {
                            navigateIntoSession(session, chromeNavigateUrl);
                        }
                    }
                };
        if (prior != null && prior != session) {
            GeckoSession capturedPrior = prior;
            // The capture resolves off the UI thread. Both the success and the failure path return
            // to the UI thread and still perform the switch, so a failed capture never blocks the
            // tab change.
            geckoView.capturePixels().then(bitmap -> {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    if (bitmap != null) {
                        stashScaledTabPreview(capturedPrior, bitmap);
                    }
                    // The switch only happens after the preview is stored. Switching earlier would
                    // replace the displayed content before it was captured.
                    apply.run();
                });
                return null;
            }, e -> {
                runOnUiThread(apply);
                return null;
            });
        } else {
            apply.run();
        }
    }

    private void applySwitch(GeckoSession session) {
        resetPullRefreshZoomFromNavigation();
        resetChromeAutoHideScrollTracking();
        snapChromeOverlayStripVisible(false);
        BrowserSessionManager.getInstance().setCurrentSession(session);
        geckoView.setSession(session);
        tabsAdapter.notifyDataSetChanged();
        bindChromeUrlToOmnibar(BrowserSessionManager.getInstance().getUrl(session));
        updateSecurityIcon(session);
        android.widget.ProgressBar pageBar = findViewById(R.id.page_progress_bar);
        if (pageBar != null) {
            int progress = BrowserSessionManager.getInstance().getProgress(session);
            // The bar shows only for loads in progress (0–99). Completed (100) or negative values
            // hide it.
            if (progress >= 0 && progress < 100) {
                pageBar.setVisibility(View.VISIBLE);
                pageBar.setProgress(progress);
            } else {
                pageBar.setVisibility(View.GONE);
            }
        }
        scheduleMobileWorkspaceCloudSave();
        applyBrowserSystemBarsForCurrentSession();
    }

    /**
     * This method takes ownership of source. On every path it either keeps source as the preview
     * or recycles it.
     */
    private void stashScaledTabPreview(GeckoSession targetSession, Bitmap source) {
        if (targetSession == null || source == null || isDestroyed()) {
            if (source != null && !source.isRecycled()) source.recycle();
            return;
        }
        Bitmap prev = scaleCapturedTabPreview(source);
        if (prev == null) {
            if (!source.isRecycled()) source.recycle();
            return;
        }
        // When the scaler returns the same object (width already ≤ 360), source is the stored
        // preview and must not be recycled.
        if (prev != source && !source.isRecycled()) {
            source.recycle();
        }
        BrowserSessionManager.getInstance().setTabPreview(targetSession, prev);
        schedulePersistCurrentWorkspacePreview(targetSession, prev);
    }

    /**
     * Caps the preview width at 360 px and keeps the aspect ratio. For example, 1080×2340 scales
     * by 1/3 to 360×780. Narrower bitmaps are returned unchanged, and each dimension stays at
     * least 1.
     */
    private static Bitmap scaleCapturedTabPreview(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0) return null;
        final int targetW = 360;
        if (w <= targetW) return bitmap;

        float scale = (float) targetW / w;
        int newH = Math.max(1, Math.round(h * scale));
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), newH, true);
    }

    private void refreshDisplayedTabThumbnailInGrid() {
        AtlayoGeckoView gv = geckoView;
        if (gv == null || tabsAdapter == null) return;
        GeckoSession s = gv.getSession();
        if (s == null || isDestroyed()) return;

        gv.capturePixels().then(bitmap -> {
            runOnUiThread(() -> {
                if (isDestroyed() || bitmap == null) return;
                stashScaledTabPreview(s, bitmap);
                tabsAdapter.notifyDataSetChanged();
            });
            return null;
        }, e -> null);
    }

    /** Captures a fresh preview of the deferred session once the tabs overview is hidden and it is displayed. */
    private void runDeferredThumbnailCapture() {
        // Capturing only makes sense when the deferred session is both current and the one shown
        // in the view. Otherwise the pixels would belong to another tab or to the overview.
        GeckoSession s = thumbnailDeferredSession;
        if (s == null || isDestroyed()) return;
        if (tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE) return;
        GeckoSession current = BrowserSessionManager.getInstance().getCurrentSession();
        if (current != s) return;
        if (geckoView == null) return;
        GeckoSession display = geckoView.getSession();
        if (display != s) {
            return;
        }
        geckoView.capturePixels().then(
                bmp -> {
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        if (bmp == null) {
                            return;
                        }
                        stashScaledTabPreview(s, bmp);
                        // The grid is refreshed only if the overview reopened while the capture
                        // was running.
                        if (tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE) {
                            tabsAdapter.notifyDataSetChanged();
                        }
                    });
                    return null;
                },
                e -> null
        );
    }

    private void updateSecurityIcon(GeckoSession session) {
        String url = BrowserSessionManager.getInstance().getUrl(session);
        GeckoSession.ProgressDelegate.SecurityInformation info =
                BrowserSessionManager.getInstance().getSecurityInfo(session);
        // An intercepted leaf certificate is checked against the tunnel root CA. These pages get
        // the palm icon instead of the ordinary lock.
        boolean atlayoMitm = info != null && info.certificate != null
                && AtlayoTunnelCaTrust.isAtlayoTunnelMitmLeaf(info.certificate, sAtlayoTunnelRootCa);
        if (url != null && url.startsWith("atlayo:")) {
            iconSecurity.setVisibility(View.GONE);
        } else if (atlayoMitm || (url != null && isAtlayoInternalHttpsHost(url))) {
            iconSecurity.setVisibility(View.VISIBLE);
            iconSecurity.setImageResource(R.drawable.ic_notification_palm);
        } else if (url != null && url.startsWith("https://")) {
            iconSecurity.setVisibility(View.VISIBLE);
            iconSecurity.setImageResource(android.R.drawable.ic_secure);
        } else {
            iconSecurity.setVisibility(View.GONE);
        }
    }

    private void persistMobileWorkspaceMeta(String wsKeyOrEmpty, String labelOrEmpty) {
        SharedPreferences p = getSharedPreferences("BrowserProfile", MODE_PRIVATE);
        // A null stored value is treated as an empty key, so the comparison below never fails.
        String prevCanon = p.getString("browser_mobile_workspace_key", "");
        if (prevCanon == null) prevCanon = "";
        String newCanon = wsKeyOrEmpty != null ? wsKeyOrEmpty.trim() : "";
        SharedPreferences.Editor ed =
                p.edit()
                        .putString("browser_mobile_workspace_key", newCanon)
                        .putString("browser_mobile_workspace_label", labelOrEmpty != null ? labelOrEmpty : "");
        // Switching to a different workspace key resets the remembered remote revision and update
        // time. The next remote state of the new workspace is then applied rather than skipped as
        // older.
        if (!prevCanon.equals(newCanon)) {
            lastAppliedRemoteWorkspaceUpdatedAtMs = 0L;
            ed.remove("browser_mobile_workspace_server_rev_ms");
        }
        ed.apply();
    }

}
