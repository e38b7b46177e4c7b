/*
 * For each step name, keeps the set of destinations that have reached that step. first answers
 * true to the destination that finds the step's set empty; last answers true once the set holds
 * every destination the job was built with. The pending and running sets start full and are
 * emptied one destination at a time, and shared cleanup waits for pending to empty. Most other
 * fields are plain holders; setBackupTypeInfo also remembers the first two distinct types, and
 * onBackupFile appends each handled path under this object's lock.
 */
package com.alrero.backup;

import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.License;
import com.ixdaria.obc.core.bset.file.FileBackupCallback;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state one backup job shares between its destination commands (one BackupFileCmd a
 * destination). Each command asks under this object's monitor whether it runs a shared step: the
 * first destination to ask runs the opening steps (start, init, the backup event), the last one
 * the closing steps (end, uninit, end of backup). It also holds the job's licence, backup type,
 * retry states and the spool position that the commands hand on.
 */
public class BackupJobConfig implements FileBackupCallback
{
	private final Set<String> destinations;
	private final boolean manual;
	private final JobState jobState;
	private final Map<String, Set<String>> steps = new HashMap<String, Set<String>>();
	private final Set<String> running = new HashSet<String>();
	private final Set<String> pending = new HashSet<String>();
	private final Set<String> retry = new HashSet<String>();
	private final Set<String> flags = new HashSet<String>();
	private final List<String> backedUp = new ArrayList<String>();

	private License license;
	private int slotState;
	private long position;
	private BackupTypeInfo currentType;
	private BackupTypeInfo primaryState;
	private BackupTypeInfo secondaryState;
	private Object sharedData;
	private final ArrayList<BackupSetRef> refs = new ArrayList<BackupSetRef>();

	public BackupJobConfig(List<String> destinationIds, boolean manual, JobState jobState)
	{
		// The LinkedHashSet drops duplicate ids and keeps their order, so last needs each distinct
		// id to arrive only once.
		this.destinations = new LinkedHashSet<String>(destinationIds);
		this.manual = manual;
		this.jobState = jobState;
		pending.addAll(destinations);
		running.addAll(destinations);
	}

	/** The job of the given destinations, which its destination commands share. */
	public BackupJobConfig(List<AbstractDestination> destinations, JobState jobState, boolean manual)
	{
		this(ids(destinations), manual, jobState);
		for (AbstractDestination d : destinations)
		{
			refs.add(new BackupSetRef(d));
		}
	}

	private static List<String> ids(List<AbstractDestination> destinations)
	{
		List<String> ids = new ArrayList<String>();
		for (AbstractDestination d : destinations)
		{
			ids.add(d.getId());
		}
		return ids;
	}

	/** The first destination to reach this step runs it. */
	private boolean first(String step, String destId)
	{
		// The steps map is not synchronized here; callers hold this object's monitor, so exactly
		// one destination sees an empty set.
		Set<String> done = steps.computeIfAbsent(step, k -> new HashSet<String>());
		// Example: A calls canStart, then B does; A sees an empty set and gets true, and B gets
		// false. A repeated call for A also gets false, since A is now in the set.
		boolean isFirst = done.isEmpty();
		done.add(destId);
		return isFirst;
	}

	/** The last of the job's destinations to reach this step runs it. */
	private boolean last(String step, String destId)
	{
		Set<String> done = steps.computeIfAbsent(step, k -> new HashSet<String>());
		done.add(destId);
		// Example: with destinations A and B, canEnd(A) is false and canEnd(B) is true. A later
		// canEnd(A) is also true, because the set still holds both.
		return done.containsAll(destinations);
	}

	public final boolean canStart(String destId) { return first("start", destId); }
	public final boolean canInit(String destId) { return first("init", destId); }
	public final boolean canFinishBackupEvent(String destId) { return first("event", destId); }
	public final boolean enterDestination(String destId) { return first("enter", destId); }
	public final boolean canEnd(String destId) { return last("end", destId); }
	public final boolean canUninit(String destId) { return last("uninit", destId); }
	public final boolean canEndBackup(String destId) { return last("endBackup", destId); }
	public final boolean leaveDestination(String destId) { return last("leave", destId); }

	/** A destination whose last run failed and that is to be tried again. */
	public final boolean canRetry(String destId) { return retry.contains(destId); }

	public final void addRetry(String destId) { retry.add(destId); }

	public final boolean canFinishRetry(String destId)
	{
		// Example: with retries for A and B, canFinishRetry(A) is false and canFinishRetry(B) is
		// true. A destination that is not in retry still gets true once the set is empty.
		retry.remove(destId);
		return retry.isEmpty();
	}

	public final void clearRetry() { retry.clear(); }

	public final void finishRetryState()
	{
		primaryState = null;
		secondaryState = null;
	}

	/** Gives up the job's current backup type: nothing is resumed any more. */
	public final void release() { currentType = null; }

	/** The shared cleanup runs once no destination of the job is pending. */
	public final boolean shouldCleanup() { return pending.isEmpty(); }

	public final void clearRunning(String destId) { running.remove(destId); }
	public final void clearPending(String destId) { pending.remove(destId); }
	public final void clearFlags(String destId) { flags.remove(destId); }

	public final void resetDestination(String destId)
	{
		// Removing the id from every step lets the destination take part again. If it was the only
		// id in a step's set, its next first call for that step is true again.
		for (Set<String> done : steps.values())
		{
			done.remove(destId);
		}
		retry.remove(destId);
	}

	public final License getLicense() { return license; }
	public final void setLicense(License license) { this.license = license; }

	public final int getSlotState() { return slotState; }
	public final void setSlotState(int slotState) { this.slotState = slotState; }
	public final long getPosition() { return position; }
	public final void setPosition(long position) { this.position = position; }

	public final BackupTypeInfo getCurrentTypeInfo() { return currentType; }
	public final void clearCurrentType() { currentType = null; }
	public final BackupTypeInfo getPrimaryState() { return primaryState; }
	public final BackupTypeInfo getSecondaryState() { return secondaryState; }

	/** The type the job now runs; the first two set are kept as its primary and secondary state. */
	public final void setBackupTypeInfo(BackupTypeInfo info)
	{
		currentType = info;
		// A null clears currentType but leaves the primary and secondary states in place.
		if (info == null) return;
		// Example: setting X, then X again, then Y gives primary X and secondary Y; a later Z
		// changes only currentType. The test is by identity, so an equal but distinct object
		// counts as a new type.
		if (primaryState == null) primaryState = info;
		else if (secondaryState == null && primaryState != info) secondaryState = info;
	}

	/** The job's destinations, when the job was given them. */
	public final ArrayList<BackupSetRef> getBackupSetRefs() { return refs; }

	public final Object getSharedData() { return sharedData; }
	public final void setSharedData(Object data) { sharedData = data; }

	public final JobState getJobState() { return jobState; }
	public final boolean isManual() { return manual; }

	/** The files the job's handlers chose to back up, in order. */
	public final synchronized List<String> getBackedUpFiles() { return new ArrayList<String>(backedUp); }

	public synchronized void onBackupFile(String path, String backupType) { backedUp.add(path); }
}
