/*
 * Tests a version 2 block database table on disk: crash recovery from its journal, a refused
 * createNew on a table in use, removal through a single-row iterator, and a journal that goes on
 * into a second file. Each table directory holds an index.xml naming the key and value classes,
 * and open() builds a BlockDB over it with one fixed set of tuning values. Because commit()
 * journals the new sequence and applies only the one before it, the crash test copies the table's
 * files at a chosen moment, tears the end of the journal copy and reopens that copy, then checks
 * which rows survive and how far the journal is cut back.
 */
package com.ixdaria.afc.db.bdb2;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.db.bdb.IBptree;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The journal of a block database table (version 2) across a crash: commit() journals a sequence
 * and applies the one before it, so at a crash the last committed sequence is in the journal only;
 * the process dies while the next sequence is being journaled. Reopening replays the committed
 * sequence and drops the torn one.
 */
class JournalReplayTest
{
	@TempDir
	File tmp;

	private static BlockDB open(File dir) throws Exception
	{
		return open(dir, false);
	}

	private static BlockDB open(File dir, boolean createNew) throws Exception
	{
		// The numeric tuning arguments are the same for every table in these tests; only createNew
		// differs between the two open() overloads.
		return new BlockDB(null, new BlockDBConfig(new File(dir, "index.xml").getPath()), dir, "index", createNew, true, "rw",
				16, 128, (short) 4, 19, (byte) 9, 4, 1, 0, 0, 16, 1);
	}

	private static File tableDir(File tmp) throws Exception
	{
		File dir = new File(tmp, "db");
		dir.mkdirs();
		Files.write(new File(dir, "index.xml").toPath(), ("<?xml version=\"1.0\"?>\n<bdb version=\"2\" key-class=\""
				+ IBptree.SimpleKey.class.getName() + "\" value-class=\"" + IBptree.SimpleValue.class.getName()
				+ "\" table-name=\"index\" table-extension=\".b2b\"/>\n").getBytes("UTF-8"));
		return dir;
	}

	private static IBptree.SimpleKey key(int i)
	{
		// The two-digit zero padding keeps string order the same as number order: "k05" sorts
		// before "k10", while "k5" would sort after it.
		return new IBptree.SimpleKey(String.format("k%02d", i));
	}

	/**
	 * Each row's value string is collected in the order the iterator returns rows.
	 */
	private static List<String> values(Iterator it)
	{
		List<String> out = new ArrayList<String>();
		while (it.hasNext())
			out.add(((IBptree.SimpleValue) it.next()).getStringValue());
		return out;
	}

	@Test
	void replayRestoresCommittedSequencesAndDropsTheTornOne() throws Exception
	{
		File dir = tableDir(tmp);

		BlockDB db = open(dir);
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 20; i++)
			db.insert(key(i), new IBptree.SimpleValue("v" + i));
		db.commit(); // sequence 1
		assertTrue(db.delete(key(3)));
		for (int i = 20; i < 25; i++)
			db.insert(key(i), new IBptree.SimpleValue("v" + i));
		db.commit(); // sequence 2; sequence 1 is applied
		db.insert(key(5), new IBptree.SimpleValue("v5b"));
		db.commit(); // sequence 3; sequence 2 is applied
		for (int i = 0; i < 25; i++)
			if (i != 3)
				expected.add("v" + i);
		// After removing v3, index 4 holds v5, so inserting at index 5 places v5b right after v5:
		// the table keeps both rows of key k05, older first.
		expected.add(5, "v5b");
		assertEquals(expected, values(db.iterator()), "committed rows are read back before any crash");

		// the process dies while sequence 4 is written to the journal
		for (int i = 25; i < 30; i++)
			db.insert(key(i), new IBptree.SimpleValue("v" + i));
		BlockFile bf = db.getTree().getBlockFile();
		// The header names sequence 2 as committed; sequence 3 has been journaled but not applied.
		assertEquals(2, bf.getFileHeader().getCommittedSeq((byte) 0), "sequence 3 is in the journal only");
		File journal = new File(dir, "index-s0.j00");
		// The journal's length now marks the end of sequence 3, the point recovery must cut back
		// to.
		long endOf3 = journal.length();
		// Flushing writes sequence 4 to the journal without a commit, as it would be in the middle
		// of one.
		bf.getJournalFile().flushJournal(bf.getCurrentSeq());
		assertTrue(journal.length() > endOf3);
		// what the disk holds at that moment, the last write torn
		File crash = new File(tmp, "crash");
		crash.mkdirs();
		// The copies are taken while the first table is still open, like the files left on disk
		// when a process dies.
		for (String n : new String[] { "index.xml", "index.b2b", "index-s0.j00" })
			Files.copy(new File(dir, n).toPath(), new File(crash, n).toPath());
		try (RandomAccessFile torn = new RandomAccessFile(new File(crash, "index-s0.j00"), "rw"))
		{
			// Cutting 5 bytes off leaves the last record of sequence 4 incomplete.
			torn.setLength(torn.length() - 5);
		}
		// (the process is gone: the first table is never closed)

		BlockDB recovered = open(crash);
		assertEquals(expected, values(recovered.iterator()), "sequence 3 replayed, sequence 4 dropped");
		assertNull(recovered.getFirst(key(27)));
		// Recovery shortens the journal back to the end of sequence 3, dropping all of sequence 4.
		assertEquals(endOf3, new File(crash, "index-s0.j00").length(), "the torn sequence is cut off the journal");
		assertEquals(3, recovered.getTree().getBlockFile().getFileHeader().getCommittedSeq((byte) 0));

		// the recovered table goes on normally
		recovered.insert(key(30), new IBptree.SimpleValue("v30"));
		recovered.commit();
		recovered.close();
		// Reopening after a normal close must show the recovered rows plus v30.
		BlockDB again = open(crash);
		expected.add("v30");
		assertEquals(expected, values(again.iterator()));
		again.close();
	}

	@Test
	void createNewOnATableInUseIsRefusedAndKeepsItsRows() throws Exception
	{
		File dir = tableDir(tmp);
		BlockDB db = open(dir);
		db.insert(key(1), new IBptree.SimpleValue("v1"));
		db.commit();
		// The second open with createNew on the open table is refused and must not clear the rows
		// of the table in use.
		assertThrows(com.ixdaria.afc.db.bdb.DatabaseLockedException.class, () -> open(dir, true));
		assertEquals(List.of("v1"), values(db.iterator()));
		db.close();
		BlockDB again = open(dir);
		assertEquals(List.of("v1"), values(again.iterator()));
		again.close();
	}

	@Test
	void aSingleRowIteratorHandsOutItsRowAndRemovesIt() throws Exception
	{
		BlockDB db = open(tableDir(tmp));
		db.insert(key(1), new IBptree.SimpleValue("v1"));
		db.insert(key(2), new IBptree.SimpleValue("v2"));
		db.commit();
		IBptree.IValue row = db.getFirst(key(1));
		// The wrapper hands out the given row once; its remove() works on the table behind the
		// wrapped iterator.
		Iterator it = new RowIterator$Single((RowIterator) db.iterator(), row);
		assertSame(row, it.next());
		it.remove();
		assertEquals(List.of("v2"), values(db.iterator()));
		db.close();
	}

	private static long firstSeq(File journal) throws Exception
	{
		byte[] b = new byte[8];
		try (RandomAccessFile r = new RandomAccessFile(journal, "r"))
		{
			r.seek(9); // after the magic and the version
			r.readFully(b);
		}
		return com.ixdaria.afc.util.ByteOrderUtils.getLong(b, 0, true);
	}

	@Test
	void aCommitAfterAReplayIntoTheNextJournalFileKeepsThatFilesHeader() throws Exception
	{
		File dir = new File(tmp, "db");
		dir.mkdirs();
		// This index.xml also sets a max journal size and names the first journal file explicitly,
		// so the journal moves on to index-s0.j01 after a few commits.
		Files.write(new File(dir, "index.xml").toPath(), ("<?xml version=\"1.0\"?>\n<bdb version=\"2\" key-class=\""
				+ IBptree.SimpleKey.class.getName() + "\" value-class=\"" + IBptree.SimpleValue.class.getName()
				+ "\" table-name=\"index\" table-extension=\".b2b\" max-journal-bit-size=\"11\">\n<journal snapshot=\"0\" number=\"0\">"
				+ dir.getPath() + File.separator + "${table-name}-s0.j00</journal>\n</bdb>\n").getBytes("UTF-8"));
		BlockDB db = open(dir);
		File next = new File(dir, "index-s0.j01");
		// At most 50 single-row commits are made, stopping as soon as the second journal file
		// appears.
		for (int i = 0; i < 50 && !next.exists(); i++)
		{
			db.insert(key(i), new IBptree.SimpleValue("v" + i));
			db.commit();
		}
		assertTrue(next.exists(), "the journal went on in its next file");
		// The first sequence written in the second file's header is saved to compare after the
		// reopen and a new commit.
		long first = firstSeq(next);
		db.close();

		BlockDB again = open(dir); // replays the first journal file and goes on in the next
		again.insert(key(99), new IBptree.SimpleValue("v99"));
		again.commit();
		again.close();
		// The commit made after the replay must not rewrite the header of the journal file it
		// continues.
		assertEquals(first, firstSeq(next), "the next journal file still names its own first sequence");
	}
}
