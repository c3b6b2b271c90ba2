/*
 * Builds, posts, refreshes and removes a single heads-up notification for an incoming call. A push
 * payload is first normalised by mapFromJsonObject into a flat map of fixed keys, which show then
 * turns into a notification on the main thread. The notification carries open, accept and decline
 * PendingIntents. It is posted at once without a large icon; if an icon URL is present, it is
 * reposted under the same id after a background download. The static activeCallId and
 * activeNotificationId fields record the call currently on screen. dismiss and the icon refresh
 * consult them so that a stale call neither removes nor replaces a newer one's notification.
 */
package com.fenrevel.hello;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Heads-up incoming call notification.
 */
public final class IncomingCallNotifier {

  private static final String TAG = "IncomingCallNotifier";

  /**
   * Fully opaque ARGB colours, used only as the circle backgrounds of the fallback accept and
   * decline action icons.
   */
  private static final int COLOR_DECLINE = 0xFFFF3B30;
  private static final int COLOR_ACCEPT = 0xFF07C160;

  /**
   * Written only inside main-looper posts (showOnMainThread and dismiss); volatile keeps values
   * visible to any other thread that reads them. Zero means no call is active.
   */
  private static volatile int activeNotificationId = 0;
  private static volatile String activeCallId = null;

  private IncomingCallNotifier() {}

  /**
   * Keys are looked up in the order listed, taking the first non-blank trimmed value. caller_txn
   * and chat_txn search the same aliases in opposite orders, so a payload carrying only chatTxn
   * fills both keys. incoming_call, sound and vibrate are always "true". Absent values leave their
   * key out, except that a blank caller name sets neither chat_name nor title.
   */
  public static Map<String, String> mapFromJsonObject(JSONObject json) {
    Map<String, String> map = new HashMap<>();
    map.put("incoming_call", "true");

    putIfPresent(map, "call_id", firstNonEmpty(json, "call_id", "callId"));
    putIfPresent(map, "call_type", firstNonEmpty(json, "call_type", "type", "callType"));
    putIfPresent(map, "caller_txn", firstNonEmpty(json, "caller_txn", "callerTxn", "chat_txn", "chatTxn"));
    putIfPresent(map, "receiver_sub", firstNonEmpty(json, "receiver_sub", "receiverSub"));
    putIfPresent(map, "receiver_txn", firstNonEmpty(json, "receiver_txn", "receiverTxn"));
    putIfPresent(map, "chat_sub", firstNonEmpty(json, "chat_sub", "chatSub", "caller_sub", "callerSub"));
    putIfPresent(map, "chat_txn", firstNonEmpty(json, "chat_txn", "chatTxn", "caller_txn", "callerTxn"));
    // Unlike the other keys, chat_uid and body are copied without trimming, and only two exact
    // keys are tried.
    putIfPresent(map, "chat_uid", json.optString("chat_uid", json.optString("chatUid", "")));

    String callerName = firstNonEmpty(json, "chat_name", "chatName", "callerName", "title");
    if (!callerName.isEmpty()) {
      map.put("chat_name", callerName);
      map.put("title", callerName);
    }
    putIfPresent(map, "body", json.optString("body", ""));
    putIfPresent(map, "icon_url", firstNonEmpty(json, "icon_url", "iconUrl"));
    map.put("sound", "true");
    map.put("vibrate", "true");
    return map;
  }

  /**
   * Null and empty strings are skipped, so map consumers can treat a missing key and an empty
   * value alike.
   */
  private static void putIfPresent(@NonNull Map<String, String> map, @NonNull String key, String value) {
    if (value != null && !value.isEmpty()) {
      map.put(key, value);
    }
  }

  /**
   * Returns "" when no key has a non-blank value, never null.
   */
  private static String firstNonEmpty(@NonNull JSONObject json, @NonNull String... keys) {
    for (String key : keys) {
      String value = json.optString(key, "");
      if (value != null && !value.trim().isEmpty()) {
        return value.trim();
      }
    }
    return "";
  }

  /**
   * Switching to the application context keeps the posted lambda from holding on to an Activity.
   * The work is always posted, even when already on the main thread, so the notification appears
   * after this call returns.
   */
  public static void show(@NonNull Context context, Map<String, String> data) {
    final Context appCtx = context.getApplicationContext();
    new Handler(Looper.getMainLooper()).post(() -> showOnMainThread(appCtx, data));
  }

  /**
   * Any exception is caught and logged, so a bad payload never crashes the caller's thread.
   */
  private static void showOnMainThread(@NonNull Context context, Map<String, String> data) {
    try {
      if (data == null) {
        Log.w(TAG, "show: data is null");
        return;
      }
      // Runs before the channel lookup and the settings read in buildNotification, so defaults
      // exist on first use.
      NotificationSoundHelper.ensureDefaults(context);

      String callId = (data.get("call_id") != null) ? data.get("call_id") : "";
      if (callId.isEmpty()) {
        Log.w(TAG, "show: missing call_id, payload=" + data);
        return;
      }

      // Prevents a late or duplicate push from re-ringing a call that was already ended or
      // declined.
      if (CallSessionStore.isEnded(context, callId)) {
        Log.d(TAG, "Skipping notification for ended/declined call id=" + callId);
        return;
      }

      if (!NotificationSoundHelper.isCallNotificationsEnabled(context)) {
        Log.d(TAG, "Call notifications disabled in app settings — skipping");
        return;
      }

      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager == null) {
        Log.e(TAG, "NotificationManager is null");
        return;
      }

      // The OS-level disable and the missing permission below are only logged; notify is still
      // attempted.
      if (!notificationManager.areNotificationsEnabled()) {
        Log.w(TAG, "Notifications disabled at OS level");
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS")
            != PackageManager.PERMISSION_GRANTED) {
          Log.w(TAG, "POST_NOTIFICATIONS not granted");
        }
      }

      int notificationId = notificationIdForCallId(callId);
      // Recorded before notify so a dismiss posted afterwards on the main looper finds this call
      // as active.
      activeCallId = callId;
      activeNotificationId = notificationId;

      // The first post has no large icon, so the ringing UI does not wait on the network.
      Notification notification = buildNotification(context, data, null);
      notificationManager.notify(notificationId, notification);
      Log.d(TAG, "Posted incoming call notification id=" + notificationId + " call=" + callId);

      String iconUrl = data.get("icon_url");
      if (iconUrl != null && !iconUrl.trim().isEmpty()) {
        fetchAndUpdateIcon(context, iconUrl.trim(), data, notificationId);
      }
    } catch (Exception e) {
      Log.e(TAG, "show failed", e);
    }
  }

  /**
   * A non-empty callId that differs from the active one is ignored, so ending an older call leaves
   * the newer ringing call alone. A null or empty callId cancels whatever is active.
   */
  public static void dismiss(@NonNull Context context, @Nullable String callId) {
    final Context appCtx = context.getApplicationContext();
    new Handler(Looper.getMainLooper()).post(() -> {
      if (callId != null && !callId.isEmpty() && activeCallId != null
          && !activeCallId.equals(callId)) {
        Log.d(TAG, "Dismiss ignored — different call (active=" + activeCallId + ")");
        return;
      }
      // When nothing is active, the id is recomputed from callId. This matches the id show used
      // for the same non-empty callId.
      int notificationId = activeNotificationId != 0 ? activeNotificationId : notificationIdForCallId(callId);
      NotificationManager notificationManager =
          (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        notificationManager.cancel(notificationId);
      }
      activeCallId = null;
      activeNotificationId = 0;
      Log.d(TAG, "Dismissed incoming call notification id=" + notificationId);
    });
  }

  /**
   * For the same call id this matches show, buildNotification and dismiss, because String.hashCode
   * is deterministic. Empty ids get a time-based value instead.
   */
  static int notificationIdForCallId(@Nullable String callId) {
    if (callId == null || callId.isEmpty()) {
      return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
    }
    int hash = callId.hashCode();
    return hash < 0 ? Math.abs(hash) : hash;
  }

  private static void fetchAndUpdateIcon(@NonNull Context context, @NonNull String url,
      @NonNull Map<String, String> data, int notificationId) {
    // The download runs on a plain background thread because network I/O is not allowed on the
    // main thread. The rebuild and notify happen back on the main looper, as in show.
    new Thread(() -> {
      Bitmap bitmap = downloadImage(url);
      if (bitmap == null) {
        return;
      }
      new Handler(Looper.getMainLooper()).post(() -> {
        try {
          // Dropping the update when the call is no longer active stops a slow download from
          // re-posting a notification that dismiss already removed.
          if (!callIdMatches(data.get("call_id"))) {
            return;
          }
          Notification updated = buildNotification(context, data, bitmap);
          NotificationManager nm =
              (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          if (nm != null) {
            nm.notify(notificationId, updated);
          }
        } catch (Exception e) {
          Log.e(TAG, "Failed to update call notification icon", e);
        }
      });
    }).start();
  }

  /**
   * With no active call, only an empty id matches. show never posts for an empty call_id, so after
   * a dismiss any pending icon update is discarded.
   */
  private static boolean callIdMatches(@Nullable String callId) {
    if (activeCallId == null) {
      return callId == null || callId.isEmpty();
    }
    return activeCallId.equals(callId != null ? callId : "");
  }

  @NonNull
  private static String resolveCallerLabel(@NonNull Context context, @NonNull Map<String, String> data) {
    String fromData = firstNonEmptyFromMap(data, "chat_name", "title");
    if (!fromData.isEmpty() && !isGenericIncomingCallText(fromData)) {
      return fromData;
    }
    return context.getString(R.string.notif_incoming_call);
  }

  @NonNull
  private static String localizedIncomingCallBody(@NonNull Context context, @Nullable String callType) {
    if ("video".equals(callType)) {
      return context.getString(R.string.notif_incoming_video_call);
    }
    return context.getString(R.string.notif_incoming_call);
  }

  private static boolean isGenericIncomingCallText(@Nullable String text) {
    if (text == null) {
      return true;
    }
    String normalized = text.trim().toLowerCase(Locale.ROOT);
    if (normalized.isEmpty()) {
      return true;
    }
    return normalized.equals("incoming call")
        || normalized.equals("incoming call...")
        || normalized.equals("incoming call\u2026")
        || normalized.equals("incoming video call")
        || normalized.equals("incoming video call...")
        || normalized.equals("incoming video call\u2026");
  }

  @NonNull
  private static Notification buildNotification(@NonNull Context context,
      @NonNull Map<String, String> data, @Nullable Bitmap largeIcon) {
    // Titles, bodies, action labels and the builder use the app-language context. The
    // PendingIntents are built from the original context.
    Context localizedContext = BrowserLocaleHelper.applyAppLanguage(context.getApplicationContext());
    String channelId = NotificationSoundHelper.getActiveCallChannelId(localizedContext);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationSoundHelper.ensureChannelReady(localizedContext, channelId);
    }

    String callId = data.get("call_id") != null ? data.get("call_id") : "";
    // A missing call_type is treated as audio; only the exact value "video" selects the video body
    // text.
    String callType = data.get("call_type") != null ? data.get("call_type") : "audio";
    String title = resolveCallerLabel(localizedContext, data);
    String body = localizedIncomingCallBody(localizedContext, callType);

    // show posts under this same id, and every PendingIntent's request code is derived from it.
    int notifId = notificationIdForCallId(callId);
    // Open and accept both target MainActivity and differ only in extras, which PendingIntent
    // matching ignores. Offsetting the request codes keeps FLAG_UPDATE_CURRENT from merging them
    // into one. Decline gets its own offset as well.
    PendingIntent openPendingIntent =
        pendingIntentForAction(context, data, 441551 + notifId, "open");
    PendingIntent acceptPendingIntent =
        pendingIntentForAction(context, data, notifId, "accept");
    PendingIntent declinePendingIntent =
        pendingIntentForDecline(context, data, notifId + 883103);

    Notification.Builder builder =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Notification.Builder(localizedContext, channelId)
          : new Notification.Builder(localizedContext);

    builder
        .setContentTitle(title)
        .setContentText(body)
        .setSmallIcon(R.drawable.ic_notification_palm)
        .setContentIntent(openPendingIntent)
        .setAutoCancel(false)
        .setOngoing(true)
        .setPriority(Notification.PRIORITY_MAX)
        .setCategory(Notification.CATEGORY_CALL)
        .setWhen(System.currentTimeMillis())
        .setShowWhen(true)
        .setVisibility(Notification.VISIBILITY_PUBLIC);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      builder.setFullScreenIntent(openPendingIntent, true);
    }

    if (largeIcon != null) {
      builder.setLargeIcon(largeIcon);
    }

    applyIncomingCallActions(localizedContext, builder, title, largeIcon,
        acceptPendingIntent, declinePendingIntent);

    // Anything other than the exact string "false" counts as enabled.
    boolean soundEnabled = !"false".equals(data.get("sound"));
    boolean vibrateEnabled = !"false".equals(data.get("vibrate"));
    // Before Android O, sound and vibration come from the notification defaults. From O on, the
    // channel governs sound, so only vibration is requested here.
    if (soundEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
    } else if (vibrateEnabled) {
      builder.setDefaults(Notification.DEFAULT_VIBRATE);
    }

    return builder.build();
  }

  /**
   * On Android S and later, the system CallStyle with a caller Person is preferred. If it throws,
   * or on older versions, two custom coloured actions are added instead. The early return stops
   * both sets of controls from appearing together.
   */
  private static void applyIncomingCallActions(@NonNull Context context,
      @NonNull Notification.Builder builder, @NonNull String callerName,
      @Nullable Bitmap largeIcon, @NonNull PendingIntent acceptPendingIntent,
      @NonNull PendingIntent declinePendingIntent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        Person.Builder callerPersonBuilder =
            new Person.Builder().setName(callerName).setImportant(true);
        if (largeIcon != null) {
          callerPersonBuilder.setIcon(Icon.createWithBitmap(largeIcon));
        }
        Notification.CallStyle callStyle =
            Notification.CallStyle.forIncomingCall(
                callerPersonBuilder.build(), declinePendingIntent, acceptPendingIntent);
        builder.setStyle(callStyle);
        return;
      } catch (Exception e) {
        Log.w(TAG, "CallStyle failed, using colored bitmap actions", e);
      }
    }

    addColoredBitmapActions(context, builder, acceptPendingIntent, declinePendingIntent);
  }

  /**
   * Decline is added before accept, which sets their order on screen.
   */
  private static void addColoredBitmapActions(@NonNull Context context,
      @NonNull Notification.Builder builder,
      @NonNull PendingIntent acceptPendingIntent,
      @NonNull PendingIntent declinePendingIntent) {
    String declineLabel = context.getString(R.string.native_call_reject);
    String acceptLabel = context.getString(R.string.native_call_answer);

    Icon declineIcon =
        coloredActionIcon(context, COLOR_DECLINE, R.drawable.ic_native_call_hangup_small);
    Icon acceptIcon =
        coloredActionIcon(context, COLOR_ACCEPT, R.drawable.ic_native_call_answer_phone);

    builder.addAction(new Notification.Action.Builder(declineIcon, declineLabel, declinePendingIntent).build());
    builder.addAction(new Notification.Action.Builder(acceptIcon, acceptLabel, acceptPendingIntent).build());
  }

  @NonNull
  private static Icon coloredActionIcon(@NonNull Context context, int backgroundColor, int symbolRes) {
    float density = context.getResources().getDisplayMetrics().density;
    int size = Math.round(32f * density);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    circlePaint.setColor(backgroundColor);
    float center = size / 2f;
    canvas.drawCircle(center, center, center, circlePaint);

    Drawable symbol = ContextCompat.getDrawable(context, symbolRes);
    if (symbol != null) {
      // mutate keeps the white tint from altering the shared drawable instance used elsewhere in
      // the app.
      symbol = DrawableCompat.wrap(symbol.mutate());
      DrawableCompat.setTint(symbol, 0xFFFFFFFF);
      int pad = Math.round(size * 0.28f);
      symbol.setBounds(pad, pad, size - pad, size - pad);
      symbol.draw(canvas);
    }
    return Icon.createWithBitmap(bitmap);
  }

  @NonNull
  private static PendingIntent pendingIntentForDecline(@NonNull Context context,
      @NonNull Map<String, String> data, int requestCode) {
    // An explicit component plus a custom action delivers decline to the receiver without opening
    // the app. The caller txn falls back to chat_txn when caller_txn is empty.
    Intent intent = new Intent(context, IncomingCallDeclineReceiver.class);
    intent.setAction("com.fenrevel.hello.ACTION_INCOMING_CALL_DECLINE");
    intent.putExtra("call_id", data.get("call_id") != null ? data.get("call_id") : "");
    intent.putExtra("caller_txn", firstNonEmptyFromMap(data, "caller_txn", "chat_txn"));
    intent.putExtra("receiver_sub", firstNonEmptyFromMap(data, "receiver_sub"));
    intent.putExtra("receiver_txn", firstNonEmptyFromMap(data, "receiver_txn"));

    return PendingIntent.getBroadcast(context, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Map counterpart of firstNonEmpty, with the same trimming; returns "" when no key has a value.
   */
  private static String firstNonEmptyFromMap(@NonNull Map<String, String> data, @NonNull String... keys) {
    for (String key : keys) {
      String value = data.get(key);
      if (value != null && !value.trim().isEmpty()) {
        return value.trim();
      }
    }
    return "";
  }

  @NonNull
  private static PendingIntent pendingIntentForAction(@NonNull Context context,
      @NonNull Map<String, String> data, int requestCode, @NonNull String action) {
    // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward rather than
    // stacking a new one, so it receives the extras as a new intent.
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);

    putIncomingCallIntentExtras(intent, data, action);

    return PendingIntent.getActivity(context, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Every extra is always written, with "" for missing values, so the activity can read them
   * without null checks. chat_sub and chat_txn fall back to the caller_* keys when empty.
   */
  private static void putIncomingCallIntentExtras(@NonNull Intent intent,
      @NonNull Map<String, String> data, @NonNull String action) {
    intent.putExtra("incoming_call", "true");
    intent.putExtra("incoming_call_action", action);

    String callId = data.get("call_id") != null ? data.get("call_id") : "";
    String callType = data.get("call_type") != null ? data.get("call_type") : "audio";
    intent.putExtra("call_id", callId);
    intent.putExtra("call_type", callType);

    String chatSub = data.get("chat_sub") != null ? data.get("chat_sub") : "";
    String chatTxn = data.get("chat_txn") != null ? data.get("chat_txn") : "";
    String chatUid = data.get("chat_uid") != null ? data.get("chat_uid") : "";
    String chatName = data.get("chat_name") != null ? data.get("chat_name") : "";
    if (chatSub.isEmpty() && data.get("caller_sub") != null) {
      chatSub = data.get("caller_sub");
    }
    if (chatTxn.isEmpty() && data.get("caller_txn") != null) {
      chatTxn = data.get("caller_txn");
    }
    intent.putExtra("chat_sub", chatSub);
    intent.putExtra("chat_txn", chatTxn);
    intent.putExtra("chat_uid", chatUid);
    intent.putExtra("chat_name", chatName);
  }

  /**
   * Only an HTTP 200 response is decoded; BitmapFactory returns null for undecodable data. Other
   * status codes and any exception yield null, which skips the icon update. The 8 s connect and
   * read timeouts bound how long the background thread can wait.
   */
  private static Bitmap downloadImage(@NonNull String urlStr) {
    try {
      URL url = new URL(urlStr);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setDoInput(true);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.connect();
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        try (InputStream input = connection.getInputStream()) {
          return BitmapFactory.decodeStream(input);
        } finally {
          connection.disconnect();
        }
      }
      connection.disconnect();
    } catch (Exception e) {
      Log.e(TAG, "downloadImage failed", e);
    }
    return null;
  }
}
