/*
 * Lists the load, expand and save phases with their outcomes, plus UNKNOWN, STALE and NOT_FOUND;
 * renaming a constant changes the stored name.
 */
package com.mivorio.dev452380.app468728;

/** A PlaylistManager's state, kept in its preferences by name. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
