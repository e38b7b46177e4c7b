/*
 * Gathers every index entry under the restore set's selected paths that is live in the current
 * job, and hands the entries out through an iterator. Each query method rebuilds the whole list
 * from the index, then filters it by depth or by prefix and replaces the iterator. hasNext and
 * next read that iterator until close drops it. Entries reached from overlapping selections are
 * kept once, because they are keyed by full path.
 */
package com.ixdaria.obx.core.restore;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.CloudDBException;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The job list of a restore: the entries of the restore set's index under its selected paths, in
 * the version of the restore's job, read by query (the entries at one path depth), queryChildren
 * (the entries below one) or queryAll, each in reverse path order (the entries below a folder
 * before the folder) until close.
 */
public class RestoreJobListUtil
{
	private final RestoreSet restoreSet;
	/**
	 * Null before the first query and after close; hasNext then answers false.
	 */
	private Iterator result;

	public RestoreJobListUtil(RestoreSet restoreSet)
	{
		this.restoreSet = restoreSet;
	}

	/** Every entry of the job list. */
	public void queryAll() throws SQLException
	{
		result = list().iterator();
	}

	/** The entries at the path depth level ("A" is 1, "A\B" is 2). */
	public void query(int level) throws SQLException
	{
		ArrayList found = new ArrayList();
		for (Iterator i = list().iterator(); i.hasNext(); )
		{
			BackupFile bf = (BackupFile) i.next();
			if (depth(bf.getFullPath()) == level) found.add(bf);
		}
		result = found.iterator();
	}

	/** The entries below parent, down to depth levels (-1: all). */
	public void queryChildren(BackupFile parent, int depth) throws SQLException
	{
		int top = depth(parent.getFullPath());
		// The separator is added so a sibling such as "A\BC" is not taken as a child of "A\B". For
		// example, parent "A\B" (depth 2) with depth 1 keeps "A\B\C" (3 - 2 = 1) but not
		// "A\B\C\D". Only the backslash is checked here, while depth counts both separators.
		String prefix = parent.getFullPath() + "\\";
		ArrayList found = new ArrayList();
		for (Iterator i = list().iterator(); i.hasNext(); )
		{
			BackupFile bf = (BackupFile) i.next();
			if (bf.getFullPath().startsWith(prefix) && (depth < 0 || depth(bf.getFullPath()) - top <= depth)) found.add(bf);
		}
		result = found.iterator();
	}

	public boolean hasNext()
	{
		return result != null && result.hasNext();
	}

	public BackupFile next()
	{
		return (BackupFile) result.next();
	}

	public void close()
	{
		result = null;
	}

	private Collection list() throws SQLException
	{
		// Keyed by full path, so an entry met under two selections is kept once, and the later one
		// wins.
		TreeMap entries = new TreeMap();
		String job = restoreSet.getCurrentJob();
		try
		{
			for (Iterator s = restoreSet.getSortedSelectedFiles().iterator(); s.hasNext(); )
			{
				RestoreFile sel = (RestoreFile) s.next();
				for (Iterator it = restoreSet.getConnection().getIndexDb().listAll(sel.getFullPath(), null); it.hasNext(); )
				{
					BackupFile bf = (BackupFile) it.next();
					// An entry is kept only when DownloadFileSetTree.isLive accepts it for the
					// restore set's current job.
					if (DownloadFileSetTree.isLive(bf, job)) entries.put(bf.getFullPath(), bf);
				}
			}
		}
		catch (CloudDBException e)
		{
			// Index errors surface as SQLException, the type every query method declares, with the
			// original error kept as the cause.
			throw new SQLException(e.getMessage(), e);
		}
		// Descending order puts "A\B" before "A", so a folder's entries come before the folder
		// itself.
		return entries.descendingMap().values();
	}

	private static int depth(String path)
	{
		String p = path.replaceAll("^[\\\\/]+", "");
		// Leading separators are dropped and runs of / or \ count as one separator. So "\A//B" has
		// depth 2, and "" or "\" has depth 0.
		return "".equals(p) ? 0 : p.split("[\\\\/]+").length;
	}
}
