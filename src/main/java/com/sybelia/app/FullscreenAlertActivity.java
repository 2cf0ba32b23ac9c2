/*
 * Shows a full-screen incoming-alert screen over the lock screen, plays a looping sound, and fills
 * sender and message text from the launching intent's extras. The intent's action can settle
 * things at once. REJECT_CALL just finishes. ACCEPT_CALL forwards all extras to MainActivity with
 * action "open_chat_urgent" and finishes, and the on-screen buttons do the same from the current
 * intent. The only state is mediaPlayer, which stopSound releases while cancelling notification
 * 999; stopSound is called from every reject and accept path and from onDestroy.
 */
package com.sybelia.app;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class FullscreenAlertActivity extends AppCompatActivity {
    private static final String TAG = "FullscreenAlert";
    /**
     * Null until playSound creates it and again after stopSound releases it; both methods check
     * it, so repeated calls do nothing extra.
     */
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called with action: " + getIntent().getAction());
        
        // Show over lock screen (API 27+); the window flags added below request the same
        // lock-screen behaviour on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        // Dismiss Keyguard if possible
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // requestDismissKeyguard exists from API 26; with a null callback the outcome is ignored,
        // and on a secured device the user is asked to unlock.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            keyguardManager.requestDismissKeyguard(this, null);
        }
        
        // Flags to maximize visibility
        getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
            android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
            android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        // A. Handle Intent (Actions like Reject)
        handleIntent(getIntent());

        // A finish() inside handleIntent does not end onCreate, so the layout, sound and listeners
        // below are still set up; onDestroy's stopSound then releases the player.
        setContentView(R.layout.activity_fullscreen_alert);

        // B. Play Sound
        playSound();

        // C. Set UI Data
        TextView tvSender = findViewById(R.id.textViewSenderName);
        TextView tvMessage = findViewById(R.id.textViewCallMessage);
        Button btnReject = findViewById(R.id.buttonReject);
        Button btnAccept = findViewById(R.id.buttonAccept);

        // Each missing extra leaves the layout's own text in that view.
        String title = getIntent().getStringExtra("title");
        String body = getIntent().getStringExtra("body");
        String senderName = getIntent().getStringExtra("sender_name");

        // Set sender name - prefer sender_name, fallback to title
        if (senderName != null) {
            tvSender.setText(senderName);
        } else if (title != null) {
            tvSender.setText(title);
        }
        // Set message from body
        if (body != null) {
            tvMessage.setText(body);
        }

        // D. Actions
        btnReject.setOnClickListener(v -> {
            stopSound();
            finish(); // Close
        });

        // Mirrors the ACCEPT_CALL branch of handleIntent but reads getIntent(), which onNewIntent
        // keeps pointing at the newest intent.
        btnAccept.setOnClickListener(v -> {
            stopSound();
            // Launch MainActivity with logic to open chat
            Intent launchIntent = new Intent(this, MainActivity.class);
            // NEW_TASK lets the start work from this alert context, and CLEAR_TOP removes
            // activities above an existing MainActivity in its task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // Pass along all extras
            if (getIntent().getExtras() != null) {
                launchIntent.putExtras(getIntent().getExtras());
            }
            // Written after putExtras so it overrides any "action" extra copied from the alert
            // intent; MainActivity.checkIntentForAlert matches on this value.
            launchIntent.putExtra("action", "open_chat_urgent"); // Ensure action is set
            
            // Also copy conversation_id explicitly if present
            String convId = getIntent().getStringExtra("conversation_id");
            // Falls back to the camelCase key; the id is then written under "conversation_id", the
            // only key MainActivity reads.
            if (convId == null) convId = getIntent().getStringExtra("conversationId");
            if (convId != null) {
                launchIntent.putExtra("conversation_id", convId);
            }
            
            Log.d(TAG, "ACCEPT_CALL: conversation_id=" + convId);
            startActivity(launchIntent);
            finish();
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent called with action: " + intent.getAction());
        // Without setIntent, the button handlers would keep reading the extras of the first
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Actions other than REJECT_CALL and ACCEPT_CALL fall through and leave the screen showing;
     * the notification is cancelled in every case.
     */
    private void handleIntent(Intent intent) {
        // Cancel the notification when activity is shown
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match the one used when the alert notification was posted, or the
        // notification stays visible.
        notificationManager.cancel(999);
        
        String action = intent.getAction();
        if ("REJECT_CALL".equals(action)) {
            Log.d(TAG, "Action: REJECT_CALL");
            stopSound();
            finish();
            return;
        }
        
        if ("ACCEPT_CALL".equals(action)) {
            Log.d(TAG, "Action: ACCEPT_CALL");
            stopSound();
            // Launch MainActivity with logic to open chat
            String convId = intent.getStringExtra("conversation_id");
            if (convId == null) convId = intent.getStringExtra("conversationId");
            Log.d(TAG, "ACCEPT_CALL: conversation_id=" + convId);
            Intent launchIntent = new Intent(this, MainActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // Copy all extras from original intent
            if (intent.getExtras() != null) {
                launchIntent.putExtras(intent.getExtras());
            }
            
            launchIntent.putExtra("action", "open_chat_urgent");
            if (convId != null) {
                launchIntent.putExtra("conversation_id", convId);
            }
            startActivity(launchIntent);
            finish();
            return;
        }
    }

    /**
     * Creates and starts the player only once; an exception is printed and the screen carries on
     * without sound.
     */
    private void playSound() {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(this, R.raw.urgent_alert);
                mediaPlayer.setLooping(true); // Loop until user interacts
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopSound() {
        // Cancel the notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(999);
        
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // release frees the native player, and the null that follows lets later stopSound or
            // playSound calls see there is none.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called");
        // Also covers exits that skip the buttons, such as back navigation or the system
        // destroying the activity.
        stopSound();
    }
}
