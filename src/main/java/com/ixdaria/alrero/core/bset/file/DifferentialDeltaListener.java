/*
 * Turns CBT delta-status events into localized progress log lines and a percent event for a
 * DifferentialBackupFile, and feeds only the growth of the estimated delta size into the owner's
 * size counter.
 */
package com.ixdaria.alrero.core.bset.file;

import com.ixdaria.afc.delta.TaskListenerAdapter;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obcs.InterruptEvent;

class DifferentialDeltaListener extends TaskListenerAdapter
{
	final DifferentialBackupFile owner;
	
	DifferentialDeltaListener(DifferentialBackupFile owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public synchronized void doGeneratingCBTDeltaStatus(InterruptEvent evt)
	{
		Object[] info = (Object[]) evt.getData();
		String str = info[1].toString();

		String s = ObcRes.RES.getMessage("DB_GENERATE_FILE_PERCENT", owner.profile.getLocale(), new Object[]{owner.backupMode, info[0]}) + " (" + str + ")" ;

		s = owner.formatLogMessage(s);
		owner.eventHandler.fireLogInfoEvent(s);

		int percentage = ((Integer) info[0]).intValue();
		owner.deltaEvent.percent = percentage;
		owner.eventHandler.fireLogDeltaEvent(owner.deltaEvent);

		// Only the increment is added: with estimatedDeltaSize 1000, 40% and 250 already reported,
		// 400 becomes the reported size and 150 goes to sizeCounter.
		long lNewIncDelta = ((owner.estimatedDeltaSize * percentage) / 100);
		long lDeltaSizeDiff = lNewIncDelta - owner.reportedDeltaSize;
		owner.sizeCounter.add(lDeltaSizeDiff);
		owner.reportedDeltaSize = lNewIncDelta;
	}
}
