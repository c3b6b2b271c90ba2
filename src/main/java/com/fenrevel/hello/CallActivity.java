/*
 * Shows a full-screen call screen for one call described by the launching intent's extras, and
 * switches between the incoming, outgoing and active button rows. Microphone permission is checked
 * on start and again before answering, plus camera permission for a "video" call; a denied first
 * permission result closes the screen. Each button reports its choice as a result intent carrying
 * an "action" of "answer", "reject" or "end" and the call id. Row changes, resume and pause are
 * forwarded to CallProximity, which blanks the display near the ear only while an audio-only call
 * is active.
 */
package com.fenrevel.hello;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Native call screen for VoIP calls
 */
public class CallActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the reply to this screen's
     * own permission request.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * callType and callId are kept in fields because the permission helpers, the result intents
     * and the proximity check read them after onCreate; only the exact string "video" counts as
     * video, and null or any other value is treated as audio.
     */
    private String callType;
    private String callId;
    private TextView callStatusTextView;
    /**
     * The row containers are fields so answerCall can switch rows and updateProximityDuringCall
     * can test whether the active row is showing.
     */
    private LinearLayout rowIncoming;
    private LinearLayout rowOutgoing;
    private View rowActive;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before any resources load, so the strings resolved in onCreate
        // come from the context returned by BrowserLocaleHelper.applyAppLanguage.
        super.attachBaseContext(BrowserLocaleHelper.applyAppLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_screen);
        // Telephony: side keys / in-call default to call volume, not music/notification.
        setVolumeControlStream(android.media.AudioManager.STREAM_VOICE_CALL);

        Intent intent = getIntent();
        // Any extra may be absent: callType and callId then stay null, and a missing
        // isIncomingCall makes the screen treat the call as outgoing.
        callType = intent.getStringExtra("callType");
        String callerName = intent.getStringExtra("callerName");
        callId = intent.getStringExtra("callId");
        boolean isIncomingCall = intent.getBooleanExtra("isIncomingCall", false);

        // Get views
        TextView nameTextView = findViewById(R.id.native_call_name);
        callStatusTextView = findViewById(R.id.native_call_status);
        TextView timerTextView = findViewById(R.id.native_call_timer);
        TextView avatarInitialTextView = findViewById(R.id.native_call_avatar_initial);

        // Buttons – 4 slots: answer, reject, cancel, end
        ImageButton answerButton = findViewById(R.id.native_call_answer);
        ImageButton rejectButton = findViewById(R.id.native_call_reject);
        ImageButton cancelButton = findViewById(R.id.native_call_cancel);
        ImageButton endButton   = findViewById(R.id.native_call_end);

        // Row containers
        rowIncoming = findViewById(R.id.native_call_row_incoming);
        rowOutgoing = findViewById(R.id.native_call_row_outgoing);
        rowActive   = findViewById(R.id.native_call_row_active);

        // Set caller info & initial
        if (callerName != null) {
            nameTextView.setText(callerName);
            // The initial comes from the trimmed name, so "  alice" gives "A" and a blank name
            // gives "?"; with no name extra, the layout's own text is left in place.
            String trimmed = callerName.trim();
            avatarInitialTextView.setText(trimmed.isEmpty() ? "?" : trimmed.substring(0, 1).toUpperCase());
        }

        // Show the proper state of the screen based on the direction of the call
        if (isIncomingCall) {
            // Remote peer ringing here; we answer
            callStatusTextView.setText(
                callType != null && callType.equals("video")
                    ? getString(R.string.call_status_incoming_video)
                    : getString(R.string.call_status_incoming)
            );
            // Exactly one row is visible at a time, and updateProximityDuringCall relies on
            // rowActive being hidden here.
            rowIncoming.setVisibility(View.VISIBLE);
            rowOutgoing.setVisibility(View.GONE);
            rowActive.setVisibility(View.GONE);
        } else {
            // We are calling; waiting for answer
            callStatusTextView.setText(getString(R.string.call_status_calling));
            rowIncoming.setVisibility(View.GONE);
            rowOutgoing.setVisibility(View.VISIBLE);
            rowActive.setVisibility(View.GONE);
        }

        // Hide timer and video controls until the call is active
        timerTextView.setVisibility(View.GONE);
        // The video column and camera switch start hidden; only the video column is shown again,
        // in answerCall.
        findViewById(R.id.native_call_video_column).setVisibility(View.GONE);
        findViewById(R.id.native_call_switch_camera).setVisibility(View.GONE);

        // The active row is hidden at this point, so this call tells CallProximity not to blank
        // the screen yet.
        updateProximityDuringCall();

        // Request permission for mic and camera if not granted
        if (!hasPermissions()) {
            // Asked up front so the answer tap usually finds permissions granted; the answer
            // listener asks again if they are still missing.
            requestPermissions();
        }

        // Set up buttons
        answerButton.setOnClickListener(v -> {
            // Without the permissions, the tap only re-requests them and the screen stays in the
            // incoming state.
            if (hasPermissions()) {
                answerCall();
            } else {
                requestPermissions();
            }
        });

        rejectButton.setOnClickListener(v -> rejectCall());
        // Cancelling an outgoing call reports the same "reject" action as declining an incoming
        // one.
        cancelButton.setOnClickListener(v -> rejectCall());
        endButton.setOnClickListener(v -> endCall());
    }

    private boolean hasPermissions() {
        boolean hasMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;

        // Starts true so an audio call needs only the microphone.
        boolean hasCamera = true;
        if (callType != null && callType.equals("video")) {
            hasCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
        }

        return hasMic && hasCamera;
    }

    private void requestPermissions() {
        if (callType != null && callType.equals("video")) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result is read, and RECORD_AUDIO is first in both request arrays, so
            // a denied microphone closes the screen while a denied camera alone does not; an empty
            // array, as from an interrupted request, also closes it.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permissions required for calling", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void answerCall() {
        // setResult does not close the screen: the "answer" result is delivered only when the
        // activity finishes, and a later endCall replaces it with "end".
        Intent resultIntent = new Intent();
        resultIntent.putExtra("action", "answer");
        resultIntent.putExtra("callId", callId);
        setResult(RESULT_OK, resultIntent);

        // Switch to active call row
        callStatusTextView.setText(getString(R.string.call_status_connected));
        rowIncoming.setVisibility(View.GONE);
        rowOutgoing.setVisibility(View.GONE);
        rowActive.setVisibility(View.VISIBLE);
        // Shown for both audio and video calls once connected.
        findViewById(R.id.native_call_video_column).setVisibility(View.VISIBLE);

        // With rowActive now visible, an audio-only call starts blanking the display near the ear.
        updateProximityDuringCall();
    }

    private void rejectCall() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("action", "reject");
        resultIntent.putExtra("callId", callId);
        setResult(RESULT_OK, resultIntent);
        // Finishing delivers the result set just above.
        finish();
    }

    private void endCall() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("action", "end");
        resultIntent.putExtra("callId", callId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /** Earpiece mode: hide display when face near ear (audio-only active call). */
    private void updateProximityDuringCall() {
        // True only after answerCall has run; outgoing calls never reach the active row in this
        // class.
        boolean activeCallUi = rowActive != null && rowActive.getVisibility() == View.VISIBLE;
        boolean audioOnly = callType == null || !callType.equals("video");
        CallProximity.setCallActivityWantsProximity(this, activeCallUi && audioOnly);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateProximityDuringCall();
    }

    @Override
    protected void onPause() {
        // Cleared on pause so the blackout and the proximity wake lock do not outlive the visible
        // screen; onResume asks for them again.
        CallProximity.setCallActivityWantsProximity(this, false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        CallProximity.setCallActivityWantsProximity(this, false);
        super.onDestroy();
    }
}
