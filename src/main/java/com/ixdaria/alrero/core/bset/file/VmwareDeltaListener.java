/*
 * Reports CBT delta generation progress for a VmwareBackupFile as a localized log line and delta
 * event, and moves the owner's size counter by the change in estimated delta size.
 */
package com.ixdaria.alrero.core.bset.file;

import com.ixdaria.afc.delta.TaskListenerAdapter;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obcs.InterruptEvent;

class VmwareDeltaListener extends TaskListenerAdapter
{
	final VmwareBackupFile owner;
	
	VmwareDeltaListener(VmwareBackupFile owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public synchronized void doGeneratingCBTDeltaStatus(InterruptEvent evt)
	{
		Object[] info = (Object[]) evt.getData();
		String str = info[1].toString();

		String s = ObcRes.RES.getMessage("CBT_GENERATE_DELTA_PERCENT", owner.profile.getLocale(), new Object[]{info[0]}) + " (" + str + ")" ;

		s = owner.formatLogMessage(s);
		owner.eventHandler.fireLogInfoEvent(s);

		int percentage = ((Integer) info[0]).intValue();
		owner.deltaEvent.percent = percentage;
		owner.eventHandler.fireLogDeltaEvent(owner.deltaEvent);

		long lNewIncDelta = ((owner.estimatedDeltaSize * percentage) / 100);
		long lDeltaSizeDiff = lNewIncDelta - owner.reportedDeltaSize;
		owner.sizeCounter.add(lDeltaSizeDiff);
		owner.reportedDeltaSize = lNewIncDelta;
	}
}
