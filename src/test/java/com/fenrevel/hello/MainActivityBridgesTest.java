/*
 * Calls MainActivity's JavaScript bridge objects directly, with the same methods the page calls,
 * on an app started through AppRunner under Robolectric. Each test fetches a bridge by its
 * registered name from the WebView shadow and calls it. It then idles the main looper so posted
 * work runs. Finally it inspects platform shadows: notifications and channels, started intents,
 * permission requests, audio state, views and the last evaluated JavaScript. Static chat state is
 * reset after each test because it outlives the activity.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

/** MainActivity's JS bridges, called as the page calls them on the started app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBridgesTest {
    private MainActivity activity;
    private WebView web;
    private Application app;
    private MainActivity.MainActivityInterface page;

    @Before
    public void start() throws Exception {
        // AppRunner.start returns the started Activity; the cast expects it to be MainActivity.
        activity = (MainActivity) AppRunner.start();
        web = activity.getMainWebView();
        app = activity.getApplication();
        page = bridge("MainActivity");
        // Drains activities queued during start-up, so started() in a test only returns what that
        // test caused.
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    @After
    public void resetStatics() {
        AppRunner.end();
        // These statics survive between tests in the same JVM, so they are reset even though each
        // test starts a new activity.
        ChatNotificationState.clearActiveChatContext();
        ChatNotificationState.setAppInForeground(false);
    }

    @SuppressWarnings("unchecked")
    private <T> T bridge(String name) { return (T) shadowOf(web).getJavascriptInterface(name); }
    /**
     * Runs the tasks already queued on the main looper. Bridge calls post their UI work there
     * instead of running it at once.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private Intent started() { return shadowOf(app).getNextStartedActivity(); }
    private String lastJs() { return shadowOf(web).getLastEvaluatedJavascript(); }
    private NotificationManager nm() { return app.getSystemService(NotificationManager.class); }
    /**
     * Builds a resource sound URI from a raw id, so channel sounds can be compared by resource.
     */
    private Uri raw(int id) { return Uri.parse("android.resource://" + app.getPackageName() + "/" + id); }
    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    @Test
    public void notificationsPostOnTheMiniappChannelThatFollowsTheSoundSettings() {
        MainActivity.NotificationInterface n = bridge("NotificationInterface");
        n.showNotification("{\"id\":7,\"title\":\"Hi\",\"text\":\"Body\",\"app_url\":\"https://m.example/42\",\"app_name\":\"Shop\"}");
        idle();
        Notification first = shadowOf(nm()).getNotification(7);
        // The channel id is read from the helper rather than hardcoded, because it changes when
        // the sound settings change.
        assertEquals(NotificationSoundHelper.getActiveMiniappChannelId(app), first.getChannelId());
        assertEquals("https://m.example/42", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("miniapp_url"));

        // After these two calls, the next notification is expected on a different miniapp channel
        // with the classic sound, and the active call channel is expected to carry the soft
        // ringtone.
        n.applyNotificationSound("alert", "classic");
        n.applyNotificationSound("Ringtone", "soft");
        page.showNotification("{\"id\":8,\"title\":\"Again\"}"); // the page's other entry
        idle();
        String channel = shadowOf(nm()).getNotification(8).getChannelId();
        assertNotEquals(first.getChannelId(), channel);
        assertEquals(raw(R.raw.notif_classic), nm().getNotificationChannel(channel).getSound());
        assertEquals(raw(R.raw.ring_soft), nm().getNotificationChannel(
                NotificationSoundHelper.getActiveCallChannelId(app)).getSound());

        // Turning message notifications off shows up as IMPORTANCE_NONE on the active miniapp
        // channel.
        n.setMessageNotificationsEnabled(false);
        idle();
        assertEquals(NotificationManager.IMPORTANCE_NONE, nm().getNotificationChannel(
                NotificationSoundHelper.getActiveMiniappChannelId(app)).getImportance());
    }

    @Test
    public void miniAppPermissionsAreRestoredMigratedAndRemovedAndCloudContactsReachTheMiniApp() throws Exception {
        String record = "{\"appName\":\"Shop\",\"permissions\":[\"location\"],\"enabled\":{\"location\":true}}";
        // A record without a permissions list is refused. The full record is accepted and listed
        // under the id exactly as given.
        assertFalse(page.restoreMiniAppPermissionFromCloud("3rd.shop.index.html", "{\"appName\":\"Shop\"}"));
        assertTrue(page.restoreMiniAppPermissionFromCloud("3rd.shop.index.html", record));
        assertEquals("3rd.shop.index.html", new JSONArray(page.getAllowedMiniApps()).getJSONObject(0).getString("appId"));

        // The mini-app screen reads the plain id: the update moves the record there.
        assertTrue(page.updateMiniAppPermission("shop", "{\"location\":false}"));
        // After the update the record answers under "shop" with location off, and the old id gives
        // the JSON text null.
        assertFalse(new JSONObject(page.getMiniAppPermission("shop")).getJSONObject("enabled").getBoolean("location"));
        assertEquals("null", page.getMiniAppPermission("3rd.shop.index.html"));
        // Removing by the old prefixed id still succeeds and empties the list, even though the
        // record was moved under "shop".
        assertTrue(page.removeMiniAppPermission("3rd.shop.index.html"));
        assertEquals("[]", page.getAllowedMiniApps());

        // The bridge does not sync anything itself; it only evaluates a call to the page's
        // syncMiniAppPermissionsToCloud.
        page.triggerMiniappPermissionsSync();
        idle();
        assertTrue(lastJs().contains("syncMiniAppPermissionsToCloud()"));

        // A one-element array lets the lambda store the delivered JSON, because locals captured by
        // a lambda must be effectively final.
        String[] got = new String[1];
        MainActivity.registerCloudContactsMiniAppCallback("cc_1", json -> got[0] = json);
        page.deliverCloudContactsForMiniApp("cc_1", "[{\"name\":\"Ann\"}]");
        assertEquals("[{\"name\":\"Ann\"}]", got[0]);
        page.deliverCloudContactsForMiniApp("cc_1", "[]"); // delivered once only
        assertEquals("[{\"name\":\"Ann\"}]", got[0]);
    }

    @Test
    public void phoneNumberNeedsThePermissionThatRequestPhonePermissionAsksFor() {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("+420123456789");
        // Robolectric's getLine1Number wants READ_PHONE_STATE; the app's own gate on API 33+ is READ_PHONE_NUMBERS.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Returns an empty string while READ_PHONE_NUMBERS is not granted, even though the
        // platform has a number set.
        assertEquals("", page.getPhoneNumber());
        page.requestPhonePermission();
        idle();
        // The activity requests with code 1001. The same code is passed back to
        // onRequestPermissionsResult below.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_NUMBERS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        // Stands in for the user's answer. The activity reports it to the page as
        // onPhonePermissionResult(true).
        activity.onRequestPermissionsResult(1001, new String[] {Manifest.permission.READ_PHONE_NUMBERS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(lastJs().contains("window.onPhonePermissionResult(true)"));
        assertEquals("+420123456789", page.getPhoneNumber());
    }

    @Test
    public void sharingOutWritesACacheFileAndOffersItThroughTheFileProvider() throws Exception {
        // The decoded bytes should be written under the cache dir with the given name and offered
        // through a chooser. The SEND intent carries a content URI with a read grant.
        page.shareImageBase64(Base64.encodeToString("PNGBYTES".getBytes(), Base64.NO_WRAP), "pic.png", "Send");
        idle();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The authority and the cache path come from the app's FileProvider setup.
        assertEquals("content://com.fenrevel.hello.cdv.core.file.provider/cache/pic.png", uri.toString());
        assertEquals("PNGBYTES", new String(Files.readAllBytes(new File(activity.getCacheDir(), "pic.png").toPath())));

        // The name tries to climb from the cache dir into the files dir. The test expects no
        // chooser and no file written.
        page.shareVcfBase64(Base64.encodeToString("BEGIN:VCARD".getBytes(), Base64.NO_WRAP), "../files/out.vcf", null);
        idle();
        assertNull("a name leaving the cache dir is refused", started());
        assertFalse(new File(activity.getFilesDir(), "out.vcf").exists());
    }

    @Test
    public void dialerAndSmsGetSanitisedNumbers() {
        // Spaces, parentheses and hyphens are dropped and '#' is kept, giving 5551234567#1. For
        // SMS the '+' is dropped too, so "+1 555-0100" becomes 15550100.
        page.openNativeDialer("(555) 123-4567 #1");
        idle();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.fromParts("tel", "5551234567#1", null), dial.getData());
        page.openNativeSms("+1 555-0100");
        idle();
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:15550100"), sms.getData());
        page.openNativeDialer("call me");
        idle();
        assertNull("no digits, no dialer", started());
    }

    @Test
    public void balanceIsKeptInUserData() {
        // Returns "0" while nothing is stored. An empty value is ignored, so 12.50 stays, stored
        // under the key balance in the UserData preferences.
        assertEquals("0", page.getBalance());
        page.setBalance("12.50");
        page.setBalance("");
        assertEquals("12.50", page.getBalance());
        assertEquals("12.50", app.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("balance", null));
    }

    /** A push as AppRunner delivers it; the service handles it on a worker thread, then stops itself. */
    private void push(String spec) throws InterruptedException {
        // Explicit component and the messaging action, as the platform sends it. Each "key=value"
        // pair in spec becomes a string extra, so values must contain neither ';' nor '='.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setComponent(new ComponentName(app, FirebaseService.class));
        for (String kv : spec.split(";")) intent.putExtra(kv.split("=")[0], kv.split("=")[1]);
        // startCommand(0, 1) hands the intent over with flags 0 and start id 1.
        FirebaseService service = Robolectric.buildService(FirebaseService.class, intent).create().startCommand(0, 1).get();
        // Polls up to 500 times 10 ms, about 5 s, until the service stops itself, the sign its
        // worker is done. Then it idles so the worker's posted work runs.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
        idle();
    }

    @Test
    public void theActiveChatSilencesItsOwnPushesOnly() throws Exception {
        // An active context also stores its txn under current_chat_txn in app_prefs.
        page.setActiveChatContext("{\"active\":true,\"txn\":\"t1\",\"uid\":\"u1\"}");
        assertEquals("t1", app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("current_chat_txn", null));
        // A push for the open chat t1 posts nothing and one for t2 posts one. After the context is
        // cleared with "", a t1 push goes through, making two.
        push("chat_message=true;chat_txn=t1;message_id=m1;title=Ann");
        assertEquals(0, shadowOf(nm()).size());
        push("chat_message=true;chat_txn=t2;message_id=m2;title=Bob");
        assertEquals(1, shadowOf(nm()).size());
        page.setActiveChatContext("");
        push("chat_message=true;chat_txn=t1;message_id=m3;title=Ann");
        assertEquals(2, shadowOf(nm()).size());
    }

    @Test
    public void nativeCallUiAddsTheOverlayToTheContentAndWiresItsButtonsToThePage() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // Adds the overlay's two views to the content view. The name " ann" yields the initial
        // "A", so leading space is skipped and the letter upper-cased. The incoming state shows
        // the incoming row and hides the active one.
        page.nativeCallUiSync("incoming", "audio", " ann", "Incoming call", "false", "false");
        idle();
        assertEquals(before + 2, content.getChildCount());
        assertEquals("A", text(R.id.native_call_avatar_initial));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.native_call_row_incoming).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.native_call_row_active).getVisibility());

        page.nativeCallUiUpdate("Bob", "00:05");
        page.nativeCallUiMuteVisual(true);
        idle();
        assertEquals("Bob", text(R.id.native_call_name));
        assertEquals("Mic off", text(R.id.native_call_mute_label));
        // The answer button evaluates a guarded call, so a page without answerCall does nothing
        // instead of throwing.
        activity.findViewById(R.id.native_call_answer).performClick();
        assertEquals("(typeof answerCall==='function')&&answerCall();", lastJs());

        page.nativeCallUiHide();
        idle();
        // Hiding removes both added views and restores the original child count.
        assertEquals(before, content.getChildCount());
    }

    @Test
    public void audioRoutingTakesVoiceFocusSwitchesTheSpeakerAndReleases() {
        // Two registered names return the same AudioRoutingInterface type, and the test uses one
        // for speaker and the other for earpiece.
        MainActivity.AudioRoutingInterface atlayo = bridge("AtlayoInterface");
        MainActivity.AudioRoutingInterface android = bridge("AndroidInterface");
        AudioManager am = activity.getSystemService(AudioManager.class);
        ShadowAudioManager shadow = shadowOf(am);
        // Speaker mode switches to MODE_IN_COMMUNICATION and requests focus with
        // voice-communication usage. Earpiece mode then turns the speaker off.
        atlayo.setSpeakerMode(true);
        idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        ShadowAudioManager.AudioFocusRequest focus = shadow.getLastAudioFocusRequest();
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focus.audioFocusRequest.getAudioAttributes().getUsage());
        android.setEarpieceMode();
        idle();
        assertFalse(am.isSpeakerphoneOn());

        // A lost focus is asked for again after 300 ms.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Runs the delayed re-request. assertNotSame confirms a new focus request was recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotSame(focus, shadow.getLastAudioFocusRequest());

        // Releasing restores MODE_NORMAL and abandons exactly the last requested focus.
        page.releaseVoipAudioSession();
        idle();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertSame(shadow.getLastAudioFocusRequest().audioFocusRequest, shadow.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void imageViewerOpensWithTheUrlAndEditsReturnToThePage() {
        MainActivity.ImageViewerInterface viewer = bridge("ImageViewerInterface");
        // An empty URL starts nothing. Only the real URL opens the viewer, as the later null check
        // shows.
        viewer.openImageViewer("");
        viewer.openImageViewer("https://img.example/a.png");
        idle();
        Intent intent = started();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://img.example/a.png", intent.getStringExtra("imageUrl"));
        assertNull(started());

        // The Java literal is it's\x. In the single-quoted JS string both the quote and the
        // backslash are escaped.
        viewer.onImageEdited("it's\\x");
        idle();
        assertTrue(lastJs().contains("onImageEdited('it\\'s\\\\x')"));
    }

    @Test
    public void statusBarTransparencyNestsAndRestoresTheBar() {
        Window w = activity.getWindow();
        w.setStatusBarColor(Color.WHITE);
        // Transparency nests like a counter. Two enters and one exit leave the bar transparent,
        // edge-to-edge and with light icons. The second exit restores white, fitting windows and
        // dark icons, and a further exit changes nothing.
        page.setStatusBarTransparent(true);
        page.setStatusBarTransparent(true);
        page.setStatusBarTransparent(false);
        idle();
        assertEquals(Color.TRANSPARENT, w.getStatusBarColor());
        assertFalse(w.decorFitsSystemWindows());
        assertFalse(WindowCompat.getInsetsController(w, w.getDecorView()).isAppearanceLightStatusBars());

        page.setStatusBarTransparent(false);
        page.setStatusBarTransparent(false); // one exit too many is ignored
        idle();
        assertEquals(Color.WHITE, w.getStatusBarColor());
        assertTrue(w.decorFitsSystemWindows());
        assertTrue(WindowCompat.getInsetsController(w, w.getDecorView()).isAppearanceLightStatusBars());
    }

    @Test
    public void backDuringAVideoCallEntersPictureInPictureAndSwitchCameraReachesThePage() {
        // An active video call; back is then expected to enter picture-in-picture instead of
        // leaving.
        page.nativeCallUiSync("active", "video", "Ann", "", "true", "true");
        idle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(activity.isInPictureInPictureMode());
        // The test reports the mode change itself. In PiP the end button is no longer shown.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        idle();
        assertFalse(activity.findViewById(R.id.native_call_end).isShown());

        // The PiP action's broadcast, as its PendingIntent sends it.
        app.sendBroadcast(new Intent("com.fenrevel.hello.PIP_SWITCH_CAMERA").setPackage(app.getPackageName()));
        idle();
        // The broadcast reaches the page as a guarded switchCallCamera call.
        assertEquals("(typeof switchCallCamera==='function')&&switchCallCamera();", lastJs());
        // Hides the overlay before teardown.
        page.nativeCallUiHide();
        idle();
    }
}
