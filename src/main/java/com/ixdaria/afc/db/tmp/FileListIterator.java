/*
 * An Iterator whose source must be released by close once done.
 */
package com.ixdaria.afc.db.tmp;

import java.util.Iterator;

/** Iterates over the entries of a listed folder; close() releases the listing. */
public interface FileListIterator<T> extends Iterator<T>
{
    void close();
}
