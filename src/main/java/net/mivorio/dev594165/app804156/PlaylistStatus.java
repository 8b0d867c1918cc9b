/*
 * Lists the states a playlist manager's job reports. Readers look names up with valueOf, so
 * renaming or removing a constant makes a name stored earlier throw IllegalArgumentException.
 */
package net.mivorio.dev594165.app804156;

/**
 * Progress and outcome of a playlist manager's job. The managers store it by name in their
 * preferences and send it in their broadcasts; readers get it back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    STALE,
    FRESH,
    NOT_FOUND,
    SAVED,
    ERROR_SAVING
}
