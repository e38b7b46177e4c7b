/*
 * Keeps one table in memory as a sorted map from each key to a list of values, and makes it
 * durable with a checkpoint file and an append-only journal. insert and delete change the map at
 * once and record each change in a pending buffer. commit appends that buffer as one CRC-checked
 * batch and syncs it, while a large journal or close folds everything into a new checkpoint that
 * is written atomically. Opening reads the checkpoint, then replays journal batches in order up to
 * the first incomplete or damaged one, which is cut off. Readers get copies of rows.
 */
package com.ixdaria.afc.db.bdb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * One table of the block database: rows of (IBptree.IKey, IBptree.IValue) kept in key order, several
 * values per key allowed. The table lives in &lt;dir&gt;/&lt;table&gt;.bdb (the last checkpoint) and
 * &lt;dir&gt;/&lt;table&gt;.jnl (the journal). commit() appends the changes made since the last commit
 * to the journal as one batch closed by a CRC, and syncs it; opening a table replays every complete
 * batch, so a crash between writes loses at most the uncommitted changes, and a torn batch at the end
 * of the journal is dropped. close() writes a new checkpoint and empties the journal.
 * The tuning numbers of the constructors (cache, block and node sizes, file limits) belong to the
 * paged on-disk tree; this engine keeps the rows of an open table in memory.
 */
public class BlockDB
{
  private static final int MAGIC = 0x42444231; // "BDB1"
  /**
   * 8L << 20 is 8,388,608 bytes; a commit that leaves the journal longer than that also writes a
   * checkpoint and empties the journal.
   */
  private static final long CHECKPOINT_JOURNAL_SIZE = 8L << 20;
  /**
   * Journal entry tags: INSERT carries the row id, key and value, DELETE_ROW the row id and key,
   * and DELETE_KEY only the key. Each byte array is preceded by its int length.
   */
  private static final byte OP_INSERT = 1;
  private static final byte OP_DELETE_ROW = 2;
  private static final byte OP_DELETE_KEY = 3;
  /**
   * Ends a batch and is followed by the batch's op count (int) and the CRC32 of the batch bytes
   * (long), 13 bytes in all with the tag.
   */
  private static final byte OP_COMMIT = 9;

  private final Object owner;
  private final File dir;
  private final String tableName;
  private final Class keyClass;
  private final Class valueClass;
  private final boolean readOnly;
  private final File tableFile;
  private final File journalFile;

  /**
   * Invariant: no key maps to an empty list, because deletes remove the key when its last row
   * goes; getFirstOrNext relies on this when it takes element 0. Within a key, rows keep insertion
   * order.
   */
  private final TreeMap<IBptree.IKey, ArrayList<IBptree.IValue>> rows = new TreeMap<IBptree.IKey, ArrayList<IBptree.IValue>>(KEY_ORDER);
  /**
   * Ops made since the last commit, in journal form; they are kept intact when a commit fails, so
   * the next commit retries them.
   */
  private ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private DataOutputStream pendingOut = new DataOutputStream(pending);
  /**
   * Number of ops in pending; commit does nothing while it is zero.
   */
  private int pendingOps = 0;
  /**
   * The next row id to hand out; on open it is raised above every row id read, so ids stay unique
   * across the checkpoint and the journal.
   */
  private long nextRow = 0;
  /**
   * Rows in all lists together, kept in step by add and by every removal.
   */
  private int count = 0;
  /**
   * Cleared by close and deleteTable; writes then fail in checkWritable, while reads still see
   * whatever rows remain in memory.
   */
  private boolean open = true;

  /**
   * Keys in their own order; the unbounded key sorts after every key.
   */
  private static final Comparator<IBptree.IKey> KEY_ORDER = new Comparator<IBptree.IKey>()
  {
    @SuppressWarnings("unchecked")
    public int compare(IBptree.IKey a, IBptree.IKey b)
    {
      // The unbounded key is recognized by identity, not by equals, so only that very object sorts
      // last: compare(UNBOUNDED_KEY, k) is 1 for any other k, and it compares equal to itself.
      if (a == b) return 0;
      if (a == IBptree.UNBOUNDED_KEY) return 1;
      if (b == IBptree.UNBOUNDED_KEY) return -1;
      return a.compareTo(b);
    }
  };

  public BlockDB(Object owner, File dir, String tableName, Class keyClass, Class valueClass, boolean createNew, boolean create, String accessMode,
                 int cacheSize, int blockSize, short nodeSize, int fileSizeExponent, byte journalSizeExponent, int maxFiles, int journalFiles)
  {
    this(owner, dir, tableName, keyClass, valueClass, createNew, create, accessMode, cacheSize, blockSize, nodeSize, fileSizeExponent, journalSizeExponent, maxFiles, journalFiles, Integer.MAX_VALUE, Integer.MIN_VALUE);
  }

  public BlockDB(Object owner, File dir, String tableName, Class keyClass, Class valueClass, boolean createNew, boolean create, String accessMode,
                 int cacheSize, int blockSize, short nodeSize, int fileSizeExponent, byte journalSizeExponent, int maxFiles, int journalFiles,
                 int maxRows, int minRows)
  {
    this.owner = owner;
    this.dir = dir;
    this.tableName = tableName;
    this.keyClass = keyClass;
    this.valueClass = valueClass;
    // Only "r", in any case, opens read-only; every other mode, including null, is writable.
    this.readOnly = "r".equalsIgnoreCase(accessMode);
    this.tableFile = new File(dir, tableName + ".bdb");
    this.journalFile = new File(dir, tableName + ".jnl");
    try
    {
      // createNew drops both files first, so the table starts empty even if it existed.
      if (createNew)
      {
        tableFile.delete();
        journalFile.delete();
      }
      // The table counts as existing when either file does, so a journal without a checkpoint is
      // still replayed.
      if (!tableFile.exists() && !journalFile.exists())
      {
        // A missing table is an error unless create is given and the table is writable.
        if (!create || readOnly)
          throw new BlockDBException("[BlockDB.init] Table '" + tableFile.getPath() + "' does not exist");
        if (!dir.isDirectory() && !dir.mkdirs())
          throw new BlockDBException("[BlockDB.init] Cannot create folder '" + dir.getPath() + "'");
        // Writing an empty checkpoint now means the table file exists from the start, so the next
        // open takes the replay path.
        writeCheckpoint();
      }
      else
      {
        // The checkpoint is read first, then the journal, since the journal holds only changes
        // made after that checkpoint.
        readCheckpoint();
        replayJournal();
      }
    }
    catch (IOException e)
    {
      // A DatabaseException raised while opening passes as it is, and other I/O errors are
      // wrapped; sneakyThrow lets either leave the constructor without a throws clause.
      throw sneakyThrow(e instanceof DatabaseException ? e : new BlockDBException("[BlockDB.init] Cannot open table '" + tableFile.getPath() + "': " + e.getMessage(), e));
    }
  }

  /**
   * Opens a table with the usual tuning.
   */
  public static BlockDB getDefaultBDB(File dir, String tableName, Class keyClass, Class valueClass, boolean createNew, boolean create, int maxRows, int minRows) throws DatabaseException
  {
    return new BlockDB(null, dir, tableName, keyClass, valueClass, createNew, create, "rw", 128, 16, (short) 128, 12, (byte) 7, 4, 1, maxRows, minRows);
  }

  public static BlockDB getDefaultBDB(File dir, String tableName, Class keyClass, Class valueClass, boolean createNew, boolean create, String accessMode,
                                      int cacheSize, int blockSize, short nodeSize, int fileSizeExponent, byte journalSizeExponent, int maxFiles, int journalFiles,
                                      int maxRows, int minRows, int cacheBlocks, int threads) throws DatabaseException
  {
    return new BlockDB(null, dir, tableName, keyClass, valueClass, createNew, create, accessMode, cacheSize, blockSize, nodeSize, fileSizeExponent, journalSizeExponent, maxFiles, journalFiles, maxRows, minRows);
  }

  public final String getName()
  {
    return tableName;
  }

  public final String getTablePath()
  {
    return tableFile.getPath();
  }

  public final Object getOwner()
  {
    return owner;
  }

  public final synchronized boolean isEmpty()
  {
    return count == 0;
  }

  public final synchronized int size()
  {
    return count;
  }

  /**
   * Adds a row; the value gets the key and a new row id. Visible at once, durable after commit().
   */
  public final synchronized void insert(IBptree.IKey key, IBptree.IValue value) throws DatabaseException
  {
    checkWritable();
    // The table stores its own copy of the key, so a caller who reuses or changes its key object
    // cannot put the row out of order in the map.
    IBptree.IKey k = (IBptree.IKey) key.copy();
    // The caller's value also receives the key and row id, so it can be passed to delete later and
    // be matched by row id.
    value.setKey(k);
    value.setRowID(new RowId(nextRow++));
    // the table keeps its own copy, as a row written to disk would be: later changes to the
    // caller's object do not reach the table
    add(k, own(value));
    try
    {
      // Journaled from the caller's value at the same moment the stored copy is taken, so the
      // journal bytes and the stored row agree.
      pendingOut.writeByte(OP_INSERT);
      writeRow(pendingOut, value.getRowID().getPosition(), k, value);
      pendingOps++;
    }
    catch (IOException e)
    {
      throw new DatabaseException("[BlockDB.insert] " + e.getMessage(), e);
    }
  }

  /**
   * Removes the row of this value (matched by its row id, or by content when it has none), or every
   * row of a key when given an IBptree.IKey.
   */
  public final synchronized void delete(Object keyOrValue)
  {
    try
    {
      checkWritable();
      // Given a key, every row of that key is removed in one DELETE_KEY entry; nothing is
      // journaled when the key has no rows.
      if (keyOrValue instanceof IBptree.IKey)
      {
        IBptree.IKey key = (IBptree.IKey) keyOrValue;
        ArrayList<IBptree.IValue> list = rows.remove(key);
        if (list == null) return;
        count -= list.size();
        pendingOut.writeByte(OP_DELETE_KEY);
        writeBytes(pendingOut, keyBytes(key));
        pendingOps++;
        return;
      }
      IBptree.IValue value = (IBptree.IValue) keyOrValue;
      IBptree.IKey key = value.getKey();
      // A value with no key cannot be located in the map.
      if (key == null)
        throw new BlockDBException("[BlockDB.delete] The value has no key: " + value);
      ArrayList<IBptree.IValue> list = rows.get(key);
      if (list == null) return;
      long rowId = -1;
      for (int i = 0; i < list.size(); i++)
      {
        IBptree.IValue v = list.get(i);
        // A value whose row id has a position of 0 or more is matched by that id; otherwise it is
        // matched by its serialized bytes, so a freshly built value with the same content finds
        // the first equal row. Only one row is removed.
        boolean same = (value.getRowID() != null && value.getRowID().getPosition() >= 0)
            ? value.getRowID().equals(v.getRowID())
            : java.util.Arrays.equals(valueBytes(v), valueBytes(value));
        if (same)
        {
          rowId = v.getRowID().getPosition();
          list.remove(i);
          count--;
          break;
        }
      }
      if (list.isEmpty()) rows.remove(key);
      // No row matched, so there is nothing to journal.
      if (rowId < 0) return;
      // The key is journaled along with the row id because replay finds the row through its key's
      // list.
      pendingOut.writeByte(OP_DELETE_ROW);
      pendingOut.writeLong(rowId);
      writeBytes(pendingOut, keyBytes(key));
      pendingOps++;
    }
    catch (IOException e)
    {
      throw sneakyThrow(e);
    }
  }

  /**
   * Writes the changes since the last commit to the journal as one batch and syncs it.
   */
  public final synchronized void commit()
  {
    // Nothing to do when the table is closed, read-only or has no pending ops.
    if (!open || readOnly || pendingOps == 0) return;
    try
    {
      pendingOut.flush();
      byte[] batch = pending.toByteArray();
      CRC32 crc = new CRC32();
      crc.update(batch);
      // The length before writing, to cut back to if the write fails: a partial batch left in
      // place would stop replay there and hide every batch appended after it.
      long journalLength = journalFile.length();
      try (FileOutputStream fos = new FileOutputStream(journalFile, true))
      {
        DataOutputStream out = new DataOutputStream(fos);
        out.write(batch);
        // The batch is followed by the marker, op count and CRC; replay applies a batch only when
        // all 13 trailing bytes are present and the CRC matches.
        out.writeByte(OP_COMMIT);
        out.writeInt(pendingOps);
        out.writeLong(crc.getValue());
        out.flush();
        // Synced before pending is reset, so a commit that returns has reached the device.
        fos.getFD().sync();
      }
      catch (IOException e)
      {
        try (RandomAccessFile raf = new RandomAccessFile(journalFile, "rw"))
        {
          raf.setLength(journalLength);
        }
        catch (IOException ignored)
        {
        }
        // Rethrown after truncation; pending is still intact for a retry.
        throw e;
      }
      pending = new ByteArrayOutputStream();
      pendingOut = new DataOutputStream(pending);
      pendingOps = 0;
      // Checked after each successful commit: a journal of 9 MB, for example, exceeds the
      // 8,388,608-byte limit and is folded into a new checkpoint.
      if (journalFile.length() > CHECKPOINT_JOURNAL_SIZE)
        checkpoint();
    }
    catch (IOException e)
    {
      throw sneakyThrow(new BlockDBException("[BlockDB.commit] Cannot write journal '" + journalFile.getPath() + "': " + e.getMessage(), e));
    }
  }

  /**
   * The first value stored under this key, or null.
   */
  public final synchronized IBptree.IValue getFirst(IBptree.IKey key)
  {
    ArrayList<IBptree.IValue> list = rows.get(key);
    // Returns a copy, so changes to the returned object do not reach the table.
    return (list == null || list.isEmpty()) ? null : own(list.get(0));
  }

  /**
   * The first value stored under this key or, when there is none, under the next greater key.
   */
  public final synchronized IBptree.IValue getFirstOrNext(IBptree.IKey key)
  {
    // ceilingEntry gives the least key not below the given one; its list is never empty (see
    // rows), so element 0 exists.
    Map.Entry<IBptree.IKey, ArrayList<IBptree.IValue>> e = rows.ceilingEntry(key);
    return e == null ? null : own(e.getValue().get(0));
  }

  /**
   * Every value in key order.
   */
  public final synchronized Iterator iterator()
  {
    // UNBOUNDED_KEY sorts after every key, so with toInclusive true this covers all rows.
    return list(null, IBptree.UNBOUNDED_KEY, true);
  }

  /**
   * Values with fromKey &lt;= key &lt;= toKey (toKey itself only when toInclusive) in key order; a null
   * fromKey starts at the first row, the unbounded key (IBptree.MAX_KEY, FULL_RANGE) runs to the last.
   */
  public final synchronized Iterator list(IBptree.IKey fromKey, IBptree.IKey toKey, boolean toInclusive)
  {
    Map<IBptree.IKey, ArrayList<IBptree.IValue>> range;
    if (toKey == null) toKey = IBptree.UNBOUNDED_KEY;
    // fromKey is always inclusive. A fromKey above toKey gives an empty result, because subMap
    // would throw IllegalArgumentException; for example, list(k5, k3, true) returns an empty
    // iterator.
    if (fromKey == null)
      range = rows.headMap(toKey, toInclusive);
    else if (KEY_ORDER.compare(fromKey, toKey) > 0)
      range = new TreeMap<IBptree.IKey, ArrayList<IBptree.IValue>>();
    else
      range = rows.subMap(fromKey, true, toKey, toInclusive);
    // The rows are copied out now, so the iterator shows the table as of this call and later
    // inserts or deletes do not affect it.
    List<IBptree.IValue> out = new ArrayList<IBptree.IValue>();
    for (ArrayList<IBptree.IValue> l : range.values())
      for (IBptree.IValue v : l)
        out.add(own(v));
    return out.iterator();
  }

  /**
   * Commits, writes a checkpoint and releases the table.
   */
  public final synchronized void close() throws DatabaseException
  {
    if (!open) return;
    if (!readOnly)
    {
      // Commit first so pending ops reach the journal, then checkpoint folds them in and empties
      // it. The table counts as closed only after both succeed, so a failed close can be tried
      // again.
      commit();
      try
      {
        checkpoint();
      }
      catch (IOException e)
      {
        throw new BlockDBException("[BlockDB.close] Cannot write table '" + tableFile.getPath() + "': " + e.getMessage(), e);
      }
    }
    // A read-only table only marks itself closed.
    open = false;
  }

  /**
   * Drops the table: its rows and its files.
   */
  public final synchronized void deleteTable() throws BlockDBException
  {
    // Closed first, so later writes fail in checkWritable.
    open = false;
    rows.clear();
    count = 0;
    pendingOps = 0;
    pending.reset();
    // The non-short-circuit & makes sure the journal is deleted even when the table file could not
    // be; a file already gone counts as deleted.
    boolean ok = (!tableFile.exists() || tableFile.delete()) & (!journalFile.exists() || journalFile.delete());
    // A temp file left by an interrupted checkpoint is deleted as well; its result does not count.
    new File(dir, tableName + ".bdb.tmp").delete();
    if (!ok)
      throw new BlockDBException("[BlockDB.deleteTable] Cannot delete table files of '" + tableFile.getPath() + "'");
  }

  /**
   * Prints the rows as an HTML table to standard output.
   */
  public final synchronized void printAsHtml()
  {
    StringBuilder sb = new StringBuilder("<table border=\"1\"><caption>").append(tableFile.getPath()).append("</caption>\n");
    // One HTML row per stored value, giving row id, key and value by toString, in key order.
    for (Map.Entry<IBptree.IKey, ArrayList<IBptree.IValue>> e : rows.entrySet())
      for (IBptree.IValue v : e.getValue())
        sb.append("<tr><td>").append(v.getRowID()).append("</td><td>").append(e.getKey()).append("</td><td>").append(v).append("</td></tr>\n");
    System.out.println(sb.append("</table>").toString());
  }

  @Override
  public String toString()
  {
    return "[BlockDB] " + tableFile.getPath() + " rows=" + count;
  }

  /**
   * A copy of a row with its key and row id (the object itself when the class makes no copy).
   */
  private static IBptree.IValue own(IBptree.IValue v)
  {
    // copy() may return an instance of a superclass when the row class inherits it; such a copy,
    // or null, hands the work to copyOf.
    Object c = v.copy();
    if (c == null || c.getClass() != v.getClass())
      c = copyOf(v);
    // With no usable copy, the stored object itself is returned, and the caller then shares it
    // with the table.
    if (!(c instanceof IBptree.IValue))
      return v;
    IBptree.IValue copy = (IBptree.IValue) c;
    // The key and row id are set on the copy because copy() or a copy constructor may not carry
    // them over.
    copy.setKey(v.getKey());
    copy.setRowID(v.getRowID());
    return copy;
  }

  /**
   * For a row class that inherits copy() from its superclass: its own copy constructor.
   */
  private static Object copyOf(IBptree.IValue v)
  {
    // Uses the first public constructor that takes one IValue-typed parameter accepting v's class;
    // any failure gives null.
    for (Constructor c : v.getClass().getConstructors())
    {
      Class[] p = c.getParameterTypes();
      if (p.length == 1 && p[0].isAssignableFrom(v.getClass()) && IBptree.IValue.class.isAssignableFrom(p[0]))
      {
        try
        {
          return c.newInstance(v);
        }
        catch (Exception e)
        {
          return null;
        }
      }
    }
    return null;
  }

  private void checkWritable() throws DatabaseException
  {
    // Every write goes through here: a closed table, or one opened with mode r, refuses with a
    // BlockDBException.
    if (!open)
      throw new BlockDBException("[BlockDB] Table '" + tableName + "' is closed");
    if (readOnly)
      throw new BlockDBException("[BlockDB] Table '" + tableName + "' is open read-only");
  }

  private void add(IBptree.IKey key, IBptree.IValue value)
  {
    ArrayList<IBptree.IValue> list = rows.get(key);
    if (list == null)
      rows.put(key, list = new ArrayList<IBptree.IValue>(1));
    list.add(value);
    count++;
  }

  private void checkpoint() throws IOException
  {
    // The checkpoint is put in place before the journal is removed. A crash in between leaves a
    // checkpoint that already holds the journal's rows, and readRow then skips inserts whose row
    // id is already present under their key.
    writeCheckpoint();
    // If the journal cannot be deleted, it is emptied instead, so its batches are not replayed
    // again.
    if (journalFile.exists() && !journalFile.delete())
      new RandomAccessFile(journalFile, "rw").setLength(0);
  }

  /**
   * Writes all committed rows to a temporary file, syncs it and moves it over the table file.
   */
  private void writeCheckpoint() throws IOException
  {
    // Called only when nothing is pending: from commit after its batch is written, from close
    // after commit, or for a new empty table. The rows in memory are therefore the committed ones.
    File tmp = new File(dir, tableName + ".bdb.tmp");
    try (FileOutputStream fos = new FileOutputStream(tmp))
    {
      DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(fos));
      // Layout: magic, nextRow (long) and row count (int), then each row as row id, key bytes and
      // value bytes, in key order.
      out.writeInt(MAGIC);
      out.writeLong(nextRow);
      out.writeInt(count);
      for (Map.Entry<IBptree.IKey, ArrayList<IBptree.IValue>> e : rows.entrySet())
        for (IBptree.IValue v : e.getValue())
          writeRow(out, v.getRowID().getPosition(), e.getKey(), v);
      out.flush();
      fos.getFD().sync();
    }
    // Synced, then moved atomically over the table file, so a crash leaves either the old
    // checkpoint or the new one whole.
    java.nio.file.Files.move(tmp.toPath(), tableFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
  }

  private void readCheckpoint() throws IOException
  {
    // The file is absent when only a journal exists; the journal alone then rebuilds the table.
    if (!tableFile.exists()) return;
    try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(tableFile))))
    {
      if (in.readInt() != MAGIC)
        throw new BlockDBException("[BlockDB.open] '" + tableFile.getPath() + "' is not a BlockDB table");
      nextRow = in.readLong();
      int n = in.readInt();
      for (int i = 0; i < n; i++)
        readRow(in);
    }
    catch (EOFException e)
    {
      // A file that ends before the number of rows it announces is reported as an error, not
      // loaded as a partial table.
      throw new BlockDBException("[BlockDB.open] '" + tableFile.getPath() + "' is truncated", e);
    }
  }

  /**
   * Applies every complete batch of the journal; a torn or damaged batch at the end is cut off.
   */
  private void replayJournal() throws IOException
  {
    if (!journalFile.exists()) return;
    byte[] all = java.nio.file.Files.readAllBytes(journalFile.toPath());
    int pos = 0;
    int good = 0;
    while (pos < all.length)
    {
      int start = pos;
      // The batch runs from start up to the marker at end; -1 means there is no complete marker,
      // as with a torn tail.
      int end = findCommit(all, start);
      if (end < 0) break;
      // The 12 bytes after the marker hold the op count, then the CRC.
      DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(all, end + 1, 12));
      int ops = in.readInt();
      long crcValue = in.readLong();
      CRC32 crc = new CRC32();
      // The CRC covers only the batch bytes, not the marker, just as commit computed it.
      crc.update(all, start, end - start);
      // A damaged batch stops replay, and no later batch is applied either.
      if (crc.getValue() != crcValue) break;
      DataInputStream batch = new DataInputStream(new java.io.ByteArrayInputStream(all, start, end - start));
      for (int i = 0; i < ops; i++)
        applyOp(batch);
      // Example: a batch of one DELETE_KEY with a 4-byte key spans 1 + 4 + 4 = 9 bytes, so its
      // marker sits at start + 9 and the next batch starts at start + 22.
      pos = end + 13;
      good = pos;
    }
    // The bad tail is cut off so the next commit appends right after the last good batch;
    // otherwise replay would stop at the tail and never reach the new batch. A read-only table
    // leaves the file as it is.
    if (good < all.length && !readOnly)
    {
      try (RandomAccessFile raf = new RandomAccessFile(journalFile, "rw"))
      {
        raf.setLength(good);
      }
    }
  }

  /**
   * Position of the commit marker that ends the batch starting at start: the ops are walked by their
   * lengths, so a marker byte inside row data is never taken for the end.
   */
  private static int findCommit(byte[] all, int start)
  {
    int p = start;
    try
    {
      while (p < all.length)
      {
        byte op = all[p];
        // A marker counts only when its op count and CRC are complete as well.
        if (op == OP_COMMIT) return (p + 13 <= all.length) ? p : -1;
        p++;
        if (op == OP_INSERT)
        {
          // INSERT: skip the 8-byte row id, then the key and the value, each a 4-byte length
          // followed by that many bytes.
          p += 8;
          p += 4 + readInt(all, p);
          p += 4 + readInt(all, p);
        }
        else if (op == OP_DELETE_ROW)
        {
          p += 8;
          p += 4 + readInt(all, p);
        }
        else if (op == OP_DELETE_KEY)
        {
          p += 4 + readInt(all, p);
        }
        else
        {
          // An unknown tag means damaged data, so the batch is treated as incomplete.
          return -1;
        }
      }
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // torn write
    }
    return -1;
  }

  private static int readInt(byte[] b, int p)
  {
    // Big-endian, matching how DataOutputStream.writeInt writes it.
    int v = ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    // writeBytes never writes a negative length, so one here means damaged bytes; throwing lets
    // findCommit treat it like a torn write.
    if (v < 0) throw new ArrayIndexOutOfBoundsException(v);
    return v;
  }

  private void applyOp(DataInputStream in) throws IOException
  {
    byte op = in.readByte();
    if (op == OP_INSERT)
    {
      readRow(in);
    }
    else if (op == OP_DELETE_ROW)
    {
      long rowId = in.readLong();
      IBptree.IKey key = parseKey(readBytes(in));
      ArrayList<IBptree.IValue> list = rows.get(key);
      if (list == null) return;
      for (int i = 0; i < list.size(); i++)
      {
        // Removes the first row of that id under the key; a row that is already gone, or a missing
        // key, makes this a no-op.
        if (list.get(i).getRowID().getPosition() == rowId)
        {
          list.remove(i);
          count--;
          break;
        }
      }
      if (list.isEmpty()) rows.remove(key);
    }
    else if (op == OP_DELETE_KEY)
    {
      ArrayList<IBptree.IValue> list = rows.remove(parseKey(readBytes(in)));
      if (list != null) count -= list.size();
    }
    else
    {
      throw new BlockDBException("[BlockDB.replay] Invalid journal entry type " + op + " in '" + journalFile.getPath() + "'");
    }
  }

  private void writeRow(DataOutputStream out, long rowId, IBptree.IKey key, IBptree.IValue value) throws IOException
  {
    // Row layout shared by the checkpoint and INSERT entries: row id, key bytes, value bytes.
    out.writeLong(rowId);
    writeBytes(out, keyBytes(key));
    writeBytes(out, valueBytes(value));
  }

  private void readRow(DataInputStream in) throws IOException
  {
    long rowId = in.readLong();
    IBptree.IKey key = parseKey(readBytes(in));
    byte[] vb = readBytes(in);
    ArrayList<IBptree.IValue> existing = rows.get(key);
    // A row id already present under the key is skipped, so a row read twice, from the checkpoint
    // and again from a journal it already holds, is kept once.
    if (existing != null)
      for (IBptree.IValue v : existing)
        if (v.getRowID().getPosition() == rowId) return;
    // The value class is built with its no-argument constructor and filled from the bytes; the key
    // and row id come from the record, not from the value bytes.
    IBptree.IValue value = (IBptree.IValue) newInstance(valueClass);
    value.parseBytes(vb, 0, vb.length);
    value.setKey(key);
    value.setRowID(new RowId(rowId));
    add(key, value);
    // Example: reading row ids 4 and 9 leaves nextRow at 10 or more.
    if (rowId >= nextRow) nextRow = rowId + 1;
  }

  private static byte[] keyBytes(IBptree.IKey key)
  {
    byte[] b = key.getBytes();
    // A key with null bytes is stored as an empty array.
    return b == null ? new byte[0] : b;
  }

  private static byte[] valueBytes(IBptree.IValue value)
  {
    // The buffer is sized by getBytesSize, and write returns the end position; a shorter result is
    // trimmed, so a size of 16 and an end of 10 give a 10-byte array.
    byte[] b = new byte[value.getBytesSize()];
    int end = value.write(b, 0, b.length);
    return end == b.length ? b : java.util.Arrays.copyOf(b, end);
  }

  private IBptree.IKey parseKey(byte[] b) throws DatabaseException
  {
    IBptree.IKey key = (IBptree.IKey) newInstance(keyClass);
    key.parseBytes(b, 0, b.length);
    return key;
  }

  private static void writeBytes(DataOutputStream out, byte[] b) throws IOException
  {
    out.writeInt(b.length);
    out.write(b);
  }

  private static byte[] readBytes(DataInputStream in) throws IOException
  {
    // Length-prefixed; readFully throws EOFException when the data ends early, which
    // readCheckpoint reports as a truncated table.
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return b;
  }

  private static Object newInstance(Class c) throws DatabaseException
  {
    try
    {
      // Any constructor access level works, since the constructor is made accessible; a class
      // without a no-argument constructor fails here with a BlockDBException.
      Constructor ctor = c.getDeclaredConstructor();
      ctor.setAccessible(true);
      return ctor.newInstance();
    }
    catch (Exception e)
    {
      throw new BlockDBException("[BlockDB] Cannot create a row of " + c.getName() + ": " + e, e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    // The cast to T is erased, so the checked throwable is thrown unchanged while the compiler
    // treats it as unchecked. The return type lets callers write throw sneakyThrow(..), and the
    // method never returns.
    throw (T) t;
  }
}
