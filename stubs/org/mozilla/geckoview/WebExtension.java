// Stand-in for GeckoView (a renderer that no registry here serves): plain, runs no page code.
// A WebExtension here is an id plus message routing. No extension script runs; the extension
// side of messaging is the stand-in-only connectNative and sendNativeMessage below, so a test or
// fake can play the content script.
package org.mozilla.geckoview;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class WebExtension {
    final String id;

    WebExtension(String id) {
        this.id = id;
    }

    /**
     * Delegate for messages from the extension's own (background) pages. None run here, so
     * nothing reaches it.
     */
    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {}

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

    /** Who sent a message: here always a content script in a session's top frame. */
    public static class MessageSender {
        public static final int ENV_TYPE_CONTENT_SCRIPT = 2;

        public final GeckoSession session;
        public final String url;
        public final int environmentType = ENV_TYPE_CONTENT_SCRIPT;

        MessageSender(GeckoSession session, String url) {
            this.session = session;
            this.url = url;
        }

        public boolean isTopLevel() {
            return true;
        }
    }

    /**
     * One end of a two-way channel: postMessage reaches the other end's delegate, posted to the
     * main looper.
     */
    public static class Port {
        public final MessageSender sender;
        private Port peer;
        private volatile PortDelegate delegate;

        Port(MessageSender sender) {
            this.sender = sender;
        }

        public void postMessage(JSONObject message) {
            GeckoResult.postToMain(() -> {
                PortDelegate d = peer.delegate;
                if (d != null) {
                    d.onPortMessage(message, peer);
                }
            });
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }
    }

    // ---- extension side (stand-in only) ----

    /**
     * Stand-in only: what runtime.connectNative does in a content script of session at url. The
     * app's delegate for nativeApp on that session gets its end of the port in onConnect (later,
     * on the main looper); the extension's end is returned: its postMessage reaches the app's
     * port delegate, and its setDelegate hears the app's postMessage. Null when the session has
     * no delegate for nativeApp.
     */
    public Port connectNative(String nativeApp, GeckoSession session, String url) {
        MessageDelegate d = session.getWebExtensionController().getMessageDelegate(this, nativeApp);
        if (d == null) {
            return null;
        }
        MessageSender sender = new MessageSender(session, url);
        Port app = new Port(sender);
        Port extension = new Port(sender);
        app.peer = extension;
        extension.peer = app;
        GeckoResult.postToMain(() -> d.onConnect(app));
        return extension;
    }

    /**
     * Stand-in only: what runtime.sendNativeMessage does in a content script of session at url. The
     * app's delegate for nativeApp on that session gets the message in onMessage (later, on the
     * main looper); the result completes with its reply. Null when the session has no delegate
     * for nativeApp.
     */
    public GeckoResult<Object> sendNativeMessage(String nativeApp, Object message, GeckoSession session, String url) {
        MessageDelegate d = session.getWebExtensionController().getMessageDelegate(this, nativeApp);
        if (d == null) {
            return null;
        }
        GeckoResult<Object> reply = new GeckoResult<>();
        GeckoResult.postToMain(() -> {
            GeckoResult<Object> answer = d.onMessage(nativeApp, message, new MessageSender(session, url));
            if (answer == null) {
                reply.complete(null);
            } else {
                answer.accept(reply::complete, reply::completeExceptionally);
            }
        });
        return reply;
    }

    /** Per-session message delegates (content scripts of that session), per extension and app. */
    public static class SessionController {
        private final Map<String, MessageDelegate> delegates = new HashMap<>();

        SessionController() {}

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            synchronized (delegates) {
                delegates.put(extension.id + "\u0000" + nativeApp, delegate);
            }
        }

        MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp) {
            synchronized (delegates) {
                return delegates.get(extension.id + "\u0000" + nativeApp);
            }
        }
    }
}
