package com.galvarix.amonguswallpaper;

/**
 * The outcome of the playlist manager's last request, as it is kept in shared preferences.
 */
public enum PlaylistStatus {
    /**
     * UNKNOWN is the value used before any status has been stored.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
