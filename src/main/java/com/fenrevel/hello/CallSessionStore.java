package com.fenrevel.hello;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * Persists ended call IDs (survives full app kill).
 */
public final class CallSessionStore {

    private static final String PREFS = "call_session_store";
    private static final String KEY_ENDED = "ended_call_ids";
    /**
     * Example: with 32 ids stored, marking a new one makes 33 and the oldest is dropped;
     * re-marking a stored id only moves it to newest.
     */
    private static final int MAX_IDS = 32;

    private CallSessionStore() {}

    public static void markEnded(Context ctx, String callId) {
        if (ctx == null || callId == null) return;
        String id = callId.trim();
        if (id.isEmpty()) return;
        SharedPreferences prefs = prefs(ctx);
        LinkedHashSet<String> ids = loadIds(prefs);
        // Removing first moves an existing id to the end of the insertion order.
        ids.remove(id);
        ids.add(id);
        while (ids.size() > MAX_IDS) {
            String oldest = ids.iterator().next();
            ids.remove(oldest);
        }
        saveIds(prefs, ids);
    }

    public static boolean isEnded(Context ctx, String callId) {
        if (ctx == null || callId == null) return false;
        String id = callId.trim();
        if (id.isEmpty()) return false;
        return loadIds(prefs(ctx)).contains(id);
    }

    public static String getEndedIdsJson(Context ctx) {
        JSONArray arr = new JSONArray();
        for (String id : loadIds(prefs(ctx))) {
            arr.put(id);
        }
        return arr.toString();
    }

    public static void syncEndedIdsToJs(Context ctx, WebView web) {
        if (web == null) return;
        String json = getEndedIdsJson(ctx);
        String js =
            "try{if(typeof importEndedCallIdsFromNative==='function')importEndedCallIdsFromNative("
            + json
            + ");}catch(e){console.warn('syncEndedCallIds',e);}";
        // Posted so evaluateJavascript runs on the WebView's thread.
        web.post(() -> web.evaluateJavascript(js, null));
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static LinkedHashSet<String> loadIds(SharedPreferences prefs) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        String raw = prefs.getString(KEY_ENDED, "");
        if (raw.isEmpty()) return out;
        for (String part : raw.split("\u001f")) {
            // Each part is trimmed and blank parts are skipped.
            if (part != null && !part.trim().isEmpty()) out.add(part.trim());
        }
        return out;
    }

    private static void saveIds(SharedPreferences prefs, Set<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (id == null || id.isEmpty()) continue;
            if (sb.length() > 0) sb.append('\u001f');
            sb.append(id);
        }
        // apply writes to disk asynchronously, but the next load already sees the new value in
        // memory.
        prefs.edit().putString(KEY_ENDED, sb.toString()).apply();
    }
}
