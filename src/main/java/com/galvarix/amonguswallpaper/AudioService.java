package com.galvarix.amonguswallpaper;

/**
 * The audio side's hooks for the playlist manager: they keep the playlist handed in for playback.
 */
public class AudioService {
    /**
     * Volatile, so a playlist handed in on one thread is seen by readers on other threads.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist value) {
        playlist = value;
    }

    static void onPlaylistExpanded(Playlist value) {
        playlist = value;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
