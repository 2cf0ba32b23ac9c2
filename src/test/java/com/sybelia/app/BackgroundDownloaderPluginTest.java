/*
 * Drives the BackgroundDownloader plugin through the bridge of a launched MainActivity and checks
 * what was handed to Robolectric's DownloadManager shadow. The success test looks the request up
 * by the returned id and compares its URL, destination and notification visibility with the
 * plugin's answer. The failure test covers an empty URL, caught by the input check, and an ftp
 * URL, which passes that check but fails when the request is built.
 */
package com.sybelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloaderPluginTest {

    private MainActivity activity;

    @Before
    public void launch() {
        activity = AppHost.launch(null);
    }

    private JSObject download(String url, String fileName) throws JSONException {
        return AppHost.call(activity, "BackgroundDownloader", "download",
                new JSObject().put("url", url).put("fileName", fileName));
    }

    @Test
    public void downloadEnqueuesRequestIntoDownloads() throws JSONException {
        // The resolved fields sit under data in the answer that AppHost.call returns.
        JSObject data = download("http://localhost/app.apk", "app.apk").getJSObject("data");
        File destination = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app.apk");
        assertEquals(destination.getAbsolutePath(), data.getString("path"));

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow keeps each queued request by its id, so the downloadId from the answer finds
        // the very request the plugin queued.
        ShadowDownloadManager.ShadowRequest request =
                shadowOf(shadowOf(manager).getRequest(data.getLong("downloadId")));
        assertEquals(Uri.parse("http://localhost/app.apk"), request.getUri());
        // setDestinationInExternalPublicDir records the destination as a file URI of the absolute
        // path, so it must equal the path the plugin reports.
        assertEquals(Uri.fromFile(destination), request.getDestination());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    }

    @Test
    public void downloadRejectsEmptyUrlAndBadScheme() throws JSONException {
        assertEquals("الرابط واسم الملف مطلوبان",
                download("", "app.apk").getJSObject("error").getString("message"));
        // ftp passes the empty check but the Request constructor throws for it, so the plugin
        // rejects and the answer carries success false.
        assertFalse(download("ftp://localhost/app.apk", "app.apk").getBoolean("success"));
    }
}
