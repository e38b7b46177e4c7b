/*
 * Passes the path and size to FileTransferInput, with false as its third argument; the constructor
 * stores nothing itself.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.io.IOException;

/** The checksum file of an upload, sent as it is (crypt method "0"); tempDir is where such files are made. */
public class ChecksumUploadStream extends FileTransferInput
{
    public ChecksumUploadStream(String path, long size, File tempDir) throws IOException
    {
        super(path, size, false);
    }
}
