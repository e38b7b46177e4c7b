/*
 * Gates the inherited SystemLogger writers behind the profile's log settings and remembers the
 * time each job type last completed. isLogged is the one gate. logInfo, logWarn and logError ask
 * it before writing, and notifyJobCompleted records a time and then logs through logInfo. The
 * settings can be swapped at any time with apply. The job list and the completion map each lock on
 * themselves.
 */
package com.alrero.backupcmd;

import com.ixdaria.alrero.SystemLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity log of a user home (&lt;home&gt;/log/system.log, the same file as the system
 * logger): entries are written only while logging is on and their level and menu category are
 * turned on in the profile's log settings (a category the settings do not list is logged). It
 * also keeps the jobs registered with it and when each kind of job last completed.
 */
public final class LogManager extends SystemLogger
{
	private final File homeDir;
	/**
	 * volatile, so settings passed to apply on one thread are seen by loggers on others.
	 */
	private volatile RoutineJobParams params;
	private final ArrayList jobs = new ArrayList();
	private final HashMap completed = new HashMap();

	public LogManager(File homeDir, RoutineJobParams params)
	{
		super(new File(new File(homeDir, "log"), "system.log"));
		this.homeDir = homeDir;
		this.params = params;
	}

	public final File getHomeDir()
	{
		return homeDir;
	}

	/**
	 * Takes new log settings (the profile was reloaded).
	 */
	public final void apply(RoutineJobParams params)
	{
		this.params = params;
	}

	private static Boolean lookup(ArrayList list, String name)
	{
		// Case-insensitive, and the first matching entry wins. It returns null when the list is
		// null or has no entry of that name, and isLogged reads null as "logged".
		for (int i = 0; list != null && i < list.size(); i++)
		{
			LogCategory c = (LogCategory) list.get(i);
			if (c.getName().equalsIgnoreCase(name)) return Boolean.valueOf(c.isEnabled());
		}
		return null;
	}

	/**
	 * Whether an entry of the level and category is written.
	 */
	public final boolean isLogged(String level, String category)
	{
		// Read once, so both lookups use the same settings even if apply runs meanwhile.
		RoutineJobParams p = params;
		// With no settings, everything is logged.
		if (p == null) return true;
		if (!p.isEnabled()) return false;
		Boolean l = lookup(p.getLogLevels(), level);
		if (l != null && !l.booleanValue()) return false;
		// Example: levels [INFO=false] and no category entries make logInfo write nothing while
		// logError still writes.
		Boolean c = lookup(p.getMenuCategories(), category);
		return c == null || c.booleanValue();
	}

	public final void logInfo(String source, String category, String message)
	{
		if (isLogged("INFO", category)) info(source, category, message);
	}

	public final void logWarn(String source, String category, String message)
	{
		if (isLogged("WARN", category)) warn(source, category, message);
	}

	public final void logWarning(String source, String category, String message)
	{
		logWarn(source, category, message);
	}

	public final void logError(String source, String category, String message)
	{
		if (isLogged("ERROR", category)) error(source, category, message);
	}

	/**
	 * Keeps the job for as long as the manager lives.
	 */
	public final void register(ManagedJob job)
	{
		synchronized (jobs)
		{
			// Duplicates are detected with equals. No method removes a job, so the list only
			// grows.
			if (!jobs.contains(job)) jobs.add(job);
		}
	}


	/**
	 * Records that a job of the kind finished now.
	 */
	public final void notifyJobCompleted(String type)
	{
		synchronized (completed)
		{
			// Keeps only the latest time per type, in milliseconds since the epoch.
			completed.put(type, Long.valueOf(System.currentTimeMillis()));
		}
		// This entry passes through isLogged like any other, so a disabled "Services" category
		// hides it while the time is still recorded.
		logInfo("LogManager.notifyJobCompleted", "Services", type + " completed.");
	}

	/**
	 * When a job of the kind last finished, 0 if never.
	 */
	public final long getLastCompleted(String type)
	{
		synchronized (completed)
		{
			Long t = (Long) completed.get(type);
			return t == null ? 0L : t.longValue();
		}
	}
}
