package com.galvarix.amonguswallpaper;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: url to CacheItem, holding at most capacity entries. Past that the least
 * recently used entry goes, and its downloaded file with it. It also reads and writes the cache
 * file for the loader, saver and updater services, which use it off the main thread, hence the
 * locking.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String fileName, boolean success);
    }

    public static final AudioCacheMap DEFAULT = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

    DeleteListener deleteListener;
    CacheController.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each new insertion, so eviction starts at capacity plus one and
                // drops one entry per insert. With capacity 10, the eleventh url evicts the least
                // recently used one.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        // Only saved items with a path own a file, and the listener hears only of files that
        // existed.
        if (item.saved && item.path.length() > 0) {
            File file = new File(item.path);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(key, item.path, success);
                }
            }
        }
    }

    /**
     * Returns the item under the key, adding an empty one if there is none.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // Under access order a get counts as a use, so reading an item moves it to the most recent
        // end. contains does not.
        CacheItem item = items.get(key);
        // A fresh empty item when absent, so changes made to it are not stored.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the item is held and its file is saved.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).saved;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * The last segment of the url, for example "song.mp3" for "http://host/audio/song.mp3".
     */
    public String getName(String key) {
        // Not synchronized, since it never touches items. A null key or a url with no path gives
        // an empty string.
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setSaved(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setState(String key, int state, CacheItem.Status status) {
        CacheItem item = obtain(key);
        item.state = state;
        item.status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes in the other map's entries, replacing those held under the same url.
     */
    public void migrateFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Each lock is held alone, so two maps migrating into each other cannot deadlock. The copy
        // is shallow: both maps then share the same CacheItem objects, and a set on one shows in
        // the other.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // putAll can evict past capacity here, which deletes those entries' files.
            items.putAll(entries);
        }
    }

    /**
     * Nothing sets a directory, so downloads go to a folder under java.io.tmpdir, which Android
     * points at the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in the directory, named after the url, so different urls get different files.
     */
    public String createPath(String url) {
        // A name-based UUID from the url bytes, so the same url always gives the same name.
        String name = UUID.nameUUIDFromBytes(url.getBytes(Charset.forName("UTF-8"))).toString();
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Reads the entries of a cache file in the app's files folder.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public void load(Context context, String filename) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            synchronized (this) {
                // Field order must match save: count, then per entry key, path, status name,
                // state, progress, saved.
                int count = data.readInt();
                for (int i = 0; i < count; i++) {
                    String key = data.readUTF();
                    CacheItem item = CacheItem.empty();
                    item.path = data.readUTF();
                    try {
                        // Status is stored by name, so renaming a Status constant makes older
                        // files fail here.
                        item.status = CacheItem.Status.valueOf(data.readUTF());
                    } catch (IllegalArgumentException e) {
                        throw new IOException("Unknown status in " + filename, e);
                    }
                    item.state = data.readInt();
                    item.progress = data.readInt();
                    item.saved = data.readBoolean();
                    // Later entries in the file end up most recently used. Past capacity, the
                    // first ones are evicted and their files deleted. Entries read before a
                    // failure stay in the map.
                    items.put(key, item);
                }
            }
        } finally {
            data.close();
        }
    }

    /**
     * Writes the entries to a cache file in the app's files folder, least recently used first,
     * so that loading it again keeps their order.
     */
    public void save(Context context, String filename) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        try {
            synchronized (this) {
                data.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    data.writeUTF(entry.getKey());
                    data.writeUTF(item.path);
                    data.writeUTF(item.status.name());
                    data.writeInt(item.state);
                    data.writeInt(item.progress);
                    data.writeBoolean(item.saved);
                }
            }
        } finally {
            data.close();
        }
    }
}
