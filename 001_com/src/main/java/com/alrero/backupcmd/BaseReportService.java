package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * A report service known to the log manager; a completed run ends the service's task.
 */
public abstract class BaseReportService extends ManagedJob
{
	protected static final ObcRes messages = ProjectInfo.getResources();

	protected abstract void finish();

	protected void notifyCompleted()
	{
		finish();
	}
}
