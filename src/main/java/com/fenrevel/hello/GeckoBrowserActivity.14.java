package com.fenrevel.hello;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoSession;

public class GeckoBrowserActivity extends AppCompatActivity implements BrowserSocketCoordinator.Listener {

    private AtlayoGeckoView geckoView;

    private FrameLayout tabsOverviewLayout;

    /** 撤销关闭标签页所需的状态：关闭前的 URL、在列表中的下标，以及自动补开的替代标签页。 */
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

    private String bookmarkSheetPendingUrl;
    private String bookmarkSheetPendingTitle;
    private boolean browserMenuSheetShowing;
    private boolean tabsWorkspaceSheetShowing;
    private boolean tabsCloseAllSheetShowing;
    private boolean tabsBookmarkAddSheetShowing;
    private TabsOverviewPane tabsOverviewPane = TabsOverviewPane.TABS;
    @Override
    public void onBackPressed() {
        if (tabsBookmarkAddSheetShowing) {
            hideBookmarkAddSheetAnimated(null);
            return;
        }
        if (browserMenuSheetShowing) {
            hideBrowserMenuAnimated(null);
            return;
        }
        if (tabsOverviewLayout != null && tabsOverviewLayout.getVisibility() == View.VISIBLE) {
            if (tabsWorkspaceSheetShowing) {
                hideTabsWorkspaceSheetAnimated(null);
                return;
            }
            if (tabsCloseAllSheetShowing) {
                hideTabsCloseAllSheetAnimated(null);
                return;
            }
            // Back from a folder's items returns to the folder list, not straight to the tabs
            // pane.
            if (tabsOverviewPane == TabsOverviewPane.BOOKMARKS_ITEMS) {
                switchTabsOverviewPane(TabsOverviewPane.BOOKMARKS_FOLDERS);
                return;
            }
            // Bookmark folders and history step back to the tabs pane. Only the tabs pane itself
            // closes the overview.
            if (tabsOverviewPane == TabsOverviewPane.BOOKMARKS_FOLDERS
                    || tabsOverviewPane == TabsOverviewPane.HISTORY) {
                resetTabsOverviewToTabsPane();
                return;
            }
            hideTabsOverview();
            return;
        }
        GeckoSession s = BrowserSessionManager.getInstance().getCurrentSession();
        // With no current session there is nothing to navigate back in, so the browser is closed
        // instead.
        if (s == null) {
            closeBrowserLeavingUnderlyingTask();
            return;
        }
        // On the keychain page, Back first unwinds the page's own state: it discards an edit, or
        // leaves the detail view. Only in the list state does it fall through to normal
        // navigation.
        if (AtlayoInternalPages.isAtlayoKeychainUrl(BrowserSessionManager.getInstance().getUrl(s))) {
            KeychainViewerBackUi backUi = keychainViewerBackUiOrDefault(s);
            switch (backUi) {
                case EDITING_IN_DETAIL:
                    // The script checks that the hook exists and swallows errors, so a page that
                    // hasn't defined the hook yet does nothing instead of throwing.
                    dispatchKeychainInlineJs(s,
                            "(function(){try{if(window.__atlayoKcDiscardEdit)window.__atlayoKcDiscardEdit();}catch(e){}})()");
                    return;
                case DETAIL_VIEW:
                    dispatchKeychainInlineJs(s,
                            "(function(){try{if(window.__atlayoKcExitDetail)window.__atlayoKcExitDetail();}catch(e){}})()");
                    return;
                case LIST:
                default:
                    break;
            }
        }
        delegateBrowserNormalBack(s);
    }

    private void applyTabsOverviewToolbarPosition() {
    }

    /**
     * Back moves BOOKMARKS_ITEMS to BOOKMARKS_FOLDERS, moves the other non-TABS panes to TABS, and
     * closes the overview from TABS.
     */
    private enum TabsOverviewPane {
        TABS,
        BOOKMARKS_FOLDERS,
        BOOKMARKS_ITEMS,
        HISTORY
    }

    private final class TabOverviewHistoryAdapter extends RecyclerView.Adapter<TabOverviewHistoryAdapter.Vh> {
        private JSONArray historyOverviewRows = new JSONArray();
        private final java.text.DateFormat dateFmt = DateFormat.getMediumDateFormat(GeckoBrowserActivity.this);
        private final java.text.DateFormat timeFmt = DateFormat.getTimeFormat(GeckoBrowserActivity.this);

        void setRows(JSONArray rows) {
            // A null array becomes an empty one, so getItemCount and binding never see null.
            this.historyOverviewRows = rows != null ? rows : new JSONArray();
            notifyDataSetChanged();
        }

        @Override
        public Vh onCreateViewHolder(ViewGroup parent, int viewType) {
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_tabs_overview_list_row, parent, false);
            return new Vh(v);
        }

        @Override
        public void onBindViewHolder(Vh holder, int position) {
            // Entries that are not JSON objects bind nothing.
            JSONObject o = historyOverviewRows.optJSONObject(position);
            if (o == null) {
                return;
            }
            String url = o.optString("url");
            String title = o.optString("title");
            if (title.isEmpty()) {
                title = url;
            }
            // A missing or non-positive timestamp gives no time label. The value is epoch
            // milliseconds, as Date(long) expects. The subtitle then reads "url · date time", or
            // just "url".
            long t = o.optLong("t", 0);
            String timeLabel = "";
            if (t > 0) {
                Date d = new Date(t);
                timeLabel = dateFmt.format(d) + " " + timeFmt.format(d);
            }
            holder.title.setText(title);
            holder.sub.setVisibility(View.VISIBLE);
            holder.sub.setText(url + (timeLabel.isEmpty() ? "" : " · " + timeLabel));
            final String finalUrl = url;
            holder.itemView.setOnClickListener(
                    v -> {
                        // An entry with no URL only closes the overview.
                        if (!finalUrl.isEmpty()) {
                            loadUrl(finalUrl);
                        }
                        hideTabsOverview();
                    });
        }

        @Override
        public int getItemCount() {
            return historyOverviewRows.length();
        }

        final class Vh extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView sub;

            Vh(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.tabs_overview_row_title);
                sub = itemView.findViewById(R.id.tabs_overview_row_sub);
            }
        }
    }

    private final class TabOverviewBookmarksFoldersAdapter
            extends RecyclerView.Adapter<TabOverviewBookmarksFoldersAdapter.Vh> {
        private final List<BrowserBookmarkStore.Folder> folders = new ArrayList<>();

        void setFolders(List<BrowserBookmarkStore.Folder> rows) {
            folders.clear();
            if (rows != null) {
                folders.addAll(rows);
            }
            notifyDataSetChanged();
        }

        @Override
        public Vh onCreateViewHolder(ViewGroup parent, int viewType) {
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_tabs_overview_list_row, parent, false);
            return new Vh(v);
        }

        @Override
        public void onBindViewHolder(Vh holder, int position) {
            BrowserBookmarkStore.Folder f = folders.get(position);
            // The folder with id "default" always shows the localized default name. Other folders
            // with an empty title show their id.
            String title =
                    "default".equals(f.id)
                            ? getString(R.string.browser_bookmarks_folder_default)
                            : (f.title.isEmpty() ? f.id : f.title);
            holder.title.setText(title);
            // The count is read from the store on every bind, so a refresh after adding a bookmark
            // shows the new number.
            int n = BrowserBookmarkStore.getInstance(GeckoBrowserActivity.this).listBookmarks(f.id).size();
            holder.sub.setVisibility(View.VISIBLE);
            holder.sub.setText(getString(R.string.browser_bookmarks_folder_count, n));
            holder.itemView.setOnClickListener(v -> openTabsOverviewBookmarkFolder(f.id));
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        final class Vh extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView sub;

            Vh(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.tabs_overview_row_title);
                sub = itemView.findViewById(R.id.tabs_overview_row_sub);
            }
        }
    }

    private final class TabOverviewBookmarksItemsAdapter
            extends RecyclerView.Adapter<TabOverviewBookmarksItemsAdapter.Vh> {
        private final List<BrowserBookmarkStore.Item> items = new ArrayList<>();

        void setItems(List<BrowserBookmarkStore.Item> rows) {
            items.clear();
            if (rows != null) {
                items.addAll(rows);
            }
            notifyDataSetChanged();
        }

        @Override
        public Vh onCreateViewHolder(ViewGroup parent, int viewType) {
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_tabs_overview_list_row, parent, false);
            return new Vh(v);
        }

        @Override
        public void onBindViewHolder(Vh holder, int position) {
            BrowserBookmarkStore.Item it = items.get(position);
            String t = it.title.isEmpty() ? it.url : it.title;
            holder.title.setText(t);
            holder.sub.setVisibility(View.VISIBLE);
            holder.sub.setText(it.url);
            holder.itemView.setOnClickListener(
                    v -> {
                        loadUrl(it.url);
                        hideTabsOverview();
                    });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        final class Vh extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView sub;

            Vh(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.tabs_overview_row_title);
                sub = itemView.findViewById(R.id.tabs_overview_row_sub);
            }
        }
    }

    private interface MobileWorkspaceSheetCallbacks {
        void onNewWorkspaceCard();

        void onWorkspacePicked(JSONObject workspace);
    }

    private interface MenuItemBuilder {
        void add(String label, Runnable action);
    }

    private enum KeychainViewerBackUi {
        LIST,
        DETAIL_VIEW,
        EDITING_IN_DETAIL
    }

    private final class BookmarkSheetFoldersAdapter extends RecyclerView.Adapter<BookmarkSheetFoldersAdapter.Vh> {
        private final List<BrowserBookmarkStore.Folder> folders = new ArrayList<>();

        void setFolders(List<BrowserBookmarkStore.Folder> list) {
            folders.clear();
            if (list != null) {
                folders.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public Vh onCreateViewHolder(ViewGroup parent, int viewType) {
            View v =
                    LayoutInflater.from(GeckoBrowserActivity.this)
                            .inflate(R.layout.item_bookmark_sheet_folder, parent, false);
            return new Vh(v);
        }

        @Override
        public void onBindViewHolder(Vh holder, int position) {
            BrowserBookmarkStore.Folder f = folders.get(position);
            String label =
                    "default".equals(f.id)
                            ? getString(R.string.browser_bookmarks_folder_default)
                            : (f.title.isEmpty() ? getString(R.string.browser_bookmarks_folder_default) : f.title);
            holder.title.setText(label);
            holder.itemView.setOnClickListener(
                    v -> {
                        // The pending URL and title are read when the row is tapped, not when it
                        // is bound, so rows stay valid when the pending page changes. A false
                        // result is reported as a non-web page.
                        boolean ok =
                                BrowserBookmarkStore.getInstance(GeckoBrowserActivity.this)
                                        .addBookmark(f.id, bookmarkSheetPendingUrl, bookmarkSheetPendingTitle);
                        if (ok) {
                            Toast.makeText(GeckoBrowserActivity.this, R.string.bookmark_added_toast, Toast.LENGTH_SHORT)
                                    .show();
                            // The cloud save and the overview refresh run only after a successful
                            // add.
                            scheduleBookmarksCloudSave();
                            refreshBookmarkOverviewAdaptersIfVisible();
                        } else {
                            Toast.makeText(
                                            GeckoBrowserActivity.this,
                                            R.string.bookmark_add_failed_non_web_page,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        final class Vh extends RecyclerView.ViewHolder {
            final TextView title;

            Vh(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.bookmark_sheet_folder_title);
            }
        }
    }

    private final class OmnibarSuggestionAdapter extends ArrayAdapter<BrowserHistoryStore.OmnibarSuggestion>
            implements Filterable {
        private final LayoutInflater layoutInflater;
        private Filter suggestionFilter;

        OmnibarSuggestionAdapter() {
            // The layout passed here is not used for rendering, because getView inflates rows
            // itself.
            super(GeckoBrowserActivity.this, R.layout.item_history_suggestion);
            this.layoutInflater = LayoutInflater.from(GeckoBrowserActivity.this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_history_suggestion, parent, false);
            }
            BrowserHistoryStore.OmnibarSuggestion row = getItem(position);
            TextView titleView = convertView.findViewById(R.id.suggestion_title);
            TextView urlView = convertView.findViewById(R.id.suggestion_url);
            // A null row or a layout missing either view leaves the recycled row's old text.
            if (row != null && titleView != null && urlView != null) {
                // Untitled suggestions show their URL as the title.
                titleView.setText(row.displayTitle.isEmpty() ? row.url : row.displayTitle);
                urlView.setText(row.url);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // One filter instance is created lazily and reused, so repeated getFilter calls share
            // it.
            if (suggestionFilter == null) {
                suggestionFilter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results = new FilterResults();
                        String q = constraint != null ? constraint.toString() : "";
                        List<BrowserHistoryStore.OmnibarSuggestion> matches =
                                BrowserHistoryStore.getInstance(GeckoBrowserActivity.this).suggestOmnibar(q, 12);
                        results.values = matches;
                        results.count = matches.size();
                        return results;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // The list is cleared before results are added, so null results leave no
                        // suggestions showing.
                        clear();
                        if (results.values != null) {
                            for (BrowserHistoryStore.OmnibarSuggestion row : (List<BrowserHistoryStore.OmnibarSuggestion>)
                                    results.values) {
                                add(row);
                            }
                        }
                        notifyDataSetChanged();
                    }
                };
            }
            return suggestionFilter;
        }
    }

    private class TabsAdapter extends RecyclerView.Adapter<TabsAdapter.TabViewHolder> {

        @Override
        public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_browser_tab, parent, false);
            return new TabViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TabViewHolder holder, int position) {
            // A recycled holder may come from a view that was mid-animation or left faded or
            // scaled. These values are reset before binding so the row shows at full size and
            // opacity.
            holder.itemView.animate().cancel();
            holder.itemView.setAlpha(1f);
            holder.itemView.setScaleX(1f);
            holder.itemView.setScaleY(1f);
            ViewCompat.setHasTransientState(holder.itemView, false);

            // The position indexes the live session list, and getItemCount reads the same list.
            // Any change to the sessions must be followed by an adapter notification, or this get
            // can go out of range.
            GeckoSession s = BrowserSessionManager.getInstance().getSessions().get(position);
            holder.title.setText(displayTabTitle(BrowserSessionManager.getInstance().getTitle(s)));
        
        // Load thumbnail preview
        Bitmap preview = BrowserSessionManager.getInstance().getTabPreview(s);
        // A recycled bitmap cannot be drawn, so it gets the same placeholder as a missing preview.
        if (preview != null && !preview.isRecycled()) {
            holder.preview.setBackgroundResource(R.color.browser_tab_preview_bg);
            holder.preview.setImageBitmap(preview);
        } else {
            holder.preview.setImageDrawable(null);
            holder.preview.setBackgroundResource(R.drawable.bg_fake_site_preview);
        }
            String pageUrl = BrowserSessionManager.getInstance().getUrl(s);
            TabFaviconLoader.load(GeckoBrowserActivity.this, holder.favicon, pageUrl);
            GeckoSession activeSession = BrowserSessionManager.getInstance().getCurrentSession();
            // When the manager reports no current session, the view's own session counts as active
            // for the selection ring.
            if (activeSession == null && geckoView != null) {
                activeSession = geckoView.getSession();
            }
            android.graphics.drawable.Drawable selectedRing =
                    ContextCompat.getDrawable(GeckoBrowserActivity.this, R.drawable.bg_tab_overview_selected_ring_preview);
            if (s == activeSession && selectedRing != null) {
                // The drawable is mutated so changes to this ring don't affect other drawables
                // loaded from the same resource.
                android.graphics.drawable.Drawable ring = selectedRing.mutate();
                holder.tabPreviewContainer.setForeground(ring);
            } else {
                holder.tabPreviewContainer.setForeground(null);
            }
            // Tapping a tab switches to it before closing the overview.
            holder.itemView.setOnClickListener(v -> {
                switchTab(s);
                hideTabsOverview();
            });
            holder.btnClose.setOnClickListener(v -> closeTabViaUser(s, true));
        }

        @Override
        public int getItemCount() {
            return BrowserSessionManager.getInstance().getSessions().size();
        }

        class TabViewHolder extends RecyclerView.ViewHolder {
            ImageView favicon;
            TextView title;
            ImageView preview;
            View tabPreviewContainer;
            ImageButton btnClose;

            public TabViewHolder(View itemView) {
                super(itemView);
                tabPreviewContainer = itemView.findViewById(R.id.tab_preview_container);
                favicon = itemView.findViewById(R.id.tab_favicon);
                title = itemView.findViewById(R.id.tab_title);
                preview = itemView.findViewById(R.id.tab_preview);
                btnClose = itemView.findViewById(R.id.btn_close_tab);
            }
        }
    }

}
