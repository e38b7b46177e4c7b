/*
 * Walks a list handed over by TemporaryTable.iterator with a forward-only index. close drops the
 * list, after which hasNext is false and next throws NoSuchElementException.
 */
package com.ixdaria.afc.db.tmp;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** Iterates over the rows of a {@link TemporaryTable}; close() releases it. */
public class TemporaryTableIterator<T> implements Iterator<T>
{
    private List<T> rows;
    private int index = 0;

    TemporaryTableIterator(List<T> rows)
    {
        this.rows = rows;
    }

    public boolean hasNext()
    {
        return rows != null && index < rows.size();
    }

    public T next()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        return rows.get(index++);
    }

    public void close()
    {
        rows = null;
    }
}
