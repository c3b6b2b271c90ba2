package com.fenrevel.hello;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.mozilla.geckoview.GeckoSession;

public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {

    private TabsAdapter tabsAdapter;
    private FrameLayout tabsOverviewLayout;
    private TextView tabsOverviewTitle;
    private ImageButton tabsOverviewCloseAllGroup;
    private TextView workspaceSwitcher;
    private FrameLayout tabsCloseAllOverlay;
    private ScrollView tabsCloseAllSheetScroll;
    private View tabsCloseAllScrim;
    /**
     * True from the start of the show until the end action of the hide, or until an immediate
     * hide.
     */
    private boolean tabsCloseAllSheetShowing;
    private FrameLayout tabsBookmarkAddOverlay;
    private ScrollView tabsBookmarkAddSheetScroll;
    private FrameLayout tabsBookmarkAddSheetHost;
    private View tabsBookmarkAddScrim;
    private boolean tabsBookmarkAddSheetShowing;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** After bookmark/folder changes: debounced upload of the bookmark snapshot to the cloud. */
    private final Runnable bookmarksCloudFlushRunnable = this::flushBookmarksCloudSnapshot;

    /**
     * Target of the add-bookmark sheet, set on each show and cleared when the hide animation
     * completes.
     */
    private String bookmarkSheetPendingUrl;
    private String bookmarkSheetPendingTitle;
    private boolean bookmarkAddSheetViewsBound;
    private RecyclerView bookmarkSheetFolderRecycler;
    private EditText bookmarkSheetFolderNameInput;
    private View bookmarkSheetNewFolderRow;
    private BookmarkSheetFoldersAdapter bookmarkSheetFoldersAdapter;
    private TabOverviewBookmarksItemsAdapter tabOverviewBookmarkItemsAdapter;
    private TabOverviewBookmarksFoldersAdapter tabOverviewFoldersAdapter;
    private String tabsOverviewBookmarkFolderId;

    /**
     * Which list the tabs overview shows. Only TABS shows the workspace switcher and "Close all".
     */
    private enum TabsOverviewPane {
        TABS,
        BOOKMARKS_FOLDERS,
        BOOKMARKS_ITEMS,
        HISTORY
    }

    private TabsOverviewPane tabsOverviewPane = TabsOverviewPane.TABS;

    /** Only show Workspace + "Close all" on the tabs list when signed in; other panes hide them. */
    private void applyTabsOverviewToolbarChrome() {
        // An empty sub is treated as a guest session.
        boolean guest = BrowserSocketCoordinator.get(this).getSub().isEmpty();
        boolean onTabsPane = tabsOverviewPane == TabsOverviewPane.TABS;
        boolean showTabsWorkspace = onTabsPane && !guest;
        boolean showCloseAll = onTabsPane && !guest;
        if (workspaceSwitcher != null) {
            workspaceSwitcher.setVisibility(showTabsWorkspace ? View.VISIBLE : View.GONE);
        }
        if (tabsOverviewCloseAllGroup != null) {
            tabsOverviewCloseAllGroup.setVisibility(showCloseAll ? View.VISIBLE : View.GONE);
        }
        if (tabsOverviewTitle != null) {
            // The title is shown on every pane except the tabs list.
            tabsOverviewTitle.setVisibility(onTabsPane ? View.GONE : View.VISIBLE);
        }
    }

    private void scheduleBookmarksCloudSave() {
        // Guests (empty sub) and a finishing activity never schedule a cloud save.
        if (BrowserSocketCoordinator.get(this).getSub().isEmpty() || isFinishing()) {
            return;
        }
        // Debounce: dropping the pending flush before posting again restarts the 900 ms wait. For
        // example, three edits 300 ms apart produce one upload, 900 ms after the last edit.
        mainHandler.removeCallbacks(bookmarksCloudFlushRunnable);
        mainHandler.postDelayed(bookmarksCloudFlushRunnable, 900L);
    }

    private void flushBookmarksCloudSnapshot() {
        // Checked again at flush time because the user may sign out, or the activity may start
        // finishing, during the 900 ms delay.
        if (BrowserSocketCoordinator.get(this).getSub().isEmpty() || isFinishing()) {
            return;
        }
        BrowserBookmarkStore b = BrowserBookmarkStore.getInstance(this);
        BrowserSocketCoordinator.get(this)
            .emitSaveBrowserBookmarks(b.exportRootJson(), b.getCloudEpochMs());
    }

    private void showTabsCloseAllSheet() {
        if (tabsCloseAllOverlay == null || tabsCloseAllSheetScroll == null || tabsCloseAllScrim == null) {
            return;
        }
        tabsCloseAllOverlay.setVisibility(View.VISIBLE);
        tabsCloseAllSheetShowing = true;
        // Cancelling also drops the end action of a hide still running, so that hide cannot later
        // set the overlay GONE under the sheet that is now opening.
        tabsCloseAllSheetScroll.animate().cancel();
        tabsCloseAllScrim.animate().cancel();
        // Deferred with post() so the height is read after the overlay turns VISIBLE and gets laid
        // out. A view that has never been laid out reports 0, and then the 800px fallback is used
        // instead.
        tabsCloseAllSheetScroll.post(() -> {
            float h = tabsCloseAllSheetScroll.getHeight();
            tabsCloseAllSheetScroll.setTranslationY(h > 0f ? h : 800f);
            tabsCloseAllScrim.setAlpha(0f);
            tabsCloseAllSheetScroll.animate()
                    .translationY(0f)
                    .setDuration(260)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            tabsCloseAllScrim.animate().alpha(1f).setDuration(260).start();
        });
    }

    private void hideTabsCloseAllSheetAnimated(Runnable onComplete) {
        if (tabsCloseAllOverlay == null || tabsCloseAllSheetScroll == null || tabsCloseAllScrim == null) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        // When the sheet is not showing, onComplete still runs, synchronously. Callers can rely on
        // it firing exactly once in every path.
        if (!tabsCloseAllSheetShowing) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        tabsCloseAllSheetScroll.animate().cancel();
        tabsCloseAllScrim.animate().cancel();
        float h = tabsCloseAllSheetScroll.getHeight();
        float endY = h > 0f ? h : 800f;
        tabsCloseAllSheetScroll.animate()
                .translationY(endY)
                .setDuration(240)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    tabsCloseAllOverlay.setVisibility(View.GONE);
                    tabsCloseAllSheetShowing = false;
                    tabsCloseAllSheetScroll.setTranslationY(0f);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                })
                .start();
        tabsCloseAllScrim.animate().alpha(0f).setDuration(240).start();
    }

    /**
     * Unlike the animated hide, this takes effect at once and has no completion callback. Any
     * running animation is cancelled, so its end action never runs.
     */
    private void hideTabsCloseAllSheetImmediate() {
        if (tabsCloseAllOverlay != null) {
            tabsCloseAllOverlay.setVisibility(View.GONE);
        }
        tabsCloseAllSheetShowing = false;
        if (tabsCloseAllSheetScroll != null) {
            tabsCloseAllSheetScroll.animate().cancel();
            tabsCloseAllSheetScroll.setTranslationY(0f);
        }
        if (tabsCloseAllScrim != null) {
            tabsCloseAllScrim.animate().cancel();
            tabsCloseAllScrim.setAlpha(0f);
        }
    }

    /**
     * Order matters: a new homepage tab is created right after closing all tabs, so the workspace
     * is never left empty when the adapter, the badge and the cloud save read it.
     */
    private void performCloseAllTabsInCurrentWorkspace() {
        dismissTabClosedUndoBar();
        closeAllTabsSilentlyForWorkspaceSwitch();
        createNewTab(getBrowserHomepage());
        if (tabsAdapter != null) {
            tabsAdapter.notifyDataSetChanged();
        }
        updateTabCountBadge();
        // The save runs after the new tab exists, so the uploaded workspace holds that tab.
        flushMobileWorkspaceCloudSave();
        hideTabsCloseAllSheetAnimated(null);
    }

    private void bindBookmarkAddSheetViews(View root) {
        // The sheet layout is inflated into its host only once, so views are looked up and
        // listeners attached only on the first bind.
        if (bookmarkAddSheetViewsBound) {
            return;
        }
        bookmarkAddSheetViewsBound = true;
        bookmarkSheetFolderRecycler = root.findViewById(R.id.bookmark_sheet_folder_list);
        bookmarkSheetNewFolderRow = root.findViewById(R.id.bookmark_sheet_new_folder_row);
        bookmarkSheetFolderNameInput = root.findViewById(R.id.bookmark_sheet_folder_name_input);
        ImageButton plusBtn = root.findViewById(R.id.bookmark_sheet_btn_plus);
        ImageButton confirmBtn = root.findViewById(R.id.bookmark_sheet_folder_confirm);
        ImageButton cancelBtn = root.findViewById(R.id.bookmark_sheet_folder_cancel);
        TextView removeBtn = root.findViewById(R.id.bookmark_sheet_btn_remove);
        TextView doneBtn = root.findViewById(R.id.bookmark_sheet_btn_done);
        if (bookmarkSheetFolderRecycler != null) {
            bookmarkSheetFolderRecycler.setLayoutManager(new LinearLayoutManager(this));
            bookmarkSheetFoldersAdapter = new BookmarkSheetFoldersAdapter();
            bookmarkSheetFolderRecycler.setAdapter(bookmarkSheetFoldersAdapter);
        }
        if (plusBtn != null) {
            plusBtn.setOnClickListener(v -> {
                if (bookmarkSheetNewFolderRow == null) {
                    return;
                }
                // The plus button toggles the new-folder row. The keyboard is requested only when
                // the row is being shown.
                boolean show = bookmarkSheetNewFolderRow.getVisibility() != View.VISIBLE;
                bookmarkSheetNewFolderRow.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show && bookmarkSheetFolderNameInput != null) {
                    bookmarkSheetFolderNameInput.requestFocus();
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(bookmarkSheetFolderNameInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }
        if (confirmBtn != null) {
            confirmBtn.setOnClickListener(v -> confirmCreateBookmarkFolderFromSheet());
        }
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(v -> {
                hideKeyboard();
                if (bookmarkSheetFolderNameInput != null) {
                    bookmarkSheetFolderNameInput.setText("");
                }
                if (bookmarkSheetNewFolderRow != null) {
                    bookmarkSheetNewFolderRow.setVisibility(View.GONE);
                }
            });
        }
        if (removeBtn != null) {
            removeBtn.setOnClickListener(v -> removeBookmarkForPendingUrlFromSheet());
        }
        if (doneBtn != null) {
            doneBtn.setOnClickListener(v -> hideBookmarkAddSheetAnimated(null));
        }
    }

    private void confirmCreateBookmarkFolderFromSheet() {
        if (bookmarkSheetFolderNameInput == null) {
            return;
        }
        String raw = bookmarkSheetFolderNameInput.getText().toString();
        BrowserBookmarkStore b = BrowserBookmarkStore.getInstance(this);
        // A null id means the store refused the name; the toast reports it as an empty folder
        // name. In both cases the row is hidden and the input is cleared.
        String id = b.addFolder(raw);
        hideKeyboard();
        bookmarkSheetFolderNameInput.setText("");
        if (bookmarkSheetNewFolderRow != null) {
            bookmarkSheetNewFolderRow.setVisibility(View.GONE);
        }
        if (id != null) {
            scheduleBookmarksCloudSave();
            refreshBookmarkSheetFolderList();
            refreshBookmarkOverviewAdaptersIfVisible();
        } else {
            Toast.makeText(this, R.string.browser_bookmark_sheet_folder_empty, Toast.LENGTH_SHORT).show();
        }
    }

    private void removeBookmarkForPendingUrlFromSheet() {
        // With no pending URL there is nothing to remove, so the sheet just closes.
        if (bookmarkSheetPendingUrl == null) {
            hideBookmarkAddSheetAnimated(null);
            return;
        }
        BrowserBookmarkStore b = BrowserBookmarkStore.getInstance(this);
        // The save is scheduled and the lists refreshed even when nothing was removed. The toast
        // is the only signal of a failed remove.
        boolean removed = b.removeBookmarksForUrl(bookmarkSheetPendingUrl);
        scheduleBookmarksCloudSave();
        refreshBookmarkOverviewAdaptersIfVisible();
        Toast.makeText(
                        this,
                        removed ? R.string.browser_bookmark_removed : R.string.bookmark_add_failed_non_web_page,
                        Toast.LENGTH_SHORT)
                .show();
        hideBookmarkAddSheetAnimated(null);
    }

    private void refreshBookmarkSheetFolderList() {
        if (bookmarkSheetFoldersAdapter != null) {
            bookmarkSheetFoldersAdapter.setFolders(BrowserBookmarkStore.getInstance(this).listFolders());
        }
    }

    /**
     * Keeps tab-overview bookmark folder / item lists in sync with {@link BrowserBookmarkStore} after
     * the add-bookmark sheet changes folders or bookmarks.
     */
    private void refreshBookmarkOverviewAdaptersIfVisible() {
        // Only a visible overview is refreshed. Hidden panes are expected to reload their lists
        // when they are shown.
        if (tabsOverviewLayout == null || tabsOverviewLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        if (tabsOverviewPane == TabsOverviewPane.BOOKMARKS_FOLDERS && tabOverviewFoldersAdapter != null) {
            tabOverviewFoldersAdapter.setFolders(BrowserBookmarkStore.getInstance(this).listFolders());
            return;
        }
        if (tabsOverviewPane == TabsOverviewPane.BOOKMARKS_ITEMS && tabOverviewBookmarkItemsAdapter != null) {
            // A null folder id means the "default" folder.
            String folder =
                    tabsOverviewBookmarkFolderId != null ? tabsOverviewBookmarkFolderId : "default";
            tabOverviewBookmarkItemsAdapter.setItems(
                    BrowserBookmarkStore.getInstance(this).listBookmarks(folder));
        }
    }

    /**
     * @param pendingTitle title for the bookmark; when {@code pendingUrl} is null or empty, both URL and
     *     title are taken from the current session via {@link BrowserSessionManager}.
     */
    private void showBookmarkAddBottomSheet(String pendingUrl, String pendingTitle) {
        hideKeyboard();
        if (tabsBookmarkAddOverlay == null
                || tabsBookmarkAddSheetScroll == null
                || tabsBookmarkAddSheetHost == null
                || tabsBookmarkAddScrim == null) {
            return;
        }
        GeckoSession current = BrowserSessionManager.getInstance().getCurrentSession();
        // A null title becomes an empty string.
        final String titleArg = pendingTitle != null ? pendingTitle : "";
        String u = pendingUrl;
        String t = titleArg;
        // Only when no URL is passed and a session exists do both URL and title come from the
        // current session; any passed title is then ignored. With no session, the URL stays null
        // or empty.
        if ((u == null || u.isEmpty()) && current != null) {
            u = BrowserSessionManager.getInstance().getUrl(current);
            t = BrowserSessionManager.getInstance().getTitle(current);
        }
        bookmarkSheetPendingUrl = u;
        bookmarkSheetPendingTitle = t;
        // Inflate on the first show only; later shows reuse the existing sheet views.
        if (tabsBookmarkAddSheetHost.getChildCount() == 0) {
            LayoutInflater.from(this).inflate(R.layout.sheet_browser_bookmark_add, tabsBookmarkAddSheetHost, true);
            bindBookmarkAddSheetViews(tabsBookmarkAddSheetHost.getChildAt(0));
        }
        // Each show starts with the new-folder row hidden and an empty name field, whatever state
        // the last use left them in.
        if (bookmarkSheetNewFolderRow != null) {
            bookmarkSheetNewFolderRow.setVisibility(View.GONE);
        }
        if (bookmarkSheetFolderNameInput != null) {
            bookmarkSheetFolderNameInput.setText("");
        }
        refreshBookmarkSheetFolderList();
        tabsBookmarkAddOverlay.setVisibility(View.VISIBLE);
        tabsBookmarkAddSheetShowing = true;
        tabsBookmarkAddSheetScroll.animate().cancel();
        tabsBookmarkAddScrim.animate().cancel();
        tabsBookmarkAddSheetScroll.post(() -> {
            float h = tabsBookmarkAddSheetScroll.getHeight();
            tabsBookmarkAddSheetScroll.setTranslationY(h > 0f ? h : 800f);
            tabsBookmarkAddScrim.setAlpha(0f);
            tabsBookmarkAddSheetScroll.animate()
                    .translationY(0f)
                    .setDuration(260)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            tabsBookmarkAddScrim.animate().alpha(1f).setDuration(260).start();
        });
    }

    private void hideBookmarkAddSheetAnimated(Runnable onComplete) {
        if (tabsBookmarkAddOverlay == null
                || tabsBookmarkAddSheetScroll == null
                || tabsBookmarkAddScrim == null) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        if (!tabsBookmarkAddSheetShowing) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        // The keyboard is hidden before the slide-out so it does not stay over the closing sheet.
        hideKeyboard();
        tabsBookmarkAddSheetScroll.animate().cancel();
        tabsBookmarkAddScrim.animate().cancel();
        float h = tabsBookmarkAddSheetScroll.getHeight();
        float endY = h > 0f ? h : 800f;
        tabsBookmarkAddSheetScroll
                .animate()
                .translationY(endY)
                .setDuration(240)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    tabsBookmarkAddOverlay.setVisibility(View.GONE);
                    tabsBookmarkAddSheetShowing = false;
                    tabsBookmarkAddSheetScroll.setTranslationY(0f);
                    // The pending target is cleared only after the slide ends, so the sheet's
                    // buttons still see it while the sheet is closing.
                    bookmarkSheetPendingUrl = null;
                    bookmarkSheetPendingTitle = null;
                    if (onComplete != null) {
                        onComplete.run();
                    }
                })
                .start();
        tabsBookmarkAddScrim.animate().alpha(0f).setDuration(240).start();
    }
}
