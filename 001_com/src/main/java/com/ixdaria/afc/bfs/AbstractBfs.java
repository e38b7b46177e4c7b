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

    /**
     * The path of an entry: root joined with path, or path itself without a root.
     */
    public String resolve(String path)
    {
        if (root == null || root.length() == 0)
            return path;
        if (path == null || path.length() == 0)
            return root;
        return root.endsWith("/") || root.endsWith("\\") ? root + path : root + "/" + path;
    }
}
