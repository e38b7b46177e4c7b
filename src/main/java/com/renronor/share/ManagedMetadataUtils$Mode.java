/*
 * A plain enum with no fields or methods; its declaration order is FULL, ESSENTIAL, OPTIONAL,
 * NONE, which values() and ordinal() follow.
 */
package com.renronor.share;

/**
 * How much of a term store item is read or written: FULL does the default-language info and the
 * per-language labels, ESSENTIAL only the first, OPTIONAL only the second, NONE neither.
 */
public enum ManagedMetadataUtils$Mode
{
    FULL, ESSENTIAL, OPTIONAL, NONE
}
