/*
 * Walks the on-disk B+ tree for a RowIterator, reading rows between the owner's bounds and writing
 * the current key and value back into the owner. Rows come from two sources: a key iterator over
 * tree value nodes, and a chain of further value nodes reached through each node's next offset.
 * The chain is drained before the key iterator advances. Because the position lives in the owner's
 * currentKey, a new instance can resume after the last returned row, and remove rebuilds the key
 * iterator from that key.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.util.DateTimeUtil;

import java.util.Iterator;

class RowIterator$Disk
    implements Iterator
{
    /**
     * Last value node returned. Its next offset decides whether next() follows the chain or asks
     * the key iterator for another key. It is null before the first row and after remove.
     */
    private TreeValueNode currentNode;

    private Iterator keyIterator;

    private RowIterator owner;

    public RowIterator$Disk(RowIterator owner)
    {
        this.owner = owner;
        // Starts from the owner's last returned key when one exists, so a delegate swapped in
        // partway through continues where the previous one stopped; otherwise it starts at the
        // lower bound.
        IBptree.IKey firstKey = owner.currentKey != null ? owner.currentKey : owner.minKey;
        this.keyIterator = owner.db.getTree().getKeyIterator(firstKey,
                owner.maxKey, owner.excludeSameMaxKey, owner.minFlag, owner.maxFlag);
        // The key iterator starts at currentKey, so its first node repeats the row already
        // returned; consuming it here keeps that row from being returned twice.
        if (owner.currentKey != null && hasNext()) {
            // ignore first key because it is the same as last returned key
            next();
        }
    }

    public boolean hasNext()
    {
        boolean hasNext = this.keyIterator.hasNext();
        long next_pos;
        // Even with no more keys, a current node whose next offset is not -1 still has chained
        // value nodes to read.
        if (!hasNext && currentNode != null && ((next_pos = currentNode.getNextOffset()) != -1)) {
            hasNext = true;
        }
        return hasNext;
    }

    public Object next()
    {
        long startTime = IBptreeConstants.PERFORMANCE ? System.currentTimeMillis() : 0;
        try {
            // Past the end this returns null and clears the owner's current value instead of
            // throwing, so a later remove does nothing.
            if (!hasNext()) {
                this.owner.currentValue = null;
                return null;
            }
            else {
                long next_pos;
                // Chained nodes are read before advancing to another key, and the key stays the
                // same, so only currentValue changes for those rows.
                if (currentNode != null && ((next_pos = currentNode.getNextOffset()) != -1)) {
                    currentNode = this.owner.db.getTree().readValueNode(next_pos, this.owner.currentKey, this.owner.maxFlag);
                }
                else {
                    // Advance to the next key
                    this.currentNode = (TreeValueNode) this.keyIterator.next();
                    this.owner.currentKey = currentNode.getKey();
                }
                this.owner.currentValue = currentNode.getValue();
                // Keep the cache in sync with the returned row
                if (this.owner.db.getTree().isCacheEnabled()) {
                    // Each returned row is stored in the table cache while caching is on.
                    this.owner.db.getCache().put(this.owner.currentKey, this.owner.currentValue);
                }
            }
            if (IBptreeConstants.DEBUG) {
                String s = new StringBuilder(DateTimeUtil.getTimeStamp()).append("[RowIterator.Disk.next][").
                    append(this.owner.db.getName()).append("] Returning row='").
                    append(this.owner.currentValue).append("'").toString();
                System.out.println(s);
            }
            return this.owner.currentValue;
        }
        catch (Throwable t) {
            // Any failure, checked or not, is rethrown as a RuntimeException because Iterator
            // methods cannot declare checked exceptions.
            String errmsg = new StringBuilder("[RowIterator.Disk.next] Unknown error. Caused by '").
                append(t.getMessage()).append("'").toString();
            RuntimeException e = new RuntimeException(errmsg, t);
            if (IBptreeConstants.INFO) {
                e.printStackTrace();
            }
            throw e;
        }
        finally {
            if (IBptreeConstants.PERFORMANCE) {
                long endTime = System.currentTimeMillis();
                String s = new StringBuilder(DateTimeUtil.getTimeStamp()).append("[RowIterator.Disk.next][").
                    append(this.owner.db.getName()).append("] Returned row='").
                    append(this.owner.currentValue).append("' (").
                    append(endTime - startTime).append("ms used)").toString();
                System.out.println(s);
            }
        }
    }

    public void remove()
    {
        if (IBptreeConstants.CHANGE || IBptreeConstants.INFO) {
            String s = new StringBuilder(DateTimeUtil.getTimeStamp()).append("[RowIterator.Disk.remove][").
                append(this.owner.db.getName()).append("] Deleting row='").
                append(this.owner.currentValue).append("'").toString();
            System.out.println(s);
        }
        long startTime = IBptreeConstants.PERFORMANCE ? System.currentTimeMillis() : 0;
        try {
            if (this.owner.currentValue != null) {
                this.owner.db.delete(this.owner.currentValue);
                // Deleting changes the tree under the old key iterator, so a fresh one is built
                // from the current key with the same bounds and flags.
                this.keyIterator = this.owner.db.getTree().getKeyIterator(this.owner.currentKey,
                        this.owner.maxKey, this.owner.excludeSameMaxKey, this.owner.minFlag, this.owner.maxFlag);
                // Dropping the node stops next() from following the deleted row's chain, and
                // clearing the value makes a second remove a no-op.
                this.currentNode = null;
                this.owner.currentValue = null;
            }
        }
        catch (Throwable t) {
            String errmsg = new StringBuilder("[RowIterator.Disk.remove] Unknown exception. Caused by '").
                append(t.getMessage()).append("'").toString();
            RuntimeException e = new RuntimeException(errmsg, t);
            if (IBptreeConstants.INFO) {
                e.printStackTrace();
            }
            throw e;
        }
        finally {
            if (IBptreeConstants.PERFORMANCE) {
                long endTime = System.currentTimeMillis();
                String s = new StringBuilder(DateTimeUtil.getTimeStamp()).append("[RowIterator.Disk.remove][").
                    append(this.owner.db.getName()).append("] Deleted row='").
                    append(this.owner.currentValue).append("' (").
                    append(endTime - startTime).append("ms used)").toString();
                System.out.println(s);
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("[RowIterator.Disk.toString] itrKeys=");
        sb.append(keyIterator == null ? "null" : keyIterator.toString());
        sb.append(" tvn=").append(currentNode == null ? "null" : currentNode.toString());
        return sb.toString();
    }
}
