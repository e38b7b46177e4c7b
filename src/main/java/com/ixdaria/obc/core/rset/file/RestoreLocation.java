/*
 * Fixes the restore type and folder at construction and mirrors the type into the session's
 * original/alternate flags, so code holding only a RestoreSession sees the same choice. A cloud
 * destination can be attached later.
 */
package com.ixdaria.obc.core.rset.file;

/**
 * Where a restore puts the files: back where they were backed up from (original), to another
 * place the application knows (alternate, e.g. another database), or as plain files under a
 * folder (raw); path is the folder of an alternate or raw restore.
 */
public class RestoreLocation extends RestoreSession
{
    public static final int ORIGINAL = 0;
    public static final int ALTERNATE = 1;
    public static final int RAW = 2;

    private final int type;
    private final String path;

    public RestoreLocation(int type, String path)
    {
        this.type = type;
        this.path = path;
        // RAW sets both flags false. A type outside 0..2 does too, and then all three is-methods
        // return false.
        setRestoreToOriginal(type == ORIGINAL);
        setRestoreToAlternate(type == ALTERNATE);
    }

    public final boolean isOriginal()
    {
        return type == ORIGINAL;
    }

    public final boolean isAlternate()
    {
        return type == ALTERNATE;
    }

    public final boolean isRaw()
    {
        return type == RAW;
    }

    /** The folder of an alternate or raw restore ("" for the original location). */
    public final String getPath()
    {
        // A null path reads as "", so callers need no null check.
        return path == null ? "" : path;
    }

    /** The service an alternate restore puts the items into (e.g. a mail service), null for none. */
    private Object cloudDestination;

    public final boolean isCloudDestination()
    {
        // Any non-null object counts as a cloud destination.
        return cloudDestination != null;
    }

    public final Object getCloudDestination()
    {
        return cloudDestination;
    }

    public final void setCloudDestination(Object cloudDestination)
    {
        this.cloudDestination = cloudDestination;
    }
}
