/*
 * Checks how NotificationSoundHelper manages notification channels for chat, call and mini-app
 * alerts. Channel ids carry a generation suffix, _g1, _g2 and so on. A change that a channel
 * cannot take after it is created moves that kind of channel to a new generation and deletes the
 * old one, while repeating a setting keeps the current id. The active id for each kind is read
 * back through getActive…ChannelId, and the tests look the channel up in NotificationManager by
 * that id. setUp runs ensureDefaults first, so every test starts from the first generation.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSoundHelperTest {
    private Context ctx;
    private NotificationManager nm;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        nm = ctx.getSystemService(NotificationManager.class);
        // Creates the first-generation channels that every test below starts from.
        NotificationSoundHelper.ensureDefaults(ctx);
    }

    private NotificationChannel chat() {
        return nm.getNotificationChannel(NotificationSoundHelper.getActiveChatChannelId(ctx));
    }

    private NotificationChannel call() {
        return nm.getNotificationChannel(NotificationSoundHelper.getActiveCallChannelId(ctx));
    }

    /**
     * The android.resource URI form of a raw resource id. Custom sounds must match it exactly.
     */
    private String raw(int id) {
        return "android.resource://" + ctx.getPackageName() + "/" + id;
    }

    @Test
    public void defaultsCreateChannelsWithSystemSounds() {
        assertEquals("chat_notifications_g1", NotificationSoundHelper.getActiveChatChannelId(ctx));
        assertEquals("call_notifications_g1", NotificationSoundHelper.getActiveCallChannelId(ctx));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, chat().getImportance());
        // Chat uses the system notification sound, and calls below use the system ringtone with
        // ringtone usage.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, chat().getSound());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(
                NotificationSoundHelper.getActiveMiniappChannelId(ctx)).getImportance());
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, call().getSound());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, call().getAudioAttributes().getUsage());
        // Running ensureDefaults again with nothing changed must not add a generation.
        NotificationSoundHelper.ensureDefaults(ctx); // nothing changed: no new generation
        assertEquals("chat_notifications_g1", NotificationSoundHelper.getActiveChatChannelId(ctx));
    }

    @Test
    public void soundChoiceRotatesChannelAndPicksTheRightFile() {
        // A channel's sound cannot be changed after creation on Android, so choosing a sound
        // creates chat_notifications_g2 and deletes g1.
        NotificationSoundHelper.applyAlertSound(ctx, "classic");
        assertEquals("chat_notifications_g2", NotificationSoundHelper.getActiveChatChannelId(ctx));
        assertNull(nm.getNotificationChannel("chat_notifications_g1"));
        assertEquals(raw(R.raw.notif_classic), chat().getSound().toString());
        // Choosing the same sound again keeps g2.
        NotificationSoundHelper.applyAlertSound(ctx, "classic");
        assertEquals("chat_notifications_g2", NotificationSoundHelper.getActiveChatChannelId(ctx));

        NotificationSoundHelper.applyRingtoneSound(ctx, "classic");
        assertEquals(raw(R.raw.ring_classic), call().getSound().toString());
        // "gentle" has no ringtone file, so the call channel gets no raw resource sound. The
        // choice is still stored.
        NotificationSoundHelper.applyRingtoneSound(ctx, "gentle"); // alert-only id: no custom file
        assertFalse(String.valueOf(call().getSound()).startsWith("android.resource:"));
        assertEquals("gentle", NotificationSoundHelper.getStoredRingtone(ctx));

        NotificationSoundHelper.applyAlertSound(ctx, "none");
        // "none" creates the channel with no sound at all.
        assertNull(chat().getSound());
        NotificationSoundHelper.applyAlertSound(ctx, null);
        // A null choice is stored as "default".
        assertEquals("default", NotificationSoundHelper.getStoredAlertSound(ctx));
    }

    @Test
    public void disablingSilencesOnlyThatKindAndMissingChannelIsRecreated() {
        NotificationSoundHelper.setCallNotificationsEnabled(ctx, false);
        // Disabling calls sets only the call channel to IMPORTANCE_NONE, and chat stays high.
        assertEquals(NotificationManager.IMPORTANCE_NONE, call().getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, chat().getImportance());
        String callChannelId = NotificationSoundHelper.getActiveCallChannelId(ctx);
        NotificationSoundHelper.setMessageNotificationsEnabled(ctx, false);
        assertEquals(NotificationManager.IMPORTANCE_NONE, chat().getImportance());
        // Disabling messages also silences the mini-app channel, and the call channel id stays the
        // same.
        assertEquals(NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel(
                NotificationSoundHelper.getActiveMiniappChannelId(ctx)).getImportance());
        assertEquals(callChannelId, NotificationSoundHelper.getActiveCallChannelId(ctx));

        String chatChannelId = NotificationSoundHelper.getActiveChatChannelId(ctx);
        nm.deleteNotificationChannel(chatChannelId); // e.g. the user removed them in settings
        nm.deleteNotificationChannel(callChannelId);
        // Both channels were deleted, but only the call channel named here comes back, as g3 and
        // still muted. Chat stays missing until it is asked for.
        NotificationSoundHelper.ensureChannelReady(ctx, callChannelId); // brings back the call channel only
        List<String> ids = new ArrayList<>();
        for (NotificationChannel c : nm.getNotificationChannels()) ids.add(c.getId());
        // Channel ids are sorted first, so the comparison does not depend on the order
        // NotificationManager returns them in.
        assertEquals(Arrays.asList("call_notifications_g3", "miniapp_notifications_g2"), sorted(ids));
        assertEquals(NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel("call_notifications_g3").getImportance());
        NotificationSoundHelper.ensureChannelReady(ctx, chatChannelId);
        // The chat channel comes back at g3 too, keeping its disabled importance.
        assertEquals("chat_notifications_g3", NotificationSoundHelper.getActiveChatChannelId(ctx));
        assertEquals(NotificationManager.IMPORTANCE_NONE, chat().getImportance());
        // A channel that already exists is left as it is, with no new generation.
        NotificationSoundHelper.ensureChannelReady(ctx, "call_notifications_g3"); // present: kept
        assertEquals("call_notifications_g3", NotificationSoundHelper.getActiveCallChannelId(ctx));
    }

    /**
     * Sorts the list in place and returns it, so results can be compared without depending on
     * order.
     */
    private static List<String> sorted(List<String> l) {
        Collections.sort(l);
        return l;
    }
}
