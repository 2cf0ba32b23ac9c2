package com.sybelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.Map;

/**
 * The start: Robolectric is the Android host that launches MainActivity, as the system would.
 * System properties give the intent extras (extra.NAME=VALUE), the device readings (battery.*,
 * memory.*, storage.*, each group whole; storage.shared: the folder that stands for the shared
 * storage) and one plugin call as the web layer posts it (call={"pluginId":...}).
 * With alert=Accept or alert=Reject, the extras go to the lock-screen alert first, whose button is
 * pressed. It prints what came back to the WebView. Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        if (System.getProperty("battery.level") != null) {
            battery(context, (int) reading("battery.level"), (int) reading("battery.scale"),
                    (int) reading("battery.temperature"), (int) reading("battery.status"));
        }
        if (System.getProperty("memory.total") != null) {
            memory(context, reading("memory.total"), reading("memory.available"));
        }
        if (System.getProperty("storage.total") != null) {
            storage(reading("storage.total"), reading("storage.available"));
        }
        if (System.getProperty("storage.shared") != null) {
            sharedStorage(new File(System.getProperty("storage.shared")));
        }
        Intent intent = new Intent(context, MainActivity.class);
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            String key = e.getKey().toString();
            if (key.startsWith("extra.")) intent.putExtra(key.substring(6), e.getValue().toString());
        }
        String alert = System.getProperty("alert");
        if (alert != null) {
            intent = alert(context, intent.setClass(context, FullscreenAlertActivity.class), alert);
            if (intent == null) return;
        }
        MainActivity activity = launch(intent);
        String call = System.getProperty("call");
        String answer = call != null ? post(activity, call) : settle(activity, Duration.ofSeconds(5));
        System.out.println("WebView <- " + answer);
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) System.out.println("Started: " + started);
    }

    private static long reading(String name) {
        Long value = Long.getLong(name);
        if (value == null) throw new IllegalArgumentException("give -D" + name + "=NUMBER");
        return value;
    }

    /** Shows the alert on a locked screen and presses Accept or Reject; the intent that it starts. */
    private static Intent alert(Context context, Intent intent, String button) {
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        FullscreenAlertActivity screen = Robolectric.buildActivity(FullscreenAlertActivity.class, intent).setup().get();
        System.out.println("Alert shows: " + ((TextView) screen.findViewById(R.id.textViewSenderName)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.textViewCallMessage)).getText());
        screen.findViewById(button.equals("Accept") ? R.id.buttonAccept : R.id.buttonReject).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        System.out.println("Alert " + (started == null ? "closed" : "opens " + started.getExtras()));
        return started;
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** One plugin call through the bridge; the answer that the WebView was given. */
    static JSObject call(MainActivity activity, String pluginId, String methodName, JSObject options)
            throws JSONException {
        JSObject message = new JSObject().put("callbackId", "1").put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options);
        String js = post(activity, message.toString());
        return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Posts one plugin call through the WebView's "androidBridge", as the web layer does. */
    static String post(MainActivity activity, String json) {
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        bridge.postMessage(json);
        return settle(activity, Duration.ZERO);
    }

    /** Runs the plugin thread and the main looper for the given time; the last JS the WebView ran. */
    static String settle(MainActivity activity, Duration time) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(time);
        WebView webView = activity.getBridge().getWebView();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    static void battery(Context context, int level, int scale, int temperatureTenths, int status) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperatureTenths)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    static void memory(Context context, long totalBytes, long availableBytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = totalBytes;
        info.availMem = availableBytes;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    static void storage(long totalBytes, long availableBytes) {
        int blocks = (int) (totalBytes / ShadowStatFs.BLOCK_SIZE);
        int free = (int) (availableBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, free, free);
    }

    /** Lays the shared storage (its public folders too) in the given folder, as on a device. */
    static void sharedStorage(File folder) {
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(folder.toPath());
    }
}
