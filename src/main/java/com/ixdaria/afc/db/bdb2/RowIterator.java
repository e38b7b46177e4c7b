/*
 * Gives callers one iterator over a key range of a BlockDB and hands the work to a memory or disk
 * delegate chosen by the database's current mode. The package-private fields hold the range bounds
 * and flags that delegates read, plus currentKey and currentValue, which delegates write on each
 * step. Each public call locks the database, checks its state and replaces the delegate if the
 * mode has changed. The new delegate resumes after currentKey, so the caller sees one continuous
 * sequence of rows.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.util.DateTimeUtil;

import java.util.Iterator;

public class RowIterator
    implements IBptreeConstants, Iterator
{
    BlockDB db;
    IBptree.IKey minKey, maxKey;
    boolean excludeSameMaxKey;
    /**
     * Memory or disk walker that does the actual iteration; it is replaced whenever the database's
     * mode no longer matches its kind.
     */
    private Iterator delegate;
    /**
     * Key of the last row returned, null until the first next(). A newly built delegate resumes
     * after it.
     */
    IBptree.IKey currentKey = null;
    IBptree.IValue currentValue = null;
    byte minFlag;
    byte maxFlag;

    /**
     * In the memory walker, a null minKey starts at the first entry, an UNBOUNDED_KEY maxKey
     * removes the upper bound, a null maxKey selects only rows equal to the start key, and
     * excludeSameMaxKey makes maxKey exclusive.
     */
    public RowIterator(BlockDB db, IBptree.IKey minKey, IBptree.IKey maxKey, boolean excludeSameMaxKey, byte minFlag, byte maxFlag)
    {
        this.db = db;
        this.minKey = minKey;
        this.maxKey = maxKey;
        this.excludeSameMaxKey = excludeSameMaxKey;
        this.minFlag = minFlag;
        this.maxFlag = maxFlag;
        if (db.isMemoryMode()) {
            this.delegate = new RowIterator$Memory(this);
        }
        else {
            this.delegate = new RowIterator$Disk(this);
        }
        // The state check runs only after the delegate is built, so the delegate's constructor has
        // already read from the tree or map by then.
        db.checkState();
    }

    /**
     ** Returns true if the iteration has more elements. (In other words, returns true if next() would return an element
     * rather than throwing an exception.)
     *
     **/
    public boolean hasNext()
    {
        // Locking on the database makes the mode check, any delegate swap and the forwarded call
        // one step for other code that also locks the database.
        synchronized (this.db) {
            db.checkState();
            // After a mode change a delegate of the other kind is built; it reads currentKey and
            // skips the row already returned.
            if (delegate instanceof RowIterator$Disk && db.isMemoryMode()) {
                if (DEBUG) {
                    String s = new StringBuilder(DateTimeUtil.getTimeStamp()).append("[RowIterator.hasNext][").append(db.getName()).
                        append("] Switching to RowIterator.Memory").toString();
                    System.out.println(s);
                }
                delegate = new RowIterator$Memory(this);
            }
            else if (delegate instanceof RowIterator$Memory && !db.isMemoryMode()) {
                if (DEBUG) {
                    String s = new StringBuilder(DateTimeUtil.getTimeStamp()).append("[RowIterator.hasNext][").append(db.getName()).
                        append("] Switching to RowIterator.Disk").toString();
                    System.out.println(s);
                }
                delegate = new RowIterator$Disk(this);
            }
            return delegate.hasNext();
        }
    }

    /**
     ** Returns the next element in the iteration. Calling this method repeatedly until the {@link hasNext()} method
     * returns false will return each element in the underlying collection exactly once.
     *
     * @return the next element in the iteration.
     **/
    public Object next()
    {
        // Uses the same lock, check and swap as hasNext, since callers may call next without
        // calling hasNext first.
        synchronized (db) {
            db.checkState();
            if (delegate instanceof RowIterator$Disk && db.isMemoryMode()) {
                if (DEBUG) {
                    String s = new StringBuilder(DateTimeUtil.getTimeStamp()).append("[RowIterator.next][").append(db.getName()).
                        append("] Switching to RowIterator.Memory").toString();
                    System.out.println(s);
                }
                delegate = new RowIterator$Memory(this);
            }
            else if (delegate instanceof RowIterator$Memory && !db.isMemoryMode()) {
                if (DEBUG) {
                    String s = new StringBuilder(DateTimeUtil.getTimeStamp()).append("[RowIterator.next][").append(db.getName()).
                        append("] Switching to RowIterator.Disk").toString();
                    System.out.println(s);
                }
                delegate = new RowIterator$Disk(this);
            }
            return delegate.next();
        }
    }

    /**
     * Removes the value returned by the most recent <code>next()</code> call - the last row of the previous iteration
     * step.
     **/
    public void remove()
    {
        // The swap happens before the call is forwarded, so the row removed is the current row as
        // the new delegate sees it.
        synchronized (db) {
            db.checkState();
            if (delegate instanceof RowIterator$Disk && db.isMemoryMode()) {
                if (DEBUG) {
                    String s = new StringBuilder(DateTimeUtil.getTimeStamp()).append("[RowIterator.remove][").append(db.getName()).
                        append("] Switching to RowIterator.Memory").toString();
                    System.out.println(s);
                }
                delegate = new RowIterator$Memory(this);
            }
            else if (delegate instanceof RowIterator$Memory && !db.isMemoryMode()) {
                if (DEBUG) {
                    String s = new StringBuilder(DateTimeUtil.getTimeStamp()).append("[RowIterator.remove][").append(db.getName()).
                        append("] Switching to RowIterator.Disk").toString();
                    System.out.println(s);
                }
                delegate = new RowIterator$Disk(this);
            }
            delegate.remove();
        }
    }

    /**
     * Overrides super class to return string representation of <code>RowIterator</code>.
     *
     * @return String
     **/
    @Override
    public String toString()
    {
        // Shows the bounds, the current position and the delegate's own state, for log output.
        StringBuilder sb = new StringBuilder("[RowIterator.toString] ");
        sb.append("bdb=").append(db.getName());
        sb.append(" ibptkeyMin=").append(minKey == null ? "null" : minKey.toString());
        sb.append(" ibptkeyMax=").append(maxKey == null ? "null" : maxKey.toString());
        sb.append(" bExcludeSameMaxKey=").append(excludeSameMaxKey);
        sb.append(" ibptkeyCurrent=").append(currentKey == null ? "null" : currentKey.toString());
        sb.append(" ibptvalCurrent=").append(currentValue == null ? "null" : currentValue.toString());
        sb.append(" itr=").append(delegate == null ? "null" : delegate.toString());
        return sb.toString();
    }
}
