/*
 * Queues the files a walk records, for the uploaders that take them while the walk goes on. Every
 * method locks on this object: put wakes waiting takers, and close wakes them so they find the
 * end. A run must call prepare before its first add or update and close when the walk ends, or
 * next waits forever; prepare fails while the previous run was never closed.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The file database of a hot upload: the files a walk records (new or changed), each with where it
 * stands in the walk (its index path), handed out in the order they were recorded while the walk
 * is still adding. An entry may be taken back as long as it has not been handed out.
 */
public class BackupFileDB
{
	/**
	 * Kept in the order the files were recorded; next takes from the head.
	 */
	private final LinkedList<BackupFileLocal> entries = new LinkedList<BackupFileLocal>();
	/**
	 * True between prepare and close; put requires it, and next waits only while it holds.
	 */
	private boolean open = false;
	/** Of a backup against a set's index (the remote-index backup): the set, its index and where a temporary copy of it goes. */
	protected final com.ixdaria.obc.core.ProjectInfo projectInfo;
	protected final com.ixdaria.obx.cxp.cloud.BackupSet backupSet;
	protected final RemoteBDB bdb;
	protected final com.ixdaria.afc.event.BackupSetEvent listener;
	protected final boolean remoteIndex;
	protected final com.ixdaria.afc.bfs.BackupFileFilter filter;
	protected final String bdbTempPath;

	/** The file database of a walk with no index behind it. */
	public BackupFileDB()
	{
		// Passes no set, index, listener, filter or temp path, and leaves remoteIndex off.
		this(null, null, null, null, false, null, null);
	}

	public BackupFileDB(com.ixdaria.obc.core.ProjectInfo projectInfo, com.ixdaria.obx.cxp.cloud.BackupSet backupSet, RemoteBDB bdb,
			com.ixdaria.afc.event.BackupSetEvent listener, boolean remoteIndex, com.ixdaria.afc.bfs.BackupFileFilter filter, String bdbTempPath)
	{
		this.projectInfo = projectInfo;
		this.backupSet = backupSet;
		this.bdb = bdb;
		this.listener = listener;
		this.remoteIndex = remoteIndex;
		this.filter = filter;
		this.bdbTempPath = bdbTempPath;
	}

	/** Opens the database for a run: nothing of an earlier run is left in it. */
	public synchronized void prepare() throws BackupFileDBException
	{
		if (open)
			throw new BackupFileDBException("The file database is in use by another run");
		entries.clear();
		open = true;
	}

	/** Records a new file at the index path (copied: the walk changes its list in place). */
	public void add(BackupFileLocal file, ArrayList<Integer> indexPath)
	{
		// Takes the lock through put, which also checks that the database is open.
		put(file, indexPath);
	}

	/** Records a changed file at the index path; its last version lastFile is superseded. */
	public synchronized void update(BackupFileLocal file, ArrayList<Integer> indexPath, BackupFileLocal lastFile)
	{
		// The old version is removed by equality; if lastFile was already handed out, nothing is
		// removed and the new version is queued as well.
		entries.remove(lastFile);
		put(file, indexPath);
	}

	/** Takes back an entry recorded at the index path, if it has not been handed out yet. */
	public synchronized void removeEntry(BackupFileLocal file, ArrayList<Integer> indexPath)
	{
		// Does nothing when next has already taken the entry.
		entries.remove(file);
	}

	private synchronized void put(BackupFileLocal file, ArrayList<Integer> indexPath)
	{
		if (!open)
			throw new IllegalStateException("The file database is not prepared");
		// The file stores a copy, so later changes to the walk's list do not reach it.
		file.setDirIdx(new ArrayList<Integer>(indexPath));
		entries.add(file);
		// Wakes every next that is waiting for an entry.
		notifyAll();
	}

	/** The walk is over: once the recorded files are handed out, next gives null. */
	public synchronized void close()
	{
		open = false;
		// Wakes waiting takers so they see the end and return null.
		notifyAll();
	}

	/** The next recorded file, waiting for the walk while it goes on; null when it is over and all are out. */
	public synchronized BackupFileLocal next() throws InterruptedException
	{
		// The loop makes a wakeup with nothing queued wait again; entries still queued at close
		// come out before the null.
		while (entries.isEmpty() && open)
			wait();
		return entries.isEmpty() ? null : entries.removeFirst();
	}
}
