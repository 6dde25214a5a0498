/*
 * Drives AudioCacheService in Robolectric. The service does not do its work directly: it starts
 * helper services (loader, saver, downloader, updater), which the tests run one at a time through
 * runStarted or by hand. The tests then wait for the service's local broadcasts. A loopback HTTP
 * server serves a fake MP3 and an HTML page, and records the Accept header it receives. The order
 * of these steps is what lets the tests check queued work, such as a load that waits for a save,
 * or a download that finishes after the cache was switched.
 */
package com.galvarix.amonguswallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://example.invalid/audio/song.mp3";
    private static final byte[] SONG = "not really an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver registers when the test instance is constructed, before setUp, so no broadcast
     * sent during a test is missed.
     */
    private final Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_LOADED,
            AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
            AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
            AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_STATUS_CHANGE);
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Written by the server's handler thread for each request to /song.mp3, then read after the
     * download's broadcast has arrived.
     */
    private String acceptHeader;

    @Before
    public void setUp() throws IOException {
        // onBind returns a plain IBinder, so the cast is needed to reach the service instance; it
        // is unchecked because the generic type is erased.
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>)
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent());
        service = binder.getService();

        // Port 0 lets the system choose a free port, which served() reads back from the running
        // server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            respond(exchange, "audio/mpeg", SONG);
        });
        // Serves an HTML content type, which the download path is expected to refuse.
        server.createContext("/page.html", exchange -> respond(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The body length is sent up front, so the client reads exactly the bytes of body.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String served(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent nextStarted(Class<? extends Service> type) {
        // Taking the intent removes it from the shadow's queue of started services, so successive
        // calls step through the starts in order. The class check fails the test if a different
        // helper was started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Runs the next service that the app started, as Android would.
     */
    private <T extends Service> T runStarted(Class<T> type) {
        // Each run creates the service and delivers one start command with start id 1, on the main
        // thread, and returns the instance for inspection.
        return Robolectric.buildService(type, nextStarted(type)).create().startCommand(0, 1).get();
    }

    @Test
    public void switchingLoadsTheCacheFileAndReportsAMissingOne() throws Exception {
        // Writes a cache file holding one saved entry, which the loader is expected to read back.
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setPath(URL, "/somewhere/song");
        stored.setSaved(URL, true);
        stored.save(app, "load.cache");

        // switchCache only starts AudioCacheLoader. Nothing is loaded until that service is run.
        service.switchCache("load.cache", false);
        runStarted(AudioCacheLoader.class);
        assertEquals("load.cache", broadcasts.await(AudioCacheService.BROADCAST_LOADED)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isItemCached(URL));
        assertEquals("/somewhere/song", service.getItemPath(URL));

        // A file that does not exist gives an ERROR broadcast, and the entry from the previous
        // cache is gone.
        service.switchCache("missing.cache", false);
        runStarted(AudioCacheLoader.class);
        broadcasts.await(AudioCacheService.BROADCAST_ERROR);
        assertFalse(service.hasItem(URL));
    }

    @Test
    public void savesTheCacheAndThenStartsTheLoadThatWaitedForIt() throws Exception {
        service.setItemSaved(URL, true);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "save.cache"), 0, 1);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "next.cache"), 0, 2);

        AudioCacheSaver saver = runStarted(AudioCacheSaver.class);
        // The saver runs as a foreground service, so it must have posted a notification.
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        // peekNextStartedService, unlike getNextStartedService, leaves the queue unchanged; null
        // means nothing else has been started yet.
        assertNull(shadowOf(app).peekNextStartedService());
        broadcasts.await(AudioCacheService.BROADCAST_SAVED);

        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, "save.cache");
        assertTrue(saved.isCached(URL));
        assertEquals("next.cache", nextStarted(AudioCacheLoader.class)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void downloadsAnItemAndThenFindsItCached() throws Exception {
        String url = served("/song.mp3");
        // The call returns true once the download is queued. The bytes arrive only when
        // FileDownloader is run.
        assertTrue(service.downloadItem(url));
        runStarted(FileDownloader.class);
        assertEquals(url, broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        assertEquals("audio/*", acceptHeader);
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertTrue(service.isItemCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The URL is already cached, so the call reports ALREADY_IN_CACHE and starts no new
        // downloader.
        assertTrue(service.downloadItem(url));
        broadcasts.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void refusesAnEmptyUrlAndAnUnacceptableType() throws Exception {
        // An empty URL is refused at once, before any foreground notification is posted.
        assertFalse(service.download("", false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());

        String url = served("/page.html");
        // The same download, sent as an ACTION_DOWNLOAD intent, is refused only after the server
        // answers with text/html.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
        runStarted(FileDownloader.class);
        Intent error = broadcasts.await(AudioCacheService.BROADCAST_ERROR);
        // The error message names the content type that was refused. The item is then set to ERROR
        // and no file is left behind.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedItemsFile() throws Exception {
        File file = File.createTempFile("song", ".mp3");
        // The service's cache field is set directly, so that the entry points at a real temporary
        // file.
        service.cache.setPath(URL, file.getPath());
        service.setItemSaved(URL, true);

        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, URL), 0, 1);
        // No helper service is run here, so the deletion and its broadcast happen within the
        // service itself.
        broadcasts.await(AudioCacheService.BROADCAST_DELETED);
        assertFalse(file.exists());
        assertFalse(service.isItemCached(URL));
    }

    @Test
    public void aDownloadForAnEarlierCacheFileUpdatesThatFile() throws Exception {
        service.switchCache("first.cache", false);
        runStarted(AudioCacheLoader.class);
        String url = served("/song.mp3");
        service.downloadItem(url);
        // The downloader's intent is taken but not run, so that the download ends only after the
        // cache has been switched.
        Intent download = nextStarted(FileDownloader.class);

        service.switchCache("second.cache", false);
        runStarted(AudioCacheLoader.class);
        // The downloader is run by hand. Its own DOWNLOADED action, awaited with a separate
        // receiver, comes before the AudioCacheUpdater that writes the result.
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        new Broadcasts("com.galvarix.amonguswallpaper.FileDownloader.broadcast.DOWNLOADED")
                .await("com.galvarix.amonguswallpaper.FileDownloader.broadcast.DOWNLOADED");
        runStarted(AudioCacheUpdater.class);
        assertEquals(url, broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // Reading first.cache back shows the download was recorded there, with status DOWNLOADED,
        // while the current second cache never got the URL.
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.load(app, "first.cache");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).status);
        assertFalse(service.hasItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anItemsStatusChangeIsBroadcast() throws Exception {
        // Setting a status creates the entry and broadcasts the URL together with the status name
        // as a string. The item's name comes from the URL's last path segment.
        service.setItemStatus(URL, CacheItem.Status.QUEUED);
        Intent change = broadcasts.await(AudioCacheService.BROADCAST_STATUS_CHANGE);
        assertEquals(URL, change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertTrue(service.hasItem(URL));
        assertFalse(service.isItemCached(URL));
        assertEquals("song.mp3", service.getItemName(URL));
    }
}
