/*
 * Tests the full-screen alert screen under a locked keyguard: the text it shows, the looping sound
 * it plays, and what its Accept and Reject paths do, whether reached by the buttons or by
 * ACCEPT_CALL and REJECT_CALL intents delivered to a screen already running. Accept ends the
 * sound, finishes the screen and starts MainActivity with action open_chat_urgent and the
 * conversation id under conversation_id, which MainActivity then turns into a window event in the
 * WebView. Reject ends the sound, leaves no notification posted and finishes without starting
 * anything. The sound is reached through a MediaPlayer captured at creation.
 */
package com.sybelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FullscreenAlertActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by the create listener, so it holds the player of the most recently created screen; each
     * assertion reads the player of the last screen opened.
     */
    private MediaPlayer player;

    @Before
    public void lockScreenAndSound() {
        // Every test runs with the keyguard reported as locked, the state the alert is meant to
        // show in.
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // ShadowMediaPlayer needs media info for a data source before it can be prepared and
        // started; this gives any source 1000 ms of length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered before any screen opens, so the player the screen creates is captured.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    private ActivityController<FullscreenAlertActivity> open(Intent intent) {
        // setClass points any intent at the alert screen, so tests can pass intents carrying only
        // extras or an action; setup runs create, start and resume.
        return Robolectric.buildActivity(FullscreenAlertActivity.class,
                intent.setClass(context, FullscreenAlertActivity.class)).setup();
    }

    private String text(FullscreenAlertActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSenderOrTitleAndBodyAndLoopsSound() {
        FullscreenAlertActivity activity = open(new Intent().putExtra("title", "Call")
                .putExtra("sender_name", "Layla").putExtra("body", "Urgent")).get();
        // With both title and sender_name given, sender_name is shown in the sender field.
        assertEquals("Layla", text(activity, R.id.textViewSenderName));
        assertEquals("Urgent", text(activity, R.id.textViewCallMessage));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());

        activity = open(new Intent().putExtra("title", "Call")).get();
        // Without sender_name the title takes its place.
        assertEquals("Call", text(activity, R.id.textViewSenderName));
    }

    @Test
    public void rejectStopsSoundCancelsNotificationAndCloses() {
        FullscreenAlertActivity activity = open(new Intent()).get();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // This posted notification, id 999 on the urgent channel, is what Reject has to clear.
        notifications.notify(999, new Notification.Builder(context, "urgent_call_channel_v9")
                .setSmallIcon(android.R.drawable.ic_dialog_alert).build());

        activity.findViewById(R.id.buttonReject).performClick();
        // END is the shadow state after release, so the sound was stopped and its player freed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptOpensChatInMainActivity() {
        FullscreenAlertActivity activity = open(new Intent()
                .putExtra("title", "Call").putExtra("conversationId", "c-9")).get();
        activity.findViewById(R.id.buttonAccept).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(activity.isFinishing());

        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The title passes through unchanged while conversationId from the alert's intent reaches
        // MainActivity as conversation_id.
        assertEquals("Call", launch.getStringExtra("title"));
        assertEquals("open_chat_urgent", launch.getStringExtra("action"));
        assertEquals("c-9", launch.getStringExtra("conversation_id"));
        // Launching MainActivity with that intent and idling two seconds yields the last script
        // the WebView ran, which must name the event and carry the id as a JSON string.
        String js = AppHost.settle(AppHost.launch(launch), Duration.ofSeconds(2));
        assertTrue(js, js.contains("'open-conversation-from-alert'") && js.contains("\"c-9\""));
    }

    @Test
    public void notificationActionsReachRunningScreen() {
        ActivityController<FullscreenAlertActivity> controller = open(new Intent());
        // newIntent delivers the action to the resumed screen through onNewIntent; here the id
        // already arrives as conversation_id.
        controller.newIntent(new Intent("ACCEPT_CALL").putExtra("conversation_id", "c-3"));
        Intent launch = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("c-3", launch.getStringExtra("conversation_id"));
        assertEquals("open_chat_urgent", launch.getStringExtra("action"));
        assertTrue(controller.get().isFinishing());

        controller = open(new Intent());
        controller.newIntent(new Intent("REJECT_CALL"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(controller.get().isFinishing());
        // Reject leaves nothing started, unlike the accept path above.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
