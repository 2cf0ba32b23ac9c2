/*
 * Queues a download from a URL into the public Downloads folder under a given file name through
 * the system DownloadManager, which runs it in the background with a notification that stays after
 * completion. The call resolves as soon as the request is queued, with the queue id and the path
 * the file is expected to have; it never waits for or reports the end of the download. An empty or
 * missing URL or file name, or any exception while building or queuing the request, rejects the
 * call.
 */
package com.sybelia.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "BackgroundDownloader")
public class BackgroundDownloaderPlugin extends Plugin {

    private static final String TAG = "BackgroundDownloader";

    /**
     * Download a file into the public Downloads folder through the system DownloadManager, which
     * goes on in the background and shows its own notification
     */
    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        String fileName = call.getString("fileName");

        if (url == null || url.isEmpty() || fileName == null || fileName.isEmpty()) {
            call.reject("الرابط واسم الملف مطلوبان");
            return;
        }

        try {
            // The Request constructor throws IllegalArgumentException for schemes other than http
            // and https, so a bad URL reaches the catch before anything is queued.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager downloadManager = (DownloadManager) getContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns at once; the id is what DownloadManager uses to query or cancel this
            // download later.
            long downloadId = downloadManager.enqueue(request);

            // Built from the same public directory and file name given to the request, so it
            // matches the request's destination; the file exists there only once the download
            // finishes.
            File destination = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
            Log.d(TAG, "Download " + downloadId + " enqueued: " + url + " -> " + destination);

            JSObject result = new JSObject();
            result.put("downloadId", downloadId);
            result.put("path", destination.getAbsolutePath());
            result.put("success", true);
            call.resolve(result);

        } catch (Exception e) {
            Log.e(TAG, "Error starting download", e);
            call.reject("فشل في بدء التنزيل: " + e.getMessage());
        }
    }
}
