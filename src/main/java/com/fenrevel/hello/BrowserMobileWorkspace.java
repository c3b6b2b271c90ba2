/*
 * Handles mobile workspace rows as JSON: it creates keys and a default device label for new
 * workspaces, and it reads server responses in which rows and their state may arrive as JSON
 * objects, JSON strings or maps. parseWorkspacesListFromResponse pulls out the workspaces array,
 * and parseWorkspacesList keeps only rows with a non-empty workspaceKey.
 * resolveWorkspaceRowForBootstrap then picks one row, and workspaceStateFromRow extracts its
 * state, which tabCountInSavedState reads. deepWrap converts map, collection and array trees into
 * org.json objects along these paths.
 */
package com.fenrevel.hello;

import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for mobile workspace list JSON rows ({@code workspaceKey}, {@code state}, timestamps).
 */
public final class BrowserMobileWorkspace {

    private static final String KEY_PREFIX = "ws_";

    private BrowserMobileWorkspace() {
    }

    /** New workspace key: prefix plus a random UUID. */
    public static String generateWorkspaceKey() {
        return KEY_PREFIX + UUID.randomUUID();
    }

    /**
     * Default display name for a mobile workspace created on this device.
     * Uses Build.MANUFACTURER/Build.MODEL (e.g. Samsung Galaxy S21).
     */
    public static String defaultDeviceLabel() {
        // Example: manufacturer samsung with model SM-G991B gives Samsung Sm-g991b, because
        // capitalizeWords lowercases before raising each first letter. When the model already
        // starts with the manufacturer and a space, only the model is returned; with neither value
        // the label is Phone.
        String man = Build.MANUFACTURER != null ? Build.MANUFACTURER.trim() : "";
        String model = Build.MODEL != null ? Build.MODEL.trim() : "";
        if (!man.isEmpty()) {
            man = capitalizeWords(man.replace('_', ' '));
        }
        if (!model.isEmpty() && !model.equalsIgnoreCase(man)) {
            model = capitalizeWords(model.replace('_', ' '));
        }
        if (!man.isEmpty() && !model.isEmpty()) {
            if (!model.toLowerCase(Locale.ROOT).startsWith(man.toLowerCase(Locale.ROOT) + " ")) {
                return (man + " " + model).trim();
            }
            return model;
        }
        if (!man.isEmpty()) {
            return man;
        }
        if (!model.isEmpty()) {
            return model;
        }
        return "Phone";
    }

    private static String capitalizeWords(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        // Splitting on whitespace runs collapses repeated spaces to one, and an empty leading part
        // is skipped.
        String[] parts = s.toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) {
                continue;
            }
            if (b.length() > 0) {
                b.append(' ');
            }
            b.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) {
                b.append(p, 1, p.length());
            }
        }
        return b.toString();
    }

    @NonNull
    public static java.util.List<JSONObject> parseWorkspacesListFromResponse(@Nullable JSONObject root) {
        if (root == null) {
            return parseWorkspacesList(null);
        }
        // workspaces may be a JSONArray or a List from a map-based tree; a List is wrapped into a
        // JSONArray, and anything else gives an empty result.
        JSONArray arr = root.optJSONArray("workspaces");
        if (arr == null) {
            Object o = root.opt("workspaces");
            if (o instanceof JSONArray) {
                arr = (JSONArray) o;
            } else if (o instanceof List) {
                try {
                    arr = new JSONArray((Collection<?>) o);
                } catch (Exception ignored) {
                }
            }
        }
        return parseWorkspacesList(arr);
    }

    @NonNull
    public static java.util.List<JSONObject> parseWorkspacesList(@Nullable JSONArray arr) {
        java.util.List<JSONObject> out = new ArrayList<>();
        if (arr == null) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject ws = jsonElementToObject(arr.opt(i));
            // Rows that cannot become an object, or that lack a non-empty workspaceKey, are
            // dropped, so every returned row has a key.
            if (ws != null && !ws.optString("workspaceKey", "").isEmpty()) {
                out.add(ws);
            }
        }
        return out;
    }

    @Nullable
    private static JSONObject jsonElementToObject(@Nullable Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        try {
            if (o instanceof String) {
                String t = ((String) o).trim();
                if (t.isEmpty()) {
                    return null;
                }
                return new JSONObject(t);
            }
            if (o instanceof Map) {
                @SuppressWarnings("unchecked")
                Object w = deepWrap((Map<String, Object>) o);
                return (JSONObject) w;
            }
        } catch (Exception ignored) {
            /* caller skips */
        }
        return null;
    }

    /**
     * Counts entries of the {@code tabs} array in the saved workspace {@code state}.
     */
    public static int tabCountInSavedState(@Nullable JSONObject row) {
        // Returns 0 when the row, its state or the tabs array is missing.
        if (row == null) {
            return 0;
        }
        JSONObject st = workspaceStateFromRow(row);
        if (st == null) {
            return 0;
        }
        JSONArray tabArr = st.optJSONArray("tabs");
        return tabArr != null ? tabArr.length() : 0;
    }

    @Nullable
    public static JSONObject findByWorkspaceKey(@NonNull java.util.List<JSONObject> list, @Nullable String key) {
        // Returns the first row whose workspaceKey equals key exactly; a null or empty key matches
        // nothing.
        if (list == null || key == null || key.isEmpty()) {
            return null;
        }
        for (JSONObject obj : list) {
            if (obj != null && key.equals(obj.optString("workspaceKey", ""))) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Picks which workspace row to open in the mobile shell.
     * Prefers the row whose {@code workspaceKey} matches {@code preferredKey}; otherwise the only row,
     * or with several rows the most recently updated (falling back to created time), else the first row.
     */
    @Nullable
    public static JSONObject resolveWorkspaceRowForBootstrap(
            @NonNull java.util.List<JSONObject> list, @Nullable String preferredKey) {
        JSONObject byKey = findByWorkspaceKey(list, preferredKey);
        if (byKey != null) {
            return byKey;
        }
        if (list.isEmpty()) {
            return null;
        }
        if (list.size() == 1) {
            return list.get(0);
        }
        JSONObject best = null;
        // bestT starts at -1 so that a row with no timestamps (0) can still be chosen, and only a
        // strictly newer time replaces the best, so ties keep the earlier row. Example: A updated
        // at 100 and B with updatedAtMs 0 but createdAtMs 200 picks B.
        long bestT = -1;
        for (JSONObject ws : list) {
            if (ws == null) {
                continue;
            }
            long u = ws.optLong("updatedAtMs", 0L);
            if (u <= 0) {
                u = ws.optLong("createdAtMs", 0L);
            }
            if (u > bestT) {
                bestT = u;
                best = ws;
            }
        }
        return best != null ? best : list.get(0);
    }

    /**
     * Extracts the workspace state JSON from a list row. Handles an object, a stringified
     * {@code state} or a map.
     */
    @Nullable
    public static JSONObject workspaceStateFromRow(@Nullable JSONObject row) {
        if (row == null) {
            Log.e("AtlayoMobileWorkspace", "workspaceStateFromRow: row is null");
            return null;
        }
        // optJSONObject covers the object case; the fallbacks below handle a state stored as a
        // JSON string or as a map.
        JSONObject st = row.optJSONObject("state");
        if (st != null) {
            return st;
        }
        try {
            Object v = row.opt("state");
            if (v == null) {
                Log.e("AtlayoMobileWorkspace", "workspaceStateFromRow: raw state is null");
                return null;
            }
            if (v instanceof JSONObject) {
                return (JSONObject) v;
            }
            if (v instanceof String) {
                String s = ((String) v).trim();
                if (!s.isEmpty()) {
                    // A string that is not valid JSON throws here and is logged by the catch.
                    return new JSONObject(s);
                }
            }
            if (v instanceof Map) {
                @SuppressWarnings("unchecked")
                Object w = deepWrap((Map<String, Object>) v);
                return (JSONObject) w;
            }
            Log.e("AtlayoMobileWorkspace", "workspaceStateFromRow: state is unknown type: " + v.getClass().getName());
        } catch (Exception e) {
            Log.e("AtlayoMobileWorkspace", "workspaceStateFromRow: exception", e);
        }
        return null;
    }

    /** Deep-wraps maps, collections and arrays into a {@link JSONObject}/{@link JSONArray} tree. */
    @NonNull
    public static Object deepWrap(@Nullable Object v) {
        if (v == null) {
            // Null becomes JSONObject.NULL so it can be stored inside a JSONObject or JSONArray.
            return JSONObject.NULL;
        }
        if (v.equals(JSONObject.NULL)) {
            return v;
        }
        try {
            // JSONObject and JSONArray inputs are rebuilt as new containers with their values
            // wrapped recursively, so the result shares no container with the input.
            if (v instanceof JSONObject) {
                JSONObject in = (JSONObject) v;
                JSONObject out = new JSONObject();
                for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                    String k = it.next();
                    out.put(k, deepWrap(in.opt(k)));
                }
                return out;
            }
            if (v instanceof JSONArray) {
                JSONArray in = (JSONArray) v;
                JSONArray out = new JSONArray();
                for (int i = 0; i < in.length(); i++) {
                    out.put(deepWrap(in.opt(i)));
                }
                return out;
            }
            if (v instanceof Collection) {
                JSONArray out = new JSONArray();
                for (Object o : (Collection<?>) v) {
                    out.put(deepWrap(o));
                }
                return out;
            }
            // Arrays of any element type, primitives included, are read element by element through
            // reflection.
            if (v.getClass().isArray()) {
                JSONArray out = new JSONArray();
                int len = Array.getLength(v);
                for (int i = 0; i < len; i++) {
                    out.put(deepWrap(Array.get(v, i)));
                }
                return out;
            }
            if (v instanceof Map) {
                JSONObject out = new JSONObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    // Map keys are turned into strings with String.valueOf.
                    out.put(String.valueOf(e.getKey()), deepWrap(e.getValue()));
                }
                return out;
            }
        } catch (Exception ignored) {
            /* return as-is */
        }
        // Strings, numbers and other leaf values come back unchanged, as does any container whose
        // wrapping threw.
        return v;
    }
}
