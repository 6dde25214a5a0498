/*
 * Exercises AudioCacheMap under Robolectric. The tests cover four behaviours: evicting the least
 * recently used entry once the map is past its capacity, taking in another map's entries, deriving
 * a repeatable path inside the map's directory from each URL, and rejecting a file that is not in
 * cache format when loading. The map is built with its capacity and an optional delete listener,
 * which may be null.
 */
package com.galvarix.amonguswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void pastItsCapacityTheLeastRecentlyUsedEntryGoesWithItsFile() throws IOException {
        final List<String> deleted = new ArrayList<String>();
        // The capacity is 2, so a third entry forces an eviction. The listener records each
        // eviction as key, file name and success flag, so the assertions can check both which
        // entry went and what happened to its file.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(String key, String fileName, boolean success) {
                deleted.add(key + " " + fileName + " " + success);
            }
        });
        // A real temporary file is used so that evicting entry a can be seen to delete it from
        // disk.
        File file = File.createTempFile("song", ".mp3");
        map.setPath("a", file.getPath());
        map.setSaved("a", true);
        // Entry b gets only a status and no path, and its eviction leaves the listener uncalled.
        map.setStatus("b", CacheItem.Status.READY);
        // Reading a makes it the most recently used entry, so the order is b, a. Adding c then
        // evicts b rather than a.
        map.getItem("a");

        map.setStatus("c", CacheItem.Status.READY);
        assertFalse(map.contains("b"));
        assertTrue(map.contains("a"));
        assertTrue(deleted.isEmpty());

        // The order is now a, c, so adding d evicts a. Its file is deleted, and the listener gets
        // exactly one call with success true.
        map.setStatus("d", CacheItem.Status.READY);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals("[a " + file.getPath() + " true]", deleted.toString());
    }

    @Test
    public void migratingTakesInTheOtherMapsEntries() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "/old");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "/new");
        other.setPath("b", "/b");

        // For the shared key a, the other map's path replaces the old one. The key b, which only
        // the other map had, is added.
        map.migrateFrom(other);
        assertEquals("/new", map.getPath("a"));
        assertEquals("/b", map.getPath("b"));
    }

    @Test
    public void differentUrlsGetDifferentPathsInTheDirectory() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The path depends only on the URL: the same URL gives the same path again, a different
        // URL gives a different path, and each path lies directly in getDirectory().
        String path = map.createPath("http://host/a.mp3");
        assertEquals(map.getDirectory(), new File(path).getParent());
        assertEquals(path, map.createPath("http://host/a.mp3"));
        assertNotEquals(path, map.createPath("http://host/b.mp3"));
    }

    @Test
    public void aFileThatIsNotACacheFailsToLoad() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        OutputStream out = app.openFileOutput("bad.cache", Context.MODE_PRIVATE);
        out.write("not a cache".getBytes());
        out.close();
        // FileNotFoundException is a subclass of IOException, so it is caught first and fails the
        // test. Only some other IOException, raised by content that is not a cache, counts as the
        // expected result.
        try {
            new AudioCacheMap(10, null).load(app, "bad.cache");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException e) {
            // expected
        }
    }
}
