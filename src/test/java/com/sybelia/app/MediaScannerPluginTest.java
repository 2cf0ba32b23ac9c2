package com.sybelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The Config line installs the Scanner shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerPluginTest.Scanner.class)
public class MediaScannerPluginTest {

    /** The device's media scanner: it reports each path as scanned. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * Stands in for the static scanFile, so no real scan service is bound; callbacks run at
         * once on the calling thread.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                // Each path gets the same URI, so tests can only tell paths apart by the path
                // argument.
                callback.onScanCompleted(path, Uri.parse("content://media/external/file/1"));
            }
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void launch() {
        activity = AppHost.launch(null);
    }

    private JSObject call(String method, String path) throws JSONException {
        return AppHost.call(activity, "MediaScanner", method, new JSObject().put("path", path));
    }

    @Test
    public void scanFileResolvesWithPathWithoutFilePrefix() throws Exception {
        String path = folder.newFile("photo.jpg").getAbsolutePath();
        JSObject data = call("scanFile", "file://" + path).getJSObject("data");
        assertEquals(path, data.getString("path"));
        assertEquals("content://media/external/file/1", data.getString("uri"));
        assertTrue(data.getBoolean("success"));
    }

    @Test
    public void scanFileRejectsEmptyPath() throws JSONException {
        assertEquals("المسار مطلوب", call("scanFile", "").getJSObject("error").getString("message"));
    }

    @Test
    public void scanFolderCountsItsFiles() throws Exception {
        folder.newFile("a.mp4");
        folder.newFile("b.mp4");
        // The temporary root holds only the two files made above, so 2 is the whole folder; the
        // prefix tests stripping for folders too.
        JSObject data = call("scanFolder", "file://" + folder.getRoot()).getJSObject("data");
        assertEquals(2, data.getInt("scannedCount"));
    }

    @Test
    public void scanFolderRejectsMissingFolder() throws JSONException {
        String missing = new File(folder.getRoot(), "missing").getPath();
        assertEquals("المجلد غير موجود", call("scanFolder", missing).getJSObject("error").getString("message"));
    }
}
