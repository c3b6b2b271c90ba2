// Stand-in for cordova-android's SystemWebView with a Cordova member that no published build has:
// the static setSuppressTextSelectionActionMode(boolean), which the app calls. It takes the place
// of the class in the cordova-android 10.1.1 AAR (the build deletes the AAR's class files of this
// name) and keeps what Cordova's engine uses of it, done the plain way.
package org.apache.cordova.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;

public class SystemWebView extends WebView implements CordovaWebViewEngine.EngineView {
    /** While set, no text-selection action mode (copy/paste toolbar) is started. */
    private static boolean suppressTextSelectionActionMode = false;

    private SystemWebViewClient viewClient;
    SystemWebChromeClient chromeClient;
    private SystemWebViewEngine parentEngine;

    public SystemWebView(Context context) {
        this(context, null);
    }

    public SystemWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setSuppressTextSelectionActionMode(boolean suppress) {
        suppressTextSelectionActionMode = suppress;
    }

    void init(SystemWebViewEngine parentEngine, CordovaInterface cordova) {
        this.parentEngine = parentEngine;
        if (viewClient == null) {
            setWebViewClient(new SystemWebViewClient(parentEngine));
        }
        if (chromeClient == null) {
            setWebChromeClient(new SystemWebChromeClient(parentEngine));
        }
    }

    @Override
    public CordovaWebView getCordovaWebView() {
        return parentEngine != null ? parentEngine.getCordovaWebView() : null;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        viewClient = (SystemWebViewClient) client;
        super.setWebViewClient(client);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        chromeClient = (SystemWebChromeClient) client;
        super.setWebChromeClient(client);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Boolean ret = parentEngine.client.onDispatchKeyEvent(event);
        if (ret != null) {
            return ret;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        if (suppressTextSelectionActionMode) {
            return null;
        }
        return super.startActionMode(callback);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if (suppressTextSelectionActionMode) {
            return null;
        }
        return super.startActionMode(callback, type);
    }
}
