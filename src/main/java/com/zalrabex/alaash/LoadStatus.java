/*
 * Names are grouped by operation: the start, outcome and failure of loading, saving and expanding.
 * UNKNOWN stands for nothing stored yet.
 */
package com.zalrabex.alaash;

/**
 * What the playlist manager last did; stored by name, so readStatus works from other components.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
