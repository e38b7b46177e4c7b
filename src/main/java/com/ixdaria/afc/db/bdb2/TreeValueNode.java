/*
 * Represents one value node: a value with its key, the offsets of the previous and next node for
 * the same key, and a reference count. Only the two offsets with their lengths, the count and the
 * value bytes are serialized. The key is held only in memory, and getParentKeyMap uses it to find
 * this node's entry in its parent key node. copy2 makes an unplaced copy that
 * TreeKeyNode.copyWithValues writes out for snapshots.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.util.ByteOrderUtils;
import com.alrero.backup.BlockHandle;
import com.alrero.backup.KeyMapList;
import lombok.SneakyThrows;

import java.text.MessageFormat;

class TreeValueNode extends ABlock
{
    private IBptree.IValue value;
    private IBptree.IKey key;
    private byte prevOffsetLength;
    private long prevOffset;        // same key
    private byte nextOffsetLength;
    private long nextOffset;        // same key

    /**
     * Stored as four bytes; copyWithValues sets it to the snapshot count on the copies it makes.
     */
    private int refCount;
    /**
     * Used by getParentKeyMap to read the parent key node.
     */
    private BlockFile file;

    public TreeValueNode(BlockFile file, long parentOffset) {
        this(file, -1, -1, null, parentOffset);
    }

    public TreeValueNode(BlockFile file, long blockStart, long nextBlockOffset, IBptree.IKey key, long parentOffset) {
        // The block start is also passed as the first and last block offsets; both neighbour
        // offsets start at -1, which takes 8 bytes each.
        super(file, (byte) 1, blockStart, nextBlockOffset, blockStart, blockStart, parentOffset);
        // Each node gets its own copy of the file's value prototype, which load then parses bytes
        // into.
        value = (IBptree.IValue)file.getValuePrototype().copy();
        this.key = key;
        prevOffset = -1;
        prevOffsetLength = (byte)(Math.ceil((double)String.valueOf(Long.toBinaryString(prevOffset)).length() / 8));
        nextOffset = -1;
        nextOffsetLength = (byte)(Math.ceil((double)String.valueOf(Long.toBinaryString(nextOffset)).length() / 8));
        refCount = 1;
        this.file=  file;
    }


    /**
     * The copy has block start -1 and reference count 1, and it is not written. The value object
     * is shared, not copied, so changes made through either node's getValue() show in both.
     */
    public final TreeValueNode copy2()
    {
        TreeValueNode copy;
        synchronized(getBlockFile()) {
            BlockFile thisBlkFile = getBlockFile();
            long thisNextBlockOffset = getNextBlockOffset();

            copy = new TreeValueNode(thisBlkFile,
                    -1,
                    thisNextBlockOffset,
                    key,
                    getParentOffset());
            copy.value = value;
            copy.prevOffsetLength = prevOffsetLength;
            copy.prevOffset = prevOffset;
            copy.nextOffsetLength = nextOffsetLength;
            copy.nextOffset = nextOffset;
        }

        return copy;
    }

    @Override
    public final byte getType() {
        return 3;
    }

    @Override
    public final int getSerializedSize() {
        int size = 0;

        // Size is 1 + prev length + 1 + next length + 4 + the value size; with both offsets at -1
        // that is 22 bytes before the value.
        size += 1 + prevOffsetLength;     // prevOffset
        size += 1 + nextOffsetLength;     // nextOffset
        size += 4;                        // refCount
        size += value.getBytesSize();

        return size;
    }

    @Override
    public final int serialize(byte[] bytes, int startIndex, int endIndex)
    {
        int index;

        // Unlike load, writing begins at startIndex; the value gets the room left up to endIndex,
        // and its write result is returned.
        bytes[startIndex] = prevOffsetLength;
        index = writeOffset(prevOffset, bytes, startIndex + 1, prevOffsetLength, true);
        bytes[index++] = nextOffsetLength;
        index = writeOffset(nextOffset, bytes, index, nextOffsetLength, true);
        index = ByteOrderUtils.writeInt(refCount, bytes, index, true);

        return value.write(bytes, index, endIndex - index);
    }

    public final void setValue(IBptree.IValue i) {
        value = i;
    }

    public final IBptree.IValue getValue() {
        return value;
    }

    public final void setKey(IBptree.IKey key) {
        this.key = key;
    }

    public final IBptree.IKey getKey() {
        return key;
    }

    public final long getNextOffset() {
        return nextOffset;
    }

    public final void setNextOffset(long nextOffset) {
        this.nextOffset = nextOffset;
        this.nextOffsetLength = (byte)(Math.ceil((double)String.valueOf(Long.toBinaryString(this.nextOffset)).length()/8));
    }

    public final void setPrevOffset(long prevOffset) {
        this.prevOffset = prevOffset;
        this.prevOffsetLength = (byte)(Math.ceil((double)String.valueOf(Long.toBinaryString(this.prevOffset)).length()/8));
    }

    public final int getRefCount() {
        return refCount;
    }

    public final void setRefCount(int refCount) {
        this.refCount = refCount;
    }

    @Override
    protected final void load() throws DatabaseException
    {
        // Reads from byte 0 of getData, and everything after the reference count goes to the
        // value, so the key is not restored here.
        byte[] bytes = getData();

        int index = 0;
        prevOffsetLength = bytes[index++];
        prevOffset = readOffset(bytes, index, prevOffsetLength, true);
        index = index + prevOffsetLength;
        nextOffsetLength = bytes[index++];
        nextOffset = readOffset(bytes, index, nextOffsetLength, true);
        index = index + nextOffsetLength;
        refCount = ByteOrderUtils.readInt(bytes, index, true);
        index += 4;
        value.parseBytes(bytes, index, bytes.length - index);
    }

    @SneakyThrows
    public final TreeKeyNode.KeyMap getParentKeyMap(byte snapshotNov, byte index)
    {
        long lBlockStart = getBlockStart();
        if(lBlockStart == -1)
            throw new DatabaseException("[TrrValueNode.getParentKeyMap] lBlockStart cannot be -1");
        IBptree.IKey ibptkey = key;
        if(ibptkey == null)
            throw new DatabaseException("[TrrValueNode.getParentKeyMap] ibptkey cannot be null");

        BlockHandle filehandle = file.readParent(this, snapshotNov, index);

        TreeKeyNode tknParent = (TreeKeyNode)filehandle.getBlock();
        if (tknParent == null)
        {
            throw new DatabaseException("[TrrValueNode.getParentKeyMap] tknParent cannot be null");
        }
        KeyMapList listKeys = tknParent.getKeyMaps();

        TreeKeyNode.KeyMap mapKey = new TreeKeyNode.KeyMap(ibptkey, getBlockStart());
        // The probe carries this node's key and block start; a negative position from find means
        // the parent has no matching entry.
        int position = listKeys.find(mapKey);

        if(position < 0)
            throw new DatabaseException("[TrrValueNode.getParentKeyMap] Cannot find TreeKeyNode.KeyMap (" + mapKey + ") from TreeKeyNode (" + tknParent + ")");

        // Returns the entry object held in the parent's list, not the probe, so callers that
        // change its offset change the parent's entry.
        TreeKeyNode.KeyMap oldKey = (TreeKeyNode.KeyMap) listKeys.get(position);

        return oldKey;
    }

    @Override
    public String toString()
    {
        return MessageFormat.format("[TreeValueNode.toString]@{0} lBlockStart=''0x{1}'' " +
                        "lNextBlockOffset=''0x{2}'' " +
                        "lFirstBlockOffset=''0x{3}'' " +
                        "lLastBlockOffset=''0x{4}''" +
                        " ibptval=''{5}'' "
                        +" byPrevOffsetLength=''{6}'' lSameKeyPrevOffset=''0x{7}'' "
                        +" byNextOffsetLength=''{8}'' lSameKeyNextOffset=''0x{9}''"
                        +" iRefCount=''{10}''",
                Integer.toHexString(hashCode()),
                Long.toHexString(getBlockStart()),
                Long.toHexString(getNextBlockOffset()),
                Long.toHexString(getFirstBlockOffset()),
                Long.toHexString(getLastBlockOffset()),
                value.toString(),
                Byte.toString(prevOffsetLength),
                Long.toHexString(prevOffset),
                Byte.toString(nextOffsetLength),
                Long.toHexString(nextOffset),
                Integer.toString(refCount));
    }

    @Override
    public final int getHeaderLimit() {
        // Takes the value-node limit from the file header, whereas key nodes use the key-node
        // limit.
        return getBlockFile().getFileHeader().getValueNodeHeaderLimit();
    }
}
