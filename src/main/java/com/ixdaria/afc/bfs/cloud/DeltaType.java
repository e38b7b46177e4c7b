/*
 * Maps a one-letter BackupFile type to the way that version's data is stored.
 */
package com.ixdaria.afc.bfs.cloud;

/** How a version of a file was stored: whole, or as a delta against the last full (differential) or the last version (incremental). */
public enum DeltaType
{
    FULL, DELTA_DIFF, DELTA_INC;

    /** From a BackupFile type: "D" differential delta, "I" incremental delta, anything else whole. */
    public static DeltaType fromType(String type)
    {
        // Matching is exact and case-sensitive: only "I" and "D" map to deltas, while "i", null or
        // any other code falls back to FULL.
        if ("I".equals(type)) return DELTA_INC;
        if ("D".equals(type)) return DELTA_DIFF;
        return FULL;
    }
}
