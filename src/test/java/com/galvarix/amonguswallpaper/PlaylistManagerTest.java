/*
 * Sends request intents to the PlaylistManager service: load, expand, save and cancel. Each test
 * waits for the resulting broadcasts. It also checks the status written to shared preferences and
 * the current playlist, which must be the same object AudioService returns. Each test builds its
 * own service instance through run, and the manager's current playlist is static, so each test
 * sets it first.
 */
package com.galvarix.amonguswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names come from the manager's own prefix, while extra names are written out in full.
     */
    private static final String
            PREFIX = PlaylistManager.getNamePrefix(),
            LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
            NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
            SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
            ERROR = PREFIX + "broadcast.ERROR",
            EXTRA = "com.galvarix.amonguswallpaper.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered when the test instance is constructed, so every manager broadcast in the test is
     * recorded.
     */
    private final Broadcasts broadcasts = new Broadcasts(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);

    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = "Name of " + id;
        // A version other than the default, so the load can be checked to keep it.
        playlist.version = 2;
        return playlist;
    }

    /**
     * Hands the requests to one manager, as Android does while it runs.
     */
    private void run(Intent... intents) {
        // All the intents go to one created service with start ids 1, 2 and so on, in order. The
        // cancel test relies on that order.
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class).create();
        for (int i = 0; i < intents.length; i++) {
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
    }

    private Intent request(String action, String filename) {
        return new Intent(PREFIX + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private String statusOf(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadsASavedPlaylistAndRefusesMissingOrStaleOnes() throws Exception {
        // Clearing the current playlist means the loaded one can only have come from the file.
        PlaylistManager.setCurrentPlaylist(null);
        new Playlist.PlaylistLoader(playlist("p1")).save(app, "p1.json");

        run(PlaylistManager.createLoadIntent(app, "p1.json"));
        assertEquals("p1", broadcasts.await(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Name of p1", loaded.name);
        assertEquals(2, loaded.version);
        assertSame(loaded, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));

        run(PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals("NOT_FOUND", statusOf(broadcasts.await(NOT_LOADED)));

        // After 20 ms the saved file is older than the 10 ms MAX_AGE_MILLISECS given below, so the
        // load reports STALE instead of loading it.
        Thread.sleep(20);
        run(PlaylistManager.createLoadIntent(app, "p1.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", statusOf(broadcasts.await(NOT_LOADED)));

        // An empty filename is an error, not a missing file, so it comes as an ERROR broadcast
        // rather than NOT_LOADED. Afterwards the manager no longer reports loading or expanding.
        run(PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", statusOf(broadcasts.await(ERROR)));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandsTheCurrentPlaylistWithTheArraysAndSavesIt() throws Exception {
        Playlist current = playlist("p2");
        PlaylistManager.setCurrentPlaylist(current);

        // The four array resources give the entries' files, titles, descriptions and track types.
        // SAVE_AFTER_EXPANDING makes a SAVED broadcast and status follow EXPANDED.
        run(request("action.EXPAND", "p2.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("p2", broadcasts.await(EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        broadcasts.await(SAVED);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
        assertEquals(2, AudioService.getPlaylist().entries.size());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p2.json");
        // Reading the playlist back takes two steps: the loader reads the file, and the Playlist
        // constructor builds the entries from it.
        Playlist expanded = new Playlist(loader, app);
        assertEquals("Name of p2", expanded.name);
        assertEquals(2, expanded.entries.size());
        assertEquals("Track 2", expanded.entries.get(1).title);
        assertEquals("music", expanded.entries.get(1).trackType);
    }

    @Test
    public void savesTheCurrentPlaylistOrReportsThatThereIsNone() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("p3"));
        run(request("action.SAVE", "p3.json"));
        assertEquals("p3.json", broadcasts.await(SAVED).getStringExtra(EXTRA + "FILENAME"));

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, saving fails with ERROR_SAVING, and the manager stops
        // reporting saving or expanding.
        run(request("action.SAVE", "none.json"));
        assertEquals("ERROR_SAVING", statusOf(broadcasts.await(ERROR)));
        assertFalse(PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void cancellingStopsTheQueuedRequests() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("p4"));
        new Playlist.PlaylistLoader(playlist("p4")).save(app, "p4.json");

        // CANCEL arrives first, then a load and an expand. Each later request reports its own
        // cancelled status, and the stored status is the last one, CANCELLED_EXPANDING.
        run(request("action.CANCEL", null),
                PlaylistManager.createLoadIntent(app, "p4.json"),
                request("action.EXPAND", null));
        assertEquals("CANCELLED_LOADING", statusOf(broadcasts.await(ERROR)));
        assertEquals("CANCELLED_EXPANDING", statusOf(broadcasts.await(ERROR)));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isExpanding(app));
    }

    @Test
    public void theExpanderRefusesArraysOfDifferentLengthsAndStopsWhenCancelled() {
        String[] two = {"a", "b"};
        // The fourth array has one element against two, so build returns null.
        assertNull(new Playlist.PlaylistExpander("x", "X").withEntries(two, two, two, new String[]{"a"}).build());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", "X").withEntries(two, two, two, two);
        // Cancelling before build also makes it return null.
        expander.cancel();
        assertNull(expander.build());
    }
}
