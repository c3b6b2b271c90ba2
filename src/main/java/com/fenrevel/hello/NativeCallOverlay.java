/*
 * Native Android call controls sit over the activity's content view: a top bar with name, status,
 * timer and avatar initial, and a bottom bar with incoming, outgoing and active button rows. The
 * page in the main WebView drives them through sync, updateTexts, the timer setters and the mute
 * and speaker setters. Each button click calls back into the page by evaluating a JavaScript call.
 * The views are inflated once and reused across attach and detach. The last mic, speaker and
 * camera flags are kept in fields, so captions, the proximity wish and picture-in-picture can be
 * recomputed whenever any of them changes.
 */
package com.fenrevel.hello;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Nativní ovládací prvky během hovoru (okno/aktivita Android), synchronizované s callState v web view.
 */
public class NativeCallOverlay {

    /**
     * Host activity. Only when it is a MainActivity do button clicks reach a WebView and do the
     * picture-in-picture parameters get updated.
     */
    private final Activity activity;

    /**
     * topBar doubles as the "already inflated" flag: ensureInflated returns as soon as it is
     * non-null, so every view field below is set in the same pass.
     */
    private View topBar;
    private View bottomBar;
    private TextView nameView;
    private TextView statusView;
    private TextView timerView;
    /** Kruh s iniciálou v horním baru — skrýt, když je aktivní vzdálené video. */
    private TextView avatarInitial;

    /**
     * sync makes exactly one of these rows visible. rowActive being VISIBLE is then read as "call
     * is active" by refreshLocalizedLabels, refreshProximityDuringCall and isVideoCallActive.
     */
    private LinearLayout rowIncoming;
    private LinearLayout rowOutgoing;
    private LinearLayout rowActive;

    private LinearLayout videoColumn;
    private ImageButton videoToggle;
    private ImageButton muteBtn;
    private ImageButton speakerBtn;

    private ImageButton switchCameraBtn;

    /** Popisky pod ikonami ve spodním baru. */
    private TextView muteLabel;
    private TextView speakerLabel;
    private TextView videoLabel;

    /**
     * Written only by setMuteVisual and setSpeakerVisual, and false until then. sync gets no mute
     * or speaker state, so it re-applies the captions from these fields.
     */
    private boolean lastMicMuted;
    private boolean lastSpeakerOn;
    /** Synchronizováno z WebView (callState) — zda je zapnutá vzdálená kamera; řídí rozložení horního baru. */
    private boolean lastRemoteCameraOn;
    /** Zda je zapnutá lokální kamera (tlačítko Video). */
    private boolean lastLocalCameraOn;
    /** Naposledy synchronizovaný typ hovoru (audio / video) pro proximity a viditelnost kamery. */
    private String syncedCallType;

    public NativeCallOverlay(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null for any activity that is not a MainActivity, which makes runJs a no-op.
     */
    private WebView mainWebView() {
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).getMainWebView();
        }
        return null;
    }

    /**
     * The null callback discards the script's result. Clicks are lost silently while no WebView is
     * available.
     */
    private void runJs(String script) {
        WebView wv = mainWebView();
        if (wv == null) return;
        wv.evaluateJavascript(script, null);
    }

    /**
     * The bars are inflated with content as parent only to get proper layout params. attachToRoot
     * is false, so nothing is added to the screen until attach runs.
     */
    private void ensureInflated() {
        if (topBar != null) return;
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        topBar = inflater.inflate(R.layout.native_call_top_bar, content, false);
        bottomBar = inflater.inflate(R.layout.native_call_bottom_bar, content, false);

        nameView = topBar.findViewById(R.id.native_call_name);
        statusView = topBar.findViewById(R.id.native_call_status);
        timerView = topBar.findViewById(R.id.native_call_timer);
        avatarInitial = topBar.findViewById(R.id.native_call_avatar_initial);

        rowIncoming = bottomBar.findViewById(R.id.native_call_row_incoming);
        rowOutgoing = bottomBar.findViewById(R.id.native_call_row_outgoing);
        rowActive = bottomBar.findViewById(R.id.native_call_row_active);
        videoColumn = bottomBar.findViewById(R.id.native_call_video_column);
        videoToggle = bottomBar.findViewById(R.id.native_call_video_toggle);
        muteBtn = bottomBar.findViewById(R.id.native_call_mute);
        speakerBtn = bottomBar.findViewById(R.id.native_call_speaker);
        switchCameraBtn = bottomBar.findViewById(R.id.native_call_switch_camera);
        muteLabel = bottomBar.findViewById(R.id.native_call_mute_label);
        speakerLabel = bottomBar.findViewById(R.id.native_call_speaker_label);
        videoLabel = bottomBar.findViewById(R.id.native_call_video_label);

        // Each script checks typeof name==='function' before calling it, so a page that has not
        // defined the handler yet does not throw.
        bottomBar.findViewById(R.id.native_call_answer).setOnClickListener(v -> runJs("(typeof answerCall==='function')&&answerCall();"));
        bottomBar.findViewById(R.id.native_call_reject).setOnClickListener(v -> runJs("(typeof rejectCall==='function')&&rejectCall();"));
        bottomBar.findViewById(R.id.native_call_cancel).setOnClickListener(v -> runJs("(typeof cancelCall==='function')&&cancelCall();"));
        bottomBar.findViewById(R.id.native_call_end).setOnClickListener(v -> runJs("(typeof endCall==='function')&&endCall();"));
        muteBtn.setOnClickListener(v -> runJs("(typeof toggleMute==='function')&&toggleMute();"));
        speakerBtn.setOnClickListener(v -> runJs("(typeof toggleSpeaker==='function')&&toggleSpeaker();"));
        videoToggle.setOnClickListener(v -> runJs("(typeof toggleVideo==='function')&&toggleVideo();"));
        switchCameraBtn.setOnClickListener(v -> runJs("(typeof switchCallCamera==='function')&&switchCallCamera();"));
    }

    /** Po změně jazyka v aplikaci — překresli popisky pod ikonami podle aktuálního tlumení / reproduktoru. */
    public void refreshLocalizedLabels() {
        // A no-op until the views have been inflated at least once.
        if (bottomBar == null) return;
        applyMuteCaption(lastMicMuted);
        applySpeakerCaption(lastSpeakerOn);
        boolean active = rowActive != null && rowActive.getVisibility() == View.VISIBLE;
        applyVideoCaptions(lastLocalCameraOn, active);
    }

    /**
     * Active gives the selected background with a black icon; inactive gives the unselected
     * background with a white icon. SRC_IN tints only the icon's opaque pixels.
     */
    private static void applyToggleButtonStyle(ImageButton btn, boolean active) {
        if (btn == null) {
            return;
        }
        btn.clearColorFilter();
        btn.setBackgroundResource(active ? R.drawable.bg_native_call_toggle_selected : R.drawable.bg_native_call_toggle_unselected);
        btn.setColorFilter(active ? Color.BLACK : Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    private void applyMuteCaption(boolean muted) {
        if (muteLabel == null) {
            return;
        }
        muteLabel.setText(muted
                        ? activity.getString(R.string.native_call_label_mic_off)
                        : activity.getString(R.string.native_call_label_mic_on));
    }

    private void applySpeakerCaption(boolean speakerOn) {
        if (speakerLabel == null) {
            return;
        }
        speakerLabel.setText(speakerOn
                        ? activity.getString(R.string.native_call_label_speak_on)
                        : activity.getString(R.string.native_call_label_speak_off));
    }

    /**
     * The video column shows only during an active call. The label text is updated only then, so a
     * hidden label keeps its previous text.
     */
    private void applyVideoCaptions(boolean localCameraOn, boolean activeCall) {
        if (videoColumn != null) {
            videoColumn.setVisibility(activeCall ? View.VISIBLE : View.GONE);
        }
        if (videoLabel != null && activeCall) {
            videoLabel.setText(localCameraOn
                            ? activity.getString(R.string.native_call_label_camera_on)
                            : activity.getString(R.string.native_call_label_camera_off));
        }
    }

    /**
     * Během aktivního hovoru s fullscreen vzdáleným videem: kompaktní čipy u hornního okraje, bez full-width panelu.
     */
    private void applyTopBarRemoteVideoLayout(boolean remoteCameraOn) {
        // The flag is stored before the checks, so attach can re-apply it later once the bar has
        // been added to content.
        lastRemoteCameraOn = remoteCameraOn;
        // The FrameLayout.LayoutParams cast below needs a FrameLayout parent. The cast to
        // LinearLayout depends on the top bar layout's root type.
        if (topBar == null || !(topBar.getParent() instanceof FrameLayout)) {
            return;
        }
        LinearLayout bar = (LinearLayout) topBar;
        // Converts dp to px, rounding to the nearest pixel. For example, at density 2.75, 48dp
        // gives 48*2.75+0.5 = 132.5, which truncates to 132 px.
        float d = activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) topBar.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // With remote video on, the bar shrinks to a wrap-content chip centred 48dp below the top
        // edge, with no background, no elevation and no avatar circle.
        if (remoteCameraOn) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.setMargins(0, (int) (48f * d + 0.5f), 0, 0);
            topBar.setLayoutParams(lp);
            avatarInitial.setVisibility(View.GONE);
            bar.setBackgroundColor(Color.TRANSPARENT);
            bar.setElevation(0f);
            int padH = (int) (16f * d + 0.5f);
            int padV = (int) (10f * d + 0.5f);
            bar.setPadding(padH, padV, padH, padV);
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.TOP;
            lp.setMargins(0, 0, 0, 0);
            topBar.setLayoutParams(lp);
            avatarInitial.setVisibility(View.VISIBLE);
            bar.setBackgroundResource(R.drawable.bg_native_call_top_gradient);
            bar.setElevation(8f * d);
            int padH = (int) (20f * d + 0.5f);
            int padV = (int) (40f * d + 0.5f);
            bar.setPadding(padH, padV, padH, padH);
        }
        topBar.requestLayout();
    }

    /**
     * Safe to call repeatedly: each bar is added only if it has no parent yet. If the content view
     * is missing, the views are still inflated but nothing is added.
     */
    public void attach() {
        ensureInflated();
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;

        if (topBar.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP;
            content.addView(topBar, lp);
        }
        if (bottomBar.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM;
            content.addView(bottomBar, lp);
        }
        // Restores the compact or full layout from the last remote-camera flag, because freshly
        // added bars get default full-width params.
        applyTopBarRemoteVideoLayout(lastRemoteCameraOn);
    }

    /**
     * Removes both bars from whatever parent holds them. The views stay inflated and wired, so a
     * later attach reuses them.
     */
    public void detach() {
        if (topBar != null && topBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) topBar.getParent()).removeView(topBar);
        }
        if (bottomBar != null && bottomBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) bottomBar.getParent()).removeView(bottomBar);
        }
    }

    /**
     * Applies one callState snapshot from the page. A null state counts as "active", and a null
     * name or status keeps the current text. The state is lowercased, so "INCOMING" shows the
     * incoming row. Any value other than incoming or outgoing, such as "ended", shows the active
     * row.
     */
    public void sync(String state, String callType, String name, String statusText, boolean remoteCameraOn, boolean localCameraOn) {
        // Runs inline when already on the main looper, so the views are updated before sync
        // returns. Otherwise the work is posted to the UI thread.
        Runnable task = () -> {
            ensureInflated();
            attach();

            if (name != null) {
                nameView.setText(name);
                String trimmed = name.trim();
                // Initial from the trimmed name: "  eva " gives "E", while a blank name gives "?".
                // substring(0, 1) takes one UTF-16 char.
                avatarInitial.setText(trimmed.isEmpty() ? "?" : trimmed.substring(0, 1).toUpperCase());
            }
            if (statusText != null) {
                statusView.setText(statusText);
            }

            boolean videoCall = "video".equalsIgnoreCase(callType);
            String st = state != null ? state.toLowerCase() : "active";
            boolean active = "active".equals(st);

            rowIncoming.setVisibility(View.GONE);
            rowOutgoing.setVisibility(View.GONE);
            rowActive.setVisibility(View.GONE);

            if ("incoming".equals(st)) {
                rowIncoming.setVisibility(View.VISIBLE);
            } else if ("outgoing".equals(st)) {
                rowOutgoing.setVisibility(View.VISIBLE);
            } else {
                rowActive.setVisibility(View.VISIBLE);
            }

            // Runs after attach so the top bar already has its parent and the compact or full
            // layout can be applied.
            applyTopBarRemoteVideoLayout(remoteCameraOn);

            // Přepínač přední/zadní kamery: video hovor, nebo lokální kamera zapnutá (i upgrade z audia).
            switchCameraBtn.setVisibility(
                active && (videoCall || localCameraOn) ? View.VISIBLE : View.GONE);
            applyToggleButtonStyle(videoToggle, localCameraOn);
            // sync carries no mic or speaker state, so the captions are redrawn from the stored
            // flags, which also picks up the current language.
            applyMuteCaption(lastMicMuted);
            applySpeakerCaption(lastSpeakerOn);
            applyVideoCaptions(localCameraOn, active);

            // These fields must be set before refreshProximityDuringCall and isVideoCallActive,
            // which both read them.
            syncedCallType = callType;
            lastLocalCameraOn = localCameraOn;
            refreshProximityDuringCall();

            if (activity instanceof MainActivity) {
                ((MainActivity) activity).updatePictureInPictureParams(isVideoCallActive());
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            activity.runOnUiThread(task);
        }
    }

    /**
     * Ignored until the views have been inflated. Unlike sync, it never attaches the bars.
     */
    public void updateTexts(String name, String statusText) {
        activity.runOnUiThread(() -> {
            if (topBar == null) return;
            if (name != null) {
                nameView.setText(name);
                String trimmed = name.trim();
                avatarInitial.setText(trimmed.isEmpty() ? "?" : trimmed.substring(0, 1).toUpperCase());
            }
            if (statusText != null) statusView.setText(statusText);
        });
    }

    public void setTimerVisible(boolean visible) {
        activity.runOnUiThread(() -> {
            if (timerView == null) return;
            timerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        });
    }

    public void setTimerText(String text) {
        activity.runOnUiThread(() -> {
            if (timerView == null) return;
            // A null text falls back to "00:00".
            timerView.setText(text != null ? text : "00:00");
        });
    }

    /** Proximity screen-off jen v row_active při audio hovoru bez reproduktoru a bez kamery. */
    private void refreshProximityDuringCall() {
        // Proximity is wanted only when the active row is visible, the speaker is off, the call
        // type is not video and neither camera is on. For example, an audio call with the speaker
        // off gives true; turning the speaker on or any camera on gives false.
        ensureInflated();
        boolean active = rowActive != null && rowActive.getVisibility() == View.VISIBLE;
        boolean video = "video".equalsIgnoreCase(syncedCallType);
        boolean cam = lastRemoteCameraOn || lastLocalCameraOn;
        boolean wants = active && !lastSpeakerOn && !video && !cam;
        CallProximity.setOverlayWantsProximity(activity, wants);
    }

    /**
     * Inflates without attaching, so the mute state can arrive before the first sync. A muted mic
     * shows the slashed icon in the highlighted style.
     */
    public void setMuteVisual(boolean muted) {
        activity.runOnUiThread(() -> {
            ensureInflated();
            if (muteBtn == null) return;
            muteBtn.setImageResource(muted ? R.drawable.ic_native_call_mic_slash : R.drawable.ic_native_call_mic);
            applyToggleButtonStyle(muteBtn, muted);
            lastMicMuted = muted;
            applyMuteCaption(muted);
        });
    }

    /**
     * Reproduktor: vypnuto = výchozí tlačítko; zapnuto = zvýrazněné tlačítko s tmavou ikonou.
     */
    public void setSpeakerVisual(boolean speakerOn) {
        // The icon stays the same and only the highlight changes. Proximity is recomputed because
        // the speaker state decides whether the screen may turn off.
        activity.runOnUiThread(() -> {
            ensureInflated();
            if (speakerBtn == null) return;
            speakerBtn.setImageResource(R.drawable.ic_native_call_volume);
            applyToggleButtonStyle(speakerBtn, speakerOn);
            lastSpeakerOn = speakerOn;
            applySpeakerCaption(speakerOn);
            refreshProximityDuringCall();
        });
    }

    /**
     * Resets both camera flags so the next attach uses the full-width top bar; the mic and speaker
     * flags are kept. setTimerVisible posts its own runnable, which runs after this one.
     */
    public void hide() {
        activity.runOnUiThread(() -> {
            lastRemoteCameraOn = false;
            lastLocalCameraOn = false;
            CallProximity.setOverlayWantsProximity(activity, false);
            setTimerVisible(false);
            detach();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).updatePictureInPictureParams(false);
            }
        });
    }

    /** Připojený overlay s aktivním hovorem typu video. */
    public boolean isVideoCallActive() {
        // Returns false when the overlay is not attached, whatever the last synced state was.
        if (topBar == null || topBar.getParent() == null) {
            return false;
        }
        boolean active = rowActive != null && rowActive.getVisibility() == View.VISIBLE;
        boolean video = "video".equalsIgnoreCase(syncedCallType);
        return active && video;
    }

    /**
     * PiP Activity: spodní ovládací lišta a horní pruh informací se v PiP skrývají,
     * mimo PiP jsou oba viditelné.
     */
    public void setPipMode(boolean inPip) {
        // The bars are only hidden, not detached, and the rows are untouched, so isVideoCallActive
        // keeps its answer during picture-in-picture.
        activity.runOnUiThread(() -> {
            if (topBar != null) {
                topBar.setVisibility(inPip ? View.GONE : View.VISIBLE);
            }
            if (bottomBar != null) {
                bottomBar.setVisibility(inPip ? View.GONE : View.VISIBLE);
            }
        });
    }
}
