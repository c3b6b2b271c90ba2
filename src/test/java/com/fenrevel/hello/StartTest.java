/*
 * Starts the app as a user would, through AppRunner, and checks what the page depends on: the
 * start URL the WebView loads, the JavaScript interfaces added to it, and the Cordova plugins
 * registered with its plugin manager. One plugin call closes the test, to show the bridge answers.
 */
package com.fenrevel.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The app started as the README's start command starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Finishes the started app after each test, so that the next test can start it again.
     */
    @After
    public void end() {
        AppRunner.end();
    }

    @Test
    public void mainActivityLoadsTheStartPageWithItsBridgesAndPlugins() throws Exception {
        Activity activity = AppRunner.start();
        assertTrue(activity instanceof MainActivity);
        SystemWebView webView = (SystemWebView) ((MainActivity) activity).getMainWebView();
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://localhost/index.html", shadow.getLastLoadedUrl());
        for (String bridge : new String[] {"MainActivity", "NotificationInterface", "DataSyncBridge",
                "MobileFileBridge", "AtlayoInterface", "AndroidInterface", "ImageViewerInterface"}) {
            assertNotNull(bridge, shadow.getJavascriptInterface(bridge));
        }

        PluginManager plugins = webView.getCordovaWebView().getPluginManager();
        for (String name : new String[] {"FCMPlugin", "AtlayoNfcPlugin", "BrowserShortcutPlugin",
                "SecondaryActivityLauncher", "InAppBrowser"}) {
            assertNotNull(name, plugins.getPlugin(name));
        }
        CordovaPlugin fcm = plugins.getPlugin("FCMPlugin");
        PluginResult[] answer = new PluginResult[1];
        // The CallbackContext overrides sendPluginResult, which keeps the answer in the array
        // instead of sending it to the page; the check below relies on the ready action answering
        // before execute returns.
        fcm.execute("ready", new JSONArray(), new CallbackContext("FCMPlugin0", webView.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer[0] = result;
            }
        });
        assertEquals(PluginResult.Status.OK.ordinal(), answer[0].getStatus());
        assertEquals("FCMPlugin ready", answer[0].getStrMessage());
    }
}
