/*
 * Construction starts the work at once on a new thread, so the object is not needed afterwards.
 * The target path is fixed before the thread runs, and both outcomes are posted through
 * activity.runOnUiThread.
 */
package com.dorlerel.iptv.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a playlist over HTTP into a file of the app as soon as it is constructed, then calls
 * the listener on the main thread: onScanComplete with the file's path, or showMessage with the
 * reason of a failure.
 */
public class UrlPlaylistLoader {

    public interface UrlLoadListener {
        void onScanComplete(String fileName);

        void showMessage(String message);
    }

    public UrlPlaylistLoader(Context context, Activity activity, String url, UrlLoadListener listener) {
        // One folder per URL, so that lists with the same file name stay apart.
        File folder = new File(context.getFilesDir(), "url" + Integer.toHexString(url.hashCode()));
        // A URL without a last path segment, such as a bare host, falls back to "lista.m3u". A
        // later download of the same URL overwrites the same file.
        String name = Uri.parse(url).getLastPathSegment();
        File file = new File(folder, name == null ? "lista.m3u" : name);
        new Thread(() -> {
            try {
                download(url, folder, file);
                activity.runOnUiThread(() -> listener.onScanComplete(file.getPath()));
            } catch (IOException | RuntimeException e) {
                activity.runOnUiThread(() -> listener.showMessage("Falha ao baixar a lista: " + e.getMessage()));
            }
        }).start();
    }

    private static void download(String url, File folder, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status but 200 fails with a message such as "HTTP 404". The folder is only
            // created once the response is accepted.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            folder.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream and never 0 with a non-empty buffer, so
                // the > 0 test stops only at the end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
