/*
 * Starts the browser activity through AppRunner with the app.component property set, then checks
 * its tabs through the BrowserSessionManager singleton. Before each test the session manager and
 * history store singletons are cleared, so tabs and history from an earlier run are gone. After
 * each test the runner is ended and the property removed. One test types an address into the
 * omnibar and follows it into the tab's URL and the history store. The other has a page ask for a
 * new window and checks that it becomes a new tab.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;

/** The browser started as the README starts it (AppRunner with app.component). */
@RunWith(RobolectricTestRunner.class)
public class BrowserStartTest {
    private Activity browser;
    /**
     * Read on every use rather than cached, because each test replaces the singleton in start().
     */
    private static BrowserSessionManager tabs() { return BrowserSessionManager.getInstance(); }

    /**
     * Sets a private static field to null through reflection, so the next getInstance call builds
     * a fresh object.
     */
    private static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void start() throws Exception {
        // Singletons would keep the tabs and history of an earlier test.
        reset(BrowserSessionManager.class, "instance");
        reset(BrowserHistoryStore.class, "sInstance");
        // Must be set before AppRunner.start so the start picks up the browser component.
        System.setProperty("app.component", "GeckoBrowserActivity");
        browser = AppRunner.start();
    }

    @After
    public void clearProperty() {
        // The runner is ended before the property is cleared, while the component it started is
        // still configured.
        AppRunner.end();
        System.clearProperty("app.component");
    }

    @Test
    public void showsOneTabAndLoadsATypedAddressIntoIt() throws Exception {
        assertEquals(1, tabs().getSessions().size());
        assertEquals("1", ((TextView) browser.findViewById(R.id.btn_tabs)).getText().toString());
        GeckoSession tab = tabs().getCurrentSession();

        EditText omnibar = browser.findViewById(R.id.url_edit_text);
        omnibar.setText("example.org");
        // The GO action submits the text; idling the main looper then runs the load work it
        // posted.
        omnibar.onEditorAction(EditorInfo.IME_ACTION_GO);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, tabs().getSessions().size());
        // The address loads into the existing tab instead of opening a new one.
        assertSame(tab, tabs().getCurrentSession());
        assertEquals("https://example.org", tabs().getUrl(tab));
        assertEquals("https://example.org/",
                BrowserHistoryStore.getInstance(browser).getRowsRecentFirst().getJSONObject(0).getString("url"));
    }

    @Test
    public void aPagesNewWindowIsAnUnopenedSessionInANewTab() {
        GeckoSession tab = tabs().getCurrentSession();
        GeckoSession[] popup = new GeckoSession[1];
        // onNewSession's result is consumed through accept; the array holds the delivered session
        // so the lambda can write to it.
        tab.getNavigationDelegate().onNewSession(tab, "https://popup.example/").accept(s -> popup[0] = s);
        shadowOf(Looper.getMainLooper()).idle();
        // Gecko opens the session itself and refuses one that is already open.
        assertFalse(popup[0].isOpen());
        // The popup session was added to the session list beside the original tab, making two.
        assertEquals(2, tabs().getSessions().size());
        assertTrue(tabs().getSessions().contains(popup[0]));
    }
}
