package com.galvarix.amonguswallpaper;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks an item downloaded in a cache file that is not the current one: in the map registered
 * under that file, else in the file itself, which is then written. It reports the outcome as a
 * local broadcast that carries the request's extras back. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String
            ACTION_SET_DOWNLOADED = "com.galvarix.amonguswallpaper.AudioCacheUpdater.action.SET_DOWNLOADED",
            BROADCAST_PREFIX = "com.galvarix.amonguswallpaper.AudioCacheUpdater.broadcast.",
            EXTRA_AUDIO_CACHE_FILENAME = "com.galvarix.amonguswallpaper.extra.AUDIO_CACHE_FILENAME",
            EXTRA_KEY = "com.galvarix.amonguswallpaper.extra.KEY",
            EXTRA_PATH = "com.galvarix.amonguswallpaper.extra.PATH";
    /**
     * Differs from AudioCacheSaver's id 1, so the two notifications stay separate.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // Stays CANCELLED only when the service was stopped before the work began.
        String result = "CANCELLED";
        if (!stopped) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                // When no map is registered, the file is read into a throwaway map, changed and
                // written back.
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    try {
                        cache.load(this, filename);
                    } catch (FileNotFoundException e) {
                        ; // An absent file starts empty
                    }
                }
                // Path and saved go first, so a status listener called by setStatus sees a
                // finished item.
                cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
                cache.setSaved(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Written even when the file was absent, which creates it.
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras travel back, so receivers can match the reply to its file and key.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
