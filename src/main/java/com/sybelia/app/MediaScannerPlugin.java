package com.sybelia.app;

import android.media.MediaScannerConnection;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "MediaScanner")
public class MediaScannerPlugin extends Plugin {
    
    private static final String TAG = "MediaScannerPlugin";
    
    /**
     * Scan a single file to make it visible in gallery/file manager
     */
    @PluginMethod
    public void scanFile(PluginCall call) {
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
            
            Log.d(TAG, "Scanning file: " + cleanPath);
            
            MediaScannerConnection.scanFile(
                getContext(),
                new String[] { cleanPath },
                null,
                (scannedPath, uri) -> {
                    Log.d(TAG, "Scanned: " + scannedPath + " -> " + uri);
                    JSObject result = new JSObject();
                    result.put("path", scannedPath);
                    result.put("uri", uri != null ? uri.toString() : null);
                    result.put("success", true);
                    call.resolve(result);
                }
            );
            
        } catch (Exception e) {
            Log.e(TAG, "Error scanning file", e);
            call.reject("فشل في مسح الملف: " + e.getMessage());
        }
    }
    
    /**
     * Scan an entire folder
     */
    @PluginMethod
    public void scanFolder(PluginCall call) {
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
            
            File folder = new File(cleanPath);
            if (!folder.exists() || !folder.isDirectory()) {
                call.reject("المجلد غير موجود");
                return;
            }
            
            // Get all files in the folder
            File[] files = folder.listFiles();
            if (files == null || files.length == 0) {
                JSObject result = new JSObject();
                result.put("scannedCount", 0);
                result.put("success", true);
                call.resolve(result);
                return;
            }
            
            // Convert to paths array
            String[] paths = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                // Subdirectories are submitted as paths themselves, but their contents are not
                // listed.
                paths[i] = files[i].getAbsolutePath();
            }
            
            Log.d(TAG, "Scanning folder with " + paths.length + " files");
            
            MediaScannerConnection.scanFile(
                getContext(),
                paths,
                null,
                (scannedPath, uri) -> {
                    Log.d(TAG, "Scanned: " + scannedPath);
                }
            );
            
            // Resolves before the scanner finishes, so scannedCount is the number of paths
            // submitted, not confirmed.
            JSObject result = new JSObject();
            result.put("scannedCount", paths.length);
            result.put("success", true);
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "Error scanning folder", e);
            call.reject("فشل في مسح المجلد: " + e.getMessage());
        }
    }
}
