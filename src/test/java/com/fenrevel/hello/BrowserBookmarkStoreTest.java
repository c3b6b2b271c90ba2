/*
 * Tests for BrowserBookmarkStore, run under Robolectric. They cover folder creation and the folder
 * limit, how bookmark URLs and titles are cleaned, what happens with an unknown folder id or a
 * non-web scheme, the per-folder limit that keeps the newest items, and the rule that a remote
 * snapshot replaces local data only when its epoch is strictly later. Before each test, setUp
 * nulls the singleton through reflection so getInstance builds a new store on this test's
 * application.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserBookmarkStoreTest {
    private BrowserBookmarkStore store;

    @Before
    public void setUp() throws Exception {
        // The singleton keeps the previous test's prefs and has no clear(); drop it.
        Field f = BrowserBookmarkStore.class.getDeclaredField("sInstance");
        // The field is private, so it must be made accessible before it can be set; f.set(null, …)
        // works because the field is static.
        f.setAccessible(true);
        f.set(null, null);
        // With sInstance now null, this call builds a new store instead of returning the one from
        // the previous test.
        store = BrowserBookmarkStore.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void foldersAddListAndCap() {
        // A new store already holds one folder, the default one, before anything is added.
        List<BrowserBookmarkStore.Folder> folders = store.listFolders();
        assertEquals(1, folders.size());
        assertEquals(BrowserBookmarkStore.FOLDER_ID_DEFAULT, folders.get(0).id);
        // A title that is only whitespace returns null and adds no folder, as the count of 2 below
        // confirms.
        assertNull(store.addFolder("   "));

        // The title is trimmed to "Work". The id is "f_" followed by 12 lowercase hex digits.
        String id = store.addFolder("  Work  ");
        assertTrue(id, id.matches("f_[0-9a-f]{12}"));
        folders = store.listFolders();
        assertEquals(2, folders.size());
        // New folders are added after the default folder, so the default stays at index 0.
        assertEquals(id, folders.get(1).id);
        assertEquals("Work", folders.get(1).title);

        assertTrue(store.addBookmark(id, "https://Work.com/a#x", " W "));
        // An unknown folder id is not rejected. The bookmark goes into the default folder, as the
        // last assertion of this block shows.
        assertTrue(store.addBookmark("no-such-folder", "https://d.com/", "D"));
        // A non-http(s) scheme returns false and stores nothing, so the Work folder still holds
        // exactly 1 item.
        assertFalse(store.addBookmark(id, "ftp://x.com/", "X"));
        assertEquals("https://work.com/a", store.listBookmarks(id).get(0).url);
        assertEquals("W", store.listBookmarks(id).get(0).title);
        assertEquals(1, store.listBookmarks(id).size());
        assertEquals("https://d.com/", store.listBookmarks(BrowserBookmarkStore.FOLDER_ID_DEFAULT).get(0).url);

        // Work plus F2 to F80 makes 80 user folders. With the default folder that is 81, and the
        // next addFolder returns null.
        for (int i = 2; i <= 80; i++) assertNotNull(store.addFolder("F" + i));
        assertNull(store.addFolder("one too many"));
        assertEquals(81, store.listFolders().size());
    }

    @Test
    public void perFolderCapKeepsNewestAndMovesReaddedToTop() throws Exception {
        JSONArray items = new JSONArray();
        // Builds 600 items with t = 1000 - i, so s0 is the newest (t 1000) and s599 the oldest (t
        // 401), listed newest first.
        for (int i = 0; i < 600; i++) items.put(new JSONObject().put("url", "https://s" + i + ".com/").put("t", 1000 - i));
        JSONObject root = new JSONObject().put("folders", new JSONArray()
                .put(new JSONObject().put("id", "default").put("items", items)));
        // On a new store, remote epoch 1 is accepted, which fills the default folder up to the
        // 600-item limit.
        assertTrue(store.mergeFromRemoteIfNewer(root, 1L));
        assertEquals(600, store.listBookmarks("default").size());

        // The folder is full, so the new bookmark goes in at index 0 and s599, the oldest, is
        // dropped. The count stays at 600.
        assertTrue(store.addBookmark("default", "https://new.com/", "N"));
        List<BrowserBookmarkStore.Item> list = store.listBookmarks("default");
        assertEquals(600, list.size());
        assertEquals("https://new.com/", list.get(0).url);
        assertEquals("https://s598.com/", list.get(599).url); // oldest dropped

        // s300 is already stored, so adding it again moves it to the top instead of adding a copy.
        // The size stays 600 and s598 is still last.
        assertTrue(store.addBookmark("default", "https://s300.com/", "again"));
        list = store.listBookmarks("default");
        assertEquals(600, list.size());
        assertEquals("https://s300.com/", list.get(0).url);
        assertEquals("https://s598.com/", list.get(599).url);
    }

    @Test
    public void remoteMergeAppliesOnlyWhenStrictlyNewer() throws Exception {
        // Changing a folder locally advances the cloud epoch to a positive value, which the merges
        // below compare against.
        store.addFolder("Local");
        long local = store.getCloudEpochMs();
        assertTrue(local > 0);
        // The remote payload has one valid folder holding an https item and an ftp item, plus a
        // second folder whose id "bad id!" contains a space and a "!".
        JSONObject remote = new JSONObject().put("folders", new JSONArray()
                .put(new JSONObject().put("id", "f_remote").put("title", "Remote").put("items", new JSONArray()
                        .put(new JSONObject().put("url", "HTTPS://R.com").put("title", "r"))
                        .put(new JSONObject().put("url", "ftp://bad/"))))
                .put(new JSONObject().put("id", "bad id!").put("title", "Bad")));

        // An equal epoch is rejected, and so is an older one. The local "Local" folder and the
        // epoch stay unchanged.
        assertFalse(store.mergeFromRemoteIfNewer(remote, local));
        assertFalse(store.mergeFromRemoteIfNewer(remote, local - 1));
        assertEquals("Local", store.listFolders().get(1).title);
        assertEquals(local, store.getCloudEpochMs());

        // A strictly later epoch is applied and adopted: "Local" is gone, the default folder is
        // kept at index 0, and the folder with the invalid id is skipped, leaving 2 folders.
        assertTrue(store.mergeFromRemoteIfNewer(remote, local + 1));
        assertEquals(local + 1, store.getCloudEpochMs());
        List<BrowserBookmarkStore.Folder> folders = store.listFolders();
        assertEquals(2, folders.size());
        assertEquals("default", folders.get(0).id);
        assertEquals("Remote", folders.get(1).title);
        List<BrowserBookmarkStore.Item> items = store.listBookmarks("f_remote");
        assertEquals(1, items.size());
        // The ftp item was dropped. The https URL had its scheme and host lowercased and gained a
        // "/" path.
        assertEquals("https://r.com/", items.get(0).url);
    }
}
