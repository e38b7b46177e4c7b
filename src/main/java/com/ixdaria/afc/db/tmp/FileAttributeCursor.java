package com.ixdaria.afc.db.tmp;

/** The file attributes of a listed folder, one by one ({@link FileListIterator}). */
public interface FileAttributeCursor<F> extends FileListIterator<F>
{
}
