/*
 * Holds the current file name, an abort flag and a list of listeners. fireEvent sends each
 * listener an EventMessage carrying the exception, and abort sets the flag before firing an
 * InterruptedIOException. The name and the flag are volatile, so other threads see changes to
 * them.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.EventMessage;

import java.io.InterruptedIOException;
import java.util.ArrayList;

/**
 * The source of the events of delta work (generating or merging deltas): the file it works on, and
 * its listeners, which are told when the work fails or is aborted.
 */
public final class DeltaSource
{
	/**
	 * Guarded by its own monitor; every access below locks it.
	 */
	private final ArrayList listeners = new ArrayList();
	private volatile String fileName = "";
	private volatile boolean aborted = false;

	public final void addListener(DeltaEventListener listener)
	{
		if (listener == null) return;
		synchronized (listeners)
		{
			// A listener already present is not added twice, so it receives each event only once.
			if (!listeners.contains(listener)) listeners.add(listener);
		}
	}

	public final void removeListener(DeltaEventListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public final void setFileName(String fileName)
	{
		// Null becomes empty, so abort can test the length without a null check.
		this.fileName = fileName == null ? "" : fileName;
	}

	public final String getFileName()
	{
		return fileName;
	}

	public final boolean isAborted()
	{
		return aborted;
	}

	/**
	 * Tells every listener that the work failed with the exception.
	 */
	public final void fireEvent(Exception e)
	{
		DeltaEventListener[] l;
		synchronized (listeners)
		{
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners while it is being notified.
			l = (DeltaEventListener[]) listeners.toArray(new DeltaEventListener[listeners.size()]);
		}
		EventMessage m = new EventMessage(this, e);
		for (int i = 0; i < l.length; i++)
		{
			l[i].handleEvent(m);
		}
	}

	/**
	 * Stops the work on the current file: the listeners get an InterruptedIOException.
	 */
	public final void abort(String reason)
	{
		// The flag is set before the listeners are told, so they already see isAborted as true.
		aborted = true;
		// For the file "a.dat" and the reason "disk full" the message is "Aborted a.dat: disk
		// full"; with no file name it is just "Aborted disk full".
		String msg = fileName.length() == 0 ? reason : fileName + (reason == null || reason.length() == 0 ? "" : ": " + reason);
		fireEvent(new InterruptedIOException("Aborted " + msg));
	}
}
