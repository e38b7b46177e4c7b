/*
 * One location-table entry whose three parts are never null; getPath() resolves the effective
 * target folder, falling back to the original folder.
 */
package com.ixdaria.obc.core.rset.file;

/**
 * One entry of a restore location table: the files of a backed-up folder (originalPath) that
 * match a file spec (e.g. "*.edb", "*") are restored into destPath; an empty destPath restores
 * them to where they were.
 */
public class PathMapping
{
    private final String originalPath;
    private final String destPath;
    private final String fileSpec;

    public PathMapping(String originalPath, String destPath, String fileSpec)
    {
        // Null arguments become "", which getPath relies on when it tests destPath with equals.
        this.originalPath = originalPath == null ? "" : originalPath;
        this.destPath = destPath == null ? "" : destPath;
        this.fileSpec = fileSpec == null ? "" : fileSpec;
    }

    /** The backed-up folder (the entry's id in the table). */
    public final String getId()
    {
        return originalPath;
    }

    public final String getDestPath()
    {
        return destPath;
    }

    /** The file spec of the entry. */
    public final String getFileName()
    {
        return fileSpec;
    }

    public final String getName()
    {
        return fileSpec;
    }

    /** The folder the matching files are restored into: the destination, else the original folder. */
    public final String getPath()
    {
        // For example, originalPath "/data" with destPath "" gives "/data"; with destPath "/new"
        // it gives "/new".
        return "".equals(destPath) ? originalPath : destPath;
    }

    public String toString()
    {
        // Renders as originalPath,fileSpec -> destPath, e.g. "/data,*.edb -> /new".
        return originalPath + "," + fileSpec + " -> " + destPath;
    }
}
