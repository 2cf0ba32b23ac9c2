/*
 * Tests MainActivity's start-up and its handling of launch and new intents. Start-up must register
 * the four plugins on the bridge, create the urgent and message notification channels and pad the
 * content view by the system window insets. An intent whose action is open_chat_urgent or
 * open_chat and that carries conversation_id makes the activity run a script in the WebView that
 * dispatches a window event with the id as a JSON string; without the id no script runs.
 */
package com.sybelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The id goes into %s already quoted as a JSON string literal, so callers pass it with its
     * quotes.
     */
    private static final String EVENT = "window.dispatchEvent(new CustomEvent('open-conversation-from-alert', "
            + "{ detail: { conversationId: %s } }));";

    @Test
    public void startRegistersPluginsCreatesChannelsAndPadsContent() {
        MainActivity activity = AppHost.launch(null);
        for (String plugin : new String[] {"DeviceInfo", "MediaScanner", "ApkInstaller", "BackgroundDownloader"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        NotificationChannel urgent = notifications.getNotificationChannel("urgent_call_channel_v9");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, urgent.getImportance());
        // The sound is the raw resource addressed by package name and resource id.
        assertEquals(Uri.parse("android.resource://com.sybelia.app/" + R.raw.urgent_alert), urgent.getSound());
        assertNotNull(notifications.getNotificationChannel("sybelia_messages_channel"));

        View content = activity.findViewById(android.R.id.content);
        // A 63-pixel top system inset must come back as 63 pixels of top padding on the content
        // view.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 63, 0, 0)).build());
        assertEquals(63, content.getPaddingTop());
    }

    @Test
    public void launchIntentOpensChatWithEscapedId() {
        MainActivity activity = AppHost.launch(new Intent()
                .putExtra("action", "open_chat_urgent").putExtra("conversation_id", "c\"7"));
        // The id c"7 is expected as "c\"7", so the quote is escaped and stays inside the
        // JavaScript string literal.
        assertEquals(String.format(EVENT, "\"c\\\"7\""), AppHost.settle(activity, Duration.ofSeconds(2)));
    }

    @Test
    public void newIntentOpensChatOnlyWithConversationId() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent().putExtra("action", "open_chat"));
        // Without conversation_id nothing is evaluated even after five seconds, so the last
        // evaluated script is still null.
        assertNull(AppHost.settle(controller.get(), Duration.ofSeconds(5)));

        controller.newIntent(new Intent().putExtra("action", "open_chat").putExtra("conversation_id", "42"));
        // Idling for zero time is enough here, so the event for a new intent is not held back by a
        // delay.
        assertEquals(String.format(EVENT, "\"42\""), AppHost.settle(controller.get(), Duration.ZERO));
    }
}
