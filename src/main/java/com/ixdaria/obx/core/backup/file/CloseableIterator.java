/*
 * An Iterator that the caller must close once done, to release what the listing holds.
 */
package com.ixdaria.obx.core.backup.file;

import java.util.Iterator;

/** An iterator over a listing that holds resources until it is closed. */
public interface CloseableIterator<T> extends Iterator<T>
{
	void close();
}
