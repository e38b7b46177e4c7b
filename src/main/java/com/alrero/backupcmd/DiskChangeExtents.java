/*
 * Holds one disk's changed-area extents as parallel start and length lists plus metadata strings;
 * hasData needs metadata and at least one length.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;

public final class DiskChangeExtents
{
    ArrayList offsets = null;
    ArrayList startOffsets = new ArrayList();
    ArrayList lengths = new ArrayList();

    private DiskChangeExtents(VddkDiskSpec spec)
    {
    }

    public final boolean hasData()
    {
        return (offsets != null) && (lengths.size() > 0);
    }

    DiskChangeExtents(VddkDiskSpec spec, byte unused)
    {
        this(spec);
    }
}
