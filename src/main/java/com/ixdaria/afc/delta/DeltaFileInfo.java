/*
 * Pairs a delta file with a size given by the caller; DeltaFileMerger passes both to each
 * FileMergeStep it builds.
 */
package com.ixdaria.afc.delta;

import java.io.File;

public class DeltaFileInfo
{
    private File file;
    
    private long size;
    
    public DeltaFileInfo( File file, long size )
    {
        this.file = file;
        this.size = size;
    }

    public File getFile()
    {
        return file;
    }

    public long getSize()
    {
        return size;
    }

}
