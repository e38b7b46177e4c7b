/*
 * Serializable B+tree key for spotting files that moved: file name, last-modified time, size and a
 * CRC of the full path. Keys order by name, then time, then size, then path hash.
 * getMinSameNameKey and getMaxSameNameKey bracket every path with the same name, time and size.
 * Setting ignoreHashCode makes one key equal to all rows in that group. write and parseBytes share
 * the layout: UTF-8 name, 8-byte time, 4-byte size (or a -1 escape plus 8 bytes), then the 4-byte
 * hash.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.Tagged;
import com.ixdaria.afc.util.ByteOrderUtils;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.io.UnsupportedEncodingException;

public class BackupFileChangeTable$CalculateMoveFileKey implements IBptree.IKey, Tagged
{
  private String fileName;

  private long lastModified;
  private long fileSize;

  /**
   * CRC32 of the full path, narrowed to an int; it tells apart files that match on name, time and
   * size.
   */
  private int pathHash;

  /** Set on a lookup copy: the key then matches rows that differ only in path hash. */
  private boolean ignoreHashCode = false;

  public BackupFileChangeTable$CalculateMoveFileKey()
  {
  }

  public BackupFileChangeTable$CalculateMoveFileKey(BackupFileLocal file)
  {
    // getCrc returns 0 to 4294967295, or -1 for an empty path. The int cast wraps large values: a
    // CRC of 3000000000 is stored as -1294967296.
    this(file.getName(), file.getLongLastModified(), file.getActualOrgFileSizeLong(),
        (int)BackupFileChangeTable.getCrc(file.getFullPath()));
  }

  private BackupFileChangeTable$CalculateMoveFileKey(BackupFileChangeTable$CalculateMoveFileKey key)
  {
    // ignoreHashCode is not carried over, so every copy compares with the hash included.
    this(key.fileName, key.lastModified, key.fileSize, key.pathHash);
  }

  public BackupFileChangeTable$CalculateMoveFileKey(String fileName, long lastModified, long fileSize, int pathHash)
  {
    this.fileName = fileName;

    this.lastModified = lastModified;
    this.fileSize = fileSize;

    this.pathHash = pathHash;
  }

  public long getLastModified()
  {
    return lastModified;
  }

  public long getFileSize()
  {
    return fileSize;
  }

  public static BackupFileChangeTable$CalculateMoveFileKey getMinSameNameKey(String fileName, long lastModified,
                                                       long fileSize)
  {
    BackupFileChangeTable$CalculateMoveFileKey key = new BackupFileChangeTable$CalculateMoveFileKey();

    key.fileName = fileName;
    key.lastModified = lastModified;
    key.fileSize = fileSize;

    // Integer.MIN_VALUE is the smallest int, so this key sorts before every stored key with the
    // same name, time and size.
    key.pathHash = Integer.MIN_VALUE;

    return key;
  }

  public static BackupFileChangeTable$CalculateMoveFileKey getMaxSameNameKey(String fileName, long lastModified,
                                                       long fileSize)
  {
    BackupFileChangeTable$CalculateMoveFileKey key = new BackupFileChangeTable$CalculateMoveFileKey();

    key.fileName = fileName;
    key.lastModified = lastModified;
    key.fileSize = fileSize;

    // Pairs with getMinSameNameKey: every path hash of the group falls between the two bounds.
    key.pathHash = Integer.MAX_VALUE;

    return key;
  }

  public Object copy()
  {
    return new BackupFileChangeTable$CalculateMoveFileKey(this);
  }

  public byte[] getBytes()
  {
    // Sizing pass with a null buffer, then the real write into an array of exactly that length.
    byte[] byteBuff = new byte[write(null, 0, Integer.MAX_VALUE)];
    write(byteBuff, 0, Integer.MAX_VALUE);
    return byteBuff;
  }

  public int write(byte[] byteBuff, int offset, int stringBufferLength)
  {
    try {
      try {
        // the string encoder may throw UnsupportedEncodingException without declaring it
        offset = StringUtil.writeString(fileName, "UTF8", byteBuff, offset, true);

        offset = ByteOrderUtils.writeLong(lastModified, byteBuff, offset, true);

        // Sizes above Integer.MAX_VALUE are written as an int -1 marker followed by the full long.
        // A 5000000000-byte file takes 12 bytes; a 1000-byte file takes 4.
        if (fileSize > Integer.MAX_VALUE) {
          offset = ByteOrderUtils.writeInt(-1, byteBuff, offset, true);
          offset = ByteOrderUtils.writeLong(fileSize, byteBuff, offset, true);
        }
        else {
          offset = ByteOrderUtils.writeInt((int)fileSize, byteBuff, offset, true);
        }

        offset = ByteOrderUtils.writeInt(pathHash, byteBuff, offset, true);

        return offset;
      }
      catch (UnsupportedEncodingException ex) {
        // The encoding failure is wrapped in a DatabaseException. The outer catch then rethrows it
        // as it is, so a checked exception can leave this method without a throws clause.
        throw new DatabaseException("[BackupFileKeyMove.write] UnsupportedEncodingException=" +
            ex.getMessage());
      }
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public int getBytesSize()
  {
    return getBytes().length;
  }

  public int parseBytes(byte[] byteBuff, int pos, int offset)
  {
    try {
      StringBuffer stringBuffer = new StringBuffer(1024);
      pos = StringUtil.readString(byteBuff, pos, true, "UTF8", stringBuffer);
      fileName = stringBuffer.toString();

      lastModified = ByteOrderUtils.readLong(byteBuff, pos, true);
      pos += 8;

      fileSize = ByteOrderUtils.readInt(byteBuff, pos, true);
      pos += 4;
      // Reverses the marker from write: an int of -1 means the real size is in the next 8 bytes.
      if (fileSize == -1) {
        fileSize = ByteOrderUtils.readLong(byteBuff, pos, true);
        pos += 8;
      }

      pathHash = ByteOrderUtils.readInt(byteBuff, pos, true);
      pos += 4;

      return pos;
    }
    catch (Exception ex) {
      // Any failure while reading, whatever its cause, is turned into a RuntimeException carrying
      // only the message.
      throw new RuntimeException("[BackupFileKeyMove.parseBytes] UnsupportedEncodingException=" +
          ex.getMessage());
    }
  }

  public boolean equals(Object o)
  {
    if (compareTo(o) == 0) {
      return true;
    }
    else {
      return false;
    }
  }

  public int compareTo(Object o)
  {
    // The tree's comparisons go through here, so a key with ignoreHashCode set matches any row of
    // its name, time and size group.
    return compareTo(o, ignoreHashCode);
  }

  /** A copy of this key for lookups. */
  public final Object copyKey()
  {
    // Builds the key again through the copy constructor, so ignoreHashCode starts false on the
    // copy.
    return new BackupFileChangeTable$CalculateMoveFileKey(this);
  }

  public final void setIgnoreHashCode(boolean ignore)
  {
    this.ignoreHashCode = ignore;
  }

  public int compareTo(Object o, boolean ignoreHash)
  {
    if (o instanceof BackupFileChangeTable$CalculateMoveFileKey) {
      BackupFileChangeTable$CalculateMoveFileKey key = (BackupFileChangeTable$CalculateMoveFileKey)o;

      // Names are compared with compareNames, so the min and max marker strings sort before and
      // after every real name.
      int returnInt = BackupFileChangeTable.compareNames(fileName, key.fileName);
      if (returnInt != 0)
        return returnInt;

      if (lastModified > key.lastModified)
        return 1;
      if (lastModified < key.lastModified)
        return -1;

      if (fileSize > key.fileSize)
        return 1;
      if (fileSize < key.fileSize)
        return -1;

      // With the hash ignored, keys that agree on name, time and size are equal whatever their
      // paths.
      if (ignoreHash)
        return 0;

      if (pathHash > key.pathHash)
        return 1;
      if (pathHash < key.pathHash)
        return -1;

      return 0;
    }
    throw new RuntimeException(
        "[BackupFileKeyMove.compareTo] other is not of BackupFileKeyMove type!");
  }

  public String toString()
  {
    final StringBuffer sb = new StringBuffer();
    sb.append("CalculateMoveFileKey");
    sb.append("{sFileName='").append(fileName).append('\'');
    sb.append(", lLastModified=").append(lastModified);
    sb.append(", lFileSize=").append(fileSize);
    sb.append(", iHashCode=").append(pathHash);
    sb.append('}');
    return sb.toString();
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased at runtime, so any Throwable, checked or not, is thrown unchanged.
    // The RuntimeException return type lets callers write throw sneakyThrow(t).
    throw (T) thrown;
  }
}
