/*
 * Coordinates a group of named tasks that may run in parallel. beginRun returns true only on the
 * call that finds runCount at zero, and finishRun returns true once the number of distinct
 * finished names equals the number of registered names. The state is guarded by the tracker's
 * lock, and static package methods expose the private members to the subclass and to other classes
 * in the package.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.obc.core.DebugLog;

import java.util.ArrayList;

/**
 * Tracks tasks that may run in parallel.
 * <p>
 * The first task to begin a run marks the real start; the run is over once every registered
 * name has reported that it finished.
 */
class RunStateTracker
{
	private ArrayList	registeredNames = new ArrayList();
	protected int		runCount		= 0;
	private ArrayList	finishedNames	= new ArrayList();

	private Object[]	savedState		= null;

	private RunStateTracker(ArrayList al)
	{
		if (al != null)
		{
			this.registeredNames.addAll(al);
		}
	}

	private static void removeIfPresent(ArrayList al, String name)
	{
		if (al.contains(name))
		{
			al.remove(name);
		}
	}

	protected synchronized boolean beginRun(String name, String identifier)
	{
		boolean realStart;
		// Post-increment: three calls in a row return true, false, false. This class never lowers
		// runCount; only a subclass can reset it.
		realStart = ((this.runCount++) == 0);
		if (realStart)
		{
			if (DebugLog.debugEnabled)
			{
				System.out.println(this.getClass().getName() + " ["+identifier+"] RunStart : " + name);
			}
		}
		return realStart;
	}

	private synchronized boolean finishRun(String name, String identifier)
	{
		// Repeated reports are counted once. With A and B registered, finishRun(A), finishRun(A)
		// and then finishRun(B) return false, false, true.
		if (!this.finishedNames.contains(name))
		{
			this.finishedNames.add(name);
		}
		boolean realStop;
		realStop = (this.finishedNames.size() == this.registeredNames.size());
		if (realStop)
		{
			if (DebugLog.debugEnabled)
			{
				System.out.println(this.getClass().getName() + " ["+identifier+"] RunStop : " + name);
			}
		}
		return realStop;
	}

	protected synchronized void unregister(String name, String identifier)
	{
		// Names are removed from both lists. If A and B are registered and only A has finished,
		// unregistering B makes the next finishRun return true.
		removeIfPresent(this.finishedNames, name);
		removeIfPresent(this.registeredNames, name);
	}

	private synchronized Object[] getState()
	{
		return this.savedState;
	}

	private synchronized void setState(Object[] savedState)
	{
		// The array is stored and later returned as the same reference.
		this.savedState = savedState;
	}

	// Package-level entry points to the private members above.
	RunStateTracker(ArrayList al, byte ignored)
	{
		this(al);
	}

	static boolean finishRunOf(RunStateTracker tracker, String name, String identifier)
	{
		return tracker.finishRun(name, identifier);
	}

	static Object[] stateOf(RunStateTracker tracker)
	{
		return tracker.getState();
	}

	static void storeState(RunStateTracker tracker, Object[] savedState)
	{
		tracker.setState(savedState);
	}

	static void removeFromList(ArrayList al, String name, String identifier)
	{
		removeIfPresent(al, name);
	}
}
