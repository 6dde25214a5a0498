/*
 * Keeps a live map of cached audio items keyed by download URL and hands every slow job to another
 * service started by intent: AudioCacheLoader reads a cache file, AudioCacheSaver writes one,
 * FileDownloader fetches audio and AudioCacheUpdater records a download made for another cache
 * file. The results come back as local broadcasts to four inner receivers, which update the map,
 * send this service's own broadcasts and start queued work. loadingFilename, savingFilename and
 * pendingLoadFilename make a load wait for a save in flight. pendingUrls and activeDownloads pair
 * each started download with one result, to lower the foreground notification. Status changes
 * stamp lastChangeTime and a confirmed save stamps lastSaveTime, and comparing the two decides
 * whether a save is needed.
 */
package com.galvarix.amonguswallpaper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A started and bound service that also answers the CacheController calls directly. Its receivers,
 * broadcasts and notification channel exist only after onCreate, so callers should reach it
 * through startService or bindService, not by constructing it.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * onStartCommand reads the ACTION_* values, and ACTION_START and ACTION_SET_ITEM are accepted
     * there without doing anything. The BROADCAST_* values are sent through LocalBroadcastManager,
     * so only receivers in the same process get them. The EXTRA_* keys name the fields of those
     * intents; EXTRA_FROM_URI holds the item key, which is the download URL.
     */
    public static final String
            ACTION_LOAD_CACHE = "com.galvarix.amonguswallpaper.AudioCache.action.LOAD_CACHE",
            ACTION_SET_ITEM = "com.galvarix.amonguswallpaper.AudioCache.action.SET_ITEM",
            ACTION_SAVE_CACHE = "com.galvarix.amonguswallpaper.AudioCache.action.SAVE_CACHE",
            ACTION_START = "com.galvarix.amonguswallpaper.AudioCache.action.START",
            ACTION_DOWNLOAD = "com.galvarix.amonguswallpaper.AudioCache.action.DOWNLOAD",
            ACTION_DELETE = "com.galvarix.amonguswallpaper.AudioCache.action.DELETE",
            BROADCAST_LOADED = "com.galvarix.amonguswallpaper.AudioCache.broadcast.LOADED",
            BROADCAST_DOWNLOADING = "com.galvarix.amonguswallpaper.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED = "com.galvarix.amonguswallpaper.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_ALREADY_IN_CACHE = "com.galvarix.amonguswallpaper.AudioCache.broadcast.ALREADY_IN_CACHE",
            BROADCAST_DELETED = "com.galvarix.amonguswallpaper.AudioCache.broadcast.DELETED",
            BROADCAST_ERROR = "com.galvarix.amonguswallpaper.AudioCache.broadcast.ERROR",
            BROADCAST_CANCELLED = "com.galvarix.amonguswallpaper.AudioCache.broadcast.CANCELLED",
            BROADCAST_STATUS_CHANGE = "com.galvarix.amonguswallpaper.AudioCache.broadcast.STATUS_CHANGE",
            BROADCAST_SAVED = "com.galvarix.amonguswallpaper.AudioCache.broadcast.SAVED",
            EXTRA_FILENAME = "com.galvarix.amonguswallpaper.extra.FILENAME",
            EXTRA_ERROR_MESSAGE = "com.galvarix.amonguswallpaper.extra.ERROR_MESSAGE",
            EXTRA_STATUS = "com.galvarix.amonguswallpaper.extra.STATUS",
            EXTRA_FROM_URI = "com.galvarix.amonguswallpaper.extra.FROM_URI",
            EXTRA_TO_PATH = "com.galvarix.amonguswallpaper.extra.TO_PATH",
            EXTRA_FILE = "com.galvarix.amonguswallpaper.extra.FILE",
            EXTRA_OVERWRITE = "com.galvarix.amonguswallpaper.extra.OVERWRITE",
            EXTRA_AUTOPLAY = "com.galvarix.amonguswallpaper.extra.AUTOPLAY",
            EXTRA_AUTOPLAY_INTENT = "com.galvarix.amonguswallpaper.extra.AUTOPLAY_INTENT",
            EXTRA_ONLY_IF_CHANGED = "com.galvarix.amonguswallpaper.extra.ONLY_IF_CHANGED";
    /**
     * Every AudioCacheMap created by this service gets this capacity.
     */
    public static final int
            DEFAULT_CAPACITY = 1024;
    /**
     * EXTRA_MERGE_AND_DELETE is only read from loader broadcasts here. PREFS_NOT_FOUND is the
     * prefix that markNotFound puts before a cache file name to form a preference key.
     */
    private static final String
            EXTRA_MERGE_AND_DELETE = "com.galvarix.amonguswallpaper.extra.MERGE_AND_DELETE",
            PREFS_NAME = "AudioCacheService",
            PREFS_NOT_FOUND = "notfound_";
    /**
     * A static registry of maps by cache file name, shared by every instance and created on first
     * registerCache. startSaving registers the map before it starts AudioCacheSaver with only the
     * file name in the intent, so the map can be found with getCache(filename). It is a
     * ConcurrentHashMap, which rejects null values, so registerCache removes the entry instead of
     * storing null.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * The cache file that the live map belongs to, "" until switchCache sets it. onStartCommand
     * uses it when an intent has no file name, and download tags each request with it.
     */
    String currentFilename = "";
    /**
     * The live map. onDestroy sets it to null, and from then on every item accessor returns its
     * empty default.
     */
    AudioCacheMap cache;
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * A load that was requested while a save was in flight. The saver receiver starts it when that
     * save ends, whatever the outcome.
     */
    private String pendingLoadFilename = "";
    /**
     * The file being loaded. It blocks a second load of the same name and is cleared by the loader
     * receiver. It stays null until onCreate sets it to "", and equals(null) is false, so that
     * does no harm.
     */
    private String loadingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Both times come from System.currentTimeMillis. hasUnsavedChanges compares them, so a save is
     * wanted only while the last change is newer than the last confirmed save.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * The file being saved, or "" when none is. While it is non-empty, loadCacheFile defers loads,
     * and startSaving ignores a second save of the same name.
     */
    private String savingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The URLs whose downloads have been handed on and not yet finished. An empty set is stored as
     * null, so every reader checks for null.
     */
    private Set<String> pendingUrls;
    /**
     * Counts the foreground raises made in showForegroundNotification. Each DOWNLOADED, CANCELLED
     * or ERROR result for a pending URL lowers it once, and at zero the notification is removed.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * An optional second listener. It gets each status change after the STATUS_CHANGE broadcast
     * has been sent.
     */
    private CacheController.StatusListener statusListener;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Instance field initializers run before this constructor body, so deleteListener is already
     * set when the first map is built on the next line, although the field is declared further
     * down.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        pendingUrls = null;
        activeDownloads = 0;
        notificationManager = null;
        statusListener = null;
        // Attached to the live map in onCreate, switchCache and mergeAndDelete. It sends through
        // broadcastManager, which only onCreate assigns, so status changes are expected only after
        // onCreate.
        cacheStatusListener = new CacheController.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                // The stamp makes hasUnsavedChanges true, so the next saveIfChanged, such as the
                // one when the last download ends or in onDestroy, writes this change out.
                lastChangeTime = System.currentTimeMillis();
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_STATUS_CHANGE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILE, key);
                broadcastManager.sendBroadcast(broadcast);

                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(key, status);
                }
            }
        };
    }

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * The count is raised before startForeground. Every call reuses the same notification id, so
     * several downloads share one notification while the count tracks how many results are still
     * owed.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Forwards a finished download that was tagged with a cache file other than the current one to
     * AudioCacheUpdater. The updater's result comes back to AudioCacheUpdaterReceiver. If the file
     * name, source or destination is null or empty, the method does nothing.
     */
    private void sendSetDownloaded(String filename,
                                   String downloadedFrom,
                                   String downloadedTo, Intent intent) {
        if (filename != null && !filename.isEmpty()) {
            if (downloadedFrom != null && !downloadedFrom.isEmpty()) {
                if (downloadedTo != null && !downloadedTo.isEmpty()) {
                    Intent updaterIntent = new Intent("com.galvarix.amonguswallpaper.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, this.getApplicationContext(), AudioCacheUpdater.class);

                    if (intent != null) {
                        // The downloader's extras are copied first, so the three putExtra calls
                        // that follow overwrite any copied values under the same keys, while the
                        // autoplay extras pass through unchanged.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.galvarix.amonguswallpaper.extra.AUDIO_CACHE_FILENAME", filename);
                    updaterIntent.putExtra("com.galvarix.amonguswallpaper.extra.KEY", downloadedFrom);
                    updaterIntent.putExtra("com.galvarix.amonguswallpaper.extra.PATH", downloadedTo);

                    // On API 26 and higher, ContextCompat uses startForegroundService, and on
                    // older versions it uses startService.
                    ContextCompat.startForegroundService(this, updaterIntent);
                }
            }
        }
    }

    /**
     * A null or empty key is ignored. A null value removes the entry for the key, and any other
     * value replaces it.
     */
    public static void registerCache(String key, AudioCacheMap value) {
        if (key != null) {
            if (key.length() > 0) {
                if (caches == null) {
                    caches = new ConcurrentHashMap<String, AudioCacheMap>();
                }
                if (caches != null) {
                    if (value != null) {
                        caches.put(key, value);
                    } else {
                        caches.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Sets the flag "notfound_" + key to true in this service's private preferences. apply()
     * writes in the background, so the call returns before the write is done.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null) {
            if (key.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                        MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean(PREFS_NOT_FOUND + key, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the name is null or empty, the map is null, or the same name is already
     * being saved. A save under a different name is not blocked and replaces savingFilename, so
     * the saver receiver then matches only that latest name.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null) {
            return;
        }

        if (filename.length() <= 0) {
            return;
        }

        if (cache == null) {
            return;
        }

        if (filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(filename, cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty key, before any map is registered, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap result = null;

        if (key != null && key.length() > 0 && caches != null) {
            result = caches.get(key);
        }

        return result;
    }

    /**
     * Runs when the loader returns a merge-flagged load of another cache file. If the key is not
     * the current file and has a registered map, that map takes over: the live entries migrate
     * into it, it becomes the live map under currentFilename, the key's file is deleted in the
     * background, the key is flagged not found and it leaves the registry. For example, with
     * current "a" and key "b", afterwards caches maps "a" to the former "b" map and holds no "b".
     * It returns false otherwise.
     */
    private boolean mergeAndDelete(String key) {
        if (key != null) {
            if (key.length() > 0) {
                if (!key.equals(currentFilename)) {
                    AudioCacheMap loaded = AudioCacheService.getCache(key);
                    if (loaded != null) {
                        loaded.deleteListener = deleteListener;
                        loaded.statusListener = cacheStatusListener;

                        // A map never migrates into itself, and when there is no live map, nothing
                        // is migrated.
                        if (loaded != cache) {
                            if (cache != null) {
                                loaded.migrateFrom(cache);
                            }
                        }
                        cache = loaded;

                        AudioCacheService.registerCache(currentFilename, cache);

                        // getFileStreamPath resolves the key inside the app's private files
                        // directory, so only a file of that name there is deleted.
                        File file = getFileStreamPath(key);
                        final String path = file.getAbsolutePath();
                        if (file.exists()) {
                            // The outcome of the delete is not checked, and the method returns
                            // true before the delete has run.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                }
                            }).execute(path);
                        }

                        AudioCacheService.markNotFound(this, key);

                        if (key != null) {
                            if (key.length() > 0) {
                                // After this removal, getCache(key) returns null, while the map
                                // itself stays registered under currentFilename.
                                if (AudioCacheService.caches != null) {
                                    AudioCacheService.caches.remove(key);
                                }
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Saves under currentFilename. startSaving does nothing if that name is still "".
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    private void broadcastAlreadyInCache(String downloadedFrom, String downloadedTo) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, downloadedFrom);
        broadcast.putExtra(EXTRA_TO_PATH, downloadedTo);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * For example, a change at 1000 ms after a save at 900 ms gives true. A SAVED result stamped
     * at 1200 ms then makes it false until the next status change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is built once and reused, on the "audio_cache" channel that onCreate creates on
     * API 26 and higher. The builder keeps the text and progress set by its last caller, so each
     * build shows those values until a caller changes them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is replaced by null once it is empty, which isPending and addPendingUrl both expect.
     */
    private void removePendingUrl(String key) {
        if (pendingUrls != null) {
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * The count is clamped at zero, so extra results cannot push it below zero. For example, two
     * downloads give a count of 2. The first result lowers it to 1 and the notification stays. The
     * second lowers it to 0, which saves any unsaved changes and then removes the notification
     * with stopForeground(true).
     */
    private void decrementActiveDownloads() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', and looks for '\\' only when there is no '/'. For
     * example, "/data/x/song.mp3" gives "song.mp3", "a\\b.ogg" gives "b.ogg", "name" is returned
     * unchanged, "dir/" gives "" and null gives "".
     */
    private static String getFileName(String input) {
        if (input == null) {
            return "";
        }
        int lpos = input.lastIndexOf('/');
        if (lpos < 0) {
            lpos = input.lastIndexOf('\\');
        }
        if (lpos >= 0) {
            input = input.substring(lpos + 1);
        }
        return input;
    }

    /**
     * The set is created on first use, and being an ArraySet, it holds a URL that is added twice
     * only once.
     */
    private void addPendingUrl(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(key);
    }

    /**
     * Given to each map built or adopted here. It turns a delete outcome into a DELETED broadcast,
     * or into an ERROR broadcast whose localized message names the file.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String fileName, boolean success) {
            if (success) {
                broadcastDeleted(key, fileName);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Final, and assigned in the constructor because its body calls back into this instance.
     */
    private final CacheController.StatusListener cacheStatusListener;

    /**
     * Saves the live map under the given name, which may differ from currentFilename. A null or
     * empty name is ignored.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The item setters here and below forward to the live map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setItemProgress(String key, int value) {
        if (cache != null) {
            cache.setProgress(key, value);
        }
    }

    public final void setItemState(String key, int state, CacheItem.Status status) {
        if (cache != null) {
            cache.setState(key, state, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String downloadedFrom, String downloadedTo) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, downloadedFrom);
        broadcast.putExtra(EXTRA_TO_PATH, downloadedTo);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * If no map is registered under the name, a new empty one is registered and a load from the
     * file is started. Otherwise the registered map gets this service's listeners, the live
     * entries migrate into it when migrate is true, and it becomes the live map. currentFilename
     * is set before the method returns, which the loader receiver relies on, because it accepts a
     * plain LOADED only for currentFilename.
     */
    final void switchCache(String filename, boolean migrate) {
        AudioCacheMap registered = AudioCacheService.getCache(filename);
        if (registered == null) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            cache.statusListener = cacheStatusListener;
            AudioCacheService.registerCache(filename, cache);
            loadCacheFile(filename);
        } else {
            registered.deleteListener = deleteListener;
            registered.statusListener = cacheStatusListener;

            if (migrate) {
                if (cache != null && registered != cache) {
                    registered.migrateFrom(cache);
                }
            }
            cache = registered;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the download is already pending, when the item is cached and its file
     * exists (the status is set to READY and ALREADY_IN_CACHE is broadcast), or when a new
     * download is handed to FileDownloader. It returns false for a null map, an empty URL or no
     * network. True therefore means handled or started, not finished. For example, a cached URL
     * whose file has been deleted falls through and is downloaded again.
     */
    public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(url)) {
            // Return if download already started
            return true;
        }

        if (cache == null) {
            return false;
        }
        if (url == null || url.length() <= 0) {
            return false;
        }

        if (!overwrite) {
            if (cache.isCached(url)) {
                // Return if already cached and the file exists
                String itemPath = cache.getPath(url);
                File checkFile = new File(itemPath);
                if (checkFile.exists()) {
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, itemPath);
                    return true;
                }
            }
        }

        // Without network, the method returns false and leaves the item's status unchanged.
        if (NetworkUtils.isAvailable()) {
            cache.setStatus(url, CacheItem.Status.QUEUED);
            // The cache directory is created before the path is assigned, so the downloader can
            // write into it. createPath's result is stored and then read back for the extra.
            new File(cache.getDirectory()).mkdirs();
            String fileName = cache.createPath(url);
            cache.setPath(url, fileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TO_PATH, cache.getPath(url));
            intent.putExtra("com.galvarix.amonguswallpaper.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // Tagging the request with the current file name lets FileDownloaderReceiver tell
            // results for this cache (isCacheChange) from those that must go to AudioCacheUpdater.
            intent.putExtra("com.galvarix.amonguswallpaper.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.galvarix.amonguswallpaper.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            }
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.galvarix.amonguswallpaper.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            // The foreground notification and its count are raised only for a download that is
            // handed on, whose result lowers them again.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(intent);
            // The URL is recorded only after the service is started. Results arrive later as
            // broadcasts, and they remove it again.
            addPendingUrl(url);
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader for the name. loadingFilename marks the load until the loader
     * receiver clears it. For example, with a save of "a" in flight, a load of "b" is stored as
     * pending, and the SAVED result for "a" then calls this method again to start "b".
     */
    final void loadCacheFile(String filename) {
        // Abort if no filename
        if (filename == null) {
            return;
        }
        // Abort if filename is empty
        if (filename.length() <= 0) {
            return;
        }
        // Abort if already loading
        if (filename.equals(loadingFilename)) {
            return;
        }
        // Wait for the save in flight; the saver receiver starts the load afterwards
        if (savingFilename != null && savingFilename.length() > 0) {
            pendingLoadFilename = filename;
            return;
        }

        // A load of a different name while another load runs is not blocked, and it replaces
        // loadingFilename.
        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(intent);

        // When this call replays the deferred load, the pending name is cleared so that it does
        // not run again.
        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    public final void setItemSaved(String key, boolean saved) {
        if (cache != null) {
            cache.setSaved(key, saved);
        }
    }

    /**
     * Unlike broadcastErrorMessage, this sends no message and an empty file key.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Null-safe, and false whenever no download is pending.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * A plain download that keeps an existing cached file and does not autoplay.
     */
    public final boolean downloadItem(String url) {
        return download(url, false, false, null);
    }

    /**
     * It returns true once the item is known to be cached, before an asynchronous delete
     * finishes, and reports the outcome by broadcast.
     */
    public final boolean deleteItem(final String key) {
        // False for a null map, an empty key or an item that is not cached.
        if (cache == null) {
            return false;
        }
        if (key == null || key.length() <= 0) {
            return false;
        }
        if (!cache.isCached(key)) {
            return false;
        }

        final String path = cache.getPath(key);
        // An empty path changes nothing, but the method still returns true. A path whose file is
        // missing is reset to unsaved and READY at once, without a broadcast.
        if (path != null && path.length() > 0) {
            File checkFile = new File(path);
            if (checkFile.exists()) {
                // The file is deleted in the background. On success, the item becomes unsaved and
                // READY before DELETED is broadcast, and on failure, ERROR is broadcast with the
                // path.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            cache.setSaved(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                cache.setSaved(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no live map.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean isItemCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * The path and name getters return "" when there is no live map.
     */
    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getItemName(String key) {
        if (cache != null) {
            return cache.getName(key);
        }
        return "";
    }

    //region Broadcasters

    final void broadcastLoaded(String filename) {
        // Sent once a load has been applied, either by switchCache or by mergeAndDelete.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both loader and saver cancellations, with the name of the file whose job stopped.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    //endregion

    //region Service Lifecycle

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this same instance for in-process
        // callers.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come first, because every broadcast and receiver registration below uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and higher, notifications need a channel. The "audio_cache" id matches the
        // builder's, and the channel is quiet: low importance, hidden on the lock screen, with no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor's map usually survives here. A null or DEFAULT map is replaced, and the
        // status listener is attached in both cases.
        if (cache == null || cache == AudioCacheMap.DEFAULT) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only if it does not exist yet, and onDestroy unregisters it
        // and sets it back to null.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.galvarix.amonguswallpaper.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galvarix.amonguswallpaper.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galvarix.amonguswallpaper.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galvarix.amonguswallpaper.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galvarix.amonguswallpaper.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galvarix.amonguswallpaper.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galvarix.amonguswallpaper.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galvarix.amonguswallpaper.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first load and save are not blocked.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galvarix.amonguswallpaper.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galvarix.amonguswallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galvarix.amonguswallpaper.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galvarix.amonguswallpaper.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Receives the results of the updater jobs started by sendSetDownloaded.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galvarix.amonguswallpaper.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galvarix.amonguswallpaper.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galvarix.amonguswallpaper.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action. A save or load without a file name falls back to
     * currentFilename. START_NOT_STICKY keeps the system from restarting the service just to
     * replay intents after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            ;
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless there are unsaved changes. For
            // example, a last change at 500 ms and a last save at 800 ms skip it.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCacheFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            ;
        } else if (action.equals(ACTION_DOWNLOAD)) {
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            // The item key to delete is read from EXTRA_FROM_URI, the same key the download uses.
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The receivers are unregistered first, so no job result can reach the service after it is
     * torn down. savingFilename is reset before saveIfChanged, so an earlier save of the same name
     * cannot block this last save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map stays in the static registry, so its listeners are detached to stop it from
        // calling back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    //endregion

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Applies a downloader result when it was tagged with currentFilename or when the live map
         * already holds the URL. For example, a download started under "a" that finishes after a
         * switch to "b" updates "b" only if "b" holds the URL, and it is forwarded to the updater
         * for "a".
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.galvarix.amonguswallpaper.extra.AUDIO_CACHE_FILENAME");
            boolean isCacheChange = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.galvarix.amonguswallpaper.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCacheChange || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // The URL is added again, in case the service was recreated since the
                        // request. The set ignores a URL it already holds.
                        addPendingUrl(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcast.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.galvarix.amonguswallpaper.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCacheChange || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    ; // Ignore a cancelled autoplay intent
                                }
                            }
                        }

                        // This is read before removePendingUrl, because the removal would make
                        // isPending false, and the count is lowered only for downloads this
                        // service started.
                        boolean pending = (isCacheChange || isPending(fromUri));
                        removePendingUrl(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            decrementActiveDownloads();
                        }
                    }
                    // A result tagged with another cache file is passed to AudioCacheUpdater to
                    // record there, whether or not the live map held it.
                    if (!isCacheChange) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        sendSetDownloaded(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.galvarix.amonguswallpaper.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCacheChange || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.galvarix.amonguswallpaper.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.galvarix.amonguswallpaper.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        final String fileName;
                        if (toPath != null) {
                            fileName = getFileName(toPath);
                        } else {
                            fileName = "";
                        }
                        // The notification is reposted under the id used in startForeground, so it
                        // updates the foreground notification in place. For example,
                        // "/x/y/song.mp3" at 1000 of 4000 bytes shows "song.mp3" with the bar at a
                        // quarter.
                        Notification downloadNotification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
            }

            if ("com.galvarix.amonguswallpaper.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCacheChange || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // As with DOWNLOADED, the count is lowered only when this service was owed
                        // the result.
                        if (isCacheChange || isPending(fromUri)) {
                            removePendingUrl(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }

            if ("com.galvarix.amonguswallpaper.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCacheChange || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty downloader message is passed on, and otherwise the generic
                        // error without a message is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCacheChange || isPending(fromUri)) {
                            removePendingUrl(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A plain LOADED is used only for the current file, so a late result
     * for a file that was switched away from is dropped. Merge-flagged results go through
     * mergeAndDelete, or only record the not-found flag.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galvarix.amonguswallpaper.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {

                        // With migrate true, changes made to the live map while loading are
                        // carried into the loaded map.
                        switchCache(filename, true);

                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        // Stamping the change makes the freshly loaded state count as unsaved, so
                        // the next saveIfChanged writes it back.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.galvarix.amonguswallpaper.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.galvarix.amonguswallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // For a merge-flagged load, a missing file only sets the not-found flag and sends
                // no error broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.galvarix.amonguswallpaper.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Errors from merge-flagged loads are ignored.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Every outcome for the file in savingFilename clears it and starts the deferred load. Only
     * SAVED stamps lastSaveTime, so a cancelled or failed save leaves the changes counted as
     * unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galvarix.amonguswallpaper.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        lastSaveTime = System.currentTimeMillis();
                        Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                        // This must happen before the replay below, or else loadCacheFile would
                        // see the save as still in flight and defer the load again.
                        savingFilename = "";
                        // auto-load pending
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            loadCacheFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            } else if ("com.galvarix.amonguswallpaper.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        // auto-load pending
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            loadCacheFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            } else if ("com.galvarix.amonguswallpaper.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        // auto-load pending
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            loadCacheFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of the updater jobs. On SAVED, it fires any autoplay and broadcasts
     * DOWNLOADED in every case, but lowers the download count only if the key was still pending.
     * On CANCELLED or ERROR, only a pending key is cleared and counted, and no broadcast is sent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galvarix.amonguswallpaper.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.galvarix.amonguswallpaper.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.galvarix.amonguswallpaper.extra.PATH");

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                ; // Ignore a cancelled autoplay intent
                            }
                        }
                    }

                    if (isPending(key)) {
                        removePendingUrl(key);
                        broadcastDownloaded(key, path);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.galvarix.amonguswallpaper.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.galvarix.amonguswallpaper.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {

                        removePendingUrl(key);
                        decrementActiveDownloads();
                    }
                }
            } else if ("com.galvarix.amonguswallpaper.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.galvarix.amonguswallpaper.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingUrl(key);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }
}
