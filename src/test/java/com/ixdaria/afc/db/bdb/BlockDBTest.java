/*
 * Exercises BlockDB, a keyed table stored in the file index.bdb with a journal index.jnl in the
 * temp folder. open creates or reopens a SimpleKey/SimpleValue table with one fixed set of sizing
 * arguments, and values drains an iterator into the string values. Each reopen sees only what
 * close or journal replay left on disk, so the tests prove durability as well as ordering,
 * duplicate keys, ranges and deletes. Further tests cover a table keyed by BackupFileKey, recovery
 * from a torn or stale journal, and refusal of missing, foreign or read-only tables.
 */
package com.ixdaria.afc.db.bdb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockDBTest
{
  @TempDir
  File dir;

  private BlockDB open(boolean createNew)
  {
    return new BlockDB(null, dir, "index", IBptree.SimpleKey.class, IBptree.SimpleValue.class, createNew, true, "rw",
        128, 16, (short) 32, 12, (byte) 7, 2, 1);
  }

  /**
   * Casts every row to SimpleValue, so it works only on tables of that value class, and it uses up
   * the iterator it is given.
   */
  private static List<String> values(Iterator it)
  {
    List<String> out = new ArrayList<String>();
    while (it.hasNext())
      out.add(((IBptree.SimpleValue) it.next()).getStringValue());
    return out;
  }

  @Test
  void storesFindsAndIteratesRecordsAcrossReopen() throws Exception
  {
    BlockDB db = open(true);
    for (String name : new String[] { "c.txt", "a.txt", "d.txt", "b.txt" })
      db.insert(new IBptree.SimpleKey(name), new IBptree.SimpleValue("file " + name));
    // A second insert under b.txt adds a row and keeps the first one, which is why size is 5 and
    // both b values come back in insert order.
    db.insert(new IBptree.SimpleKey("b.txt"), new IBptree.SimpleValue("file b.txt v2"));
    db.close();

    BlockDB again = open(false);
    assertEquals(5, again.size());
    assertEquals("file a.txt", ((IBptree.SimpleValue) again.getFirst(new IBptree.SimpleKey("a.txt"))).getStringValue());
    assertNull(again.getFirst(new IBptree.SimpleKey("x.txt")));
    // c.zzz sorts between c.txt and d.txt, so getFirstOrNext returns the next row, d.txt, whereas
    // getFirst for the absent x.txt returns null.
    assertEquals("file d.txt", ((IBptree.SimpleValue) again.getFirstOrNext(new IBptree.SimpleKey("c.zzz"))).getStringValue());
    assertEquals(List.of("file a.txt", "file b.txt", "file b.txt v2", "file c.txt", "file d.txt"), values(again.iterator()));
    // With true, the range includes rows at the upper key c.txt. With false it stops before c.txt
    // and keeps both b.txt rows.
    assertEquals(List.of("file b.txt", "file b.txt v2", "file c.txt"),
        values(again.list(new IBptree.SimpleKey("b.txt"), new IBptree.SimpleKey("c.txt"), true)));
    assertEquals(List.of("file b.txt", "file b.txt v2"),
        values(again.list(new IBptree.SimpleKey("b.txt"), new IBptree.SimpleKey("c.txt"), false)));

    // a row found again carries its key and row id, so it can be deleted by value
    IBptree.SimpleValue b = (IBptree.SimpleValue) again.getFirst(new IBptree.SimpleKey("b.txt"));
    // getFirst returns the first b.txt row, "file b.txt", so deleting it leaves "file b.txt v2",
    // as the third open confirms.
    again.delete(b);
    again.delete(new IBptree.SimpleKey("d.txt"));
    again.close();

    BlockDB third = open(false);
    assertEquals(List.of("file a.txt", "file b.txt v2", "file c.txt"), values(third.iterator()));
    // deleteTable removes the table file itself, not just its rows.
    third.deleteTable();
    assertFalse(new File(dir, "index.bdb").exists());
  }

  @Test
  void keepsBackupFileIndexRecordsAcrossReopen() throws Exception
  {
    // the remote index table as RemoteBDB opens it: key and value classes loaded by name
    Class keyClass = Class.forName("com.ixdaria.afc.bfs.BackupFileKey");
    Class valueClass = Class.forName("com.ixdaria.afc.bfs.BackupFile");
    BlockDB db = new BlockDB(null, dir, "Remote", keyClass, valueClass, true, true, "rw", 268435584, 1 << 9, (short) 128, 320,
        (byte) 9, 12, 2, 2147483647, Integer.MIN_VALUE);
    String[][] rows = { { "/data/a.txt", "F", "2024-01-01-10-00-00" }, { "/data/a.txt", "D", "2024-01-02-10-00-00" },
        { "/data", "T", "2024-01-01-10-00-00" }, { "/data/sub/b.bin", "F", "2024-01-01-10-00-00" } };
    for (String[] r : rows)
    {
      com.ixdaria.afc.bfs.BackupFile bf = new com.ixdaria.afc.bfs.BackupFile(null, "", r[2], r[0], r[1], 0L, "ck-" + r[0], true,
          "1700000000000", 100L, 1000L, "Current", 0, 0, r[2], "", "", "", "", "", "", "rw", "", "1000", "", 0L, 0L, -1L, false, -1L, "");
      // Each row is keyed by a BackupFileKey built from "Current" and the row. The two /data/a.txt
      // rows differ in job and type and are kept as separate rows.
      db.insert(new com.ixdaria.afc.bfs.BackupFileKey("Current", bf), bf);
    }
    db.close();

    BlockDB again = new BlockDB(null, dir, "Remote", keyClass, valueClass, false, true, "rw", 268435584, 1 << 9, (short) 128, 320,
        (byte) 9, 12, 2, 2147483647, Integer.MIN_VALUE);
    List<String> seen = new ArrayList<String>();
    for (Iterator it = again.iterator(); it.hasNext();)
    {
      com.ixdaria.afc.bfs.BackupFile bf = (com.ixdaria.afc.bfs.BackupFile) it.next();
      seen.add(bf.getFullPath() + "|" + bf.getType() + "|" + bf.getBackupJob());
    }
    // path order, then newest job first
    assertEquals(List.of("/data|T|2024-01-01-10-00-00", "/data/a.txt|D|2024-01-02-10-00-00", "/data/a.txt|F|2024-01-01-10-00-00",
        "/data/sub/b.bin|F|2024-01-01-10-00-00"), seen);
    // A key with only a path and empty other parts sorts no later than the rows of that path, so
    // getFirstOrNext lands on the first /data row, the folder row of type T.
    com.ixdaria.afc.bfs.BackupFile folder = (com.ixdaria.afc.bfs.BackupFile) again.getFirstOrNext(new com.ixdaria.afc.bfs.BackupFileKey("/data", "", ""));
    assertTrue(folder.isDir());
    // No row has the path /data/sub, so getFirstOrNext returns the next row in order,
    // /data/sub/b.bin.
    com.ixdaria.afc.bfs.BackupFile b = (com.ixdaria.afc.bfs.BackupFile) again.getFirstOrNext(new com.ixdaria.afc.bfs.BackupFileKey("/data/sub", "", ""));
    assertEquals("b.bin", b.getName());
    assertEquals("ck-/data/sub/b.bin", b.getChecksum());
    // The fields read back are the ones given at insert: the checksum "ck-" plus the path, and the
    // size 1000L passed to the constructor.
    assertEquals(1000L, b.getActualOrgFileSizeLong());
  }

  @Test
  void journalReplaysCommittedChangesAfterCrash() throws Exception
  {
    BlockDB db = open(true);
    db.insert(new IBptree.SimpleKey("one"), new IBptree.SimpleValue("1"));
    db.insert(new IBptree.SimpleKey("two"), new IBptree.SimpleValue("2"));
    // Each commit appends the changes made since the previous commit to index.jnl as one batch,
    // while the table file keeps its checkpoint from creation.
    db.commit();
    db.delete(new IBptree.SimpleKey("one"));
    db.insert(new IBptree.SimpleKey("three"), new IBptree.SimpleValue("3"));
    db.commit();
    // This insert comes after the last commit, so it is never journaled and must be missing after
    // recovery.
    db.insert(new IBptree.SimpleKey("four"), new IBptree.SimpleValue("never committed"));
    // crash: the table is never closed, so only the checkpoint of the empty table and the journal exist
    File journal = new File(dir, "index.jnl");
    assertTrue(journal.length() > 0);
    // goodLength marks the end of the last complete batch, and recovery is expected to cut the
    // journal back to exactly this length.
    long goodLength = journal.length();
    // and the crash tore the next batch half-way
    try (FileOutputStream out = new FileOutputStream(journal, true))
    {
      // These bytes form an incomplete batch after the last complete one, like a write stopped
      // part-way.
      out.write(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 9, 'f', 'i' });
    }

    BlockDB recovered = open(false);
    // Replay applies both committed batches: "one" is deleted and "three" is added. Key order then
    // gives "three" before "two", so the values are 3, 2.
    assertEquals(List.of("3", "2"), values(recovered.iterator()));
    assertNull(recovered.getFirst(new IBptree.SimpleKey("four")));
    // The torn bytes are truncated so that later batches are not appended behind garbage.
    assertEquals(goodLength, journal.length(), "the torn batch is cut off the journal");

    // the recovered table goes on normally
    recovered.insert(new IBptree.SimpleKey("five"), new IBptree.SimpleValue("5"));
    recovered.close();
    // close writes a new checkpoint holding all rows, after which the journal is either gone or
    // empty.
    assertFalse(journal.exists() && journal.length() > 0, "close writes a checkpoint and empties the journal");
    assertEquals(List.of("5", "3", "2"), values(open(false).iterator()));
  }

  @Test
  void reopenAfterCrashBetweenCheckpointAndJournalDeleteKeepsEachRowOnce() throws Exception
  {
    BlockDB db = open(true);
    db.insert(new IBptree.SimpleKey("one"), new IBptree.SimpleValue("1"));
    db.insert(new IBptree.SimpleKey("two"), new IBptree.SimpleValue("2"));
    db.commit();
    File journal = new File(dir, "index.jnl");
    // The journal is copied before close because close empties it, and writing the copy back
    // recreates a stop between the checkpoint and the journal delete.
    byte[] batches = Files.readAllBytes(journal.toPath());
    db.close();
    // the process stopped after the new checkpoint was moved in, before the journal was deleted
    Files.write(journal.toPath(), batches);

    BlockDB again = open(false);
    // The stale batch is already contained in the checkpoint. Since insert allows duplicate keys,
    // replaying it blindly would give 4 rows, so recovery must recognise it as applied and keep
    // the size at 2.
    assertEquals(2, again.size());
    assertEquals(List.of("1", "2"), values(again.iterator()));
  }

  @Test
  void refusesMissingOrForeignTables() throws Exception
  {
    // With createNew false, a missing table is an error and is not created.
    assertThrows(BlockDBException.class, () -> new BlockDB(null, dir, "missing", IBptree.SimpleKey.class,
        IBptree.SimpleValue.class, false, false, "rw", 128, 16, (short) 32, 12, (byte) 7, 2, 1));
    // A file at index.bdb whose content is not a table is refused, not overwritten.
    Files.write(new File(dir, "index.bdb").toPath(), "not a table".getBytes("UTF-8"));
    assertThrows(BlockDBException.class, () -> open(false));

    BlockDB ro = new BlockDB(null, dir, "ro", IBptree.SimpleKey.class, IBptree.SimpleValue.class, true, true, "rw",
        128, 16, (short) 32, 12, (byte) 7, 2, 1);
    ro.close();
    // Mode "r" opens the table read-only, so insert throws BlockDBException.
    BlockDB readOnly = new BlockDB(null, dir, "ro", IBptree.SimpleKey.class, IBptree.SimpleValue.class, false, true, "r",
        128, 16, (short) 32, 12, (byte) 7, 2, 1);
    assertThrows(BlockDBException.class, () -> readOnly.insert(new IBptree.SimpleKey("k"), new IBptree.SimpleValue("v")));
  }
}
