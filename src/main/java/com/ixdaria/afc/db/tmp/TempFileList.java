/*
 * Collects items in a list and hands them out once, front to back, through a forward-only index;
 * items added during iteration are still reached.
 */
package com.ixdaria.afc.db.tmp;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** A folder listing collected in memory, read back with the {@link FileAttributeCursor} methods. */
public class TempFileList<F> implements FileAttributeCursor<F>
{
    private List<F> items = new ArrayList<F>();
    private int index = 0;

    public void add(F item)
    {
        items.add(item);
    }

    public int size()
    {
        return items == null ? 0 : items.size();
    }

    public boolean hasNext()
    {
        return items != null && index < items.size();
    }

    public F next()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        return items.get(index++);
    }

    public void close()
    {
        // Dropping the list ends the iteration: hasNext then returns false and size returns 0.
        items = null;
    }
}
