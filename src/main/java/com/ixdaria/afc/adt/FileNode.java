/*
 * Passes a File or a path straight to com.ixdaria.ani.util.FileNode and adds no behaviour of its
 * own.
 */
package com.ixdaria.afc.adt;

import java.io.File;

/** A source file of an application backup (disk image, mailbox store ...). */
public class FileNode extends com.ixdaria.ani.util.FileNode
{
    public FileNode(File f)
    {
        super(f);
    }

    public FileNode(String path)
    {
        super(path);
    }
}
