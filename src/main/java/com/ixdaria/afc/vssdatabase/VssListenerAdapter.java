/*
 * Supplies empty bodies for every VssListener handler, so a subclass overrides only the events it
 * cares about and ignores the rest.
 */
package com.ixdaria.afc.vssdatabase;

import com.ixdaria.obcs.InterruptEvent;

/** A VssListener whose handlers do nothing; a subclass overrides the ones it needs. */
public abstract class VssListenerAdapter implements VssListener
{
	/**
	 * The class is abstract although it declares no abstract method, so it is never instantiated
	 * directly. A listener is a subclass, possibly anonymous, and any handler it does not override
	 * drops the event.
	 */
	public void onInfo(InterruptEvent e)
	{
	}

	public void onWarning(InterruptEvent e)
	{
	}

	public void onError(InterruptEvent e)
	{
	}

	public void onStartRestoreDatabase(InterruptEvent e)
	{
	}

	public void onEndRestoreDatabase(InterruptEvent e)
	{
	}

	public void onDismountDatabase(InterruptEvent e)
	{
	}

	public void onMountDatabase(InterruptEvent e)
	{
	}

	public void onRestoreToDatabase(InterruptEvent e)
	{
	}

	public void onSuspendDatabase(InterruptEvent e)
	{
	}

	public void onResumeDatabase(InterruptEvent e)
	{
	}

	public void onUpdateDatabase(InterruptEvent e)
	{
	}

	public void onStartRestoreStorageGroup(InterruptEvent e)
	{
	}

	public void onEndRestoreStorageGroup(InterruptEvent e)
	{
	}

	public void onRestoreFileToStorageGroup(InterruptEvent e)
	{
	}
}
