/*
 * Collects the changes found in a backup scan into a BlockDB keyed by BackupFileChangeKey, so
 * entries come out grouped by change type and ordered by directory path. Unless opened
 * backup-only, new and deleted plain files are also written to two move tables keyed by name,
 * time, size and path hash, so a matching pair can be found later. nextChange hands out entries
 * from startKey up to endKey; setEndType and markAll move that end to release more change types.
 * The add methods commit all open tables every 8192 writes, share one update counter and are
 * synchronized on the table.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.obc.core.DebugLogger;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupUpdateType;
import com.ixdaria.obc.core.profile.UploadType;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.zip.CRC32;

public final class BackupFileChangeTable {
  /**
   * Turned on by setting the system property named after this class plus ".debug" to true; it
   * prints each inserted key and file.
   */
  private final static boolean debugEnabled =
      "true".equalsIgnoreCase(System.getProperty(BackupFileChangeTable.class.getName() + ".debug"));

  /**
   * Shared by every min/max bound key, so nothing may modify it.
   */
  private final static ArrayList<Integer> emptyDirIdxList = new ArrayList<>(0);

  private BlockDB keyTable; // table to store delta (including delete, move, new and update)
  private BlockDB newTable; // table to store all new object for calculating moves
  private BlockDB deleteTable;
  private int updateCount = 0;

  // variables to store the start and end key for getting the next change
  private volatile BackupFileChangeTable$BackupFileChangeKey startKey = null;
  /**
   * startKey stays at the start of GENERATE_DELTA. endKey starts at the UPDATE bound and is later
   * moved by setEndType or markAll.
   */
  private volatile BackupFileChangeTable$BackupFileChangeKey endKey = null; // the end type for the next change enum

  private volatile boolean calculateMoves = true;

  /**
   * Filled on the first open and reused by every later table, so Class.forName runs at most once
   * per name.
   */
  private static Class keyClass;
  private static Class fileClass;
  private static Class moveKeyClass;
  private static Class moveValueClass;

  /**
   * compareNames tests these by reference. A name matches a marker only when it is the same String
   * instance, such as another copy of the same interned literal.
   */
  private static String maxMarker = "\uFFFF";
  private static String minMarker = "";


  public BackupFileChangeTable() {
    // The first window runs from the GENERATE_DELTA bound to the UPDATE bound, compared by type
    // ordinal first.
    this.startKey = BackupFileChangeTable$BackupFileChangeKey.getMinKey(BackupUpdateType.GENERATE_DELTA);
    this.endKey = BackupFileChangeTable$BackupFileChangeKey.getMaxKey(BackupUpdateType.UPDATE);
  }

  public final void open(final File path, final String tableName, boolean backupOnly)
      throws Throwable {
    // remove any old main key table first
    File file = new File(path, tableName + ".bdb");
    // Removes tableName.bdb before opening, so the change table starts with no entries from an
    // earlier run.
    if (file.exists())
      file.delete();

    // The change table maps BackupFileChangeKey to BackupFileLocal. The move tables below use the
    // move key and value classes instead.
    keyTable = BlockDB.getDefaultBDB(path, tableName,
        keyClass == null ? keyClass =
            loadClass("com.ixdaria.obc.core.bset.file.BackupFileChangeTable$BackupFileChangeKey")
            : keyClass,
        fileClass == null ? fileClass =
            loadClass("com.ixdaria.obc.core.profile.BackupFileLocal")
            : fileClass,
        true, true, "rw", 268435584, 64, (short) 128, 21, (byte) 9, 4, 1,
        Integer.MAX_VALUE, Integer.MIN_VALUE, 8, 1);

    // no move detection in this mode: skip the new and delete tables
    if (backupOnly) {
      // newTable and deleteTable stay null. commitIfDue and deleteTables check for null, and
      // calculateMoves stops addNew and addDelete from writing to them.
      calculateMoves = false;
      return;
    }

    // open table for store files for movement prediction
    newTable = BlockDB.getDefaultBDB(path, tableName + "New",
        moveKeyClass == null ? moveKeyClass =
            loadClass("com.ixdaria.obc.core.bset.file.BackupFileChangeTable$CalculateMoveFileKey")
            : moveKeyClass,
        moveValueClass == null ? moveValueClass =
            loadClass("com.ixdaria.obc.core.bset.file.BackupFileChangeTable$CalculateMoveFileValue")
            : moveValueClass,
        true, true, "rw", 268435584, 64, (short) 96, 21, (byte) 9, 4, 1,
        Integer.MAX_VALUE, Integer.MIN_VALUE, 8, 1);

    // open table for store deleted files for movement prediction
    deleteTable = BlockDB.getDefaultBDB(path, tableName + "Delete",
        moveKeyClass == null ? moveKeyClass =
            loadClass("com.ixdaria.obc.core.bset.file.BackupFileChangeTable$CalculateMoveFileKey")
            : moveKeyClass,
        moveValueClass == null ? moveValueClass =
            loadClass("com.ixdaria.obc.core.bset.file.BackupFileChangeTable$CalculateMoveFileValue")
            : moveValueClass,
        true, true, "rw", 268435584, 64, (short) 96, 21, (byte) 9, 4, 1,
        Integer.MAX_VALUE, Integer.MIN_VALUE, 8, 1);
  }

  public final BlockDB getNewTable() {
    return newTable;
  }

  public final BlockDB getDeleteTable() {
    return deleteTable;
  }

  public final BackupFileLocal getBackupFile(final BackupUpdateType type,
      final ArrayList<Integer> alDirIdx) {
    try {
      BackupFileChangeTable$BackupFileChangeKey key =
          new BackupFileChangeTable$BackupFileChangeKey(type, alDirIdx);
      // The key is rebuilt from the type and path, so the lookup finds only an entry stored under
      // exactly that change kind.
      BackupFileLocal bf = (BackupFileLocal)this.keyTable.getFirst(key);
      if (bf == null) {
        throw new DatabaseException(
            "[BackupFileChangeTable.getBackupFile Failed to obtain] updtype=" + type + ", alDirIdx="
                + alDirIdx);
      }// end if
      return bf;
    }
    catch (Throwable t) {
      // DatabaseException and any other Throwable leave unchanged, without a throws clause.
      throw sneakyThrow(t);
    }
  }

  public final synchronized void removeBackupFile(BackupFileLocal bf) {
    // Deletions count toward the periodic commit just as inserts do.
    this.commitIfDue();
    this.keyTable.delete(bf);
  }

  public final synchronized void deleteTables() {
    try {
      if (this.keyTable != null)
        this.keyTable.deleteTable();

      if (this.newTable != null)
        this.newTable.deleteTable();

      if (this.deleteTable != null)
        this.deleteTable.deleteTable();
    }
    catch (Exception e) {
      // Failure stops the remaining deletions; it is printed and not rethrown.
      System.out.println("[BackupFileChangeTable]Cannot delete Table reason:" + e.getMessage());
    }
  }

  private synchronized void commitIfDue() {
    this.updateCount++;
    // Ensure syncing in intervals.
    if ((this.updateCount & 0x1FFF) == 0) {
      this.keyTable.commit();

      if (newTable != null)
        newTable.commit();

      if (deleteTable != null)
        deleteTable.commit();
    }
  }

  public final synchronized boolean isEmpty() {
    return this.keyTable.isEmpty();
  }

  public final synchronized void addNew(BackupFileLocal bf, ArrayList<Integer> alDirIdx) {
    try {
      // commit() if due.
      this.commitIfDue();

      // Determine the type.
      BackupUpdateType type = null;
      // The type comes from two flags. File-system objects and plain entries each split into dir
      // and file, giving four NEW_ types.
      if (bf.isFileSystemObject()) {
        if (bf.isDir())
          type = BackupUpdateType.NEW_FILE_SYSTEM_OBJECT_DIR;
        else
          type = BackupUpdateType.NEW_FILE_SYSTEM_OBJECT_FILE;
      }
      else {
        if (bf.isDir())
          type = BackupUpdateType.NEW_DIR;
        else
          type = BackupUpdateType.NEW_FILE;
      }

      BackupFileChangeTable$BackupFileChangeKey bfKey =
          new BackupFileChangeTable$BackupFileChangeKey(type, alDirIdx);

      this.keyTable.insert(bfKey, bf);

      if (debugEnabled) {
        System.out.println(
            "[BackupFileChangeTable.addNew] bfKey=" + bfKey + ", bf=" + bf.toString());
      }

      // New plain files are also indexed by name, time, size and path hash in newTable, so a
      // deleted file with the same name, time and size can be paired with them.
      if (calculateMoves && type == BackupUpdateType.NEW_FILE) { // only plain files are tracked for moves
        BackupFileChangeTable$CalculateMoveFileKey cmfk = new BackupFileChangeTable$CalculateMoveFileKey(bf);
        BackupFileChangeTable$CalculateMoveFileValue cmfv =
            new BackupFileChangeTable$CalculateMoveFileValue(alDirIdx);
        newTable.insert(cmfk, cmfv);

        if (debugEnabled) {
          System.out.println(
              "[BackupFileChangeTable.addNew] cmfk=" + cmfk + ", cmfv=" + cmfv);
        }
      }
    }
    catch (Exception e) {
      // Errors are printed with the whole cause chain and swallowed, so the caller goes on with
      // the next file.
      String msg = causeChain(e);
      System.out.println("[BackupFileChangeTable]Cannot add new to Table reason:" + msg);
      e.printStackTrace();
    }
  }

  public final synchronized void addUpdate(final BackupFileLocal bf,
      final ArrayList<Integer> alDirIdx) {
    try {
      // commit() if due.
      this.commitIfDue();

      BackupFileChangeTable$BackupFileChangeKey bfKey =
          new BackupFileChangeTable$BackupFileChangeKey(BackupUpdateType.UPDATE, alDirIdx);
      // Logs before and after the insert, so a hang or failure inside insert shows as a missing
      // "Finish" line.
      if (DebugLogger.enabled) {
        DebugLogger.log("BackupFileChangeTable",
            "BackupFileChangeKey =" + bfKey.toString() + " add to=" + keyTable.getTablePath());
      }
      this.keyTable.insert(bfKey, bf);

      if (debugEnabled) {
        System.out.println(
            "[BackupFileChangeTable.addUpdate] bfKey=" + bfKey + ", bf=" + bf.toString());
      }

      if (DebugLogger.enabled) {
        DebugLogger.log("BackupFileChangeTable",
            "BackupFileChangeKey =" + bfKey.toString() + " add to=" + keyTable.getTablePath() +
                " Finish");
      }
    }
    catch (Exception e) {
      String msg = causeChain(e);
      System.out.println("[BackupFileChangeTable]Cannot add update to Table reason:" + msg);
    }
  }

  public final synchronized void addUpdatePermission(final BackupFileLocal bf,
      final ArrayList<Integer> alDirIdx) {
    try {
      // commit() if due, before update to DB.
      this.commitIfDue();

      BackupFileChangeTable$BackupFileChangeKey bfKey =
          new BackupFileChangeTable$BackupFileChangeKey(BackupUpdateType.UPDATE_PERMISSION, alDirIdx);
      this.keyTable.insert(bfKey, bf);

      if (debugEnabled) {
        System.out.println(
            "[BackupFileChangeTable.addUpdatePermission] bfKey=" + bfKey + ", bf=" + bf.toString());
      }
    }
    catch (Exception e) {
      String msg = causeChain(e);
      System.out.println("[BackupFileChangeTable]Cannot add updatePermission to Table reason:" +
          msg);
    }
  }

  public final synchronized void addMove(final BackupFileLocal bf, final ArrayList<Integer> alDirIdx) {
    try {
      // commit() if due, before update to DB.
      this.commitIfDue();

      BackupFileChangeTable$BackupFileChangeKey bfKey =
          new BackupFileChangeTable$BackupFileChangeKey(BackupUpdateType.MOVE, alDirIdx);
      this.keyTable.insert(bfKey, bf);

      if (debugEnabled) {
        System.out.println(
            "[BackupFileChangeTable.addMove] bfKey=" + bfKey + ", bf=" + bf.toString());
      }
    }
    catch (Exception e) {
      String msg = causeChain(e);
      System.out.println("[BackupFileChangeTable]Cannot add Copy to Table reason:" + msg);
    }
  }

  public final void setCalculateMoves(boolean flag) {
    this.calculateMoves = flag;
  }

  public final synchronized void addDelete(final BackupFileLocal bf,
      final ArrayList<Integer> alDirIdx) {
    try {
      // commit() if due, before update to DB.
      this.commitIfDue();

      // Determine the type.
      BackupUpdateType type = null;
      // Same four-way split as addNew, into the DELETE_ types. Those types sort their paths in
      // reverse, children before parents.
      if (bf.isFileSystemObject()) {
        if (bf.isDir())
          type = BackupUpdateType.DELETE_FILE_SYSTEM_OBJECT_DIR;
        else
          type = BackupUpdateType.DELETE_FILE_SYSTEM_OBJECT_FILE;
      }
      else {
        if (bf.isDir())
          type = BackupUpdateType.DELETE_DIR;
        else
          type = BackupUpdateType.DELETE_FILE;
      }

      BackupFileChangeTable$BackupFileChangeKey bfKey =
          new BackupFileChangeTable$BackupFileChangeKey(type, alDirIdx);
      this.keyTable.insert(bfKey, bf);

      if (debugEnabled) {
        System.out.println(
            "[BackupFileChangeTable.addDelete] bfKey=" + bfKey + ", bf=" + bf.toString());
      }

      // Only deleted plain files go to deleteTable, the counterpart of the NEW_FILE rows in
      // newTable.
      if (calculateMoves && type == BackupUpdateType.DELETE_FILE) { // only plain files are tracked for moves
        BackupFileChangeTable$CalculateMoveFileKey cmfk = new BackupFileChangeTable$CalculateMoveFileKey(bf);
        BackupFileChangeTable$CalculateMoveFileValue cmfv =
            new BackupFileChangeTable$CalculateMoveFileValue(alDirIdx);
        deleteTable.insert(cmfk, cmfv);

        if (debugEnabled) {
          System.out.println(
              "[BackupFileChangeTable.addNew] cmfk=" + cmfk + ", cmfv=" + cmfv);
        }
      }
    }
    catch (Exception e) {
      String msg = causeChain(e);
      System.out.println("[BackupFileChangeTable] Cannot add delete to Table reason:" + msg);
    }
  }

  public final synchronized void addUpdateHeader(final BackupFileLocal bf,
      final ArrayList<Integer> alDirIdx) {
    try {
      // commit() if due, before update to DB.
      this.commitIfDue();

      BackupFileChangeTable$BackupFileChangeKey bfKey =
          new BackupFileChangeTable$BackupFileChangeKey(BackupUpdateType.UPDATE_HEADER, alDirIdx);
      this.keyTable.insert(bfKey, bf);

      if (debugEnabled) {
        System.out.println("[BackupFileChangeTable.addUpdateHeader] bfKey=" + bfKey +
            ", bf=" +
            bf.toString());
      }
    }
    catch (Exception e) {
      String msg = causeChain(e);
      System.out.println("[BackupFileChangeTable]Cannot add updateHeader to Table reason:" +
          msg);
    }
  }

  public final void setEndType(BackupUpdateType type) {
    // For ascending types the max key sorts before that type's entries, so the window ends before
    // them. For delete types it sorts after them, so they are included.
    endKey = BackupFileChangeTable$BackupFileChangeKey.getMaxKey(type);
  }

  public final BackupFileLocal nextChange() {
    // Looks up from the fixed startKey. The stored BackupFileLocal carries its own key, which is
    // checked against endKey below.
    BackupFileLocal nextBF = (BackupFileLocal)keyTable.getFirstOrNext(startKey);
    if (nextBF == null)
      return null;

    BackupFileChangeTable$BackupFileChangeKey nextKey =
        (BackupFileChangeTable$BackupFileChangeKey)nextBF.getKey();

    if (nextKey == null)
      return null;

    // Compared by type ordinal first, so any entry whose type lies past the end type ends the
    // walk.
    if (nextKey.compareTo(endKey) > 0)
      return null;

    return nextBF;
  }

  /**
   * Example: a failure "a" caused by "b" gives ", a, b"; every message, nulls included, gets a ",
   * " prefix.
   */
  private static String causeChain(Throwable th) {
    String msg = "";
    while (th != null) {
      msg += ", " + th.getMessage();
      th = th.getCause();
    }
    return msg;
  }

  protected final static long getCrc(String str) {
    // Null and empty paths share the value -1, which the move key narrows to the int -1.
    if ((str == null) || ("".equals(str)))
      return -1L;

    try {
      final CRC32 crc = new CRC32();
      // CRC32 over the path's UTF-8 bytes; getValue returns an unsigned 32-bit value held in a
      // long.
      crc.update(str.getBytes("UTF8"));
      return crc.getValue();
    }
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException("[BackupSetIndex.getCRC] Unexpected UnsupportedEncodingException",
          e);
    }
  }

  public final synchronized void addFinish(final BackupFileLocal bf,
      final ArrayList<Integer> alDirIdx) {
    try {
      // commit() if due, before update to DB.
      this.commitIfDue();

      BackupFileChangeTable$BackupFileChangeKey bfKey =
          new BackupFileChangeTable$BackupFileChangeKey(BackupUpdateType.FINISH, alDirIdx);
      this.keyTable.insert(bfKey, bf);

      if (debugEnabled) {
        System.out.println(
            "[BackupFileChangeTable.addFinish] bfKey=" + bfKey + ", bf=" + bf.toString());
      }
    }
    catch (Exception e) {
      String msg = causeChain(e);
      System.out.println("[BackupFileChangeTable]Cannot add updatePermission to Table reason:" +
          msg);
    }
  }

  public final synchronized void addGenerateDelta(final BackupFileLocal bf,
      final ArrayList<Integer> alDirIdx) {
    try {
      // commit() if due, before update to DB.
      this.commitIfDue();

      BackupFileChangeTable$BackupFileChangeKey bfKey =
          new BackupFileChangeTable$BackupFileChangeKey(BackupUpdateType.GENERATE_DELTA, alDirIdx);
      this.keyTable.insert(bfKey, bf);

      if (debugEnabled) {
        System.out.println(
            "[BackupFileChangeTable.addGenerateDelta] bfKey=" + bfKey +
                ", bf=" + bf.toString());
      }
    }
    catch (Exception e) {
      String msg = causeChain(e);
      System.out
          .println("[BackupFileChangeTable]Cannot add gen delta to Table reason:" + msg);
    }
  }

  private final static Class loadClass(String clazz) throws Throwable {
    try {
      return Class.forName(clazz);
    }
    catch (ClassNotFoundException e) {
      // A missing class is raised as NoClassDefFoundError with the original exception as its
      // cause.
      throw new NoClassDefFoundError().initCause(e);
    }
  }

  // The names the request generator uses for this table's operations (one table, two vocabularies).

  public final void setFlag(boolean flag) { setCalculateMoves(flag); }

  /**
   * Gives the same result as nextChange.
   */
  public final BackupFileLocal nextFile() { return nextChange(); }

  public final BlockDB getNewFileMoveDB() { return getNewTable(); }

  public final BlockDB getDeletedFileMoveDB() { return getDeleteTable(); }

  public final void addNewFile(BackupFileLocal bf, ArrayList alDirIdx) { addNew(bf, alDirIdx); }

  public final void addDeletedFile(BackupFileLocal bf, ArrayList alDirIdx) { addDelete(bf, alDirIdx); }

  public final void addUpdateFile(BackupFileLocal bf, ArrayList alDirIdx) { addUpdate(bf, alDirIdx); }

  /** A modified file is uploaded again whole: an update entry. */
  public final void addModifiedFile(BackupFileLocal bf, ArrayList alDirIdx) { addUpdate(bf, alDirIdx); }

  /** A new file paired with a deleted one (a copy of the deleted path) goes with the moves. */
  public final void addCopyFile(BackupFileLocal bf, ArrayList alDirIdx) { addMove(bf, alDirIdx); }

  /**
   * Delta generation is stored under GENERATE_DELTA, the type where startKey begins.
   */
  public final void addDeltaFile(BackupFileLocal bf, ArrayList alDirIdx) { addGenerateDelta(bf, alDirIdx); }

  /** A finish entry put back to wait for the delta tasks it depends on. */
  public final void addPendingFile(BackupFileLocal bf, ArrayList alDirIdx) { addFinish(bf, alDirIdx); }

  /**
   * Goes through removeBackupFile, so it counts toward the periodic commit.
   */
  public final void remove(BackupFileLocal bf) { removeBackupFile(bf); }

  /** The entry stored for the upload type's change kind at the index path (NEW_FILE or DELETED_FILE entries). */
  public final BackupFileLocal getFile(UploadType type, ArrayList alDirIdx) {
    // Any upload type other than a delete reads the NEW_FILE entry; getBackupFile throws when no
    // entry exists under that path.
    return getBackupFile(type.isDeleteFile() ? BackupUpdateType.DELETE_FILE : BackupUpdateType.NEW_FILE, alDirIdx);
  }

  /**
   * Widens the window nextChange hands out: MODIFIED_FILE (the scan is over) lets the deletions and
   * moves out as well, PENDING_FILE (the run ends) everything up to the finish entries.
   */
  public final void markAll(UploadType type) {
    // Example for the other branch: a FINISH entry at [5,7] against the bound [Integer.MAX_VALUE]
    // compares 5 < MAX_VALUE, gives -1, and stays inside the window.
    if (type == UploadType.MODIFIED_FILE)
      setEndType(BackupUpdateType.DELETE_FILE_SYSTEM_OBJECT_DIR);
    else // the bound key of a type sorts before its entries: the window ends past the last finish entry
      endKey = new BackupFileChangeTable$BackupFileChangeKey(BackupUpdateType.FINISH, new ArrayList<Integer>(java.util.List.of(Integer.MAX_VALUE)));
  }

  /** Makes the table's changes durable. */
  public final synchronized void save() {
    // Only the change table is committed here; the move tables are committed by commitIfDue.
    if (keyTable != null) keyTable.commit();
  }

  static ArrayList getEmptyDirIdx() {
    // Returns the shared empty list itself, not a copy.
    return emptyDirIdxList;
  }

  static int compareNames(String sName1, String sName2) {
    // Reference checks first: a marker instance equals only itself, the min marker sorts below
    // every name and the max marker above.
    if (minMarker == sName1) {
      if (minMarker == sName2)
        return 0;
      else
        return -1;
    }

    if (maxMarker == sName1) {
      if (maxMarker == sName2)
        return 0;
      else
        return 1;
    }

    if (minMarker == sName2)
      return 1;

    if (maxMarker == sName2)
      return -1;

    // Ordinary names use String.compareTo, ordering by UTF-16 code units, so "B" sorts before "a".
    return sName1.compareTo(sName2); // case sensitive
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Erasure turns the cast into a no-op, so a checked Throwable passes through undeclared.
    throw (T) thrown;
  }
}
