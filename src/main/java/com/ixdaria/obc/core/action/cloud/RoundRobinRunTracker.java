package com.ixdaria.obc.core.action.cloud;

import java.util.ArrayList;

/**
 * Round-robin variant of RunStateTracker: the run counter starts over once it reaches the
 * number of names in the rotation.
 *
 * @see RunStateTracker
 */
final class RoundRobinRunTracker extends RunStateTracker
{
	private ArrayList	rotationNames	= new ArrayList();

	private RoundRobinRunTracker(ArrayList nameList, ArrayList rotationList)
	{
		super(nameList, (byte) 0);
		if (rotationList != null)
		{
			this.rotationNames.addAll(rotationList);
		}
	}

	protected final synchronized boolean beginRun(String name, String identifier)
	{
		// The counter is reset before delegating, so the next call is a real start again. Example:
		// with two names in rotation, calls 1, 3 and 5 are real starts.
		if (this.runCount >= this.rotationNames.size())
		{
			this.runCount = 0;
		}
		return super.beginRun(name, identifier);
	}

	protected final synchronized void unregister(String name, String identifier)
	{
		// The name also leaves the rotation, which lowers the count at which the counter resets.
		super.unregister(name, identifier);
		RunStateTracker.removeFromList(this.rotationNames, name, identifier);
	}

	RoundRobinRunTracker(ArrayList nameList, ArrayList rotationList, byte ignored)
	{
		this(nameList, rotationList);
	}
}
