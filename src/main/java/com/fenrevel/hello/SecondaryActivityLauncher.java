/*
 * Bridges the Cordova web layer to native features through execute, which dispatches on the action
 * name. It opens URLs in separate document tasks of SecondaryWebViewActivity, filters and stores
 * user data per mini app against saved permissions, handles battery optimization, and starts or
 * stops LiveLocationForegroundService. The static openedTasks map is shared by every plugin
 * instance and by registerTask and unregisterTask, so a launch for a known URL can bring its task
 * forward instead of opening another. Location broadcasts received between pluginInitialize and
 * onDestroy are forwarded into the page as JavaScript calls. NotificationReceiver rebuilds a
 * launch from a notification click's extras.
 */
package com.fenrevel.hello;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryActivityLauncher extends CordovaPlugin {
    
    // Store opened tasks: URL -> taskId mapping
    public static Map<String, Integer> openedTasks = new HashMap<>();
    
    // Notification click action
    public static final String ACTION_NOTIFICATION_CLICK = 
        "com.fenrevel.hello.ACTION_NOTIFICATION_CLICK";
    
    @Override    
    public void pluginInitialize() {
        super.pluginInitialize();
        // The receiver is registered through LocalBroadcastManager, so it hears these two actions
        // only when they are sent within this app's process through the same manager.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenrevel.hello.LIVE_LOCATION_UPDATE");
        filter.addAction("com.fenrevel.hello.LIVE_LOCATION_STOPPED");
        LocalBroadcastManager.getInstance(cordova.getActivity())
            .registerReceiver(locationReceiver, filter);
    }
    
    @Override
    public void onDestroy() {
        // Unregisters the same receiver instance that pluginInitialize registered, so no later
        // broadcast reaches a destroyed web view.
        LocalBroadcastManager.getInstance(cordova.getActivity())
            .unregisterReceiver(locationReceiver);
        super.onDestroy();
    }

    /**
     * Turns service broadcasts into calls on page-defined functions. Each script first checks that
     * the function exists, so a page without the handler simply ignores the event.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenrevel.hello.LIVE_LOCATION_UPDATE".equals(action)) {
                // Missing extras read as 0, so an update without coordinates reports 0, 0.
                double lat = intent.getDoubleExtra("lat", 0);
                double lon = intent.getDoubleExtra("lon", 0);

                if (webView != null && webView.getEngine() != null) {
                    // Locale.US keeps the decimal separator a period so the script parses as
                    // numbers. %f prints six decimals, so lat 51.5 becomes 51.500000.
                    String script = String.format(
                        Locale.US,
                        "if(window.liveLocationUpdateFromService) " +
                        "window.liveLocationUpdateFromService(%f, %f);",
                        lat, lon
                    );
                    webView.getEngine().evaluateJavascript(script, null);
                }

            } else if ("com.fenrevel.hello.LIVE_LOCATION_STOPPED".equals(action)) {
                if (webView != null && webView.getEngine() != null) {
                    // The typeof guard avoids a ReferenceError when the page never declared the
                    // stop function.
                    String script =
                        "if(typeof stopLiveLocationSharing === 'function') " +
                        "stopLiveLocationSharing(true);";
                    webView.getEngine().evaluateJavascript(script, null);
                }
            }
        }
    };

    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // launchSecondaryActivity, syncUserData and startLiveLocation return false after reporting
        // an error through the callback. An action not listed here also returns false.
        switch (action) {
            case "launchSecondaryActivity":
                try {
                    // getString throws JSONException when fewer than three arguments are given,
                    // and the catch below sends that message to the error callback.
                    String urlValue = args.getString(0);
                    String titleValue = args.getString(1);
                    String showbarValue = args.getString(2);
                    
                    // An empty bar mode defaults to "show"; any other value is passed on
                    // unchanged.
                    if (showbarValue == null || showbarValue.isEmpty()) {
                        showbarValue = "show";
                    }
                    
                    Context context = this.cordova.getActivity();
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    
                    // Check for existing task and try to bring it to front
                    if (openedTasks.containsKey(urlValue)) {
                        Integer taskId = openedTasks.get(urlValue);
                        if (taskId != null) {
                            Log.d("SecondaryActivityLauncher", "Found existing task for URL: " + urlValue + ", taskId: " + taskId);
                            
                            // Try to bring the task to front
                            try {
                                // getAppTasks lists this app's own tasks, and the id match
                                // confirms the recorded task still exists before it is moved.
                                // MOVE_TASK_WITH_HOME places the home screen behind the moved
                                // task.
                                List<ActivityManager.AppTask> tasks = am.getAppTasks();
                                for (ActivityManager.AppTask task : tasks) {
                                    if (task.getTaskInfo() != null && task.getTaskInfo().id == taskId) {
                                        Log.d("SecondaryActivityLauncher", "Bringing existing task to front: " + taskId);
                                        am.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME);
                                        callbackContext.success("Existing activity brought to front");
                                        return true;
                                    }
                                }
                                
                                // Task doesn't exist anymore, remove from map
                                Log.d("SecondaryActivityLauncher", "Task " + taskId + " no longer exists, removing from map");
                                // With the entry gone, this call and later ones create a fresh
                                // task until a new id is registered for the URL.
                                openedTasks.remove(urlValue);
                            } catch (SecurityException e) {
                                // Can't check running tasks, but try to bring task to front
                                try {
                                    Log.d("SecondaryActivityLauncher", "Cannot check running tasks, attempting to bring task to front: " + taskId);
                                    am.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME);
                                    callbackContext.success("Existing activity brought to front");
                                    return true;
                                } catch (Exception moveException) {
                                    // Task might not exist or can't be moved, remove from map
                                    Log.d("SecondaryActivityLauncher", "Failed to bring task to front, removing from map: " + moveException.getMessage());
                                    openedTasks.remove(urlValue);
                                }
                            }
                        }
                    }
                    
                    Log.d("SecondaryActivityLauncher", "Creating new task for URL: " + urlValue);
                    
                    // Get language and theme from MainActivity instance
                    String language = "en"; // fallback default
                    String themeColor = "light"; // fallback default
                    // The "en" and "light" defaults above stay in effect when no MainActivity
                    // instance exists.
                    MainActivity mainActivity = MainActivity.getInstance();
                    if (mainActivity != null) {
                        language = mainActivity.getLanguageFromMainApp();
                        themeColor = mainActivity.getThemeColorFromMainApp();
                        Log.d("SecondaryActivityLauncher", "Got language: " + language + ", theme: " + themeColor);
                    } else {
                        Log.w("SecondaryActivityLauncher", "MainActivity not available, using defaults");
                    }

                    // Always create a new task
                    Intent intent = new Intent(context, SecondaryWebViewActivity.class);
                    // These extra keys match the ones NotificationReceiver copies when it
                    // relaunches from a notification.
                    intent.putExtra("url", urlValue);
                    intent.putExtra("title", titleValue);
                    intent.putExtra("showbar", showbarValue);
                    intent.putExtra("language", language);
                    intent.putExtra("theme_color", themeColor);
                    
                    // Open as a separate document task
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    intent.setData(Uri.parse("miniapp://" + urlValue.hashCode()));
                    
                    context.startActivity(intent);

                    callbackContext.success("Activity launched successfully");
                    return true;
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                }
                break;

            case "syncUserData":
                try {
                    // The user data object is required, and getJSONObject throws when argument 0
                    // is missing or is not an object.
                    JSONObject userDataObject = args.getJSONObject(0);
                    // The isNull checks turn an absent or JSON null argument into a Java null
                    // before optString runs, and extractMiniAppId treats that as not provided.
                    String appId = args.isNull(1) ? null : args.optString(1, null);
                    String appUrl = args.isNull(2) ? null : args.optString(2, null);
                    
                    Log.d("SecondaryActivityLauncher", "syncUserData called with appId: " + appId + ", appUrl: " + appUrl);
                    
                    // Extract miniAppId using multiple strategies
                    String miniAppId = extractMiniAppId(appUrl, appId);
                    Log.d("SecondaryActivityLauncher", "Extracted miniAppId: " + miniAppId);
                    
                    SharedPreferences permissionsPrefs = cordova.getActivity().getSharedPreferences("MiniAppPermissions", Context.MODE_PRIVATE);
                    String permissionDataJson = permissionsPrefs.getString(miniAppId, null);
                    
                    // If not found with extracted ID, try the "3rd.<id>.index.html" form as fallback
                    if (permissionDataJson == null) {
                        String fallbackId = "3rd." + miniAppId + ".index.html";
                        permissionDataJson = permissionsPrefs.getString(fallbackId, null);
                        if (permissionDataJson != null) {
                            Log.d("SecondaryActivityLauncher", "Found permissions with alternative ID: " + fallbackId);
                            // Migrate to the normalized ID
                            permissionsPrefs.edit().putString(miniAppId, permissionDataJson).remove(fallbackId).apply();
                        }
                    }
                    
                    // Also try without the "3rd." prefix normalization
                    if (permissionDataJson == null && miniAppId.startsWith("3rd.")) {
                        String miniAppIdWithoutPrefix = miniAppId.replaceFirst("^3rd\\.", "").replaceFirst("\\.index\\.html$", "");
                        permissionDataJson = permissionsPrefs.getString(miniAppIdWithoutPrefix, null);
                        if (permissionDataJson != null) {
                            Log.d("SecondaryActivityLauncher", "Found permissions with alternative ID: " + miniAppIdWithoutPrefix);
                            // Migrate to the current miniAppId
                            permissionsPrefs.edit().putString(miniAppId, permissionDataJson).remove(miniAppIdWithoutPrefix).apply();
                        }
                    }

                    // Three outcomes follow. A null permissionsArray stores every key, a filled
                    // array limits which keys keep their values, and a false dataPermissionEnabled
                    // blanks every key.
                    JSONArray permissionsArray = null;
                    JSONObject permissionData = null;
                    boolean dataPermissionEnabled = true;
                    
                    if (permissionDataJson != null) {
                        try {
                            permissionData = new JSONObject(permissionDataJson);
                            // Check data permission - default to true if not specified
                            dataPermissionEnabled = permissionData.optBoolean("dataEnabled", true);
                            
                            if (!dataPermissionEnabled) {
                                // Data permission is disabled, don't store any data
                                Log.d("SecondaryActivityLauncher", "Data permission is disabled for miniAppId: " + miniAppId);
                            } else if (permissionData.has("permissions") && permissionData.has("enabled")) {
                                JSONArray allPermissions = permissionData.getJSONArray("permissions");
                                JSONObject enabledObj = permissionData.getJSONObject("enabled");
                                
                                // Filter permissions to only include enabled ones
                                permissionsArray = new JSONArray();
                                for (int i = 0; i < allPermissions.length(); i++) {
                                    String perm = allPermissions.getString(i);
                                    // If enabled[perm] is undefined/not set, default to true
                                    if (enabledObj.optBoolean(perm, true)) {
                                        permissionsArray.put(perm);
                                    }
                                }
                                Log.d("SecondaryActivityLauncher", "Allowed permissions count: " + permissionsArray.length());
                            }
                        } catch (JSONException e) {
                            // A malformed record is handled like a missing one. If the exception
                            // comes from inside the loop, the partly filled permissionsArray stays
                            // in effect.
                            Log.w("SecondaryActivityLauncher", "Error parsing permission data, allowing all data", e);
                            // If we can't parse, allow all data
                            dataPermissionEnabled = true;
                        }
                    } else {
                        // If no permissions are stored, allow all data
                        Log.d("SecondaryActivityLauncher", "No permissions stored for miniAppId: " + miniAppId + " - allowing all data");
                    }
                    
                    // Values go into the single UserData preferences under the user data's own
                    // keys rather than per mini app, so a later sync from another mini app
                    // overwrites the same keys.
                    SharedPreferences prefs = cordova.getActivity().getSharedPreferences("UserData", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    
                    // Only store data if data permission is granted
                    if (dataPermissionEnabled) {
                        Iterator<String> keys = userDataObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Only check permissions if we have a permissions array
                            // If permissionsArray is null, allow all keys
                            if (permissionsArray == null || isPermissionAllowed(key, permissionsArray)) {
                                String value = userDataObject.getString(key);
                                editor.putString(key, value);
                                Log.d("SecondaryActivityLauncher", "Storing data for key: " + key);
                            } else {
                                // Store empty value if permission not granted
                                Log.d("SecondaryActivityLauncher", "Skipping data for key: " + key + " (not in allowed permissions)");
                                // A denied key is overwritten with an empty string rather than
                                // removed, so an earlier stored value does not survive.
                                editor.putString(key, "");
                            }
                        }
                    } else {
                        // If data permission is disabled, don't store any data - store empty values
                        Log.d("SecondaryActivityLauncher", "Permissions revoked - storing empty data");
                        Iterator<String> keys = userDataObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Every incoming key is still written as "", which clears any value
                            // stored by an earlier sync.
                            editor.putString(key, "");
                        }
                    }
                    
                    // apply writes asynchronously, so the success callback does not wait for the
                    // disk write.
                    editor.apply();
                    
                    callbackContext.success("User data synced (SecondaryActivityLauncher.java)");
                    return true;
                } catch (JSONException e) {
                    Log.e("SecondaryActivityLauncher", "Error in syncUserData", e);
                    callbackContext.error(e.getMessage());
                }
                break;


            case "requestBatteryOptimization":
                try {
                    Intent intent = new Intent();
                    // Opens the system prompt that asks to exempt this package from battery
                    // optimization. Success only means the prompt was started, not that the user
                    // agreed.
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + cordova.getActivity().getPackageName()));
                    cordova.getActivity().startActivity(intent);
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
                // Returns true even when starting the prompt failed, because the error has already
                // been reported.
                return true;
            case "checkBatteryOptimization":
                PowerManager pm = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);
                boolean isIgnoring = pm.isIgnoringBatteryOptimizations(cordova.getActivity().getPackageName());
                // Reports 1 when the package is already exempt and 0 otherwise.
                callbackContext.success(isIgnoring ? 1 : 0);
                return true;
                
            case "startLiveLocation":
                try {
                    // Each text falls back to its default when its argument is absent, and the
                    // three strings are passed to the service in this order.
                    String title = args.optString(0, "Live Location");
                    String text = args.optString(1, "Sharing live location...");
                    String stopLabel = args.optString(2, "Stop sharing");

                    LiveLocationForegroundService.start(
                        cordova.getActivity(),
                        title,
                        text,
                        stopLabel
                    );

                    callbackContext.success();
                    return true;
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
                break;


            case "stopLiveLocation":
                // Stops the live location service and reports success at once.
                LiveLocationForegroundService.stop(cordova.getActivity());
                callbackContext.success();
                return true;

        }
        return false;
    }
    
    // Static method to register a task
    public static void registerTask(String url, int taskId) {
        // Replaces any earlier id for the URL, so the reuse check targets the task registered
        // last.
        openedTasks.put(url, taskId);
    }
    
    // Static method to unregister a task
    public static void unregisterTask(String url, int taskId) {
        // The two-argument remove deletes the entry only while it still maps to this taskId. An
        // older task closing therefore cannot erase a newer task's registration for the same URL.
        openedTasks.remove(url, taskId);
    }

    
    // ==========================================
    // Notification click receiver
    // ==========================================
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents and any action other than the click action are ignored.
            if (intent == null) return;

            String action = intent.getAction();
            if (!ACTION_NOTIFICATION_CLICK.equals(action)) return;

            String url = intent.getStringExtra("url");
            String title = intent.getStringExtra("title");
            // Read extra context from the original launch intent (if present)
            String showbar = intent.getStringExtra("showbar");
            String language = intent.getStringExtra("language");
            String themeColor = intent.getStringExtra("theme_color");

            // Without a URL there is nothing to load, so the click is dropped after a warning.
            if (url == null || url.isEmpty()) {
                Log.w("SecondaryActivityLauncher", "NotificationReceiver: missing url extra");
                return;
            }

            Intent launch = new Intent(context, SecondaryWebViewActivity.class);

            // setFlags replaces any existing flags. NEW_TASK is required when starting an activity
            // from a receiver's non-activity context, and CLEAR_TOP clears activities above an
            // existing instance.
            launch.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            );

            launch.putExtra("url", url);
            // Avoid a null title extra
            launch.putExtra("title", title == null ? "" : title);
            // showbar, language and theme are copied as given and may be null when the click
            // intent lacks them.
            launch.putExtra("showbar", showbar);
            launch.putExtra("language", language);
            launch.putExtra("theme_color", themeColor);

            context.startActivity(launch);
        }
    }
    
    // Extract miniAppId from URL using multiple strategies
    private String extractMiniAppId(String url, String appId) {
        // Detect if this is a developer app based on URL structure
        boolean isDeveloperApp = false;
        // The developer flag is computed first because the appId strategy and every path strategy
        // below append _dev when the path contains /dev/.
        if (url != null && !url.isEmpty()) {
            try {
                Uri urlUri = Uri.parse(url);
                String urlPath = urlUri.getPath();
                if (urlPath != null && urlPath.contains("/dev/")) {
                    isDeveloperApp = true;
                }
            } catch (Exception e) {
                // Ignore parsing errors, continue with other strategies
            }
        }
        
        // Strategy 1: Use provided appId if valid
        if (appId != null && !appId.isEmpty()) {
            // Example: appId "my app" becomes "my_app", and on a /dev/ URL it becomes
            // "my_app_dev". After replacement only the length can fail the check, so a result
            // shorter than 3 or longer than 50 characters falls through to the URL strategies.
            String normalized = appId.replaceAll("[^a-zA-Z0-9._-]", "_");
            // Append _dev suffix if app is in development mode
            if (isDeveloperApp && !normalized.endsWith("_dev")) {
                normalized = normalized + "_dev";
                Log.d("SecondaryActivityLauncher", "Detected developer app, appending _dev to provided appId");
            }
            if (normalized.matches("^[a-zA-Z0-9._-]{3,50}$")) {
                Log.d("SecondaryActivityLauncher", "Using provided appId: " + normalized);
                return normalized;
            }
        }

        
        // Strategy 2: Extract from URL path
        if (url != null && !url.isEmpty()) {
            try {
                Uri uri = Uri.parse(url);
                String urlPath = uri.getPath();
                
                if (urlPath != null && !urlPath.isEmpty()) {
                    // Strategy 2a: Extract from miniapp URL structure: /appId/index.html or /appId/...
                    java.util.regex.Pattern miniappPattern = java.util.regex.Pattern.compile("^/([^/]+)");
                    java.util.regex.Matcher miniappMatcher = miniappPattern.matcher(urlPath);
                    if (miniappMatcher.find()) {
                        String extractedId = miniappMatcher.group(1);
                        if (extractedId != null) {
                            // Append _dev suffix for developer apps
                            if (isDeveloperApp) {
                                extractedId = extractedId + "_dev";
                                Log.d("SecondaryActivityLauncher", "Detected developer app, appending _dev suffix");
                            }
                            Log.d("SecondaryActivityLauncher", "Extracted miniAppId from miniapp path: " + extractedId);
                            // Normalize for storage key (replace invalid chars)
                            return extractedId.replaceAll("[^a-zA-Z0-9._-]", "_");
                        }
                    }
                    
                    // Strategy 2b: Fallback path pattern
                    java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("/([^/]+?)(?:/index\\.html)?/?$");
                    java.util.regex.Matcher matcher = pattern.matcher(urlPath);
                    if (matcher.find()) {
                        String extractedId = matcher.group(1);
                        if (extractedId != null && !extractedId.equals("index.html")) {
                            // Append _dev suffix for developer apps
                            if (isDeveloperApp) {
                                extractedId = extractedId + "_dev";
                                Log.d("SecondaryActivityLauncher", "Detected developer app, appending _dev suffix");
                            }
                            Log.d("SecondaryActivityLauncher", "Extracted miniAppId from path fallback: " + extractedId);
                            // Normalize for storage key
                            return extractedId.replaceAll("[^a-zA-Z0-9._-]", "_");
                        }
                    }
                    
                    // Strategy 3: Full path normalization as fallback
                    String normalizedPath = urlPath
                            .replaceAll("^/|/$", "")  // Remove leading/trailing slashes
                            .replace("/", ".")        // Replace slashes with dots
                            .replaceAll("[^a-zA-Z0-9.-]", "_");  // Replace invalid chars with underscore
                    // Append _dev suffix for developer apps
                    if (isDeveloperApp) {
                        normalizedPath = normalizedPath + "_dev";
                        Log.d("SecondaryActivityLauncher", "Detected developer app, appending _dev suffix");
                    }
                    Log.d("SecondaryActivityLauncher", "Using full path normalization: " + normalizedPath);
                    return normalizedPath;
                }
                
                // Strategy 4: Extract from URL query parameter
                String appIdFromQuery = uri.getQueryParameter("appId");
                if (appIdFromQuery != null && !appIdFromQuery.isEmpty()) {
                    Log.d("SecondaryActivityLauncher", "Using appId from query parameter: " + appIdFromQuery);
                    return appIdFromQuery.replaceAll("[^a-zA-Z0-9._-]", "_");
                }
                
            } catch (Exception e) {
                Log.w("SecondaryActivityLauncher", "Error parsing URL: " + url, e);
            }
        }
        
        // Last resort fallback
        Log.w("SecondaryActivityLauncher", "Could not extract miniAppId, using default_app");
        // Returned when neither appId nor URL yields an id, so every such app shares the
        // default_app permission record.
        return "default_app";
    }
    
    /**
     * Scans the filtered permission names linearly, admitting token unconditionally. A JSON error
     * during the scan counts as not allowed.
     */
    private boolean isPermissionAllowed(String key, JSONArray allowedPermissions) {
        // Token is always allowed
        if ("token".equals(key)) {
            return true;
        }
        try {
            for (int i = 0; i < allowedPermissions.length(); i++) {
                if (allowedPermissions.getString(i).equals(key)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.e("SecondaryActivityLauncher", "Error checking permission", e);
        }
        return false;
    }
}
