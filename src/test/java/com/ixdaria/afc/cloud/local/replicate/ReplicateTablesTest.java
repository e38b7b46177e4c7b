/*
 * Opens a SQLite database in a temporary folder and drives ReplicateFileTable and
 * ReplicateLogTable over one connection, so both tables live in the same file. File rows are keyed
 * by server, machine, job and path. A repeated insert returns false, a row recorded as Deleted is
 * not returned by getExistingFile, and counts and listings are scoped by server and machine, with
 * listing also scoped by job. Logs are added, counted, then taken one at a time until takeLog
 * returns null.
 */
package com.ixdaria.afc.cloud.local.replicate;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.cloud.local.IConstant.LogType;
import com.ixdaria.afc.cloud.local.replicate.IConstants.ExistType;
import com.ixdaria.afc.cloud.local.replicate.IConstants.FileType;
import com.ixdaria.afc.db.sqlite.ResultIterator;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The replication tables on a SQLite file: a file request is recorded once, found while it
 * exists, counted by server and machine and listed by job; a log is taken once.
 */
class ReplicateTablesTest
{
	/**
	 * JUnit creates this folder for each test and removes it afterwards, so every run starts
	 * without a database file.
	 */
	@TempDir
	File dir;

	@Test
	void recordsEachFileRequestOnceAndFindsItByJob() throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "replicate.db")))
		{
			ReplicateFileTable files = new ReplicateFileTable();
			assertTrue(files.addFile(c, "svr1", "host's pc", "job1", "/d/a.txt", FileType.File, ExistType.Exist, "b/a", 10, 10));
			// The same server, machine, job and path as the line above, so the table keeps its
			// single row and addFile returns false.
			assertFalse(files.addFile(c, "svr1", "host's pc", "job1", "/d/a.txt", FileType.File, ExistType.Exist, "b/a", 10, 10));
			assertTrue(files.addFile(c, "svr1", "host's pc", "job1", "/d/gone.txt", FileType.File, ExistType.Deleted, "b/g", 0, 5));
			assertTrue(files.addFile(c, "svr1", "host's pc", "job2", "/d/b.txt", FileType.File, ExistType.Exist, "b/b", 1, 7));
			// The same job and path under svr2 make a new row, because the server is part of the
			// key.
			assertTrue(files.addFile(c, "svr2", "host's pc", "job1", "/d/a.txt", FileType.File, ExistType.Exist, "b/a", 10, 10));

			assertEquals(ExistType.Exist, files.getExistingFile(c, "svr1", "host's pc", "job1", "/d/a.txt").getExistType());
			// This row exists but was recorded as Deleted, so the lookup yields null.
			assertNull(files.getExistingFile(c, "svr1", "host's pc", "job1", "/d/gone.txt"));
			assertNull(files.getExistingFile(c, "svr1", "host's pc", "job3", "/d/a.txt"));

			// svr1 holds three rows: a.txt and gone.txt in job1, and b.txt in job2. The Deleted
			// row counts, while the svr2 row and the rejected duplicate do not.
			assertEquals(3, files.countFiles(c, "svr1", "host's pc"));
			int n = 0;
			try (ResultIterator<ReplicateFileTable, ReplicateFile> it = files.listFiles(c, "svr1", "host's pc", "job1"))
			{
				// next() is called only after the count is taken, so each element is counted once;
				// try-with-resources closes the iterator.
				for (; it.hasNext(); it.next())
					n++;
			}
			// job1 under svr1 lists a.txt and gone.txt, so rows marked Deleted are listed too.
			assertEquals(2, n);

			// each log is taken once and leaves the table
			ReplicateLogTable logs = new ReplicateLogTable();
			assertTrue(logs.addLog(c, "svr1", "pc", 7, 1000L, LogType.NEW, "/d/a.txt", "", "out", ""));
			assertTrue(logs.addLog(c, "svr1", "pc", 7, 2000L, LogType.DELETE, "/d/b.txt", "", "", "err"));
			assertEquals(2, logs.countLogs(c, "svr1", "pc"));
			// Taking a log removes it, which the count of 1 on the next line confirms.
			assertNotNull(logs.takeLog(c, "svr1", "pc"));
			assertEquals(1, logs.countLogs(c, "svr1", "pc"));
			assertNotNull(logs.takeLog(c, "svr1", "pc"));
			assertNull(logs.takeLog(c, "svr1", "pc"));
		}
	}
}
