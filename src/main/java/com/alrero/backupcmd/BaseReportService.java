/*
 * Report job whose notifyCompleted hands control to the subclass's finish; messages refers to the
 * shared ObcRes instance.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;

/**
 * A report service known to the log manager; a completed run ends the service's task.
 */
public abstract class BaseReportService extends ManagedJob
{
	protected static final ObcRes messages = ObcRes.INSTANCE;

	protected abstract void finish();

	protected void notifyCompleted()
	{
		finish();
	}
}
