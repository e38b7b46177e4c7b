/*
 * ChecksumUploadStream subtype that adds nothing, so the delta file goes through the parent's
 * handling unchanged.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.io.IOException;

/** A delta file of an update, sent as it is: the generator already encoded it. */
public class DeltaUploadStream extends ChecksumUploadStream
{
    public DeltaUploadStream(String path, long size, File tempDir) throws IOException
    {
        super(path, size, tempDir);
    }
}
