/*
 * Chains a list of iterators into one source for BackupFileIterator, with no filter.
 */
package com.ixdaria.afc.bfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The backup files of several iterators, one after the other in the order given.
 */
public class CompositeBackupFileIterator extends BackupFileIterator
{
    public CompositeBackupFileIterator(ArrayList iterators)
    {
        super(concat(iterators), null);
    }

    private static Iterator concat(final ArrayList iterators)
    {
        // A null list gives an empty iterator.
        final Iterator parts = iterators == null ? Collections.emptyIterator() : iterators.iterator();
        return new Iterator()
        {
            private Iterator current = Collections.emptyIterator();

            public boolean hasNext()
            {
                // Skips drained and empty iterators until one has an element or the list runs out.
                // Each element must be an Iterator, or the cast fails.
                while (!current.hasNext() && parts.hasNext())
                {
                    current = (Iterator) parts.next();
                }
                return current.hasNext();
            }

            public Object next()
            {
                // Called first so that next moves past drained iterators. When all of them are
                // drained, the call goes to the last one.
                hasNext();
                return current.next();
            }
        };
    }
}
