/*
 * Builds index rows for two paths across two jobs and passes them through a BackupFileIterator
 * wrapped around a CloudFileFilter for folder /d. It then checks which rows come out: one per
 * path, in the version valid at the filter's job. The third argument of row ends a row's validity,
 * and Current marks a row that is still valid. The helper list renders each surviving row as
 * path@job, so the assertions compare plain strings.
 */
package com.ixdaria.afc.bfs.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The index rows of a set read through a CloudFileFilter (as CloudIndexDb.query/listAll filter
 * them): each file in the version seen at the filter's job, each path once.
 */
class CloudFileFilterTest
{
	private static final String J1 = "2024-02-01-12-00-00", J2 = "2024-02-02-12-00-00";

	@Test
	void listsEachFileAsItWasAtTheJob()
	{
		// Two identical a.txt rows from J2 to Current check that a path seen twice is listed once.
		// b.txt ends at J2, so it is absent at Current.
		List<BackupFile> rows = List.of(row("/d/a.txt", J1, J2), row("/d/a.txt", J2, "Current"), row("/d/a.txt", J2, "Current"),
				row("/d/b.txt", J1, J2));
		assertEquals(List.of("/d/a.txt@" + J2), list(rows, "Current"));
		// At J1 the first row of each path is the one valid, so both paths come out with their J1
		// versions.
		assertEquals(List.of("/d/a.txt@" + J1, "/d/b.txt@" + J1), list(rows, J1));
	}

	private static List<String> list(List<BackupFile> rows, String job)
	{
		// The job under test reaches the filter only through the CloudHelper. The other filter
		// settings are null apart from the folder and two true flags.
		CloudFileFilter filter = new CloudFileFilter("/d", null, null, true, null, new CloudHelper(job), null, null, true);
		List<String> out = new ArrayList<String>();
		for (Iterator it = new BackupFileIterator(rows.iterator(), filter); it.hasNext();)
		{
			BackupFile bf = (BackupFile) it.next();
			out.add(bf.getFullPath() + "@" + bf.getBackupJob());
		}
		return out;
	}

	private static BackupFile row(String path, String job, String inJob)
	{
		// Only the path, the two job fields and the end job vary. The rest of the BackupFile is
		// filled with empty strings, zeros, -1 and fixed sizes.
		return new BackupFile(null, "", job, path, "F", 0L, "", true, "0", 1L, 1L, inJob, 0, 0, job, "", "", "", "", "", "", "", "", "1", "", 0L, 0L,
				-1L, false, -1L, "");
	}
}
