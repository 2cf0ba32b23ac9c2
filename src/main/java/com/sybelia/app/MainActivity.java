/*
 * Hosts the Capacitor web app: it registers the native plugins, keeps a black status bar with
 * content padded below it, and creates the urgent and normal notification channels. It also turns
 * launch intents carrying an open-chat action into a JavaScript event in the WebView. A launch
 * intent is checked 1.5 s after onCreate, and an intent delivered to onNewIntent is checked at
 * once. A match schedules four copies of the same event at 0, 500, 1500 and 3000 ms. A listener
 * registered within about three seconds still gets at least one, while a listener present from the
 * start gets all four.
 */
package com.sybelia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";
    /**
     * Sound and importance of an existing channel can't be changed by the app, so changes to them
     * take effect only under a new id.
     */
    private static final String URGENT_CHANNEL_ID = "urgent_call_channel_v9";
    private static final String NORMAL_CHANNEL_ID = "sybelia_messages_channel";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugins before super.onCreate()
        registerPlugin(ApkInstallerPlugin.class);
        registerPlugin(DeviceInfoPlugin.class);
        registerPlugin(MediaScannerPlugin.class);
        registerPlugin(BackgroundDownloaderPlugin.class);
        
        super.onCreate(savedInstanceState);
        
        // 1. Immersive Full Screen Mode
        enableImmersiveMode();

        // 2. Create Notification Channels (Important for Android 8+)
        createNotificationChannels();
        
        // 3. Check for "Alert" Action in Intent
        new android.os.Handler().postDelayed(() -> {
            // The no-argument Handler binds to the main looper here; the dispatches add their own
            // delays, so the last one fires about 4.5 s after creation.
            checkIntentForAlert(getIntent());
        }, 1500);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus gain; each call replaces the single insets listener rather than
        // adding another.
        if (hasFocus) {
            enableImmersiveMode();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls, including the delayed check from onCreate, see this newer
        // intent.
        setIntent(intent); // Update the intent
        checkIntentForAlert(intent);
    }

    private void enableImmersiveMode() {
        Window window = getWindow();
        View decorView = window.getDecorView();

        // 1. Essential Layout Handling
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        window.setStatusBarColor(Color.BLACK);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 2. Clear all system UI visibility flags
        decorView.setSystemUiVisibility(0);
        
        // 3. Pad the content view by the top system window inset
        android.view.ViewGroup rootView = window.getDecorView().findViewById(android.R.id.content);
        
        // Pads only the top by the status bar inset; returning the insets unconsumed lets child
        // views still receive them.
        rootView.setOnApplyWindowInsetsListener((v, insets) -> {
            // Status bar top inset (height)
            int topInset = insets.getSystemWindowInsetTop();
            
            // Apply to top of the content view
            v.setPadding(0, topInset, 0, 0);
            
            Log.d(TAG, "Manual Padding Applied via Java: " + topInset + "px");
            return insets;
        });
        
        // Force trigger the listener
        rootView.requestApplyInsets();
    }

    private void createNotificationChannels() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // getSystemService(Class) needs API 23, which the enclosing O check already ensures.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // High Priority Urgent Channel
            NotificationChannel urgentChannel = new NotificationChannel(
                    URGENT_CHANNEL_ID,
                    "Urgent Calls",
                    NotificationManager.IMPORTANCE_HIGH // Heads-up + Sound
            );
            urgentChannel.setDescription("Notifications for urgent alerts");
            // Points at the bundled urgent_alert raw resource through the app's package name, the
            // same sound FullscreenAlertActivity loops.
            Uri soundUri = Uri.parse(
                    "android.resource://" + getPackageName() + "/" + R.raw.urgent_alert);
            AudioAttributes settings = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            urgentChannel.setSound(soundUri, settings);
            urgentChannel.enableVibration(true);
            // Creating an existing id again is allowed and only updates name and description, so
            // this runs on every launch.
            notificationManager.createNotificationChannel(urgentChannel);

            // Normal Messaging Channel (Standard)
            NotificationChannel normalChannel = new NotificationChannel(
                    NORMAL_CHANNEL_ID,
                    "Normal Messages",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            normalChannel.setDescription("Standard notifications");
            notificationManager.createNotificationChannel(normalChannel);
        }
    }

    private void checkIntentForAlert(Intent intent) {
        if (intent != null) {
            String action = intent.getStringExtra("action");
            String conversationId = intent.getStringExtra("conversation_id");
            
            Log.d(TAG, "checkIntentForAlert: action=" + action + ", conversationId=" + conversationId);

            // Both action values lead to the same event, and a missing conversation_id skips
            // dispatch. Removing "action" afterwards means checking the same intent again
            // dispatches nothing.
            if (("open_chat_urgent".equals(action) || "open_chat".equals(action)) && conversationId != null) {
                Log.i(TAG, "Alert Action Detected! Opening conversation: " + conversationId);

                // Dispatch event immediately
                dispatchOpenChatEvent(conversationId, 0);
                // Retry at 500ms
                dispatchOpenChatEvent(conversationId, 500);
                // Retry at 1500ms
                dispatchOpenChatEvent(conversationId, 1500);
                // Retry at 3000ms
                dispatchOpenChatEvent(conversationId, 3000);

                // Clear the intent extra
                intent.removeExtra("action");
            }
        }
    }
    
    /**
     * Each call posts its own Runnable, and bridge and WebView are checked when it runs, not when
     * it is scheduled.
     */
    private void dispatchOpenChatEvent(String conversationId, long delay) {
        new android.os.Handler().postDelayed(() -> {
            if (getBridge() != null && getBridge().getWebView() != null) {
                Log.d(TAG, "Dispatching open-conversation-from-alert event (delay=" + delay + ")");
                // Dispatch custom event to WebView; the id is passed as an escaped string literal
                String js = "window.dispatchEvent(new CustomEvent('open-conversation-from-alert', { detail: { conversationId: "
                        + JSONObject.quote(conversationId) + " } }));";
                getBridge().getWebView().evaluateJavascript(js, null);
            } else {
                Log.w(TAG, "Bridge or WebView is null, cannot dispatch event");
            }
        }, delay);
    }
}
