/*
 * Names the stages of loading, expanding and saving a playlist, with their outcomes and their
 * error and cancelled states.
 */
package com.talveno.msokoto18;

/**
 * The playlist manager's status, kept in SharedPreferences under its name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
