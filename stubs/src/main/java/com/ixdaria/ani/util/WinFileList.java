/*
 * Stand-in for the Windows native file list (JNI): file lookups with Windows attributes and
 * security descriptors, long path names. Unavailable on this platform: nothing exists in it,
 * long names are the paths as given, and entries cannot be read.
 */
package com.ixdaria.ani.util;

public class WinFileList
{
    public boolean exists(String path)
    {
        return false;
    }

    public String getLongPathName(String path)
    {
        return path;
    }

    public WinFileList$WinFile WinFile(String path, boolean withSecurity)
    {
        throw new UnsupportedOperationException("[WinFileList.WinFile] Windows file list is not available on this platform");
    }
}
