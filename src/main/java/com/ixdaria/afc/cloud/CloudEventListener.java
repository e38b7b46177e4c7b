/*
 * Two callbacks that CloudEventDispatcher calls, through fireBefore and fireAfter, with an
 * InterruptEvent.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.obcs.InterruptEvent;

public interface CloudEventListener extends com.ixdaria.afc.event.GeneralEventListener
{
	void onBefore(InterruptEvent evt);
	void onAfter(InterruptEvent evt);
}
