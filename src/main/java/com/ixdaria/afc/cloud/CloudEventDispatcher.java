/*
 * Sends one InterruptEvent, with this dispatcher as source and the given input, to every
 * registered listener: fireBefore calls onBefore and fireAfter calls onAfter. Both walk the
 * inherited listener list while holding listenerLock and release it in finally, so a listener that
 * throws stops the rest from being called but never leaves the lock held.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.obcs.InterruptEvent;

import java.util.Iterator;

public class CloudEventDispatcher extends GeneralEvent
{
	public void fireBefore(Object input)
	{
		InterruptEvent evtBefore = new InterruptEvent(this, input);

		listenerLock.lock();
		try
		{
			for (Iterator itrUploaders = listeners.iterator(); itrUploaders.hasNext();)
			{
				CloudEventListener uploader = (CloudEventListener)itrUploaders.next();
				uploader.onBefore(evtBefore);
			}
		}
		finally
		{
			listenerLock.unlock();
		}
	}

	public void fireAfter(Object input)
	{
		InterruptEvent evtAfter = new InterruptEvent(this, input);

		listenerLock.lock();
		try
		{
			for (Iterator itrUploaders = listeners.iterator(); itrUploaders.hasNext();)
			{
				CloudEventListener uploader = (CloudEventListener)itrUploaders.next();
				uploader.onAfter(evtAfter);
			}
		}
		finally
		{
			listenerLock.unlock();
		}
	}
}
