/*
 * Checks the DeviceInfo plugin's memory, battery, device and storage calls against readings fed
 * into Robolectric's system-service shadows through AppHost, each call going through the bridge of
 * a freshly launched MainActivity. The expected numbers fix units and rounding: bytes to binary
 * megabytes and gigabytes, percentages with the fraction dropped, battery temperature from tenths
 * of a degree and the bands of thermal status. The failure cases fix what happens when a reading
 * is absent: a rejection carrying the exception text, a fixed message without a battery broadcast,
 * and a combined answer with its battery section left out.
 */
package com.sybelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;
import android.os.Build;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPluginTest {

    private MainActivity activity;

    @Before
    public void launch() {
        activity = AppHost.launch(null);
    }

    private JSObject call(String method) throws JSONException {
        return AppHost.call(activity, "DeviceInfo", method, new JSObject());
    }

    @Test
    public void memoryInfoFromReadings() throws JSONException {
        // 4 GiB total and 1.5 GiB free: divided by 1,048,576 these give 4096 MB and 1536 MB, so
        // 2560 MB is used.
        AppHost.memory(activity, 4_294_967_296L, 1_610_612_736L);
        JSObject data = call("getMemoryInfo").getJSObject("data");
        assertEquals(4096, data.getInt("totalMB"));
        assertEquals(1536, data.getInt("availableMB"));
        assertEquals(2560, data.getInt("usedMB"));
        // 2560 / 4096 is 62.5 percent, expected as 62, so the fraction is dropped rather than
        // rounded up.
        assertEquals(62, data.getInt("usagePercent"));
        assertFalse(data.getBoolean("isLowMemory"));
    }

    @Test
    public void memoryInfoRejectsWithExceptionText() throws JSONException {
        JSObject answer = call("getMemoryInfo");
        assertFalse(answer.getBoolean("success"));
        // With no memory readings set, the expected "/ by zero", Java's text for integer division
        // by zero, shows the exception's message is passed through after a fixed prefix.
        assertEquals("Failed to get memory info: / by zero", answer.getJSObject("error").getString("message"));
    }

    @Test
    public void batteryTemperatureLevelAndThermalThresholds() throws JSONException {
        // Level 90 on a scale of 200 gives 45 percent, 451 tenths give 45.1 degrees, and a full
        // battery counts as charging.
        AppHost.battery(activity, 90, 200, 451, BatteryManager.BATTERY_STATUS_FULL);
        JSObject data = call("getBatteryTemperature").getJSObject("data");
        assertEquals(45.1, data.getDouble("temperatureC"), 0.001);
        assertEquals(45, data.getInt("batteryPercent"));
        assertTrue(data.getBoolean("isCharging"));
        assertEquals("critical", data.getString("thermalStatus"));

        // These readings are 45.0, 40.0 and 35.0 degrees; with 45.1 already critical, 45.0 is
        // pinned as still high.
        int[] tenths = {450, 400, 350};
        String[] statuses = {"high", "warm", "normal"};
        for (int i = 0; i < tenths.length; i++) {
            // Each sticky broadcast replaces the one before it, so every pass reads only the new
            // values.
            AppHost.battery(activity, 50, 100, tenths[i], BatteryManager.BATTERY_STATUS_DISCHARGING);
            data = call("getBatteryTemperature").getJSObject("data");
            assertEquals(statuses[i], data.getString("thermalStatus"));
            assertFalse(data.getBoolean("isCharging"));
        }
    }

    @Test
    public void batteryRejectsWithoutBroadcast() throws JSONException {
        // No battery broadcast has been sent in this test, so the plugin finds no battery state to
        // read.
        assertEquals("Could not get battery info",
                call("getBatteryTemperature").getJSObject("error").getString("message"));
    }

    @Test
    public void deviceDetails() throws JSONException {
        JSObject data = call("getDeviceDetails").getJSObject("data");
        assertEquals(Build.MODEL, data.getString("model"));
        // 35 is the API level this test runs at under Robolectric, not a device value.
        assertEquals(35, data.getInt("sdkVersion"));
        assertEquals(Build.SUPPORTED_ABIS[0], data.getString("cpuArch"));
        assertEquals(Runtime.getRuntime().availableProcessors(), data.getInt("cpuCores"));
    }

    @Test
    public void allInfoBundlesMemoryBatteryAndDevice() throws JSONException {
        AppHost.memory(activity, 4_294_967_296L, 1_610_612_736L);
        AppHost.battery(activity, 45, 100, 372, BatteryManager.BATTERY_STATUS_CHARGING);
        JSObject data = call("getAllInfo").getJSObject("data");
        assertEquals(62, data.getJSObject("memory").getInt("usagePercent"));
        assertEquals(45, data.getJSObject("battery").getInt("percent"));
        // 372 tenths of a degree give 37.2.
        assertEquals(37.2, data.getJSObject("battery").getDouble("temperatureC"), 0.001);
        assertEquals(Build.MANUFACTURER, data.getJSObject("device").getString("manufacturer"));
    }

    @Test
    public void allInfoLeavesOutBatteryWithoutBroadcast() throws JSONException {
        AppHost.memory(activity, 2_147_483_648L, 1_073_741_824L);
        JSObject data = call("getAllInfo").getJSObject("data");
        assertEquals(50, data.getJSObject("memory").getInt("usagePercent"));
        // The battery key is left out entirely rather than set to null.
        assertFalse(data.has("battery"));
    }

    @Test
    public void storageInfoRoundsToTenthsOfGigabytes() throws JSONException {
        // The sizes divide evenly into whole filesystem blocks, so the registered stats keep the
        // exact byte counts.
        AppHost.storage(64_000_000_000L, 16_000_000_000L);
        JSObject data = call("getStorageInfo").getJSObject("data");
        // A delta of zero needs the plugin to round to one decimal itself: 64,000,000,000 /
        // 1,073,741,824 is 59.60, 48,000,000,000 gives 44.70 and 16,000,000,000 gives 14.90.
        assertEquals(59.6, data.getDouble("totalGB"), 0);
        assertEquals(44.7, data.getDouble("usedGB"), 0);
        assertEquals(14.9, data.getDouble("freeGB"), 0);
        assertEquals(75, data.getInt("usagePercent"));
    }
}
