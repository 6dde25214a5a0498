/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, chosen by intent action, and reports each outcome to in-process listeners through
 * LocalBroadcastManager. Every status change goes both to the volatile status field and to a
 * private SharedPreferences file, so other components can poll it through readStatus and the isXxx
 * helpers without binding to the service. A loaded or expanded playlist becomes the static current
 * playlist, which a later save request writes out. A cancel intent is acted on in onStartCommand
 * on the main thread: it sets a flag and marks the active loader or expander stopped, and the
 * worker reads those marks after its step returns so it reports a cancellation rather than a
 * failure.
 */
package com.galvarix.amonguswallpaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * Shared prefix of every action and broadcast name, so they are namespaced to this component;
     * getNamePrefix hands it to receivers that must build the same names.
     */
    private static final String NAME_PREFIX = "com.galvarix.amonguswallpaper.Audioplayer_1602304703_a75766a956.PlaylistManager.";

    private static final String ACTION_CANCEL = NAME_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = NAME_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = NAME_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = NAME_PREFIX + "action.SAVE";

    /**
     * Extra keys use their own prefix, separate from NAME_PREFIX, so senders and receivers must
     * use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.galvarix.amonguswallpaper.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.galvarix.amonguswallpaper.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galvarix.amonguswallpaper.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galvarix.amonguswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galvarix.amonguswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galvarix.amonguswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galvarix.amonguswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.galvarix.amonguswallpaper.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galvarix.amonguswallpaper.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Holds a single status value under PREF_STATUS, overwritten on every change.
     */
    private static final String PREFS_NAME = "com.galvarix.amonguswallpaper.Audioplayer_1602304703_a75766a956.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = NAME_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = NAME_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = NAME_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives each service instance, which IntentService stops once its queue
     * drains; set by broadcastLoaded, broadcastExpanded and setCurrentPlaylist, and read by the
     * expand and save actions.
     */
    private static Playlist currentPlaylist = null;

    //
    // Current status and success/failure flags
    //

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    //
    // Used for interruption and long-running tasks
    //

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, running on the main
     * thread, can reach the worker's current task and stop it.
     */
    private volatile Playlist.PlaylistExpander expander;

    //
    // Local broadcast manager
    //

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService.
     */
    public PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("PlaylistManager");
    }

    //
    // Utilities for use only by this class.
    //

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcasts read status.name() from it; the preference
        // copy is what the static readers see.
        status = newStatus;
        writeStatus(PREF_STATUS, newStatus);
    }

    /**
     * Sends whatever status is current, so callers set the failure status before calling; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the load finished and the saved copy is fresh enough; otherwise
     * null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
     * stopped or did not reach FINISHED.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A playlist is accepted only if the loader was not stopped and has FINISHED;
                // otherwise it yields null and the request ends in a not-loaded broadcast.
                if (!loader.isStopped() && loader.state == Playlist.PlaylistLoader.LoaderState.FINISHED) {
                    // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now, age exceeds maxAge and the result is STALE; maxAge 0 or below
                    // accepts any age, while a negative age (timestamp after now) fails when a
                    // limit is set.
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to tell a missing file apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; a missing input or an IOException ends
     * as ERROR_SAVING plus an error broadcast carrying the filename, while success sets SAVED and
     * broadcasts it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // If we're told to save... do so
        boolean savedPlaylist = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved; with status SAVING, onDestroy
            // leaves this loader uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    savedPlaylist = true;
                    broadcastSaved(filename);
                } catch (IOException ioE) {
                    ioE.printStackTrace();
                }
            }
        }
        if (!savedPlaylist) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    //
    // Factories and utilities of use to other classes.
    //

    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 turns off the freshness check in loadPlaylist, so any finished load is
        // accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static so callers can pass their own context; returns UNKNOWN when nothing has been stored
     * yet, otherwise the enum constant named by the stored string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
        }

        return status;
    }

    /**
     * commit blocks until the value is written, which is acceptable because every setStatus call
     * comes from onHandleIntent on the worker thread.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    public static String getNamePrefix() {
        return NAME_PREFIX;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the instance field, so it answers even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //
    // Life cycle methods
    //

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it and onCreate runs before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread; a loader that is saving is left alone, otherwise an idle or
        // running loader is marked CANCELLED so the worker reports a stop.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.state == Playlist.PlaylistLoader.LoaderState.IDLE || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.IDLE || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread for each queued intent in arrival order, so only one request
        // runs at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Load playlist, then broadcast the result
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24 × 3600 × 1000 = 86,400,000 ms) when the extra is absent;
                // createLoadIntent always puts 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);

                // A null or empty filename is rejected before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Try to distinguish stops from mere failures
                boolean stopped = (cancelled ||
                        (loader != null && loader.isStopped()) ||
                        (expander != null && expander.isStopped())
                );

                // A stop outranks the result: even a playlist that did load ends as
                // CANCELLED_LOADING and is not broadcast as loaded.
                if (stopped) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Pick up args from intent and expand playlist, then broadcast and save, if requested
                Playlist playlist = null;
                // Expansion builds on the current playlist, copying its id, name, description,
                // type, category and version into the expander.
                Playlist oldPlaylist = getCurrentPlaylist();
                String playlistId = null;

                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;

                    // Each resource id falls back to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the emptiness test, so with the flag set savePlaylist
                    // is still called and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancelled request expands nothing and is reported as a stop below
                    if (!cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] audioFiles = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descrsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);

                                expander.description = oldPlaylist.description;
                                expander.type = oldPlaylist.type;
                                expander.category = oldPlaylist.category;
                                expander.version = oldPlaylist.version;

                                // Entries come from four string arrays read from the given
                                // resources, passed in this order to withEntries.
                                playlist = expander.withEntries(audioFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Try to distinguish stops from mere failures
                    boolean stopped = cancelled || (expander != null && expander.isStopped());

                    if (stopped) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then listeners get the expanded
                            // broadcast, and only then is the save attempted, so its SAVED or
                            // error broadcast always follows.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastExpanded(playlist);

                            // If we're told to save... do so after broadcasting
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Pick up arg from intent and save playlist
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if none has been loaded or expanded yet, this
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while an earlier request is still running instead of waiting behind it.
        if (intent != null) {
            // proceed only to handle cancellation
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent still goes on to super.onStartCommand and is queued, where
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status extra tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
     * the loader did not finish.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so a receiver calling getCurrentPlaylist sees the newly loaded
            // playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the current playlist with the expanded one before listeners are told, as in
            // broadcastLoaded.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
