package com.galvarix.amonguswallpaper;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file on a worker thread, registers the map with AudioCacheService under the
 * file's name, and reports the outcome as a local broadcast carrying the request's
 * merge-and-delete flag back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String
            BROADCAST_PREFIX = "com.galvarix.amonguswallpaper.AudioCacheLoader.broadcast.",
            EXTRA_MERGE_AND_DELETE = "com.galvarix.amonguswallpaper.extra.MERGE_AND_DELETE";

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A fresh map, so a failed or partly read file never reaches a registered cache.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        String result;
        try {
            cache.load(this, filename);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        // A stop during the read wins over any result, and the map is then not registered.
        if (stopped) {
            result = "CANCELLED";
        } else if ("LOADED".equals(result)) {
            AudioCacheService.registerCache(filename, cache);
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        // Receivers' filters must list CATEGORY_DEFAULT, since every category on an intent has to
        // be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Passed back unchanged, and false when the request had none.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
