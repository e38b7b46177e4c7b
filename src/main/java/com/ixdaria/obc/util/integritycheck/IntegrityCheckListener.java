/*
 * Relays warning and error events to the owning IntegrityCheck2, setting its flags so the
 * end-of-job message picks the error, warning or OK wording and level, then passes each event on
 * to the base listener.
 */
package com.ixdaria.obc.util.integritycheck;

import com.ixdaria.afc.event.Event;
import com.alrero.backup.EventGroup;
import com.alrero.backup.EventListener2;
import com.alrero.backup.JobManager;

public final class IntegrityCheckListener extends EventListener2
{
	// parent reference.
	private final IntegrityCheck2 integrityCheck;
	
	public IntegrityCheckListener(IntegrityCheck2 integrityCheck,
								JobManager jobManager, 
								EventGroup group, 
								String initialMessage)
	{
		super(jobManager, group, initialMessage);
		
		this.integrityCheck = integrityCheck;
	}
	
	/**
	 * Record warning event.
	 * 
	 * @see #integrityCheck
	 */
	@Override
	public final void onWarning(Event event)
	{
		// The flag is set before delegating, so it is recorded even if the base handler throws.
		IntegrityCheck2.markWarning(this.integrityCheck, true);
		super.onWarning(event);
	}
	
	/**
	 * Record error event.
	 * 
	 * @see #integrityCheck
	 */
	@Override
	public final void onError(Event event)
	{
		IntegrityCheck2.markError(this.integrityCheck, true);
		super.onError(event);
	}
}
