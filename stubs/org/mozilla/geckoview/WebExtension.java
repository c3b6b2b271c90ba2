// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// A WebExtension here is an id plus message routing. No extension script runs; the extension
// side of messaging is the stand-in-only methods connectNative / sendNativeMessage below and
// Port's *FromExtension methods, so a test or fake can play the content script.
package org.mozilla.geckoview;

import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class WebExtension {
    private static final String TAG = "GeckoViewStandIn";

    public final String id;
    public final String location;
    public final boolean isBuiltIn;

    private final Map<String, MessageDelegate> messageDelegates = new HashMap<>();

    WebExtension(String location, String id, boolean isBuiltIn) {
        this.location = location;
        this.id = id;
        this.isBuiltIn = isBuiltIn;
    }

    /** Delegate for messages from the extension's own (background) pages, per native app name. */
    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        synchronized (messageDelegates) {
            if (delegate == null) {
                messageDelegates.remove(nativeApp);
            } else {
                messageDelegates.put(nativeApp, delegate);
            }
        }
    }

    MessageDelegate getMessageDelegate(String nativeApp) {
        synchronized (messageDelegates) {
            return messageDelegates.get(nativeApp);
        }
    }

    @Override
    public String toString() {
        return "WebExtension{" + id + "}";
    }

    // ---- app-side interfaces ----

    /** Receives connections and one-off messages from the extension. */
    public interface MessageDelegate {
        /** The extension opened a port with runtime.connectNative. */
        default void onConnect(Port port) {}

        /** The extension sent a message with runtime.sendNativeMessage; the result is the reply. */
        default GeckoResult<Object> onMessage(String nativeApp, Object message, MessageSender sender) {
            return null;
        }
    }

    /** Receives what arrives on one port. */
    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {}

        default void onDisconnect(Port port) {}
    }

    /** Who sent a message: the extension, the session, the frame's URL and the kind of script. */
    public static class MessageSender {
        public static final int ENV_TYPE_UNKNOWN = 0;
        public static final int ENV_TYPE_EXTENSION = 1;
        public static final int ENV_TYPE_CONTENT_SCRIPT = 2;

        public final WebExtension webExtension;
        /** The session of a content script; null for extension pages. */
        public final GeckoSession session;
        public final String url;
        public final int environmentType;
        private final boolean isTopLevel;

        /** Stand-in only (the engine makes these): lets the extension side describe itself. */
        public MessageSender(WebExtension webExtension, GeckoSession session, String url,
                             int environmentType, boolean isTopLevel) {
            this.webExtension = webExtension;
            this.session = session;
            this.url = url;
            this.environmentType = environmentType;
            this.isTopLevel = isTopLevel;
        }

        public boolean isTopLevel() {
            return isTopLevel;
        }
    }

    /**
     * A two-way channel. The app uses postMessage / setDelegate / disconnect; the extension side
     * (stand-in only) uses postMessageFromExtension / setExtensionDelegate /
     * disconnectFromExtension. Every delivery is posted to the main looper.
     */
    public static class Port {
        public final String name;
        public final MessageSender sender;

        private PortDelegate delegate;          // app side
        private PortDelegate extensionDelegate; // extension side (stand-in only)
        private boolean disconnected;

        Port(String name, MessageSender sender) {
            this.name = name;
            this.sender = sender;
        }

        /** App → extension. */
        public void postMessage(JSONObject message) {
            GeckoResult.postToMain(() -> {
                PortDelegate d;
                synchronized (this) {
                    if (disconnected) {
                        return;
                    }
                    d = extensionDelegate;
                }
                if (d == null) {
                    Log.w(TAG, "port " + name + ": no extension-side listener, message dropped");
                    return;
                }
                d.onPortMessage(message, this);
            });
        }

        public synchronized void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        public PortDelegate getDelegate() {
            synchronized (this) {
                return delegate;
            }
        }

        /** App closes the port: the extension side is told; the app's delegate is not. */
        public void disconnect() {
            PortDelegate d;
            synchronized (this) {
                if (disconnected) {
                    return;
                }
                disconnected = true;
                d = extensionDelegate;
            }
            if (d != null) {
                GeckoResult.postToMain(() -> d.onDisconnect(this));
            }
        }

        // ---- extension side (stand-in only) ----

        /** Stand-in only: the extension side listens for the app's messages and disconnect. */
        public synchronized void setExtensionDelegate(PortDelegate extensionDelegate) {
            this.extensionDelegate = extensionDelegate;
        }

        /** Stand-in only: extension → app; reaches the app delegate's onPortMessage. */
        public void postMessageFromExtension(Object message) {
            GeckoResult.postToMain(() -> {
                PortDelegate d;
                synchronized (this) {
                    if (disconnected) {
                        return;
                    }
                    d = delegate;
                }
                if (d == null) {
                    Log.w(TAG, "port " + name + ": no app delegate, message dropped");
                    return;
                }
                d.onPortMessage(message, this);
            });
        }

        /** Stand-in only: the extension closes the port; the app delegate's onDisconnect runs. */
        public void disconnectFromExtension() {
            synchronized (this) {
                if (disconnected) {
                    return;
                }
                disconnected = true;
            }
            GeckoResult.postToMain(() -> {
                PortDelegate d = getDelegate();
                if (d != null) {
                    d.onDisconnect(this);
                }
            });
        }
    }

    // ---- extension side (stand-in only) ----

    /**
     * Stand-in only: what runtime.connectNative would do. A content-script sender with a session
     * goes to that session's delegate (SessionController); anything else to this extension's
     * delegate. Returns the port (onConnect runs later on the main looper), or null when no
     * delegate is registered for nativeApp.
     */
    public Port connectNative(String nativeApp, MessageSender sender) {
        MessageDelegate d = routeFor(nativeApp, sender);
        if (d == null) {
            return null;
        }
        Port port = new Port(nativeApp, sender);
        GeckoResult.postToMain(() -> d.onConnect(port));
        return port;
    }

    /**
     * Stand-in only: what runtime.sendNativeMessage would do. The returned result completes with
     * the delegate's reply (null when the delegate returns null), or with an error when no
     * delegate is registered for nativeApp.
     */
    public GeckoResult<Object> sendNativeMessage(String nativeApp, Object message, MessageSender sender) {
        MessageDelegate d = routeFor(nativeApp, sender);
        if (d == null) {
            return GeckoResult.fromException(
                    new IllegalStateException("no message delegate for native app " + nativeApp));
        }
        return GeckoResult.fromValue((Object) null).then(ignored -> d.onMessage(nativeApp, message, sender));
    }

    private MessageDelegate routeFor(String nativeApp, MessageSender sender) {
        if (sender != null && sender.session != null
                && sender.environmentType == MessageSender.ENV_TYPE_CONTENT_SCRIPT) {
            return sender.session.getWebExtensionController().getMessageDelegate(this, nativeApp);
        }
        return getMessageDelegate(nativeApp);
    }

    /** Per-session message delegates (content scripts of that session), per extension and app. */
    public static class SessionController {
        private final Map<String, MessageDelegate> delegates = new HashMap<>();

        SessionController() {}

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            if (extension == null) {
                throw new IllegalArgumentException("extension must not be null");
            }
            String key = extension.id + "\u0000" + nativeApp;
            synchronized (delegates) {
                if (delegate == null) {
                    delegates.remove(key);
                } else {
                    delegates.put(key, delegate);
                }
            }
        }

        public MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp) {
            if (extension == null) {
                return null;
            }
            synchronized (delegates) {
                return delegates.get(extension.id + "\u0000" + nativeApp);
            }
        }
    }
}
