/*
 * Gives CloudEventListener empty onBefore and onAfter bodies, so subclasses override only the hook
 * they need.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.obcs.InterruptEvent;

public abstract class CloudEventAdapter extends com.ixdaria.afc.event.GeneralEventAdapter implements CloudEventListener
{
	@Override
	public void onBefore(InterruptEvent evt) {}

	@Override
	public void onAfter(InterruptEvent evt) {}
}
