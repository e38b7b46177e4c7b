/*
 * Adapts task listener callbacks to the log events of a RemoteBDB$Cloud. Info goes to hidden info,
 * and warnings and errors go to their own levels.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.delta.TaskListenerAdapter;
import com.ixdaria.obcs.InterruptEvent;

/**
 * Writes what the merge of an index file's deltas tells into the log of the index's job: its
 * steps to the hidden log, warnings and errors as such.
 */
public class DeltaListener extends TaskListenerAdapter
{
	/**
	 * The cloud's event field is read on every callback, so it must be set before the merge starts
	 * reporting.
	 */
	private final RemoteBDB$Cloud cloud;

	public DeltaListener(RemoteBDB$Cloud cloud)
	{
		this.cloud = cloud;
	}

	@Override
	public void doInfo(InterruptEvent evt)
	{
		cloud.event.fireLogHideInfoEvent(evt.getMessage());
	}

	@Override
	public void doWarn(InterruptEvent evt)
	{
		cloud.event.fireLogWarnEvent(evt.getMessage());
	}

	@Override
	public void doError(InterruptEvent evt)
	{
		cloud.event.fireLogErrorEvent(evt.getMessage());
	}
}
