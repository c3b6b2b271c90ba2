package com.fenrevel.hello;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts a web view for a mini app. The favicon fields below supply the icon in the permission
 * dialog.
 */
public class SecondaryWebViewActivity extends AppCompatActivity {
    /**
     * Stays null until a favicon is available. The dialog reads it together with mFaviconLoaded to
     * decide whether to wait.
     */
    private Bitmap mFavicon;
    private boolean mFaviconLoaded = false;

    /**
     * JavaScript bridge for a mini app. Permission records live in the "MiniAppPermissions"
     * preferences under the miniAppId key, either as a JSON object or, in older records, as a bare
     * JSON array of names.
     */
    public class WebAppInterface {
        private String miniAppId;
        private final SecondaryWebViewActivity activity;

        @JavascriptInterface
        public void checkPermissions(String permissionsJsonString) {
            try {
                JSONArray requestedPermissions = new JSONArray(permissionsJsonString);
                JSONObject result = new JSONObject();
                SharedPreferences prefs = activity.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
                String storedPermissionsJson = prefs.getString(miniAppId, null);
                
                // No stored record means every requested permission reports false.
                if (storedPermissionsJson != null) {
                    JSONObject storedData = new JSONObject(storedPermissionsJson);
                    JSONObject enabled = storedData.optJSONObject("enabled");
                    boolean dataEnabled = storedData.optBoolean("dataEnabled", true);
                    
                    for (int i = 0; i < requestedPermissions.length(); i++) {
                        String perm = requestedPermissions.getString(i);
                        boolean isEnabled = false;
                        
                        // When an "enabled" map exists it alone decides, and a permission missing
                        // from it is false. The plain "permissions" list is consulted only for
                        // records without that map and with dataEnabled not false.
                        if (enabled != null) {
                            isEnabled = enabled.optBoolean(perm, false);
                        } else if (dataEnabled) {
                            JSONArray oldFormat = storedData.optJSONArray("permissions");
                            if (oldFormat != null) {
                                for (int j = 0; j < oldFormat.length(); j++) {
                                    if (perm.equals(oldFormat.getString(j))) {
                                        isEnabled = true;
                                        break;
                                    }
                                }
                            }
                        }
                        result.put(perm, isEnabled);
                    }
                } else {
                    for (int i = 0; i < requestedPermissions.length(); i++) {
                        String perm = requestedPermissions.getString(i);
                        result.put(perm, false);
                    }
                }
                
                // The JSON text is inserted as a JavaScript object literal. The call is guarded so
                // pages without onPermissionsChecked do not throw.
                final String jsCallback = String.format("if(window.onPermissionsChecked){window.onPermissionsChecked(%s);}", result.toString());
                // Bridge methods run off the UI thread, and the WebView must be driven on the UI
                // thread.
                activity.runOnUiThread(() -> {
                    activity.webView.evaluateJavascript(jsCallback, null);
                });
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Error checking permissions", e);
                // On any failure the page still gets its callback, with an empty object.
                final String jsCallback = "if(window.onPermissionsChecked){window.onPermissionsChecked({});}";
                activity.runOnUiThread(() -> {
                    activity.webView.evaluateJavascript(jsCallback, null);
                });
            }
        }

        @JavascriptInterface
        public void requestPermissions(String permissionsJsonString) {
            try {
                JSONArray requestedPermissions = new JSONArray(permissionsJsonString);
                final SharedPreferences prefs = activity.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
                Log.d("SecondaryWebView", "requestPermissions called for miniAppId: " + miniAppId);
                Log.d("SecondaryWebView", "Requested permissions: " + permissionsJsonString);
                
                String savedPermissionsJson = prefs.getString(miniAppId, null);
                
                // Try alternative IDs if not found
                if (savedPermissionsJson == null) {
                    // Example: miniAppId "foo" is also looked up as "3rd.foo.index.html".
                    String altId = "3rd." + miniAppId + ".index.html";
                    savedPermissionsJson = prefs.getString(altId, null);
                    if (savedPermissionsJson != null) {
                        Log.d("SecondaryWebView", "Found permissions with alternative ID: " + altId);
                        // Moves the record to the plain miniAppId key and deletes the old key.
                        // Later lookups, including checkPermissions and
                        // requestAdditionalPermissions, read only miniAppId.
                        prefs.edit().putString(miniAppId, savedPermissionsJson).remove(altId).apply();
                    }
                }
                if (savedPermissionsJson == null && miniAppId.startsWith("3rd.")) {
                    // Example: "3rd.foo.index.html" becomes "foo". Each pattern is anchored, so
                    // only a leading "3rd." and a trailing ".index.html" are stripped.
                    String cleanId = miniAppId.replaceFirst("^3rd\\.", "").replaceFirst("\\.index\\.html$", "");
                    savedPermissionsJson = prefs.getString(cleanId, null);
                    if (savedPermissionsJson != null) {
                        Log.d("SecondaryWebView", "Found permissions with alternative ID: " + cleanId);
                        prefs.edit().putString(miniAppId, savedPermissionsJson).remove(cleanId).apply();
                    }
                }
                
                Log.d("SecondaryWebView", "Stored permissions found: " + (savedPermissionsJson != null ? "yes" : "no"));
                
                if (savedPermissionsJson == null) {
                    Log.d("SecondaryWebView", "No stored permissions found - showing permission dialog");
                    // No record under any of the tried keys means the user has never answered for
                    // this mini app, so the dialog is shown. Nothing is sent to the page until
                    // Allow or Deny is pressed.
                    activity.runOnUiThread(() -> showPermissionDialog(requestedPermissions));
                    return;
                }

                try {
                    JSONObject savedData = new JSONObject(savedPermissionsJson);
                    
                    if (savedData.has("permissions")) {
                        // Get all saved permissions
                        JSONArray savedPermissions = savedData.getJSONArray("permissions");
                        JSONArray finalAllowedPermissions;
                        if (savedData.has("enabled")) {
                            JSONObject enabled = savedData.getJSONObject("enabled");
                            // Build enabledPermissions from enabled object
                            finalAllowedPermissions = new JSONArray();
                            // Only add permissions that are enabled to the result
                            for (int i = 0; i < savedPermissions.length(); i++) {
                                String perm = savedPermissions.getString(i);
                                // A permission listed in "permissions" but missing from "enabled"
                                // counts as enabled here. checkPermissions treats the same case as
                                // disabled.
                                boolean isEnabled = enabled.optBoolean(perm, true); // default to true for permissions missing from enabled
                                Log.d("SecondaryWebView", "Permission " + perm + " is " + (isEnabled ? "enabled" : "disabled"));
                                if (isEnabled) {
                                    finalAllowedPermissions.put(perm);
                                }
                            }
                        } else {
                            // Old format without enabled - treat all permissions as enabled (backwards compatibility)
                            finalAllowedPermissions = savedPermissions;
                            Log.d("SecondaryWebView", "Using old format - all permissions enabled");
                        }
                        
                        // Check if data permission is enabled
                        boolean dataEnabled = savedData.optBoolean("dataEnabled", true); // Default to true for backwards compatibility
                        Log.d("SecondaryWebView", "dataEnabled: " + dataEnabled + ", enabledPermissions count: " + finalAllowedPermissions.length());
                        
                        // dataEnabled false overrides every per-permission state and sends an
                        // empty list. The stored record is left as it is.
                        if (!dataEnabled) {
                            // User disabled data permission - send empty data
                            Log.d("SecondaryWebView", "Data permission is disabled - sending empty data");
                            finalAllowedPermissions = new JSONArray();
                            sendAllowedData(finalAllowedPermissions);
                            return;
                        }
                        
                        // Data permission is enabled - send the enabled permissions
                        sendAllowedData(finalAllowedPermissions);
                        return;
                    }
                    
                    // A record with "dataEnabled" but no "permissions" array grants nothing,
                    // whatever the flag's value.
                    if (savedData.has("dataEnabled")) {
                        Log.d("SecondaryWebView", "Very old format - dataEnabled: " + savedData.getBoolean("dataEnabled"));
                        sendAllowedData(new JSONArray());
                        return;
                    }
                    
                    Log.d("SecondaryWebView", "Old format - permissions array as string");
                    sendAllowedData(new JSONArray(savedPermissionsJson));
                } catch (JSONException jsonEx) {
                    // If JSON parsing fails, try old format (array only) - backwards compatibility
                    try {
                        Log.d("SecondaryWebView", "JSON parse error, using old format fallback");
                        // Stored values written as a bare array (see savePermissions) make new
                        // JSONObject throw, so they are read here instead.
                        JSONArray oldPermissions = new JSONArray(savedPermissionsJson);
                        sendAllowedData(oldPermissions);
                    } catch (JSONException fallbackEx) {
                        Log.e("SecondaryWebView", "Error in requestPermissions", fallbackEx);
                        Log.e("SecondaryWebView", "Exception occurred", fallbackEx);
                    }
                }
            } catch (JSONException e) {
                Log.e("SecondaryWebView", "Error in requestPermissions", e);
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        /**
         * Used when there are no saved states to show, so every switch starts ON.
         */
        private void showPermissionDialog(JSONArray requestedPermissions) {
            showPermissionDialog(requestedPermissions, null); // null = no existing permissions to pre-check
        }

        /**
         * The theme comes from the "theme_color" intent extra, or from "UserData" preferences when
         * the extra is missing or empty. Any failure there falls back to the light dialog.
         */
        private void showPermissionDialog(JSONArray requestedPermissions, JSONObject existingPermissions) {
            try {
                // Determine theme mode
                String themeColor = activity.getIntent().getStringExtra("theme_color");
                if (themeColor == null || themeColor.isEmpty()) {
                    SharedPreferences prefs = activity.getSharedPreferences("UserData", MODE_PRIVATE);
                    themeColor = prefs.getString("theme_color", "light");
                }
                // Any stored value other than "dark" or "light" falls back to light.
                String themeMode = (themeColor.equals("dark") || themeColor.equals("light")) ? themeColor : "light";
                boolean isDarkMode = "dark".equals(themeMode);

                Log.d("PermissionDialog", "Theme: " + themeMode + ", isDarkMode: " + isDarkMode);
                showDialogWithTheme(requestedPermissions, isDarkMode, existingPermissions);

            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
                // Fallback - use light theme
                showDialogWithTheme(requestedPermissions, false, existingPermissions);
            }
        }

        private void showDialogWithTheme(JSONArray requestedPermissions, boolean isDarkMode, JSONObject existingPermissions) {
            activity.runOnUiThread(() -> {
                try {
                    // Create layout for dialog content
                    View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_permission, null);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                    builder.setView(dialogView);
                    
                    ImageView icon = dialogView.findViewById(R.id.icon);
                    LinearLayout container = dialogView.findViewById(R.id.permissions_list);
                    Button allowButton = dialogView.findViewById(R.id.btnAllow);
                    Button denyButton = dialogView.findViewById(R.id.btnDeny);
                    TextView miniTitle = dialogView.findViewById(R.id.mini_title);
                    TextView messageText = dialogView.findViewById(R.id.message);
                    
                    LinearLayout buttonContainer = dialogView.findViewById(R.id.button_container);
                    
                    // Set title - app name
                    String appName = SecondaryWebViewActivity.this.getIntent().getStringExtra("title");
                    miniTitle.setText(appName);
                    
                    // Apply light or dark theme
                    
                    if (isDarkMode) {
                        // The dialog background is set here, again after create, and again on
                        // show. All three places must change together when theme drawables change.
                        dialogView.setBackgroundResource(R.drawable.dialog_background_dark);
                        
                        // Apply background to the root view as well
                        View rootView = dialogView.getRootView();
                        if (rootView != null) {
                            rootView.setBackgroundResource(R.drawable.dialog_background_dark);
                        }
                        
                        miniTitle.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.dialog_title_dark));
                        messageText.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.dialog_text_dark));
                        
                        if (buttonContainer != null) {
                            buttonContainer.setDividerDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.divider_vertical_dark));
                        }
                    } else {
                        
                        dialogView.setBackgroundResource(R.drawable.dialog_background);
                        
                        // Apply background to the root view as well
                        View rootView = dialogView.getRootView();
                        if (rootView != null) {
                            rootView.setBackgroundResource(R.drawable.dialog_background);
                        }
                        
                        miniTitle.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.dialog_title));
                        messageText.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.dialog_text));
                        
                        if (buttonContainer != null) {
                            buttonContainer.setDividerDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.divider_vertical));
                        }
                    }
                    
                    // Icon - set favicon or default icon
                    if (activity.mFavicon == null && !activity.mFaviconLoaded) {
                        // Wait for favicon to load
                        final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                        // The favicon gets one 300 ms wait. If it is still missing then, the
                        // launcher icon is used and there is no second try.
                        handler.postDelayed(() -> {
                            if (activity.mFavicon != null) {
                                icon.setImageBitmap(activity.scaleFavicon(activity.mFavicon));
                            } else {
                                icon.setImageResource(R.mipmap.ic_launcher);
                            }
                        }, 300);
                    } else {
                        // Set icon synchronously
                        if (activity.mFavicon != null) {
                            icon.setImageBitmap(activity.scaleFavicon(activity.mFavicon));
                        } else {
                            icon.setImageResource(R.mipmap.ic_launcher);
                        }
                    }
                    
                    // Add requested permissions with switches
                    container.removeAllViews();
                    // switches and permissionNames are filled in the same loop, so index i in one
                    // always belongs to index i in the other. The Allow handler depends on this
                    // pairing.
                    List<Switch> switches = new ArrayList<>();
                    List<String> permissionNames = new ArrayList<>();
                    
                    for (int i = 0; i < requestedPermissions.length(); i++) {
                        String permission = requestedPermissions.getString(i);
                        permissionNames.add(permission);
                        
                        // Create horizontal layout for each permission
                        LinearLayout permItem = new LinearLayout(activity);
                        permItem.setOrientation(LinearLayout.HORIZONTAL);
                        permItem.setGravity(android.view.Gravity.CENTER_VERTICAL);
                        
                        // Set padding and rounded background before adding children
                        int padding = dpToPx(12);
                        permItem.setPadding(padding, dpToPx(10), padding, dpToPx(10));
                        permItem.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ));
                        if (isDarkMode) {
                            permItem.setBackgroundResource(R.drawable.rounded_toggle_background_dark);
                        } else {
                            permItem.setBackgroundResource(R.drawable.rounded_toggle_background);
                        }
                        
                        // Add margin between items
                        if (i > 0) {
                            // The cast holds because LinearLayout params were set on permItem just
                            // above. The first item gets no top margin.
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) permItem.getLayoutParams();
                            params.topMargin = dpToPx(8);
                            permItem.setLayoutParams(params);
                        }
                        
                        // Permission label (TextView)
                        TextView label = new TextView(activity);
                        label.setText(getPermissionDisplayLabel(activity, permission));
                        label.setTextSize(14);
                        label.setLayoutParams(new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
                        ));
                        if (isDarkMode) {
                            label.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.dialog_text_dark));
                        } else {
                            label.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.dialog_text));
                        }
                        
                        // Permission switch
                        Switch permSwitch = new Switch(activity);
                        // If existing permissions exist, use their saved state; otherwise default to ON
                        boolean defaultChecked = true;
                        // The saved state is used only when the permission has a key in
                        // existingPermissions. Newly added permissions, and every permission on a
                        // first request, start switched ON.
                        if (existingPermissions != null && existingPermissions.has(permission)) {
                            // existingPermissions.optBoolean will return the actual saved state (true/false)
                            defaultChecked = existingPermissions.optBoolean(permission, true);
                        }
                        permSwitch.setChecked(defaultChecked);
                        switches.add(permSwitch);
                        
                        permItem.addView(label);
                        permItem.addView(permSwitch);
                        container.addView(permItem);
                    }
                    
                    // The window exists only after create(), so the sizing below must follow this
                    // call.
                    AlertDialog dialog = builder.create();
                    
                    // Transparent window background
                    Window dialogWindow = dialog.getWindow();
                    if (dialogWindow != null) {
                        // A transparent window background leaves only the view's own drawable
                        // visible.
                        dialogWindow.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
                        
                        // Full width, flush with bottom
                        dialogWindow.setStatusBarColor(Color.TRANSPARENT);
                        android.view.WindowManager.LayoutParams params = dialogWindow.getAttributes();
                        params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                        params.gravity = Gravity.BOTTOM;  // Flush with bottom
                        params.windowAnimations = R.style.DialogAnimation;
                        dialogWindow.setAttributes(params);
                        
                        // Apply background to the dialog content
                        if (isDarkMode) {
                            dialogView.setBackgroundResource(R.drawable.dialog_background_dark);
                        } else {
                            dialogView.setBackgroundResource(R.drawable.dialog_background);
                        }
                    }
                    
                    // Set dialog height to 70% of the screen
                    dialog.setOnShowListener(dialogInterface -> {
                        // Apply background again after dialog is shown
                        if (isDarkMode) {
                            dialogView.setBackgroundResource(R.drawable.dialog_background_dark);
                        } else {
                            dialogView.setBackgroundResource(R.drawable.dialog_background);
                        }
                        
                        View parent = (View) dialogView.getParent();
                        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        // Example: a 2400 px tall display gives a 1680 px dialog.
                        int heightPx = (int) (metrics.heightPixels * 0.7);
                        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
                            android.widget.FrameLayout.LayoutParams.MATCH_PARENT, heightPx);
                        parent.setLayoutParams(params);
                    });
                    
                    allowButton.setOnClickListener(v -> {
                        try{
                        // Save allowed permissions with enabled state
                        JSONArray savedPermissions = new JSONArray();
                        JSONArray allowedPermissions = new JSONArray();
                        JSONObject enabledStates = new JSONObject();
                        
                        for (int i = 0; i < permissionNames.size(); i++) {
                            String permission = permissionNames.get(i);
                            // Ensure permission is not null or empty
                            if (permission == null || permission.isEmpty()) {
                                continue;
                            }
                            // Empty names are skipped above, but both lists still hold an entry
                            // for them, so switches.get(i) stays paired with
                            // permissionNames.get(i).
                            boolean enabled = switches.get(i).isChecked();
                            
                            // Always save all permissions (whether enabled or disabled)
                            savedPermissions.put(permission);
                            enabledStates.put(permission, enabled);
                            
                            // Only add to allowedPermissions if enabled
                            if (enabled) {
                                allowedPermissions.put(permission);
                            }
                        }
                        
                        // The selection is saved before it is sent, and the dialog closes only
                        // after both. savePermissionsWithEnabledState handles its own
                        // JSONException, so the fallback below runs only for other failures.
                        savePermissionsWithEnabledState(savedPermissions, enabledStates);
                        sendAllowedData(allowedPermissions);
                        dialog.dismiss();
                        } catch (Exception e) {
                            Log.e("SecondaryWebView", "Error saving permissions", e);
                            Log.e("SecondaryWebView", "Exception occurred", e);
                            // Fallback: just save without enabled state
                            try {
                                // The fallback keeps only the switched-on permissions, and
                                // savePermissions marks each of them enabled, so switched-off ones
                                // are not stored at all.
                                JSONArray allowedPermissions = new JSONArray();
                                for (int i = 0; i < permissionNames.size(); i++) {
                                    String permission = permissionNames.get(i);
                                    if (permission != null && !permission.isEmpty() && switches.get(i).isChecked()) {
                                        allowedPermissions.put(permission);
                                    }
                                }
                                savePermissions(allowedPermissions);
                                sendAllowedData(allowedPermissions);
                            } catch (Exception ex) {
                                Log.e("SecondaryWebView", "Error in fallback save", ex);
                            }
                            dialog.dismiss();
                        }
                    });
                    
                    // Deny stores nothing, so the next requestPermissions call finds no record and
                    // shows the dialog again.
                    denyButton.setOnClickListener(v -> {
                        // Send empty array on deny
                        sendAllowedData(new JSONArray());
                        dialog.dismiss();
                    });
                    
                    dialog.show();
                } catch (JSONException e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
            });
        }
        
        /**
         * Every permission passed in is stored as enabled. If building the enabled map fails, the
         * bare array is written instead, which requestPermissions reads through its parse
         * fallback.
         */
        private void savePermissions(JSONArray permissions) {
            // Save with all given permissions enabled
            try {
                JSONObject enabledStates = new JSONObject();
                for (int i = 0; i < permissions.length(); i++) {
                    enabledStates.put(permissions.getString(i), true);
                }
                savePermissionsWithEnabledState(permissions, enabledStates);
            } catch (JSONException e) {
                // Fallback to old format
                SharedPreferences prefs = activity.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(miniAppId, permissions.toString());
                editor.apply();
            }
        }
        
        /**
         * Writes the full record under miniAppId: appId, permissions (all shown, on or off),
         * enabled (per-permission state), dataEnabled, appName and timestamp. checkPermissions,
         * requestPermissions and requestAdditionalPermissions all read this shape.
         */
        private void savePermissionsWithEnabledState(JSONArray permissions, JSONObject enabledStates) {
            SharedPreferences prefs = activity.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            
            try {
                JSONObject permissionsData = new JSONObject();
                permissionsData.put("appId", miniAppId);
                permissionsData.put("permissions", permissions);
                permissionsData.put("enabled", enabledStates);
                // Pressing Allow always turns the data flag back on, even if the stored record had
                // it off.
                permissionsData.put("dataEnabled", true); // Data permission enabled when user allows
                permissionsData.put("appName", activity.getIntent().getStringExtra("title"));
                permissionsData.put("timestamp", System.currentTimeMillis());
                
                String permissionsJson = permissionsData.toString();
                editor.putString(miniAppId, permissionsJson);
                
                // Trigger cloud sync
                triggerCloudSync(permissionsJson);
            } catch (JSONException e) {
                // Fallback to old format
                editor.putString(miniAppId, permissions.toString());
            }
            editor.apply();
        }
        
        private void triggerCloudSync(String permissionsJson) {
            try {
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    WebView mainWebView = mainActivity.getMainWebView();
                    if (mainWebView != null) {
                        // Escape the JSON string for JavaScript
                        String escapedJson = JSONObject.quote(permissionsJson);
                        final String jsCallback = "if(typeof syncMiniAppPermissionsToCloud === 'function'){ syncMiniAppPermissionsToCloud(" + escapedJson + "); }";
                        // The main web view is driven on its own thread via post. Nothing happens
                        // when there is no main instance or it has no web view.
                        mainWebView.post(() -> {
                            mainWebView.evaluateJavascript(jsCallback, null);
                            // Reload mini app permissions after a short delay
                            mainWebView.evaluateJavascript("if(typeof loadMiniAppPermissions === 'function'){ setTimeout(function(){ loadMiniAppPermissions(); }, 200); }", null);
                        });
                    }
                }
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Error triggering cloud sync", e);
            }
        }

        @JavascriptInterface
        public void requestAdditionalPermissions(String newPermissionsJsonString) {
            try {
                JSONArray newPermissionsToAdd = new JSONArray(newPermissionsJsonString);
                SharedPreferences prefs = activity.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
                String currentPermissionsJson = prefs.getString(miniAppId, null);
                
                // Combine current permissions with new ones
                JSONArray combinedPermissions = new JSONArray();
                JSONObject existingEnabledStates = new JSONObject();
                
                // Existing permissions and their states are carried over, so the dialog re-shows
                // earlier choices. Old records without an "enabled" map have every listed
                // permission marked on, unless dataEnabled is false.
                if (currentPermissionsJson != null) {
                    JSONObject currentData = new JSONObject(currentPermissionsJson);
                    
                    // Get existing permissions
                    JSONArray existingPerms = currentData.optJSONArray("permissions");
                    if (existingPerms != null) {
                        for (int i = 0; i < existingPerms.length(); i++) {
                            combinedPermissions.put(existingPerms.getString(i));
                        }
                    }
                    
                    // Get existing enabled states
                    JSONObject enabled = currentData.optJSONObject("enabled");
                    if (enabled != null) {
                        java.util.Iterator<String> keys = enabled.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            existingEnabledStates.put(key, enabled.getBoolean(key));
                        }
                    } else if (currentData.optBoolean("dataEnabled", true)) {
                        // Old format - assume all permissions are enabled
                        JSONArray oldPerms = currentData.optJSONArray("permissions");
                        if (oldPerms != null) {
                            for (int i = 0; i < oldPerms.length(); i++) {
                                existingEnabledStates.put(oldPerms.getString(i), true);
                            }
                        }
                    }
                }
                
                // Add new permissions that don't already exist
                boolean hasNewPermissions = false;
                for (int i = 0; i < newPermissionsToAdd.length(); i++) {
                    String newPerm = newPermissionsToAdd.getString(i);
                    boolean alreadyExists = false;
                    for (int j = 0; j < combinedPermissions.length(); j++) {
                        if (combinedPermissions.getString(j).equals(newPerm)) {
                            alreadyExists = true;
                            // If already exists but disabled, we still need to show dialog to allow re-enabling
                            if (!existingEnabledStates.optBoolean(newPerm, false)) {
                                hasNewPermissions = true; // Need to show dialog
                            }
                            break;
                        }
                    }
                    // New names are appended after the existing ones, so each permission appears
                    // at most once in the dialog.
                    if (!alreadyExists) {
                        combinedPermissions.put(newPerm);
                        hasNewPermissions = true; // This is a new permission not yet granted
                    }
                }
                
                // If no new permissions to request and we have existing ones, just return them
                if (!hasNewPermissions && currentPermissionsJson != null) {
                    Log.d("SecondaryWebView", "No new permissions to request, returning existing");
                    // Just return existing permissions
                    requestPermissions(combinedPermissions.toString());
                    return;
                }
                
                // Show dialog with combined permissions and existing enabled states
                Log.d("SecondaryWebView", "Showing dialog for additional permissions");
                // Reached when a permission is new or disabled, or when no record exists yet; in
                // that last case every switch starts ON.
                activity.runOnUiThread(() -> {
                    showPermissionDialog(combinedPermissions, existingEnabledStates);
                });
                
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Error requesting additional permissions", e);
            }
        }
        
        @JavascriptInterface
        public void enableHardware(String hardwareType) {
            try {
                Intent intent = null;
                // Matching ignores case. Unknown types do nothing, and a match only opens the
                // system settings screen.
                if ("gps".equalsIgnoreCase(hardwareType) || "location".equalsIgnoreCase(hardwareType)) {
                    intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                } else if ("bluetooth".equalsIgnoreCase(hardwareType)) {
                    intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                } else if ("nfc".equalsIgnoreCase(hardwareType)) {
                    intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                }
                
                if (intent != null) {
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Error enabling hardware", e);
            }
        }
    }
}
