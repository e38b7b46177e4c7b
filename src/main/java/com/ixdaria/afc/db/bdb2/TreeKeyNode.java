/*
 * Represents one B+-tree key node: an ordered list of key-to-child-offset entries, plus a leaf
 * flag, a right-sibling offset, a snapshot number, an index number, a dirty flag and a reference
 * count. serialize and getSerializedSize write the byte layout that load parses back, so the three
 * must change together. isFull, getCapacity, isUnderflow and getSplitIndex compare entry counts
 * with the file header's maximum key count. copyWithValues builds a new node for a snapshot,
 * copying value-node children or pointing at existing ones, and writes through the result block
 * file. KeyMap is the entry type held in the list.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.BlockNotFoundException;
import com.ixdaria.afc.db.bdb.RowId;
import com.ixdaria.afc.util.ByteOrderUtils;
import com.alrero.backup.BlockHandle;
import com.alrero.backup.KeyMapList;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Iterator;

public class TreeKeyNode extends ABlock
{
    private boolean leaf;
    /**
     * Number of bytes used to store rightSiblingOffset; it is recomputed whenever the offset is
     * set, and -1 takes 8 bytes.
     */
    private byte rightSiblingOffsetLength;
    private long rightSiblingOffset;
    private KeyMapList keyMaps;
    private IBptree.IKey keyPrototype;
    /**
     * Copied from the file header at construction; it is the bound used by isFull, getCapacity and
     * getSplitIndex.
     */
    private int maxKeys;
    private byte snapshotNum;
    private byte index;

    /**
     * Stored in the serialized header and checked by copyWithValues, which leaves dirty nodes of
     * other snapshots unchanged.
     */
    private boolean dirty;
    /**
     * Starts at 1 and is stored as four bytes after the dirty flag.
     */
    private int refCount;

    /**
     * Per-index ordering taken from the block file and given to the entry list, so the entries
     * stay sorted by it.
     */
    private Comparator comparator;

    /**
     * Creates an empty leaf with no right sibling (-1) and no next block.
     */
    public TreeKeyNode(BlockFile file, byte index, long parentOffset) {
        this(file, -1, -1, true, -1, index, parentOffset);
    }

    public TreeKeyNode(BlockFile file, long blockStart, long nextBlockOffset, boolean isLeaf,
                       long rightSiblingOffset, byte index, long parentOffset)
    {
        super(file, (byte) 1, -1, nextBlockOffset, -1, -1, parentOffset);
        keyPrototype = file.getKeyPrototype();
        maxKeys = file.getFileHeader().getMaxKeys();
        comparator = file.getComparator(index);
        keyMaps = new KeyMapList(null, comparator, maxKeys);
        leaf = isLeaf;
        this.rightSiblingOffset = rightSiblingOffset;
        // Byte count is the bit length of the offset's binary form divided by 8, rounded up:
        // 0x1234 has 13 bits and gives 2, while -1 has 64 bits and gives 8.
        rightSiblingOffsetLength = (byte)(Math.ceil((double)String.valueOf(Long.toBinaryString(this.rightSiblingOffset)).length() / 8));
        snapshotNum = 0;
        this.index = index;

        dirty = false;
        refCount = 1;
    }

    /**
     * Builds a new node with this node's leaf flag, right sibling, index, parent and next-block
     * offset, then fills it entry by entry from the children read out of resultBlkFile at the
     * given snapshot number. The loop holds the lock on resultBlkFile as well as the one on this
     * node.
     */
    public final synchronized TreeKeyNode copyWithValues(Bptree bptree,
                                                         BlockFile resultBlkFile,
                                                         byte snapshotNumber,
                                                         boolean isCopySnapshot,
                                                         long snapshotTimeStamp) {

        BlockFile thisBlkFile = getBlockFile();
        long thisNextBlockOffset = getNextBlockOffset();

        TreeKeyNode me = this;
        // The new node uses this node's block file, not resultBlkFile, and has block start -1
        // until it is written.
        TreeKeyNode value = new TreeKeyNode(thisBlkFile,
                -1,
                thisNextBlockOffset,
                me.leaf,
                me.rightSiblingOffset,
                index,
                getParentOffset());

        synchronized (resultBlkFile) {

            for(KeyMap keyMap : (Iterable<KeyMap>) keyMaps)
            {
                // Children of any block type other than a value node or a key node get no entry in
                // the new node.
                ABlock childBlock = resultBlkFile.readBlock(keyMap.getOffset(), keyMap.getKey(), snapshotNumber);
                if(childBlock instanceof TreeValueNode)
                {
                    // retrieve snapshot copy of value node
                    TreeValueNode origToCopy = resultBlkFile.readValueNode(keyMap.getOffset(), keyMap.getKey(), snapshotNumber);
                    // For snapshot 0, every value node is copied fresh; other snapshot numbers
                    // reuse the snapshot-0 node that has the same key.
                    if(snapshotNumber == 0)
                    {
                        TreeValueNode copy;
                        // copy2 shares the value object with the original, so the row id set below
                        // also shows up in origToCopy's value.
                        copy = origToCopy.copy2();

                        // reference count covers every snapshot
                        copy.setRefCount(resultBlkFile.getSnapshotCount());

                        // The copy starts with block start -1. The row id is taken from
                        // getBlockStart() after this write, and the second write stores the node
                        // again with that row id.
                        resultBlkFile.writeBlock(copy, false, true, snapshotTimeStamp, (byte) 0, snapshotNumber);

                        copy.getValue().setRowID(new RowId(copy.getBlockStart()));
                        resultBlkFile.writeBlock(copy, false, true, snapshotTimeStamp, (byte) 0, snapshotNumber);

                        KeyMap map = new KeyMap(keyMap.getKey(), copy.getBlockStart());
                        value.keyMaps.add(map);

                        // The new key node is rewritten after each value entry, so on disk it
                        // holds the entries added so far.
                        resultBlkFile.writeBlock(value, false, true, snapshotTimeStamp, (byte) 0, snapshotNumber);

                        // point the parent key node of every other snapshot to the copy
                        if(isCopySnapshot && resultBlkFile.getSnapshotCount() > 1)
                        {
                            // loop through all different snapshot number
                            for(int snapshotNum = 1; snapshotNum < resultBlkFile.getSnapshotCount(); snapshotNum++)
                            {
                                // Finds the value node for the same key in snapshot snapshotNum,
                                // then reads its parent key node in that snapshot.
                                TreeValueNode differentSSValueNode = bptree.getValueNode(origToCopy.getKey(), (byte) 0, (byte) snapshotNum);

                                BlockHandle differentSSKeyBlkHandle = resultBlkFile.readParent(differentSSValueNode, (byte) 0, (byte) snapshotNum);
                                TreeKeyNode copyInSnapshot = (TreeKeyNode)differentSSKeyBlkHandle.getBlock();
                                // Dirty parents are skipped and keep pointing at their old value
                                // node.
                                if (!copyInSnapshot.dirty)
                                {
                                    // getParentKeyMap returns the entry object stored in the
                                    // parent's list. It is removed before its offset changes and
                                    // added back afterwards, so the list never holds an entry
                                    // whose offset was altered in place.
                                    KeyMap origKeyMap1 = differentSSValueNode.getParentKeyMap((byte) 0, (byte) snapshotNum);

                                    // remove key map
                                    copyInSnapshot.keyMaps.remove(origKeyMap1);

                                    // update key map with new value node
                                    origKeyMap1.setOffset(copy.getBlockStart());

                                    // add key map
                                    copyInSnapshot.keyMaps.add(origKeyMap1);

                                    // save copy in snapshot into disk
                                    resultBlkFile.writeBlock(copyInSnapshot, false, true, snapshotTimeStamp, (byte) 0, (byte) snapshotNum);
                                }
                            }
                        }
                    }
                    else {
                        // A lookup with both byte arguments set to 0 finds the original node for
                        // this key; the new entry points at it, so no value is duplicated for this
                        // snapshot.
                        try {
                            // other snapshots point to the original value node
                            TreeValueNode copy = bptree.getValueNode(origToCopy.getKey(), (byte) 0, (byte) 0);
                            KeyMap map = new KeyMap(keyMap.getKey(), copy.getBlockStart());
                            map.setKey(keyMap.getKey());
                            map.setOffset(copy.getBlockStart());
                            value.keyMaps.add(map);
                        }
                        catch(BlockNotFoundException e) {
                            // original value node not found, create a copy of this value node
                            TreeValueNode newCopy = origToCopy.copy2();

                            // Reached when that lookup throws BlockNotFoundException: the copy is
                            // made and written twice, as in the snapshot-0 branch, with the last
                            // write argument fixed at 0.
                            newCopy.setRefCount(resultBlkFile.getSnapshotCount());

                            resultBlkFile.writeBlock(newCopy, false, true, snapshotTimeStamp, (byte) 0, (byte) 0);

                            newCopy.getValue().setRowID(new RowId(newCopy.getBlockStart()));
                            resultBlkFile.writeBlock(newCopy, false, true, snapshotTimeStamp, (byte) 0, (byte) 0);

                            KeyMap map = new KeyMap(keyMap.getKey(), newCopy.getBlockStart());
                            map.setKey(keyMap.getKey());
                            map.setOffset(newCopy.getBlockStart());
                            value.keyMaps.add(map);
                        }
                    }
                }
                else if (childBlock instanceof TreeKeyNode) {
                    // key nodes are referenced, not copied
                    TreeKeyNode childBlockKeyNode = (TreeKeyNode) childBlock;

                    // The entry keeps the same key and takes the child's current block start as
                    // its offset.
                    KeyMap map = new KeyMap(keyMap.getKey(), childBlockKeyNode.getBlockStart());
                    value.keyMaps.add(map);
                }
            }

        }

        // This method writes the node only in the snapshot-0 value-node branch; for other snapshot
        // numbers, or when every child is a key node, the node is returned without having been
        // stored.
        return value;
    }

    @Override
    public final byte getType() {
        return 2;
    }

    @Override
    public final int getSerializedSize() {
        // Header is 2 + rightSiblingOffsetLength + 7 bytes, and each entry adds 1 + offset length
        // + 2 + key bytes. Example: a sibling of -1 (8 bytes) and one entry with offset 0x1234 (2
        // bytes) and a 4-byte key give 17 + 9 = 26.
        int size = 0;

        size += 2; // first byte: bIsLeaf, next byte: rsoLength
        size += rightSiblingOffsetLength;
        size += 1; // 1 byte: snapshot number
        size += 1; // 1 byte: index
        size += 1; // 1 byte: dirty flag
        size += 4; // refCount

        // A null list counts as the header only, which matches serialize.
        if(keyMaps == null) return size;

        for(KeyMap keyMap : (Iterable<KeyMap>) keyMaps)
        {
            int keyLength = keyMap.getKey().getBytesSize();
            size += (keyMap.getOffsetLength() + 1 + 2 + keyLength);    // offset length + offset + key length + key
        }

        return size;
    }

    @Override
    public final int serialize(byte[] bytes, int startIndex, int endIndex)
    {
        int index;

        bytes[0] = leaf ? (byte)1 : (byte)0;
        bytes[1] = rightSiblingOffsetLength;
        index = writeOffset(rightSiblingOffset, bytes, 2, rightSiblingOffsetLength, true);
        bytes[index++] = snapshotNum;
        bytes[index++] = this.index;
        bytes[index++] = dirty ? (byte) 1 : (byte) 0;
        index = ByteOrderUtils.writeInt(refCount, bytes, index, true);

        if(keyMaps == null) return index;

        for(KeyMap map : (Iterable<KeyMap>) keyMaps)
        {
            KeyMap keyMap = map;
            IBptree.IKey key = keyMap.getKey();
            byte[] abKeyBytes = key.getBytes();

            int keyLength = abKeyBytes.length;
            // getOffsetLength is derived from the entry's current offset, so each entry's length
            // byte follows that offset.
            bytes[index++] = keyMap.getOffsetLength();
            index = writeOffset(keyMap.getOffset(), bytes, index, keyMap.getOffsetLength(), true);
            // Key length takes the same two bytes that getSerializedSize counts and load reads
            // back.
            index = ByteOrderUtils.writeShort((short)keyLength, bytes, index, true);
            System.arraycopy(abKeyBytes, 0, bytes, index, abKeyBytes.length);
            index = index + abKeyBytes.length;
        }

        return index;
    }

    public final KeyMapList getKeyMaps() {
        return keyMaps;
    }

    public final void setKeyMaps(KeyMapList keyMaps) {
        this.keyMaps = keyMaps;
    }

    public final long getRightSiblingOffset() {
        return rightSiblingOffset;
    }

    public final void setRightSiblingOffset(long rightSiblingOffset) {
        this.rightSiblingOffset = rightSiblingOffset;
        // The length follows the new value, computed as in the constructor.
        rightSiblingOffsetLength = (byte)(Math.ceil(
                (double)String.valueOf(Long.toBinaryString(this.rightSiblingOffset)).length() / 8));
    }

    public final boolean isLeaf() {
        return leaf;
    }

    public final void clearLeaf(boolean bIsSetLastBlockOffset) {
        leaf = false;
    }

    /**
     * Full once the entry count reaches maxKeys; getSplitIndex gives a split point only after the
     * count goes past it.
     */
    public final boolean isFull()
    {
        if(keyMaps.size() >= maxKeys)
            return true;
        else
            return false;
    }

    /**
     * Compares this block's start with the root offset that the file header gives for (byte) 0 and
     * this node's index.
     */
    public final boolean isRoot() {
        long treeRootOffset = getBlockFile().getFileHeader().getRootOffset((byte) 0, index);
        if(getBlockStart() == treeRootOffset) return true;
        return false;
    }

    /**
     * The root never underflows; any other node underflows when it holds fewer entries than
     * getCapacity.
     */
    public final boolean isUnderflow() {
        if(isRoot() == true)
            return false;

        int capacity = getCapacity();
        int size = keyMaps.size();

        return (size < capacity);
    }

    /**
     * Minimum entry count: leaves need maxKeys/2 rounded up, inner nodes maxKeys/2 rounded down.
     * With maxKeys 7 a leaf needs 4 and an inner node 3; with maxKeys 8 both need 4.
     */
    private int getCapacity() {
        if(leaf == true) {
            return (maxKeys >> 1) + (maxKeys & 0x1);
        }
        else {
            return (maxKeys >> 1);
        }
    }

    /**
     * Returns 0 while the node holds at most maxKeys entries, otherwise half the count rounded
     * down: with maxKeys 4 and 5 entries it gives 2.
     */
    public final int getSplitIndex() {
        int size = keyMaps.size();

        if(size <= maxKeys)
            return 0;

        int i = (size >> 1);

        return i;
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer(1024);

        if(keyMaps != null)
        {
            Iterator it = keyMaps.iterator();

            while(it.hasNext())
            {
                if(buffer.length() != 0) buffer.append(it.next().toString());
                buffer.append(",");
            }
        }

        // In the MessageFormat pattern, each doubled single quote prints one literal quote around
        // a value.
        return MessageFormat.format("[TreeKeyNode.toString]@{0} lBlockStart=''0x{1}'' " +
                        "lNextBlockOffset=''0x{2}'' " +
                        "lFirstBlockOffset=''0x{3}'' " +
                        "lLastBlockOffset=''0x{4}'' "
                        + "bIsLeaf=''{5}'' byRightSiblingOffsetLength = ''{6}'' lRightSiblingOffset=''0x{7}''"
                        + " lParentOffset=''0x{8}'' sslKeys=''{9}''"
                        + " bySnapshotNum=''{10}'' byIndex=''{11}''",
                Integer.toHexString(hashCode()),
                Long.toHexString(getBlockStart()),
                Long.toHexString(getNextBlockOffset()),
                Long.toHexString(getFirstBlockOffset()),
                Long.toHexString(getLastBlockOffset()),
                Boolean.toString(leaf),
                Byte.toString(rightSiblingOffsetLength),
                Long.toHexString(rightSiblingOffset),
                Long.toHexString(getParentOffset()),
                buffer.toString(), Byte.toString(snapshotNum), Byte.toString(index));
    }

    @Override
    @SuppressWarnings("Duplicates")
    protected final synchronized void load()
    {
        // Parses the layout that serialize writes, starting at byte 0 of getData; the list is
        // cleared first so that a reload replaces the entries instead of adding to them.
        byte[] bytes = getData();

        keyMaps.clear();

        int index = 0;
        leaf = bytes[index++] == 1 ? true : false;
        rightSiblingOffsetLength = bytes[index++];
        rightSiblingOffset = readOffset(bytes, index, rightSiblingOffsetLength, true);
        index += rightSiblingOffsetLength;
        snapshotNum = bytes[index++];
        this.index = bytes[index++];
        dirty = bytes[index++] == 1 ? true : false;
        refCount = ByteOrderUtils.readInt(bytes, index, true);
        index += 4;

        // Every byte after the header is read as entries, so the data must end exactly at the last
        // entry's key.
        int length = bytes.length;
        while(index < length)
        {
            int keyLength;
            long offset;
            byte offsetLength;
            IBptree.IKey key;

            offsetLength = bytes[index++];
            offset = readOffset(bytes, index, offsetLength, true);
            index = index + offsetLength;

            keyLength = ByteOrderUtils.readShort(bytes, index, true);
            index = index + 2;
            // Each key is built by copying the file's key prototype and parsing the entry's bytes
            // into that copy.
            key = (IBptree.IKey) keyPrototype.copy();
            key.parseBytes(bytes, index, keyLength);
            index = index + keyLength;

            KeyMap keyMap = new KeyMap(key, offset);
            keyMaps.add(keyMap);
        }
    }

    public final byte getSnapshotNum() {
        return snapshotNum;
    }

    public final void setSnapshotNum(byte snapshotNum) {
        this.snapshotNum = snapshotNum;
    }

    public final byte getIndex() {
        return index;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void markDirty(boolean h) {
        dirty = true;
    }

    public final int getRefCount() {
        return refCount;
    }

    public final void setRefCount(int refCount ) {
        this.refCount = refCount;
    }

    @Override
    public final int getHeaderLimit() {
        // Takes the key-node limit from the file header, whereas TreeValueNode reads the
        // value-node limit.
        return getBlockFile().getFileHeader().getKeyNodeHeaderLimit();
    }

    /**
     * One entry of a key node: a key and the offset of the child node (key node or value node)
     * it leads to.
     */
    public static class KeyMap {
        /** Orders entries by key (the index comparator the table configurations name). */
        public static final Comparator DEFAULT = new Comparator() {
            public int compare(Object o1, Object o2) {
                // Compares keys only, so two entries with equal keys and different offsets compare
                // as equal.
                return ((KeyMap) o1).key.compareTo(((KeyMap) o2).key);
            }
        };

        private IBptree.IKey key;
        private long offset;

        public KeyMap(IBptree.IKey key, long offset) {
            this.key = key;
            this.offset = offset;
        }

        public final IBptree.IKey getKey() {
            return key;
        }

        public final void setKey(IBptree.IKey key) {
            this.key = key;
        }

        public final long getOffset() {
            return offset;
        }

        public final void setOffset(long offset) {
            this.offset = offset;
        }

        /** Bytes the offset takes when stored (8 for -1). */
        public final byte getOffsetLength() {
            // Example: offset 255 has 8 bits and takes 1 byte, while 256 has 9 bits and takes 2.
            return (byte) Math.max(1, Math.ceil((double) Long.toBinaryString(offset).length() / 8));
        }

        /** The same entry: equal key and the same offset. */
        @Override
        public boolean equals(Object o) {
            return o instanceof KeyMap && ((KeyMap) o).offset == offset && key.compareTo(((KeyMap) o).key) == 0;
        }

        @Override
        public int hashCode() {
            // Uses only the offset, folding the high 32 bits into the low ones: 0x100000001 gives
            // 1 ^ 1 = 0. Equal entries share an offset, so they always hash alike.
            return (int) (offset ^ (offset >>> 32));
        }

        @Override
        public String toString() {
            return key + "->0x" + Long.toHexString(offset);
        }
    }
}
