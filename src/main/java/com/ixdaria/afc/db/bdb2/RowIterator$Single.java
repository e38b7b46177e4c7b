/*
 * Presents one value as an Iterator. consumed flips on the first next() and ends the iteration.
 * removed stops the value from being deleted from the owner's database more than once.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.util.DateTimeUtil;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields exactly one value: next() succeeds once, and remove() is allowed once, after it.
 */
class RowIterator$Single
    implements Iterator
{
    /**
     * Only owner.db is used: for the delete and for the database name in log lines.
     */
    private RowIterator owner;

    private IBptree.IValue value;

    private boolean consumed;

    private boolean removed;

    public RowIterator$Single(RowIterator owner, IBptree.IValue value)
    {
        this.owner = owner;
        this.value = value;
    }

    public boolean hasNext()
    {
        // True until next() runs, even when value is null, so a null value is still returned once.
        return !consumed ? true : false;
    }

    public Object next()
    {
        if (consumed) {
            throw new NoSuchElementException("[RowIterator.Single.next] next() has been called already");
        }
        consumed = true;
        return value;
    }

    public void remove()
    {
        // The log line is printed before the state checks, so it appears even when remove then
        // fails.
        if (IBptreeConstants.INFO) {
            String s = new StringBuilder(DateTimeUtil.getTimeStamp()).append("[RowIterator.Single.remove][").
                append(this.owner.db.getName()).append("] Deleting row='").
                append(this.value).append("'").toString();
            System.out.println(s);
        }
        // The IllegalStateExceptions thrown here are caught below, so callers see them wrapped in
        // a RuntimeException.
        try {
            if (!consumed) {
                throw new IllegalStateException("[RowIterator.Single.remove] next() has never been called");
            }
            if (removed) {
                throw new IllegalStateException(
                    "[RowIterator.Single.remove] remove() has already been called before");
            }
            // A null value is still marked removed without calling the database.
            if (value != null) {
                owner.db.delete(value);
            }
            // Set only after delete returns; if delete throws, removed stays false and a later
            // remove() tries again.
            removed = true;
        }
        catch (Exception e) {
            RuntimeException wrapped = new RuntimeException(
                "[RowIterator.Single.remove] Unknown exception", e);
            if (IBptreeConstants.INFO) {
                wrapped.printStackTrace();
            }
            throw wrapped;
        }
    }
}
