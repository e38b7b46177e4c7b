package com.ixdaria.afc.cloud;

import java.util.Iterator;

/**
 * Iterates the file attributes of a cloud folder listing (F: the attribute type of the storage, I:
 * the concrete iterator); a listing is a temporary file list of the storage. copyFileAttribute gives a detached copy of one entry, for callers that
 * keep entries after the listing moves on; close() releases the listing.
 */
public abstract class FileAttributeIterator<F extends FileAttribute, I extends FileAttributeIterator> extends com.ixdaria.afc.db.tmp.TempFileList<F> implements Iterator<F>
{
    public FileAttribute copyFileAttribute(FileAttribute source)
    {
        return (FileAttribute) source.copy();
    }

    public void remove()
    {
        throw new UnsupportedOperationException("[FileAttributeIterator] remove");
    }

    /** Releases the listing; the entries already returned stay valid. */
    public void close()
    {
    }
}
