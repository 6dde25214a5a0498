package com.galvarix.amonguswallpaper;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one url into one file on a worker thread. Each step is reported as a local broadcast
 * that carries the request's extras back, so receivers can tell downloads apart.
 */
public class FileDownloader extends IntentService {
    private static final String
            BROADCAST_PREFIX = "com.galvarix.amonguswallpaper.FileDownloader.broadcast.",
            EXTRA_ACCEPT_HEADER = "com.galvarix.amonguswallpaper.extra.ACCEPT_HEADER",
            EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galvarix.amonguswallpaper.extra.UNACCEPTABLE_MIME_TYPES",
            EXTRA_PROGRESS_BYTES = "com.galvarix.amonguswallpaper.extra.PROGRESS_BYTES",
            EXTRA_TOTAL_BYTES = "com.galvarix.amonguswallpaper.extra.TOTAL_BYTES";
    /**
     * Progress is broadcast at most this often, so a fast download does not flood the receivers.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Set in onDestroy on the main thread and read by the worker thread's copy loop, hence
     * volatile.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(Intent request, String result, Intent broadcast) {
        broadcast.setAction(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in last, so on a shared name they replace the result's own extras.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        broadcast(request, "ERROR", new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Sent before connecting, so receivers hear of the download even if the connection then
        // fails.
        broadcast(intent, "DOWNLOADING", new Intent());
        try {
            URLConnection connection = new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // The type without its parameters, for example "text/html" for "text/html; charset=utf-8"
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            // A response with no Content-Type header gives an empty type, which the list can hold
            // to reject such responses.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                // Closes the response before reporting, and no file has been written yet.
                connection.getInputStream().close();
                broadcastError(intent, "Unacceptable content type: " + mimeType);
                return;
            }

            // -1 when the server sends no length, and receivers get that -1 as the total.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Zero, so the first chunk always reports progress.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // stopped is checked before each read, so a stop ends the loop before the next
                // read.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcast(intent, "PROGRESS", new Intent()
                                .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                                .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (stopped) {
                // A cancelled or failed download leaves no partial file behind.
                file.delete();
                broadcast(intent, "CANCELLED", new Intent());
            } else {
                broadcast(intent, "DOWNLOADED", new Intent());
            }
        } catch (IOException e) {
            // A malformed url also lands here, since MalformedURLException is an IOException.
            file.delete();
            broadcastError(intent, e.toString());
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
