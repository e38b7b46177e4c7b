/*
 * A LinkedTreeElement whose start key is the job that made a version and whose end key is its
 * source job. It also keeps the validator that owns it and the version's type.
 */
package com.ixdaria.afc.bfs;

import com.alrero.backup.LinkedTreeElement;
import com.alrero.backup.LongKey;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One version of a path in the chain of its deltas: it starts at the job that made it and ends at
 * the job of the full file it was made from (none for the full file itself, the root). A delta
 * whose full file is not in the chain stays unattached.
 */
public final class DeltaChain extends LinkedTreeElement
{
	private final BackupSetValidator owner;
	private final String type;

	public DeltaChain(BackupSetValidator owner, LongKey backupJob, LongKey sourceJob, LinkedTreeElement parent, Collection children,
			boolean marked, String type)
	{
		// A null child collection becomes a new empty list.
		super(backupJob, sourceJob, parent, children == null ? new ArrayList() : children, marked);
		this.owner = owner;
		this.type = type;
	}

	public LongKey getBackupJobKey()
	{
		return (LongKey) getStart();
	}

	public String getType()
	{
		return type;
	}

	/** A probe for the element this one links to (its start is set to this one's end). */
	public LinkedTreeElement getPredecessor()
	{
		return new DeltaChain(owner, null, null, null, null, false, null);
	}

	/** By the job that made the version. */
	public int compareTo(Object o)
	{
		// Anything that is not a DeltaChain sorts before this one.
		if (!(o instanceof DeltaChain)) return 1;
		// A null start sorts first as Long.MIN_VALUE. Long.compare avoids the overflow a
		// subtraction could cause; jobs 5 and 9 give a negative result.
		return Long.compare(value(getStart()), value(((DeltaChain) o).getStart()));
	}

	private static long value(Object key)
	{
		return key == null ? Long.MIN_VALUE : ((LongKey) key).getValue();
	}
}
