/*
 * Value stored under a CalculateMoveFileKey in the new-file and deleted-file move tables. It holds
 * the entry's directory index path, which write and parseBytes encode like BackupFileChangeKey but
 * without the type byte. The key and rowId fields are kept only in memory and are not written.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.RowId;
import com.ixdaria.afc.db.bdb.Tagged;
import com.ixdaria.afc.util.ByteOrderUtils;

import java.util.ArrayList;

public class BackupFileChangeTable$CalculateMoveFileValue implements IBptree.IValue, Tagged {
  private ArrayList<Integer> dirIndexes;

  /**
   * key and rowId are outside write and parseBytes, so a value read back from bytes has both null
   * until they are set.
   */
  private IBptree.IKey key;
  private RowId rowId;

  public BackupFileChangeTable$CalculateMoveFileValue() {
    this((ArrayList)null);
  }

  public BackupFileChangeTable$CalculateMoveFileValue(ArrayList<Integer> dirIndexes) {
    this(dirIndexes, null, null);
  }

  public BackupFileChangeTable$CalculateMoveFileValue(ArrayList<Integer> dirIndexes, IBptree.IKey key,
      RowId rowId) {
    // A null list becomes an empty path; any other list is copied so the caller cannot change a
    // stored value.
    if (dirIndexes == null) // to create an empty dir
      this.dirIndexes = new ArrayList<>();
    else
      this.dirIndexes = new ArrayList<>(dirIndexes);

    this.key = key;
    this.rowId = rowId;
  }

  private BackupFileChangeTable$CalculateMoveFileValue(BackupFileChangeTable$CalculateMoveFileValue value) {
    // The directory list is copied, but key and rowId are shared with the source.
    this(value.dirIndexes, value.key, value.rowId);
  }

  public int write(final byte[] bytesBuf, final int startPos, int limit) {
    int offset = startPos;

    // Example: dirs [2, 70000] take 2 count bytes + 2 bytes for 2 + 6 bytes for 70000 = 10 bytes.
    offset = ByteOrderUtils.writeShort((short)dirIndexes.size(), bytesBuf, offset, true);

    for (int i = 0; i < dirIndexes.size(); i++) { // write out all dir index
      int dir = dirIndexes.get(i).intValue();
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
    int length = (int)ByteOrderUtils.readShort(bytesBuf, offset, true);
    offset += 2;

    dirIndexes = new ArrayList<>(length);

    for (int i = 0; i < length; i++) { // read in all dir index
      int dir = (int)ByteOrderUtils.readShort(bytesBuf, offset, true);
      offset += 2;

      // A -1 short marks an index too large for a short; its real value is the following 4-byte
      // int.
      if (dir == -1) { // this is intValue
        dir = ByteOrderUtils.readInt(bytesBuf, offset, true);
        offset += 4;
      }

      dirIndexes.add(new Integer(dir));
    }
    return offset;
  }

  public int getBytesSize() {
    // Serializes into a scratch array only to learn its length.
    byte[] serialized = new byte[write(null, 0, Integer.MAX_VALUE)];
    write(serialized, 0, Integer.MAX_VALUE);
    return serialized.length;
  }

  public ArrayList<Integer> getDirIdx() {
    return dirIndexes;
  }

  public RowId getRowID() {
    return rowId;
  }

  public void setRowID(RowId rowId) {
    this.rowId = rowId;
  }

  public IBptree.IKey getKey() {
    return key;
  }

  public void setKey(IBptree.IKey key) {
    this.key = key;
  }

  public Object copy() {
    return new BackupFileChangeTable$CalculateMoveFileValue(this);
  }

  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("CalculateMoveFileValue");
    sb.append("{alDirIdx=").append(dirIndexes);
    sb.append(", ikey=").append(key);
    sb.append(", rowid=").append(rowId);
    sb.append('}');
    return sb.toString();
  }
}
