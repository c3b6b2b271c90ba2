/*
 * Cordova plugin that publishes two dynamic launcher shortcuts opening MainActivity, one for
 * scanning and one for the user's QR, and that handles JavaScript calls storing profile data, auth
 * values and a keychain master value. execute matches the action name and runs its branch,
 * answering through the callback. Unknown actions are left to Cordova. A request for a pinned
 * launcher shortcut is always answered with an error.
 */
package com.fenrevel.hello;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BrowserShortcutPlugin extends CordovaPlugin {

  /**
   * The shortcuts are published whenever Cordova initializes the plugin, without waiting for a
   * JavaScript call.
   */
  @Override
  protected void pluginInitialize() {
    super.pluginInitialize();
    createDynamicShortcut(cordova.getContext());
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if ("createLauncherShortcut".equals(action)) {
      createPinnedShortcut(callbackContext);
      return true;
    }

    if ("syncProfile".equals(action)) {
      // optString falls back to "" for a missing argument, so a call without arguments stores
      // empty values instead of failing.
      String name = args.optString(0, "");
      String avatarDataUrl = args.optString(1, "");
      // apply updates the preferences in memory at once and writes them to disk in the background,
      // so success is reported before the write is done.
      cordova.getContext().getSharedPreferences("BrowserProfile", Context.MODE_PRIVATE)
        .edit()
        .putString("name", name)
        .putString("avatar", avatarDataUrl)
        .apply();
      callbackContext.success("Profile synced");
      return true;
    }

    // Missing arguments reach persistAuth as empty strings rather than stopping the call.
    if ("syncAuth".equals(action)) {
      String userId = args.optString(0, "");
      String accessToken = args.optString(1, "");
      BrowserSocketCoordinator.persistAuth(cordova.getContext(), userId, accessToken);
      callbackContext.success("Auth synced");
      return true;
    }

    if ("setKeychainMaster".equals(action)) {
      String master = args.optString(0, "");
      KeychainSecrets.setMaster(cordova.getContext(), master);
      callbackContext.success("Keychain master stored");
      return true;
    }

    // false tells Cordova this plugin has no such action.
    return false;
  }

  private void createDynamicShortcut(Context context) {
    // Dynamic shortcuts need API 25 (N_MR1), so older devices get none.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
      return;
    }

    // Labels are read through a context carrying the app's chosen language, while icons and
    // intents use the original context.
    Context localizedContext = BrowserLocaleHelper.applyAppLanguage(context);
    Intent scanIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("atlayo://shortcut/scan"), context, MainActivity.class);
    scanIntent.putExtra("atlayo_launcher_action", "scan");
    scanIntent.addCategory(Intent.CATEGORY_DEFAULT);
    scanIntent.addCategory(Intent.CATEGORY_BROWSABLE);
    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and hands it the intent
    // instead of stacking a new copy; NEW_TASK lets the launcher start it from outside the app's
    // task.
    scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

    // The fixed id makes each republish update this shortcut rather than add another.
    ShortcutInfoCompat scanShortcut = new ShortcutInfoCompat.Builder(context, "launcher_scan")
      .setShortLabel(localizedContext.getString(R.string.launcher_shortcut_scan_short_label))
      .setLongLabel(localizedContext.getString(R.string.launcher_shortcut_scan_long_label))
      .setIcon(IconCompat.createWithResource(context, R.drawable.ic_shortcut_scan))
      .setIntent(scanIntent)
      .build();

    Intent myQrIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("atlayo://shortcut/my_qr"), context, MainActivity.class);
    myQrIntent.putExtra("atlayo_launcher_action", "my_qr");
    myQrIntent.addCategory(Intent.CATEGORY_DEFAULT);
    myQrIntent.addCategory(Intent.CATEGORY_BROWSABLE);
    myQrIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

    ShortcutInfoCompat myQrShortcut = new ShortcutInfoCompat.Builder(context, "launcher_my_qr")
      .setShortLabel(localizedContext.getString(R.string.launcher_shortcut_my_qr_short_label))
      .setLongLabel(localizedContext.getString(R.string.launcher_shortcut_my_qr_long_label))
      .setIcon(IconCompat.createWithResource(context, R.drawable.ic_shortcut_my_qr))
      .setIntent(myQrIntent)
      .build();

    // Replaces the app's whole set of dynamic shortcuts with exactly these two.
    ShortcutManagerCompat.setDynamicShortcuts(context, Arrays.asList(scanShortcut, myQrShortcut));
  }

  /**
   * Creates nothing; every createLauncherShortcut call receives this error.
   */
  private void createPinnedShortcut(CallbackContext callbackContext) {
    callbackContext.error("Browser shortcut creation is disabled");
  }

}
