/*
 * Holds two immutable facts of a file system implementation, fixed at construction and read
 * through final getters that subclasses cannot override.
 */
package com.ixdaria.afc.bfs;

/**
 * Base of the backup file systems: the root their paths are resolved against (none means the
 * paths are absolute) and whether they are on a local disk.
 */
public abstract class AbstractBfs
{
    private final String root;
    private final boolean local;

    protected AbstractBfs(String root, boolean local)
    {
        this.root = root;
        this.local = local;
    }

    public final String getRoot()
    {
        return root;
    }

    public final boolean isLocal()
    {
        return local;
    }
}
