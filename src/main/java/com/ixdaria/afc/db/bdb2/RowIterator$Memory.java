package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Iterates entries of the database's in-memory TreeMap; the range is fixed when this is
 * constructed.
 */
class RowIterator$Memory
    implements Iterator
{
    private RowIterator owner;

    private Iterator entryIterator;

    public RowIterator$Memory(RowIterator owner)
    {
        this.owner = owner;
        IBptree.IKey firstKey = owner.currentKey != null ? owner.currentKey : owner.minKey;
        TreeMap treeMap = this.owner.db.getMemoryMap();
        // UNBOUNDED_KEY is compared by identity, so only that exact instance means no upper bound.
        if (owner.maxKey == IBptree.UNBOUNDED_KEY) {
            // Return all records including one with minKey value
            this.entryIterator = selectEntries(treeMap, firstKey, null).iterator();
        }
        else if (owner.maxKey == null) {
            // Return only record with minKey value
            Iterator myIterator;
            // A null maxKey means exact lookup: at most the one entry whose key equals firstKey,
            // and empty if firstKey is null or absent.
            ArrayList subList = new ArrayList(1);
            if (firstKey != null && (myIterator = treeMap.tailMap(firstKey).entrySet().iterator()).hasNext()) {
                Map.Entry me = (Map.Entry) myIterator.next();
                if (firstKey.equals(me.getKey())) {
                    subList.add(me);
                }
            }
            this.entryIterator = subList.iterator();
        }
        else {
            // Return subset of records
            if (owner.excludeSameMaxKey) {
                // lastkey exclusive
                this.entryIterator = selectEntries(treeMap, firstKey, owner.maxKey).iterator();
            }
            else {
                // lastkey inclusive
                Iterator myIterator;
                // For an inclusive end, the key after maxKey becomes subMap's exclusive end. With
                // keys 1, 3, 5 and maxKey 3, the end is 5, so 3 is included. If maxKey is the last
                // key, the whole tail is used. If maxKey is absent, subMap up to maxKey already
                // covers every key below it.
                if ((myIterator = treeMap.tailMap(owner.maxKey).keySet().iterator()).hasNext() && owner.maxKey.
                    equals(myIterator.next())) {
                    this.entryIterator = myIterator.hasNext() ? selectEntries(treeMap,
                        firstKey, myIterator.next()).iterator() : selectEntries(treeMap,
                        firstKey, null).iterator();
                }
                else {
                    this.entryIterator = selectEntries(treeMap, firstKey, owner.maxKey).iterator();
                }
            }
        }
        // Skips the entry at currentKey that was returned before a mode switch.
        if (owner.currentKey != null && hasNext()) {
            // ignore first key because it is the same as last returned key
            this.next();
        }
    }

    public boolean hasNext()
    {
        return this.entryIterator.hasNext();
    }

    public Object next()
    {
        // An exhausted iterator throws NoSuchElementException here, unlike the disk iterator,
        // which returns null.
        Map.Entry entry = (Map.Entry) this.entryIterator.next();
        this.owner.currentKey = (IBptree.IKey) entry.getKey();
        this.owner.currentValue = (IBptree.IValue) entry.getValue();
        return this.owner.currentValue;
    }

    public void remove()
    {
        if (IBptreeConstants.CHANGE || IBptreeConstants.INFO) {
            String s = new StringBuilder(DateTimeUtil.getTimeStamp()).
                append("[RowIterator.Memory.remove] Deleting row='").append(this.owner.currentValue).append("'").
                toString();
            System.out.println(s);
        }
        // Removing through a TreeMap view also removes the mapping from the map itself.
        this.entryIterator.remove();
    }

    /**
     * Returns Set containing entries from given TreeMap between the start key 'from' inclusive and the end key 'to'.
     * The start key 'from' may be null, in which case all entries from the beginning of the TreeMap are included. The
     * end key 'to' may be null, in which case all entries up to the end of the TreeMap are included.
     *
     * @param treeMap TreeMap to select from
     * @param from Start key inclusive or null
     * @param to End key exclusive or null
     * @return Set
     */
    private static Set selectEntries(TreeMap treeMap, Object from, Object to)
    {
        // TreeMap.subMap throws IllegalArgumentException if from is greater than to.
        if (from != null) {
            if (to != null) {
                return treeMap.subMap(from, to).entrySet();
            }
            else {
                return treeMap.tailMap(from).entrySet();
            }
        }
        else {
            if (to != null) {
                return treeMap.headMap(to).entrySet();
            }
            else {
                return treeMap.entrySet();
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("[RowIterator.Memory.toString] itr=");
        sb.append(entryIterator == null ? "null" : entryIterator.toString());
        return sb.toString();
    }
}
