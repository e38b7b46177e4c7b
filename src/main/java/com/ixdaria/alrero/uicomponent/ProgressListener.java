/*
 * savedCursor doubles as the busy flag. onStart saves the owner's cursor and shows the wait
 * cursor, and onFinish puts the saved cursor back. Every other method is an alias of one of these
 * two, and the context is only stored and returned.
 */
package com.ixdaria.alrero.uicomponent;

import java.awt.Component;
import java.awt.Cursor;

/**
 * Follows a piece of work the screens wait for: while it runs the owner component shows the wait
 * cursor; the context is the object whose work is followed.
 */
public class ProgressListener
{
	private final Component owner;
	private Object context;
	private Cursor savedCursor;

	public ProgressListener(Component owner)
	{
		this.owner = owner;
	}

	public void setContext(Object context)
	{
		this.context = context;
	}

	public Object getContext()
	{
		return context;
	}

	/**
	 * Synchronized with onFinish, so saving and restoring savedCursor cannot interleave between
	 * threads.
	 */
	public synchronized void onStart()
	{
		// A second start while busy is ignored and keeps the original cursor. For example, start,
		// start, then finish leaves the owner with its normal cursor after that single finish.
		if (owner != null && savedCursor == null)
		{
			savedCursor = owner.getCursor();
			owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	public synchronized void onFinish()
	{
		// A finish with no start before it, or a second finish, does nothing.
		if (owner != null && savedCursor != null)
		{
			owner.setCursor(savedCursor);
			savedCursor = null;
		}
	}

	/** The owner is busy (as onStart). */
	public void lock()
	{
		onStart();
	}

	/** The owner is free again (as onFinish). */
	public void unlock()
	{
		onFinish();
	}

	/** The owner shows that it is busy (as onStart). */
	public void show()
	{
		onStart();
	}

	/** The owner no longer shows that it is busy (as onFinish). */
	public void hide()
	{
		onFinish();
	}

	/** The owner is busy with the given work (as onStart; the owner's wait cursor shows it). */
	public void showProgress(String message)
	{
		onStart();
	}

	public void start(String message)
	{
		showProgress(message);
	}

	/** The owner is busy (as onStart). */
	public void showBusy()
	{
		onStart();
	}

	/** The owner is no longer busy (as onFinish). */
	public void hideProgress()
	{
		onFinish();
	}

	public void stop()
	{
		hideProgress();
	}
}
