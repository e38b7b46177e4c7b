package com.ixdaria.afc.microsoft.ifdv3.msvm;

import com.ixdaria.afc.delta.TaskListenerAdapter;
import com.ixdaria.obcs.InterruptEvent;

/**
 * Each callback only prints the event. The methods are synchronized, so callbacks from several
 * threads run one at a time.
 */
class DeltaFileGenerator$1DeltaEventListener extends TaskListenerAdapter
{
	@Override
	public synchronized void doInfo(InterruptEvent evt)
	{
		System.out.println(evt.toString());
	}

	@Override
	public synchronized void doWarn(InterruptEvent evt)
	{
		System.out.println(evt.toString());
	}

	@Override
	public synchronized void doError(InterruptEvent evt)
	{
		System.out.println(evt.toString());
	}

	@Override
	public synchronized void doGeneratingDeltaStatus(InterruptEvent evt)
	{
		System.out.println(evt.toString());
	}

}
