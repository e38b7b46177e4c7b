/*
 * Every method locks the list, so a job thread adding and a poller reading never see it
 * half-changed; getAll hands out a snapshot that later adds leave alone.
 */
package com.ixdaria.wui;

import java.util.ArrayList;
import java.util.List;

/**
 * The events a web-UI job has gathered, added by its listeners while the job thread runs and read
 * by the page that polls the job.
 */
public class EventList<E>
{
	private final List<E> events = new ArrayList<E>();

	public synchronized void add(E event)
	{
		events.add(event);
	}

	/** A copy of the events so far, oldest first. */
	public synchronized List<E> getAll()
	{
		return new ArrayList<E>(events);
	}

	public synchronized void clear()
	{
		events.clear();
	}
}
