/*
 * Converts CBT delta-status events for a HyperVBackupFile into a localized percent log line and
 * delta event, and adds only the newly estimated delta bytes to the owner's size counter.
 */
package com.ixdaria.alrero.core.bset.file;

import com.ixdaria.afc.delta.TaskListenerAdapter;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obcs.InterruptEvent;

class HyperVDeltaListener extends TaskListenerAdapter
{
	final HyperVBackupFile owner;
	
	HyperVDeltaListener(HyperVBackupFile owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public synchronized void doGeneratingCBTDeltaStatus(InterruptEvent evt)
	{
		// info[0] must be an Integer percentage and info[1] may be any object; its text is
		// appended in parentheses.
		Object[] info = (Object[]) evt.getData();
		String str = info[1].toString();

		String s = ObcRes.RES.getMessage("CBT_GENERATE_DELTA_PERCENT", owner.profile.getLocale(), new Object[]{info[0]})+ " (" + str + ")" ;

		s = owner.formatLogMessage(s);
		owner.eventHandler.fireLogInfoEvent(s);

		int percentage = ((Integer) info[0]).intValue();
		owner.deltaEvent.percent = percentage;
		owner.eventHandler.fireLogDeltaEvent(owner.deltaEvent);

		// Multiplying before dividing keeps precision: 1000 bytes at 33% gives 330, not 0.
		long lNewIncDelta = ((owner.estimatedDeltaSize * percentage) / 100);
		long lDeltaSizeDiff = lNewIncDelta - owner.reportedDeltaSize;
		owner.sizeCounter.add(lDeltaSizeDiff);
		owner.reportedDeltaSize = lNewIncDelta;
	}
}
