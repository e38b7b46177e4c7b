/*
 * Keeps a job's log messages in memory with their level and reads ranges of them back. Store
 * receives info, warn, error and hidden-info messages and tags each with its level. readEntries
 * copies a slice and leaves hidden messages out unless asked for. Every Store method locks the
 * store, so logging and reading may run on different threads.
 */
package com.alrero.backup;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/** One message of a job's log, as its log store keeps it ("hide" for the hidden ones). */
final class SpoolLogEntry
{
	final String level;
	final String message;

	SpoolLogEntry(String level, String message)
	{
		this.level = level;
		this.message = message;
	}

	/** The messages a job logs (a listener of its event), in their order. */
	static final class Store implements EventListener
	{
		private final List<SpoolLogEntry> entries = new ArrayList<SpoolLogEntry>();

		/**
		 * String.valueOf turns a null message into "null".
		 */
		public synchronized void onLogInfo(Object m) { entries.add(new SpoolLogEntry("info", String.valueOf(m))); }
		public synchronized void onLogWarn(Object m) { entries.add(new SpoolLogEntry("warn", String.valueOf(m))); }
		public synchronized void onLogError(Object m) { entries.add(new SpoolLogEntry("error", String.valueOf(m))); }
		public synchronized void onLogHideInfo(Object m) { entries.add(new SpoolLogEntry("hide", String.valueOf(m))); }

		/** Adds the entries from index from up to (not including) to; the hidden ones only when level is "hide". */
		synchronized void readEntries(List<SpoolLogEntry> out, int from, int to, String level)
		{
			// Indexes count hidden entries too, so a reader pages by position in the full log.
			// With five entries, from -2 and to 3 read entries 0, 1 and 2.
			for (int i = Math.max(0, from); i < entries.size() && i < to; i++)
			{
				SpoolLogEntry e = entries.get(i);
				// Any level other than "hide", including null, leaves hidden entries out.
				if (!"hide".equals(e.level) || "hide".equals(level))
				{
					out.add(e);
				}
			}
		}
	}
}
