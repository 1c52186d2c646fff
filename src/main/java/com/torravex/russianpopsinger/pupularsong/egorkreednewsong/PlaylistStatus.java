package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

/**
 * The playlist manager's last step, stored by name in its preferences, so renaming a constant
 * makes a stored value unreadable.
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
