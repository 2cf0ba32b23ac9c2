/*
 * Exposes read-only device telemetry to the web layer as the Capacitor plugin DeviceInfo. Each
 * method reads one system source, converts its units and packs the values into a JSObject before
 * resolving the call. The sources are ActivityManager memory stats, the sticky battery broadcast,
 * Build constants, and StatFs on the data partition. Any exception is logged and becomes a
 * rejection carrying the exception message. getAllInfo repeats the memory, battery and device
 * readings as one nested object, with a few keys renamed or left out, and the methods share no
 * state.
 */
package com.sybelia.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DeviceInfo")
public class DeviceInfoPlugin extends Plugin {
    
    private static final String TAG = "DeviceInfoPlugin";

    /**
     * Resolves totalMB, availableMB, usedMB, usagePercent and isLowMemory from a freshly filled
     * MemoryInfo; nothing is cached between calls.
     */
    @PluginMethod
    public void getMemoryInfo(PluginCall call) {
        try {
            ActivityManager activityManager = (ActivityManager) getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);

            // Convert bytes to MB
            long totalMB = memInfo.totalMem / (1024 * 1024);
            // Integer division truncates to whole MB, e.g. availMem 3,221,225,472 bytes gives
            // 3072.
            long availableMB = memInfo.availMem / (1024 * 1024);
            // Computed from the already-truncated MB values, so it can differ by up to one MB from
            // the byte-level difference.
            long usedMB = totalMB - availableMB;
            // Multiplying by 100 before dividing keeps the percentage in integer arithmetic, e.g.
            // used 6000 of total 8000 gives 600000 / 8000 = 75, truncated toward zero.
            int percentUsed = (int) ((usedMB * 100) / totalMB);

            JSObject result = new JSObject();
            result.put("totalMB", totalMB);
            result.put("availableMB", availableMB);
            result.put("usedMB", usedMB);
            result.put("usagePercent", percentUsed);
            // The system's own low-memory flag, passed through unchanged.
            result.put("isLowMemory", memInfo.lowMemory);

            Log.d(TAG, "Memory Info: Total=" + totalMB + "MB, Used=" + usedMB + "MB");
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error getting memory info", e);
            call.reject("Failed to get memory info: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getBatteryTemperature(PluginCall call) {
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver registers nothing and just returns the last sticky
            // ACTION_BATTERY_CHANGED intent, so there is nothing to unregister afterwards.
            Intent batteryStatus = getContext().registerReceiver(null, filter);

            // Without a sticky battery intent this method rejects, unlike getAllInfo, which
            // resolves without a battery section.
            if (batteryStatus != null) {
                // Temperature is in tenths of a degree Celsius
                int temperatureRaw = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                // e.g. a raw extra of 372 becomes 37.2 °C.
                float temperatureCelsius = temperatureRaw / 10.0f;

                // Get battery level
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Scales the level to 0–100 by integer division, e.g. level 45 on scale 50 gives
                // 90.
                int batteryPct = (level * 100) / scale;

                // Get charging status
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // FULL also counts as charging, so a full battery on the charger reports true.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                    status == BatteryManager.BATTERY_STATUS_FULL;

                JSObject result = new JSObject();
                result.put("temperatureC", temperatureCelsius);
                result.put("batteryPercent", batteryPct);
                result.put("isCharging", isCharging);
                
                // Determine thermal status
                String thermalStatus = "normal";
                // Thresholds are checked from the highest down and compare strictly, so the first
                // match wins: 45.0 gives "high", 37.2 gives "warm", 35.0 stays "normal".
                if (temperatureCelsius > 45) {
                    thermalStatus = "critical";
                } else if (temperatureCelsius > 40) {
                    thermalStatus = "high";
                } else if (temperatureCelsius > 35) {
                    thermalStatus = "warm";
                }
                result.put("thermalStatus", thermalStatus);

                Log.d(TAG, "Battery Temp: " + temperatureCelsius + "°C, Status: " + thermalStatus);
                call.resolve(result);
            } else {
                call.reject("Could not get battery info");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting battery temperature", e);
            call.reject("Failed to get battery temperature: " + e.getMessage());
        }
    }

    /**
     * Build fields are fixed per device, so this result is the same on every call apart from
     * cpuCores.
     */
    @PluginMethod
    public void getDeviceDetails(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("manufacturer", Build.MANUFACTURER);
            result.put("model", Build.MODEL);
            result.put("brand", Build.BRAND);
            result.put("device", Build.DEVICE);
            result.put("androidVersion", Build.VERSION.RELEASE);
            result.put("sdkVersion", Build.VERSION.SDK_INT);
            // Counts processors available to the VM at call time, which can be fewer than the
            // physical cores.
            result.put("cpuCores", Runtime.getRuntime().availableProcessors());
            // The first entry of SUPPORTED_ABIS is the device's most preferred ABI.
            result.put("cpuArch", Build.SUPPORTED_ABIS[0]);

            Log.d(TAG, "Device: " + Build.MANUFACTURER + " " + Build.MODEL);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error getting device details", e);
            call.reject("Failed to get device details: " + e.getMessage());
        }
    }

    /**
     * Builds memory, battery and device sub-objects in one call; memory leaves out isLowMemory,
     * battery has no charging or thermal fields, and device is a subset of getDeviceDetails.
     */
    @PluginMethod
    public void getAllInfo(PluginCall call) {
        try {
            JSObject result = new JSObject();

            // Memory
            ActivityManager activityManager = (ActivityManager) getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);

            long totalMB = memInfo.totalMem / (1024 * 1024);
            long availableMB = memInfo.availMem / (1024 * 1024);
            long usedMB = totalMB - availableMB;

            JSObject memObj = new JSObject();
            memObj.put("totalMB", totalMB);
            memObj.put("availableMB", availableMB);
            memObj.put("usedMB", usedMB);
            memObj.put("usagePercent", (int) ((usedMB * 100) / totalMB));
            result.put("memory", memObj);

            // Battery
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = getContext().registerReceiver(null, filter);

            // When no battery intent is available, the "battery" key is simply absent and the call
            // still resolves.
            if (batteryStatus != null) {
                int temperatureRaw = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                float temperatureCelsius = temperatureRaw / 10.0f;
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int batteryPct = (level * 100) / scale;

                JSObject batteryObj = new JSObject();
                batteryObj.put("temperatureC", temperatureCelsius);
                // Stored under "percent" here, not the "batteryPercent" key used by
                // getBatteryTemperature.
                batteryObj.put("percent", batteryPct);
                result.put("battery", batteryObj);
            }

            // Device
            JSObject deviceObj = new JSObject();
            deviceObj.put("manufacturer", Build.MANUFACTURER);
            deviceObj.put("model", Build.MODEL);
            deviceObj.put("cpuCores", Runtime.getRuntime().availableProcessors());
            deviceObj.put("androidVersion", Build.VERSION.RELEASE);
            result.put("device", deviceObj);

            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error getting all info", e);
            call.reject("Failed to get device info: " + e.getMessage());
        }
    }

    /**
     * Reports capacity and use of the data partition from a single StatFs snapshot.
     */
    @PluginMethod
    public void getStorageInfo(PluginCall call) {
        try {
            // Use internal storage stats
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            
            // getAvailableBytes counts space usable by apps, so used here includes any space
            // reserved from apps.
            long totalBytes = stat.getTotalBytes();
            long availableBytes = stat.getAvailableBytes();
            long usedBytes = totalBytes - availableBytes;
            
            // Dividing by a double keeps the fraction, e.g. 68,719,476,736 bytes gives exactly
            // 64.0.
            double totalGB = totalBytes / (1024.0 * 1024.0 * 1024.0);
            double usedGB = usedBytes / (1024.0 * 1024.0 * 1024.0);
            double freeGB = availableBytes / (1024.0 * 1024.0 * 1024.0);
            // Computed from bytes rather than the GB values, multiplying by 100 first in long
            // arithmetic, e.g. 48 GiB used of 64 GiB gives 75.
            int usagePercent = (int) ((usedBytes * 100) / totalBytes);
            
            JSObject result = new JSObject();
            // e.g. 57.26 becomes 572.6, rounds to 573, and yields 57.3.
            result.put("totalGB", Math.round(totalGB * 10.0) / 10.0); // Round to 1 decimal
            result.put("usedGB", Math.round(usedGB * 10.0) / 10.0);
            result.put("freeGB", Math.round(freeGB * 10.0) / 10.0);
            result.put("usagePercent", usagePercent);
            
            // Logs the unrounded values, so they can differ from what the web side receives.
            Log.d(TAG, "Storage Info: Total=" + totalGB + "GB, Used=" + usedGB + "GB (" + usagePercent + "%)");
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error getting storage info", e);
            call.reject("Failed to get storage info: " + e.getMessage());
        }
    }
}
