/*
 * Stores the user's chosen notification sounds and on/off switches in a private SharedPreferences
 * file and turns them into Android notification channels for chat, mini-app and call alerts.
 * Android does not let an app change a channel's sound once the channel exists. So when a sound or
 * switch changes, the class deletes the current channel and registers a new one under a
 * generation-numbered id, then stores that id as the active one. Callers read the active ids
 * through the getters, which first rebuild any channel that has gone missing. Sounds can also be
 * previewed through one static MediaPlayer, with a Ringtone as fallback. All state is static and
 * the class has no instances.
 */
package com.fenrevel.hello;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public final class NotificationSoundHelper {

    private static final String TAG = "NotifSoundHelper";

    /**
     * Preference keys. The *_GEN keys hold per-channel counters that grow on every rotation, and
     * the ACTIVE keys hold the id currently registered with the system.
     */
    private static final String PREFS = "notification_sound_prefs";
    private static final String KEY_ALERT = "alert_sound";
    private static final String KEY_RING = "ringtone";
    private static final String KEY_MSG_ENABLED = "msg_enabled";
    private static final String KEY_CALL_ENABLED = "call_enabled";
    private static final String KEY_CHAT_GEN = "chat_channel_gen";
    private static final String KEY_MINIAPP_GEN = "miniapp_channel_gen";
    private static final String KEY_CALL_GEN = "call_channel_gen";
    private static final String KEY_ACTIVE_CHAT = "active_chat_channel";
    private static final String KEY_ACTIVE_MINIAPP = "active_miniapp_channel";
    private static final String KEY_ACTIVE_CALL = "active_call_channel";

    /**
     * Base channel ids. On Android O and later they serve as prefixes for the rotated ids. The
     * getters return them as-is when no active id has been stored.
     */
    public static final String CHANNEL_CHAT = "chat_notifications";
    public static final String CHANNEL_MINIAPP = "miniapp_notifications";
    public static final String CHANNEL_CALL = "call_notifications";

    /**
     * Current preview player, shared by previewSound and stopPreview; null when nothing is playing
     * through MediaPlayer.
     */
    private static MediaPlayer previewPlayer;

    private NotificationSoundHelper() {
    }

    /**
     * Seeds each missing setting without overwriting existing ones: both sounds become "default"
     * and both switches turn on. It then makes sure the channels exist. On a first run no ids are
     * stored yet, so both channel groups get created here.
     */
    public static void ensureDefaults(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(KEY_ALERT)) {
            prefs.edit().putString(KEY_ALERT, "default").apply();
        }
        if (!prefs.contains(KEY_RING)) {
            prefs.edit().putString(KEY_RING, "default").apply();
        }
        if (!prefs.contains(KEY_MSG_ENABLED)) {
            prefs.edit().putBoolean(KEY_MSG_ENABLED, true).apply();
        }
        if (!prefs.contains(KEY_CALL_ENABLED)) {
            prefs.edit().putBoolean(KEY_CALL_ENABLED, true).apply();
        }
        ensureAlertChannels(context);
        ensureCallChannel(context);
    }

    /**
     * A missing key reads as enabled, matching the seeded default.
     */
    public static boolean isMessageNotificationsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_MSG_ENABLED, true);
    }

    public static boolean isCallNotificationsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CALL_ENABLED, true);
    }

    /**
     * The new value is written before the rebuild because recreateAlertChannels reads the switch
     * back to pick the importance. Turning messages off gives both alert channels IMPORTANCE_NONE
     * under new ids; it does not simply delete them. Nothing is rebuilt when the value is
     * unchanged and the channels still exist.
     */
    public static void setMessageNotificationsEnabled(Context context, boolean enabled) {
        boolean wasEnabled = isMessageNotificationsEnabled(context);
        prefs(context).edit().putBoolean(KEY_MSG_ENABLED, enabled).apply();
        if (enabled != wasEnabled || !alertChannelsReady(context)) {
            recreateAlertChannels(context, getStoredAlertSound(context));
            Log.d(TAG, "Message notifications enabled=" + enabled);
        }
    }

    /**
     * Same pattern for the single call channel; disabling gives it IMPORTANCE_NONE.
     */
    public static void setCallNotificationsEnabled(Context context, boolean enabled) {
        boolean wasEnabled = isCallNotificationsEnabled(context);
        prefs(context).edit().putBoolean(KEY_CALL_ENABLED, enabled).apply();
        if (enabled != wasEnabled || !callChannelReady(context)) {
            recreateCallChannel(context, getStoredRingtone(context));
            Log.d(TAG, "Call notifications enabled=" + enabled);
        }
    }

    public static String getStoredAlertSound(Context context) {
        return prefs(context).getString(KEY_ALERT, "default");
    }

    public static String getStoredRingtone(Context context) {
        return prefs(context).getString(KEY_RING, "default");
    }

    /**
     * Rebuilds the alert channels first if either is missing, so the returned id names a
     * registered channel. It falls back to the base id only when no id was ever stored, which
     * happens below Android O or when no NotificationManager was available.
     */
    public static String getActiveChatChannelId(Context context) {
        ensureAlertChannels(context);
        String channelId = prefs(context).getString(KEY_ACTIVE_CHAT, null);
        return channelId != null ? channelId : CHANNEL_CHAT;
    }

    public static String getActiveMiniappChannelId(Context context) {
        ensureAlertChannels(context);
        String channelId = prefs(context).getString(KEY_ACTIVE_MINIAPP, null);
        return channelId != null ? channelId : CHANNEL_MINIAPP;
    }

    public static String getActiveCallChannelId(Context context) {
        ensureCallChannel(context);
        String channelId = prefs(context).getString(KEY_ACTIVE_CALL, null);
        return channelId != null ? channelId : CHANNEL_CALL;
    }

    /**
     * Null or empty ids become "default". The old value is read with a null fallback, so the very
     * first call always rebuilds, even for "default". Later calls with the same sound do nothing
     * unless a channel was removed from outside.
     */
    public static void applyAlertSound(Context context, String soundId) {
        if (soundId == null || soundId.isEmpty()) {
            soundId = "default";
        }
        String previousSound = prefs(context).getString(KEY_ALERT, null);
        prefs(context).edit().putString(KEY_ALERT, soundId).apply();
        if (!soundId.equals(previousSound) || !alertChannelsReady(context)) {
            recreateAlertChannels(context, soundId);
            Log.d(TAG, "Applied alert sound: " + soundId);
        }
    }

    /**
     * Mirrors applyAlertSound for the call channel and the ringtone key.
     */
    public static void applyRingtoneSound(Context context, String soundId) {
        if (soundId == null || soundId.isEmpty()) {
            soundId = "default";
        }
        String previousSound = prefs(context).getString(KEY_RING, null);
        prefs(context).edit().putString(KEY_RING, soundId).apply();
        if (!soundId.equals(previousSound) || !callChannelReady(context)) {
            recreateCallChannel(context, soundId);
            Log.d(TAG, "Applied ringtone: " + soundId);
        }
    }

    /**
     * Apply both stored alert sound and ringtone.
     */
    public static void applyStoredSounds(Context context) {
        // The values passed in are the stored ones, so channels are rebuilt only when one is
        // missing or a key was never written.
        applyAlertSound(context, getStoredAlertSound(context));
        applyRingtoneSound(context, getStoredRingtone(context));
    }

    /**
     * Shared by ensureDefaults, the getters and ensureChannelReady; the early return keeps
     * repeated lookups from rotating the ids each time.
     */
    private static void ensureAlertChannels(Context context) {
        if (alertChannelsReady(context)) {
            return;
        }
        recreateAlertChannels(context, getStoredAlertSound(context));
    }

    private static void ensureCallChannel(Context context) {
        if (callChannelReady(context)) {
            return;
        }
        recreateCallChannel(context, getStoredRingtone(context));
    }

    /**
     * Both stored ids must be present and registered. One missing channel rebuilds the pair, since
     * recreateAlertChannels always rotates both.
     */
    private static boolean alertChannelsReady(Context context) {
        String chatChannelId = prefs(context).getString(KEY_ACTIVE_CHAT, null);
        String miniappChannelId = prefs(context).getString(KEY_ACTIVE_MINIAPP, null);
        if (chatChannelId == null || miniappChannelId == null) {
            return false;
        }
        return channelExists(context, chatChannelId) && channelExists(context, miniappChannelId);
    }

    private static boolean callChannelReady(Context context) {
        String callChannelId = prefs(context).getString(KEY_ACTIVE_CALL, null);
        if (callChannelId == null) {
            return false;
        }
        return channelExists(context, callChannelId);
    }

    /**
     * Below O there are no channels, so this reports true. The ready checks still fail there
     * because the stored ids stay null, but the recreate methods return at once.
     */
    private static boolean channelExists(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        NotificationManager nm = notificationManager(context);
        return nm != null && nm.getNotificationChannel(channelId) != null;
    }

    private static void recreateAlertChannels(Context context, String soundId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Chat gets HIGH importance and mini-apps DEFAULT. Both drop to NONE when message
        // notifications are off, and both get the same sound.
        boolean notificationsEnabled = isMessageNotificationsEnabled(context);
        int chatImportance = notificationsEnabled
                ? NotificationManager.IMPORTANCE_HIGH
                : NotificationManager.IMPORTANCE_NONE;
        int miniappImportance = notificationsEnabled
                ? NotificationManager.IMPORTANCE_DEFAULT
                : NotificationManager.IMPORTANCE_NONE;
        // Rotation must come before registration, because it deletes the old channel and hands
        // back the new id to create.
        String chatChannelId = getOrRotateChannelId(context, KEY_ACTIVE_CHAT, KEY_CHAT_GEN,
                CHANNEL_CHAT);
        registerChannel(context, chatChannelId, "Chat Notifications",
                "Chat message notifications", soundId, false, chatImportance);
        String miniappChannelId = getOrRotateChannelId(context, KEY_ACTIVE_MINIAPP, KEY_MINIAPP_GEN,
                CHANNEL_MINIAPP);
        registerChannel(context, miniappChannelId, "Mini-App Notifications",
                "Notifications from mini-apps", soundId, false, miniappImportance);
    }

    private static void recreateCallChannel(Context context, String soundId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        boolean callEnabled = isCallNotificationsEnabled(context);
        int callImportance = callEnabled
                ? NotificationManager.IMPORTANCE_HIGH
                : NotificationManager.IMPORTANCE_NONE;
        String callChannelId = getOrRotateChannelId(context, KEY_ACTIVE_CALL, KEY_CALL_GEN,
                CHANNEL_CALL);
        // Wrap context so channel name/description use the app language
        Context langCtx = BrowserLocaleHelper.applyAppLanguage(context);
        registerChannel(langCtx, callChannelId,
                langCtx.getString(R.string.notif_channel_incoming_calls),
                langCtx.getString(R.string.notif_channel_incoming_calls_desc),
                soundId, true, callImportance);
    }

    /**
     * Example: with generation 2 stored and active id "chat_notifications_g2", this deletes that
     * channel and the bare "chat_notifications", writes generation 3 and returns
     * "chat_notifications_g3". Counters never reset. Without a NotificationManager the base id is
     * returned and nothing is stored, so the next ready check fails and tries again.
     */
    private static String getOrRotateChannelId(Context context, String activeKey,
            String generationKey, String baseChannelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return baseChannelId;
        }
        SharedPreferences prefs = prefs(context);
        NotificationManager nm = notificationManager(context);
        if (nm == null) {
            return baseChannelId;
        }
        String previousId = prefs.getString(activeKey, null);
        if (previousId != null) {
            nm.deleteNotificationChannel(previousId);
        }
        // Also delete the base channel id (e.g. "call_notifications")
        nm.deleteNotificationChannel(baseChannelId);
        // Starts at 1 when the counter key is absent.
        int generation = prefs.getInt(generationKey, 0) + 1;
        String newChannelId = baseChannelId + "_g" + generation;
        prefs.edit()
                .putInt(generationKey, generation)
                .putString(activeKey, newChannelId)
                .apply();
        return newChannelId;
    }

    /**
     * Every channel created here vibrates, lights and shows a badge; only name, sound and
     * importance vary. isCall selects the ringtone-type sound and usage.
     */
    private static void registerChannel(Context context, String channelId, String name, String desc,
            String soundId, boolean isCall, int importance) {
        NotificationManager nm = notificationManager(context);
        if (nm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                channelId, name, importance);
        channel.setDescription(desc);
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setShowBadge(true);
        applySoundToChannel(context, channel, soundId, isCall);
        nm.createNotificationChannel(channel);
        Log.d(TAG, "Registered channel id=" + channelId + " name=" + name + " sound=" + soundId);
    }

    private static void applySoundToChannel(Context context, NotificationChannel channel,
            String soundId, boolean isCall) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // "none" clears the sound explicitly, so the channel stays silent at whatever importance
        // it has.
        if ("none".equals(soundId)) {
            channel.setSound(null, null);
            return;
        }
        Uri soundUri = null;
        if ("default".equals(soundId)) {
            soundUri = RingtoneManager.getDefaultUri(
                    isCall ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
            // If the system has no default ringtone URI, the default notification sound is used
            // instead.
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        } else {
            // An unknown id yields null. setSound is then never called, so the channel keeps the
            // sound a new NotificationChannel has by default.
            soundUri = resolveCustomSoundUri(context, soundId, isCall);
        }
        if (soundUri != null) {
            // The usage tells the system which volume and policies apply: ringtone usage for
            // calls, notification usage otherwise.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(isCall
                            ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                            : AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(soundUri, audioAttributes);
        }
    }

    /**
     * Any running preview is stopped first, so only one plays at a time. If the MediaPlayer
     * cannot be set up or throws, the same URI is played through a Ringtone instead.
     */
    public static void previewSound(Context context, String soundId, boolean isCall) {
        stopPreview();
        if ("none".equals(soundId)) {
            return;
        }
        // Resolved by the same rules as the channel sound, so the preview matches what the channel
        // will play.
        Uri uri = resolvePreviewUri(context, soundId, isCall);
        if (uri == null) {
            return;
        }
        try {
            previewPlayer = new MediaPlayer();
            previewPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(isCall
                            ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                            : AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            previewPlayer.setDataSource(context, uri);
            // prepare() is synchronous, so start() runs only once the source is ready.
            previewPlayer.prepare();
            // When playback finishes, stopPreview releases the player and clears the shared field.
            previewPlayer.setOnCompletionListener(mp -> stopPreview());
            previewPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "previewSound failed", e);
            if (previewPlayer != null) {
                previewPlayer.release();
                previewPlayer = null;
            }
            playWithRingtone(context, uri);
        }
    }

    /**
     * Fallback player, kept separately so stopPreview can silence it too.
     */
    private static Ringtone previewRingtone;

    /**
     * Any earlier ringtone is stopped first. getRingtone can return null for an unusable URI, and
     * then nothing plays; failures are only logged.
     */
    private static void playWithRingtone(Context context, Uri uri) {
        try {
            stopPreviewRingtone();
            previewRingtone = RingtoneManager.getRingtone(context, uri);
            if (previewRingtone != null) {
                previewRingtone.play();
            }
        } catch (Exception e) {
            Log.e(TAG, "Ringtone preview failed", e);
        }
    }

    private static void stopPreviewRingtone() {
        if (previewRingtone != null) {
            try {
                if (previewRingtone.isPlaying()) {
                    previewRingtone.stop();
                }
            } catch (Exception ignored) {
            }
            previewRingtone = null;
        }
    }

    /**
     * Exceptions from a player in a bad state are swallowed, so the fields are always cleared and
     * a second call does nothing.
     */
    public static void stopPreview() {
        if (previewPlayer != null) {
            try {
                if (previewPlayer.isPlaying()) {
                    previewPlayer.stop();
                }
                previewPlayer.release();
            } catch (Exception ignored) {
            }
            previewPlayer = null;
        }
        stopPreviewRingtone();
    }

    /**
     * Same mapping as applySoundToChannel; null means there is nothing to play.
     */
    private static Uri resolvePreviewUri(Context context, String soundId, boolean isCall) {
        if ("none".equals(soundId)) {
            return null;
        }
        if ("default".equals(soundId)) {
            Uri sysDefault = RingtoneManager.getDefaultUri(
                    isCall ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
            if (sysDefault != null) {
                return sysDefault;
            }
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return resolveCustomSoundUri(context, soundId, isCall);
    }

    /**
     * Builds an android.resource URI from the package name and raw resource id. Returns null when
     * the id has no bundled sound of that kind.
     */
    private static Uri resolveCustomSoundUri(Context context, String soundId, boolean isCall) {
        int resId = rawResForId(soundId, isCall);
        if (resId == 0) {
            return null;
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    /**
     * Call and alert sounds have separate name sets. "classic" maps to a different file in each
     * set. An id from one set returns 0 for the other, for example "gentle" with isCall true.
     */
    private static int rawResForId(String soundId, boolean isCall) {
        if (isCall) {
            switch (soundId) {
                case "soft":
                    return R.raw.ring_soft;
                case "classic":
                    return R.raw.ring_classic;
                case "digital":
                    return R.raw.ring_digital;
                default:
                    return 0;
            }
        }
        switch (soundId) {
            case "gentle":
                return R.raw.notif_gentle;
            case "classic":
                return R.raw.notif_classic;
            case "bright":
                return R.raw.notif_bright;
            default:
                return 0;
        }
    }

    /**
     * Ensure the given channel exists before notify(). Uses stored channel IDs.
     * Only recreates channels if they are genuinely missing — does not force
     * delete+recreate on every call.
     */
    public static void ensureChannelReady(Context context, String channelId) {
        // Without channels there is nothing to prepare.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        String callChannelId = prefs(context).getString(KEY_ACTIVE_CALL, null);
        // A match with the stored call id picks the call channel. While no call id is stored, any
        // id starting with "call_notifications" does, so "call_notifications_g4" takes the call
        // path. Everything else, including null, ensures the alert pair.
        if (channelId != null && (channelId.equals(callChannelId)
                || (callChannelId == null && channelId.startsWith(CHANNEL_CALL)))) {
            ensureCallChannel(context);
        } else {
            ensureAlertChannels(context);
        }
    }

    /**
     * getSystemService may return null here, and each caller checks for that.
     */
    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Every method reads and writes this one private preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
