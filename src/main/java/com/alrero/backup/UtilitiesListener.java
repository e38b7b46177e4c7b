/*
 * Marks the owning SpaceFreeUpManager as having a warning or error before passing each such event
 * on to the base listener, so the manager's job-end report reflects it.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.Event;

public final class UtilitiesListener extends EventListener2
{
	private final SpaceFreeUpManager manager;

	public UtilitiesListener(SpaceFreeUpManager manager, JobManager jobMgr, EventGroup eg, String name)
	{
		super(jobMgr, eg, name);

		this.manager = manager;
	}

	@Override
	public final void onWarning(Event e)
	{
		SpaceFreeUpManager.setWarning(this.manager, true);

		super.onWarning(e);
	}

	@Override
	public final void onError(Event e)
	{
		SpaceFreeUpManager.setError(this.manager, true);

		super.onError(e);
	}
}
