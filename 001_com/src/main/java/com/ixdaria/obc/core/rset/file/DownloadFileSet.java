package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;

/**
 * The backed-up item a restore downloads, described by the restore file it was selected as.
 */
public class DownloadFileSet
{
    private RestoreFile file;

    public DownloadFileSet()
    {
    }

    public void set(RestoreFile file)
    {
        this.file = file;
    }

    public String getName()
    {
        return file.getName();
    }

    public String getExtType()
    {
        return file.getExtType();
    }

    public String getDisplayName()
    {
        return file.getDisplayName();
    }

    public String getFilePermission()
    {
        return file.getFilePermission();
    }

    public String toString()
    {
        return "DownloadFileSet{" + file + "}";
    }
}
