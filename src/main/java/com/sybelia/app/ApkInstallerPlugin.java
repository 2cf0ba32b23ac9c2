package com.sybelia.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {

    private static final String TAG = "ApkInstallerPlugin";

    /**
     * Hand a downloaded APK to the system installer through the app's FileProvider
     */
    @PluginMethod
    public void install(PluginCall call) {
        String path = call.getString("path");

        if (path == null || path.isEmpty()) {
            call.reject("المسار مطلوب");
            return;
        }

        try {
            // Clean the path
            String cleanPath = path;
            if (path.startsWith("file://")) {
                cleanPath = path.replace("file://", "");
            }

            File file = new File(cleanPath);
            if (!file.exists()) {
                call.reject("الملف غير موجود");
                return;
            }

            // The authority must match a FileProvider declared as the package name plus
            // .fileprovider; getUriForFile throws IllegalArgumentException for a file outside that
            // provider's configured paths, which the catch below turns into a rejection.
            Uri uri = FileProvider.getUriForFile(
                getContext(), getContext().getPackageName() + ".fileprovider", file);
            Log.d(TAG, "Installing: " + cleanPath + " -> " + uri);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI it is handed; NEW_TASK lets
            // startActivity run from a context that need not be an activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no activity handles the intent this throws ActivityNotFoundException, which lands
            // in the catch below.
            getContext().startActivity(intent);

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);

        } catch (Exception e) {
            Log.e(TAG, "Error installing APK", e);
            call.reject("فشل في تثبيت التطبيق: " + e.getMessage());
        }
    }
}
