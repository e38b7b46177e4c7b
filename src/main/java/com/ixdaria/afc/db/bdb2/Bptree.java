/*
 * Keeps the tree in blocks of a BlockFile. Nodes are read through file.readKeyNode, and every
 * change is written with file.stage, so nothing is committed until flush calls commitSeq. Lookups
 * start at the root offset held in the header, descend with child() to a leaf, then walk the
 * leaves through their right-sibling offsets. Inserts record the inner nodes passed on the way
 * down, so split can add an entry to each parent in turn while climbing. The dirty flag is set by
 * insert and remove, and cleared by flush, close or setDirty(false).
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BlockNotFoundException;
import com.ixdaria.afc.db.bdb.RowId;
import com.alrero.backup.KeyMapList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The B+ tree of a BlockFile. Leaf key nodes map each key to the value node holding one row (a key
 * may stand several times, once per row); inner key nodes map the first key of each child to the
 * child. Leaves are linked by their right sibling. A node holding more than the node size of keys
 * is split; the root keeps its offset (its keys move into two new children).
 */
public class Bptree implements IBptree
{
    private final BlockFile file;
    private final boolean cacheEnabled;
    /**
     * Index number given to every new key node and to the header's root lookup; it is fixed at 0.
     */
    private final byte index = 0;
    private boolean dirty;

    public Bptree(BlockFile file, boolean cacheEnabled)
    {
        this.file = file;
        this.cacheEnabled = cacheEnabled;
        // Hands this tree to the file before any node is read through it.
        file.setTree(this);
    }

    public final BlockFile getBlockFile()
    {
        return file;
    }

    public final boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    private TreeKeyNode root()
    {
        // Reads the root anew on every call. The header keeps one root offset, and a root split
        // rewrites that block in place instead of moving it.
        return file.readKeyNode(file.getFileHeader().getRootOffset((byte) 0, index));
    }

    private static int compare(com.ixdaria.afc.db.bdb.IBptree.IKey a, com.ixdaria.afc.db.bdb.IBptree.IKey b)
    {
        return a.compareTo(b);
    }

    /** The child to descend into: the last whose first key is below (or, if orEqual, equal to) key. */
    private static int child(TreeKeyNode node, com.ixdaria.afc.db.bdb.IBptree.IKey key, boolean orEqual)
    {
        KeyMapList maps = node.getKeyMaps();
        // Entry 0 is chosen when no later first key qualifies. Example: with first keys [10, 20,
        // 30] and key 20, orEqual true gives 1, and orEqual false gives 0. A plain lookup
        // therefore starts left, where earlier rows of 20 may sit.
        int pick = 0;
        if (key == null)
            return 0;
        // Starts at 1 because entry 0's key never decides. The scan stops at the first entry that
        // fails the test, which relies on the entries being sorted.
        for (int i = 1; i < maps.size(); i++)
        {
            int c = compare(((TreeKeyNode.KeyMap) maps.get(i)).getKey(), key);
            if (c < 0 || (orEqual && c == 0))
                pick = i;
            else
                break;
        }
        return pick;
    }

    /** The leftmost leaf that may hold key (the first leaf for a null key). */
    private TreeKeyNode leafFor(com.ixdaria.afc.db.bdb.IBptree.IKey key, boolean orEqual, ArrayList path)
    {
        TreeKeyNode node = root();
        while (!node.isLeaf())
        {
            // Inner nodes are recorded root-first and the leaf itself is never added, so the last
            // element of path is always the leaf's parent.
            if (path != null)
                path.add(node);
            KeyMapList maps = node.getKeyMaps();
            // An inner node with no entries has no child to follow, so descent stops with an error
            // instead of reading a bogus offset.
            if (maps.isEmpty())
                throw new BlockNotFoundException("[Bptree] Empty inner node at 0x" + Long.toHexString(node.getBlockStart()));
            node = file.readKeyNode(((TreeKeyNode.KeyMap) maps.get(child(node, key, orEqual))).getOffset());
        }
        return node;
    }

    public final void insert(com.ixdaria.afc.db.bdb.IBptree.IKey key, com.ixdaria.afc.db.bdb.IBptree.IValue value, long lSeq)
    {
        try
        {
            ArrayList path = new ArrayList();
            // orEqual true descends to the right of equal first keys, so a new duplicate lands
            // after the rows already stored under its key. The path is kept for split.
            TreeKeyNode leaf = leafFor(key, true, path);
            // a key below every key of a subtree becomes the first key of the entries leading to it
            for (int i = 0; i < path.size(); i++)
            {
                TreeKeyNode.KeyMap first = (TreeKeyNode.KeyMap) ((TreeKeyNode) path.get(i)).getKeyMaps().get(0);
                // Example: inserting key 5 where the path's nodes start at 10 rewrites each entry
                // 0 to 5 and restages that node. First keys thereby stay no higher than anything
                // below them.
                if (compare(key, first.getKey()) < 0)
                {
                    first.setKey(key);
                    file.stage((TreeKeyNode) path.get(i));
                }
            }
            // The value node is staged before its block start is used for the row id and the leaf
            // entry. It is staged again after the value has learned its key and row id.
            TreeValueNode vn = new TreeValueNode(file, -1, -1, key, leaf.getBlockStart());
            vn.setValue(value);
            file.stage(vn);
            value.setKey(key);
            value.setRowID(new RowId(vn.getBlockStart()));
            file.stage(vn);
            // The leaf may now hold one entry more than the node size; split detects that through
            // getSplitIndex.
            leaf.getKeyMaps().add(new TreeKeyNode.KeyMap(key, vn.getBlockStart()));
            file.stage(leaf);
            // split consumes path from its end, so path must still list the inner nodes
            // root-first, as leafFor left it.
            split(leaf, path);
            dirty = true;
        }
        catch (IOException e)
        {
            // The IOException is rethrown unchecked, so insert keeps the interface's signature
            // without a throws clause.
            throw BlockFile.sneakyThrow(e);
        }
    }

    private TreeKeyNode newNode(boolean leaf, KeyMapList maps, long sibling, long parent)
    {
        TreeKeyNode n = new TreeKeyNode(file, -1, -1, leaf, sibling, index, parent);
        n.setKeyMaps(maps);
        return n;
    }

    private KeyMapList part(KeyMapList maps, int from, int to)
    {
        // Copies entries from index from (inclusive) to index to (exclusive) into a fresh list
        // with the same comparator and key limit. The entry objects themselves are shared.
        KeyMapList l = new KeyMapList(null, maps.comparator(), maps.getMaxKeys());
        for (int i = from; i < to; i++)
            l.add(maps.get(i));
        return l;
    }

    private void split(TreeKeyNode node, ArrayList path) throws IOException
    {
        int at = node.getSplitIndex();
        // A split index of 0 means the node still fits. Otherwise, entries from at onward move to
        // a new right node.
        if (at == 0)
            return;
        KeyMapList maps = node.getKeyMaps();
        // An empty path means node is the root: leafFor never adds the leaf, and each recursive
        // step removes the parent it used.
        if (path.isEmpty())
        {
            // the root keeps its offset: its keys move into two new children
            TreeKeyNode right = newNode(node.isLeaf(), part(maps, at, maps.size()), -1, node.getBlockStart());
            file.stage(right);
            TreeKeyNode left = newNode(node.isLeaf(), part(maps, 0, at), node.isLeaf() ? right.getBlockStart() : -1, node.getBlockStart());
            file.stage(left);
            KeyMapList top = new KeyMapList(null, maps.comparator(), maps.getMaxKeys());
            top.add(new TreeKeyNode.KeyMap(((TreeKeyNode.KeyMap) left.getKeyMaps().get(0)).getKey(), left.getBlockStart()));
            top.add(new TreeKeyNode.KeyMap(((TreeKeyNode.KeyMap) right.getKeyMaps().get(0)).getKey(), right.getBlockStart()));
            // The root becomes an inner node with two entries, keyed by the first keys of its new
            // children. Inner nodes carry no sibling, so it is reset to -1.
            node.clearLeaf(false);
            node.setRightSiblingOffset(-1);
            node.setKeyMaps(top);
            file.stage(node);
            return;
        }
        // The parent is removed from path, so the recursive call below sees the grandparent as its
        // parent.
        TreeKeyNode parent = (TreeKeyNode) path.remove(path.size() - 1);
        // The new right leaf takes over node's old sibling, and node then points at it. A chain
        // A→B thus becomes A→R→B, keeping leaf order intact for scans.
        TreeKeyNode right = newNode(node.isLeaf(), part(maps, at, maps.size()), node.isLeaf() ? node.getRightSiblingOffset() : -1,
            parent.getBlockStart());
        file.stage(right);
        node.setKeyMaps(part(maps, 0, at));
        if (node.isLeaf())
            node.setRightSiblingOffset(right.getBlockStart());
        file.stage(node);
        // The parent gains an entry for the right node and may overflow, so the recursion below
        // repeats the check up to the root.
        parent.getKeyMaps().add(new TreeKeyNode.KeyMap(((TreeKeyNode.KeyMap) right.getKeyMaps().get(0)).getKey(), right.getBlockStart()));
        file.stage(parent);
        split(parent, path);
    }

    public final void addValue(com.ixdaria.afc.db.bdb.IBptree.IValue value, long lSeq)
    {
        insert(value.getKey(), value, lSeq);
    }

    /** Deletes the row of a value found before (by its key and row id). */
    public final void removeValue(com.ixdaria.afc.db.bdb.IBptree.IValue value, long lSeq)
    {
        // Both values are needed: the key finds the leaves, and the row id's position picks the
        // one entry among duplicates.
        if (value.getRowID() == null || value.getKey() == null)
            throw new BlockNotFoundException("[Bptree.removeValue] The value carries no key or row id: " + value);
        if (!remove(value.getKey(), value.getRowID().getPosition()))
            throw new BlockNotFoundException("[Bptree.removeValue] No row 0x" + Long.toHexString(value.getRowID().getPosition())
                + " under key " + value.getKey());
    }

    /** Deletes one row (offset) or, for offset -1, every row of a key; false if there was none. */
    final boolean remove(com.ixdaria.afc.db.bdb.IBptree.IKey key, long offset)
    {
        try
        {
            boolean found = false;
            // orEqual false gives the leftmost leaf that may hold key, because rows with equal
            // keys can span several leaves.
            for (TreeKeyNode leaf = leafFor(key, false, null); leaf != null; )
            {
                KeyMapList maps = leaf.getKeyMaps();
                boolean changed = false;
                for (int i = 0; i < maps.size(); i++)
                {
                    TreeKeyNode.KeyMap m = (TreeKeyNode.KeyMap) maps.get(i);
                    int c = compare(m.getKey(), key);
                    // The first key above key ends the search. The leaf is staged if anything was
                    // removed, since later entries and leaves cannot match.
                    if (c > 0)
                    {
                        if (changed)
                            file.stage(leaf);
                        return found;
                    }
                    if (c == 0 && (offset == -1 || m.getOffset() == offset))
                    {
                        // The value node's block is released before its entry is dropped. i--
                        // makes the entry that shifted into slot i get examined next.
                        file.release(file.readValueNode(m.getOffset(), key, (byte) 0));
                        maps.remove(i--);
                        changed = found = true;
                        dirty = true;
                    }
                }
                if (changed)
                    file.stage(leaf);
                // Every entry here was at or below key, so rows of key may continue in the right
                // sibling.
                long next = leaf.getRightSiblingOffset();
                leaf = next == -1 ? null : file.readKeyNode(next);
            }
            return found;
        }
        catch (IOException e)
        {
            throw BlockFile.sneakyThrow(e);
        }
    }

    /** The first row of a key, or null. */
    public final TreeValueNode find(com.ixdaria.afc.db.bdb.IBptree.IKey key)
    {
        // maxKey is null, so the iterator yields only key's rows; the first one in leaf order is
        // returned.
        Iterator it = getKeyIterator(key, null, false, (byte) 0, (byte) 0);
        return it.hasNext() ? (TreeValueNode) it.next() : null;
    }

    public final TreeValueNode findNode(long lOffset, com.ixdaria.afc.db.bdb.IBptree.IKey key, byte op)
    {
        return file.readValueNode(lOffset, key, op);
    }

    public final TreeValueNode readValueNode(long offset, com.ixdaria.afc.db.bdb.IBptree.IKey key, byte snapshot)
    {
        return file.readValueNode(offset, key, snapshot);
    }

    /** The row of a key as a snapshot holds it; BlockNotFoundException when there is none. */
    public final TreeValueNode getValueNode(com.ixdaria.afc.db.bdb.IBptree.IKey key, byte index, byte snapshot)
    {
        // snapshot is passed as both flags; the maxFlag argument is the one handed to
        // readValueNode.
        Iterator it = getKeyIterator(key, null, false, snapshot, snapshot);
        TreeValueNode vn = it.hasNext() ? (TreeValueNode) it.next() : null;
        if (vn == null)
            throw new BlockNotFoundException("[Bptree.getValueNode] No row under key " + key);
        return vn;
    }

    /** The key node whose map points at node, or null for the root. */
    final TreeKeyNode findParent(ABlock node)
    {
        long target = node.getBlockStart();
        // The key steers descent: a value node's own key, or a key node's first key. An empty key
        // node leaves it null, which takes child 0 at every level.
        com.ixdaria.afc.db.bdb.IBptree.IKey key = null;
        if (node instanceof TreeValueNode)
            key = ((TreeValueNode) node).getKey();
        else if (node instanceof TreeKeyNode && !((TreeKeyNode) node).getKeyMaps().isEmpty())
            key = ((TreeKeyNode.KeyMap) ((TreeKeyNode) node).getKeyMaps().get(0)).getKey();
        TreeKeyNode n = root();
        // The root has no parent.
        if (n.getBlockStart() == target)
            return null;
        while (true)
        {
            KeyMapList maps = n.getKeyMaps();
            for (int i = 0; i < maps.size(); i++)
                if (((TreeKeyNode.KeyMap) maps.get(i)).getOffset() == target)
                    return n;
            if (n.isLeaf())
            {
                long next = n.getRightSiblingOffset();
                // A value node's entry may sit in a later leaf among duplicates, so leaves are
                // walked by sibling. A key node is only searched on its descent path.
                if (next == -1 || !(node instanceof TreeValueNode))
                    return null;
                n = file.readKeyNode(next);
                continue;
            }
            // Key nodes descend with orEqual true: a child whose first key equals the node's first
            // key is the one that may hold it.
            n = file.readKeyNode(((TreeKeyNode.KeyMap) maps.get(child(n, key, node instanceof TreeKeyNode))).getOffset());
        }
    }

    /**
     * The value nodes from minKey (inclusive; null: the first) to maxKey: UNBOUNDED_KEY for no
     * upper bound, null for minKey's rows only, otherwise inclusive unless excludeSameMaxKey.
     */
    public final Iterator getKeyIterator(final com.ixdaria.afc.db.bdb.IBptree.IKey minKey,
                                         final com.ixdaria.afc.db.bdb.IBptree.IKey maxKey, final boolean excludeSameMaxKey,
                                         byte minFlag, final byte maxFlag)
    {
        // A null maxKey makes minKey the upper bound, so only minKey's rows are returned. Example:
        // minKey 7 with maxKey null stops at the first key above 7.
        final com.ixdaria.afc.db.bdb.IBptree.IKey upper = maxKey == null ? minKey : maxKey;
        // Exclusion applies only to an explicit maxKey, never to the minKey-only case.
        final boolean exclusive = maxKey != null && excludeSameMaxKey;
        return new Iterator()
        {
            // Both keys null leaves leaf null, so the iterator is empty at once. A null minKey
            // with a maxKey starts at the leftmost leaf.
            TreeKeyNode leaf = minKey == null && maxKey == null ? null : leafFor(minKey, false, null);
            int pos = 0;
            TreeKeyNode.KeyMap pending;

            private boolean inRange(com.ixdaria.afc.db.bdb.IBptree.IKey k)
            {
                // UNBOUNDED_KEY is recognised by identity, not by compareTo. upper is null only
                // when both keys are null.
                if (upper == com.ixdaria.afc.db.bdb.IBptree.UNBOUNDED_KEY || upper == null)
                    return true;
                int c = compare(k, upper);
                return exclusive ? c < 0 : c <= 0;
            }

            public boolean hasNext()
            {
                // One entry is buffered in pending, so repeated hasNext calls do not advance, and
                // next returns exactly what hasNext found.
                while (pending == null && leaf != null)
                {
                    KeyMapList maps = leaf.getKeyMaps();
                    if (pos >= maps.size())
                    {
                        long next = leaf.getRightSiblingOffset();
                        leaf = next == -1 ? null : file.readKeyNode(next);
                        pos = 0;
                        continue;
                    }
                    TreeKeyNode.KeyMap m = (TreeKeyNode.KeyMap) maps.get(pos++);
                    // Entries below minKey in the starting leaf are skipped; the descent may land
                    // to the left of the first match.
                    if (minKey != null && compare(m.getKey(), minKey) < 0)
                        continue;
                    if (!inRange(m.getKey()))
                    {
                        // Entries are sorted, so the first key out of range ends the whole
                        // iteration.
                        leaf = null;
                        break;
                    }
                    pending = m;
                }
                return pending != null;
            }

            public Object next()
            {
                if (!hasNext())
                    throw new NoSuchElementException();
                TreeKeyNode.KeyMap m = pending;
                pending = null;
                return file.readValueNode(m.getOffset(), m.getKey(), maxFlag);
            }
        };
    }

    public final Iterator scan(com.ixdaria.afc.db.bdb.IBptree.IKey fromKey, com.ixdaria.afc.db.bdb.IBptree.IKey toKey,
                               boolean fromInclusive, byte fromOp, byte toOp)
    {
        // excludeSameMaxKey is false, so toKey is inclusive; a null toKey limits the scan to
        // fromKey's rows.
        final Iterator it = getKeyIterator(fromKey, toKey, false, fromOp, toOp);
        // An exclusive start is handled by filtering, and has no meaning without a fromKey.
        if (fromInclusive || fromKey == null)
            return it;
        return new Iterator()
        {
            TreeValueNode pending;

            public boolean hasNext()
            {
                while (pending == null && it.hasNext())
                {
                    TreeValueNode vn = (TreeValueNode) it.next();
                    // Drops every row equal to fromKey. Example: fromKey 5, exclusive, skips all
                    // rows keyed 5 and yields from 6 upward.
                    if (compare(vn.getKey(), fromKey) > 0)
                        pending = vn;
                }
                return pending != null;
            }

            public Object next()
            {
                if (!hasNext())
                    throw new NoSuchElementException();
                TreeValueNode vn = pending;
                pending = null;
                return vn;
            }
        };
    }

    public final void open()
    {
        // Reading the root makes open fail at once if the root block cannot be read; the node
        // itself is discarded.
        root();
    }

    public final void close()
    {
        dirty = false;
    }

    public final void setDirty(boolean blnDirty)
    {
        dirty = blnDirty;
    }

    public final boolean isDirty()
    {
        return dirty;
    }

    /** Commits the staged changes. */
    public final void flush()
    {
        try
        {
            file.commitSeq();
            // The flag is cleared only after commitSeq returns; on an IOException it stays set.
            dirty = false;
        }
        catch (IOException e)
        {
            throw BlockFile.sneakyThrow(e);
        }
    }

    public final boolean isEmpty()
    {
        // A null minKey with UNBOUNDED_KEY starts at the leftmost leaf, so any entry in any leaf
        // makes the tree non-empty.
        return !getKeyIterator(null, com.ixdaria.afc.db.bdb.IBptree.UNBOUNDED_KEY, false, (byte) 0, (byte) 0).hasNext();
    }

    /** Number of rows (counted over the leaves). */
    public final int size()
    {
        int n = 0;
        // Counts leaf entries, so a key with three rows counts three. Every leaf is read on each
        // call.
        for (TreeKeyNode leaf = leafFor(null, false, null); leaf != null; )
        {
            n += leaf.getKeyMaps().size();
            long next = leaf.getRightSiblingOffset();
            leaf = next == -1 ? null : file.readKeyNode(next);
        }
        return n;
    }
}
