/*
 * Contract for a B+ tree of IKey to IValue: range scans bounded by from/to keys and operator
 * bytes, key lookups returning a TreeValueNode, sequence-numbered inserts and value changes, an
 * open/flush/close lifecycle, and access to its BlockFile.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.IBptree.IValue;

import java.util.Iterator;

public interface IBptree extends IBptreeConstants
{
    public Iterator scan(IKey fromKey, IKey toKey, boolean fromInclusive, byte fromOp, byte toOp);

    public TreeValueNode find(IKey key);

    public TreeValueNode findNode(long lOffset, IKey key, byte op);

    public void insert(IKey key, IValue value, long lSeq);

    public void addValue(IValue value, long lSeq);

    public void removeValue(IValue value, long lSeq);

    public void open();

    public void close();

    public void setDirty(boolean blnDirty);

    public void flush();

    public boolean isEmpty();

    public int size();

    public BlockFile getBlockFile();
}
