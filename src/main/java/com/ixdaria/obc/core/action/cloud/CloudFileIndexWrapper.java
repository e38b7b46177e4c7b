/*
 * Wraps one CloudFileIndex fixed at construction; the getter always returns that same index, which
 * may be null.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.obc.core.bset.file.CloudFileIndex;

/**
 * Holds the cloud file index a restore set browses and restores from.
 */
public final class CloudFileIndexWrapper
{
    private final CloudFileIndex index;

    public CloudFileIndexWrapper(CloudFileIndex index)
    {
        this.index = index;
    }

    public CloudFileIndex getIndex()
    {
        return index;
    }
}
