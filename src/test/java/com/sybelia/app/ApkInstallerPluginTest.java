/*
 * Drives the ApkInstaller plugin through the bridge of a MainActivity launched under Robolectric,
 * each call posted as the web layer posts it and answered with the JSON the WebView receives. One
 * test puts an empty APK in a shared Downloads folder backed by a temporary folder and checks the
 * intent the plugin starts; the other checks the two rejections that come before any URI is built.
 */
package com.sybelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void launch() {
        activity = AppHost.launch(null);
    }

    private JSObject install(String path) throws JSONException {
        return AppHost.call(activity, "ApkInstaller", "install", new JSObject().put("path", path));
    }

    @Test
    public void installStartsSystemInstallerThroughFileProvider() throws Exception {
        // Must run before the path below is built, so Environment hands back folders inside the
        // temporary root.
        AppHost.sharedStorage(folder.getRoot());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());

        assertTrue(install("file://" + apk.getPath()).getBoolean("success"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The expected URI fixes the provider authority and that the provider maps the Downloads
        // folder to the downloads segment.
        assertEquals("content://com.sybelia.app.fileprovider/downloads/update.apk", installer.getDataString());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking with both flags lets the intent carry other flags while still requiring these
        // two.
        assertEquals(flags, installer.getFlags() & flags);
    }

    @Test
    public void installRejectsEmptyPathAndMissingFile() throws JSONException {
        assertEquals("المسار مطلوب", install("").getJSObject("error").getString("message"));
        // No such file exists in the test sandbox, so this reaches the existence check rather than
        // the FileProvider.
        assertEquals("الملف غير موجود", install("/sdcard/none.apk").getJSObject("error").getString("message"));
    }
}
