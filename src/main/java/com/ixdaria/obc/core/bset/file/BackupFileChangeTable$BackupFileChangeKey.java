/*
 * Serializable B+tree key for one pending backup change: a change type plus the directory index
 * path of the entry. Keys sort first by the type's ordinal and then by index path. Delete types
 * reverse the path order, so a child sorts before its parent. write and parseBytes share a byte
 * layout: the type byte, a 2-byte count, then each index as a short, or as a -1 short followed by
 * an int. getBytes and getBytesSize size that layout by calling write with a null buffer.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.Tagged;
import com.ixdaria.afc.util.ByteOrderUtils;
import com.ixdaria.obc.core.profile.BackupUpdateType;

import java.util.ArrayList;

public class BackupFileChangeTable$BackupFileChangeKey implements IBptree.IKey, Tagged {
  private BackupUpdateType changeType;
  /**
   * Never null after any constructor, getMinKey/getMaxKey or parseBytes; compareTo reads it
   * element by element.
   */
  private ArrayList<Integer> dirIndexes; // this is the dirindex list for each
  // change

  /**
   * Construct an empty instance to be filled by parseBytes.
   */
  public BackupFileChangeTable$BackupFileChangeKey() {
    this(BackupUpdateType.NONE, null);
  }

  public BackupFileChangeTable$BackupFileChangeKey(BackupUpdateType type, ArrayList<Integer> dirIndexes) {
    this.changeType = type;
    // A null list becomes an empty path. Any other list is copied, so later edits by the caller
    // cannot reorder a key already stored in the tree.
    if (dirIndexes == null) // to create an empty dir
      this.dirIndexes = new ArrayList<>();
    else
      this.dirIndexes = new ArrayList<>(dirIndexes);
  }


  /**
   * This is the Copy-constructor.
   *
   * @param copyFrom
   *          The BackupFileChangeKey to be copied from.
   */
  private BackupFileChangeTable$BackupFileChangeKey(final BackupFileChangeTable$BackupFileChangeKey copyFrom) {
    this.changeType = copyFrom.changeType;
    this.dirIndexes = new ArrayList<>(copyFrom.dirIndexes);
  }

  public final static BackupFileChangeTable$BackupFileChangeKey getMinKey(final BackupUpdateType type) {
    BackupFileChangeTable$BackupFileChangeKey returnKey = new BackupFileChangeTable$BackupFileChangeKey();
    returnKey.changeType = type;
    // The key holds the shared static empty list rather than a copy. An empty path sorts before
    // every same-type entry for ascending types (shorter prefix returns -1) and after them for
    // delete types.
    returnKey.dirIndexes = BackupFileChangeTable.getEmptyDirIdx();
    return returnKey;
  }// end getMinKey

  public final static BackupFileChangeTable$BackupFileChangeKey getMaxKey(final BackupUpdateType type) {
    BackupFileChangeTable$BackupFileChangeKey returnKey = new BackupFileChangeTable$BackupFileChangeKey();
    returnKey.changeType = type;
    // Same result as getMinKey: the empty-path key sits at the start of its type for ascending
    // types and at the end for delete types.
    returnKey.dirIndexes = BackupFileChangeTable.getEmptyDirIdx();
    return returnKey;
  }// end getMaxKey

  /**
   * Byte layout, as an example: dirs [3, 40000] take 1 type byte + 2 count bytes + 2 bytes for 3 +
   * 6 bytes for 40000 = 11 bytes. The returned offset is the position just past the key.
   */
  public int write(final byte[] bytesBuf, final int startPos, int limit) {
    int offset = startPos;
    // The null check lets getBytes run a sizing pass with no buffer; only the offset is advanced.
    if (bytesBuf != null)
      bytesBuf[offset] = (byte)changeType.ordinal();
    offset++;

    offset = ByteOrderUtils.writeShort((short)dirIndexes.size(), bytesBuf, offset, true);

    for (int i = 0; i < dirIndexes.size(); i++) { // write out all dir index
      int dir = dirIndexes.get(i).intValue();
      // Values above 32767 don't fit a short, so a -1 short flags that a full 4-byte int follows.
      if (dir > Short.MAX_VALUE) {
        offset = ByteOrderUtils.writeShort((short)-1, bytesBuf, offset, true);
        offset = ByteOrderUtils.writeInt(dir, bytesBuf, offset, true);
      }
      else
        offset = ByteOrderUtils.writeShort((short)dir, bytesBuf, offset, true);
    }

    return offset;
  }

  public int parseBytes(final byte[] bytesBuf, final int startPos, int limit) {
    int offset = startPos;
    // The type is restored from the ordinal byte that write stored, so the order of
    // BackupUpdateType.VALUES must match the order used when the bytes were written.
    changeType = BackupUpdateType.VALUES[bytesBuf[offset]];
    offset++;
    int length = (int)ByteOrderUtils.readShort(bytesBuf, offset, true);
    offset += 2;

    dirIndexes = new ArrayList<>(length);

    for (int i = 0; i < length; i++) { // read in all dir index
      int dir = (int)ByteOrderUtils.readShort(bytesBuf, offset, true);
      offset += 2;

      if (dir == -1) { // this is intValue
        dir = ByteOrderUtils.readInt(bytesBuf, offset, true);
        offset += 4;
      }

      dirIndexes.add(new Integer(dir));
    }
    return offset;
  }

  public int compareTo(Object other) {
    if (other instanceof BackupFileChangeTable$BackupFileChangeKey) {
      BackupFileChangeTable$BackupFileChangeKey otherFileChangeKey = (BackupFileChangeTable$BackupFileChangeKey)other;

      if (changeType.ordinal() < otherFileChangeKey.changeType.ordinal())
        return -1;

      if (changeType.ordinal() > otherFileChangeKey.changeType.ordinal())
        return 1;

      // now check each dir index and see the order; reverse stays true for ascending order
      boolean reverse = true;
      // Example for ascending types: [1,3] against [1,2] gives 1, and [1,2] against [1,2,5] gives
      // -1. For the four delete types the same pairs give -1 and 1, so [1,2,5] comes before its
      // parent [1,2].
      if (BackupUpdateType.DELETE_FILE_SYSTEM_OBJECT_FILE.equals(changeType) ||
          BackupUpdateType.DELETE_FILE_SYSTEM_OBJECT_DIR.equals(changeType) ||
          BackupUpdateType.DELETE_FILE.equals(changeType) ||
          BackupUpdateType.DELETE_DIR.equals(changeType))
        reverse = false; // deletions sort descending so that children come before their parents

      for (int i = 0; i < dirIndexes.size(); i++) {

        // This path is longer and the other runs out first. Ascending types put the longer path
        // after its prefix; delete types put it before.
        if (i == otherFileChangeKey.dirIndexes.size()) { // the other key is a prefix of this one
          if (reverse)
            return 1;
          else
            return -1;
        }

        int thisDirIdx = dirIndexes.get(i).intValue();
        int thatDirIdx =
            otherFileChangeKey.dirIndexes.get(i).intValue();

        if (thisDirIdx < thatDirIdx) {
          if (reverse)
            return -1;
          else
            return 1;
        }
        if (thisDirIdx > thatDirIdx) {
          if (reverse)
            return 1;
          else
            return -1;
        }
      }// end for i

      // All shared positions are equal and this path is the shorter one, so it is the prefix; the
      // sign again depends on reverse.
      if (dirIndexes.size() < otherFileChangeKey.dirIndexes.size()) {
        if (reverse)
          return -1;
        else
          return 1;
      }

      return 0;
    }
    // Mixing key classes in one tree reaches this throw, and so does equals with a foreign object.
    throw new RuntimeException(
        "[BackupFileChangeKey.compareTo] other is not of BackupFileChangeKey type!");
  }

  public Object copy() {
    return new BackupFileChangeTable$BackupFileChangeKey(this);
  }

  public int getBytesSize() {
    return this.getBytes().length;
  }

  public byte[] getBytes() {
    // First pass with a null buffer only counts the bytes; the second fills the exact-size array.
    byte[] bytesBuf = new byte[this.write
        (null, 0, Integer.MAX_VALUE)];
    this.write(bytesBuf, 0, Integer.MAX_VALUE);

    return bytesBuf;
  }

  public boolean equals(Object o) {
    // Equality means the same type and the same path under compareTo's rules.
    if (compareTo(o) == 0)
      return true;
    else
      return false;
  }

  public String toString() {
    return "[BackupFileChangeKey] Type='" + changeType.toString() + "' alDirIdx='" + dirIndexes +
        "'";
  }


  /**
   * Returns the stored list itself, so changing it changes the key's position in any tree holding
   * it.
   */
  public ArrayList<Integer> getDirIdx() {
    return dirIndexes;
  }
}
