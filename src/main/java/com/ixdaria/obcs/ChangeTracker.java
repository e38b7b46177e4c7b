/*
 * Builds the list of tracked disks for one virtual disk path. It asks AbstractChangeBlockTracking
 * for the log file derived from the job id, the log folder, the local node and the disk path, and
 * adds the disk that the tracking object returns only when that file exists.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.microsoft.AbstractChangeBlockTracking;
import com.ixdaria.afc.microsoft.AbstractChangeBlockTracking$CBTDisk;

import java.io.File;
import java.util.ArrayList;

/**
 * The changed-block tracking of a Hyper-V backup job: for a virtual disk, the tracked disk whose
 * change log (kept in the job's log folder under the job id and this node) holds the blocks
 * written since the last backup; none when the disk has no log.
 */
public class ChangeTracker
{
	private final AbstractChangeBlockTracking tracking;
	private final String id;
	private final String logDir;

	public ChangeTracker(AbstractChangeBlockTracking tracking, String id, String logDir)
	{
		this.tracking = tracking;
		this.id = id;
		this.logDir = logDir;
	}

	public ArrayList<AbstractChangeBlockTracking$CBTDisk> getChangedDisks(String diskPath)
	{
		ArrayList<AbstractChangeBlockTracking$CBTDisk> disks = new ArrayList<AbstractChangeBlockTracking$CBTDisk>();
		File log = AbstractChangeBlockTracking.getLogFile(id, logDir, GlobalConfig.getLocalNode(), diskPath);
		// The result holds at most one element; a missing log gives an empty list, never null, so
		// callers can iterate it without a check.
		if (log.isFile())
			disks.add(tracking.getCBTDisk(GlobalConfig.getLocalNode(), diskPath, log.getPath()));
		return disks;
	}
}
