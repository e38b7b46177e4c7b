/*
 * Logs every live JVM thread, with locked monitors and synchronizers, as lines numbered from 1.
 * Each line goes to the event's info log, or to standard output when the event is null.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.event.BackupSetEvent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public class ThreadDumpLogger
{
	public static void logThreadDump(BackupSetEvent event, String prefix)
	{
		ThreadInfo[] threads = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
		int i = 1;
		for (ThreadInfo ti : threads)
		{
			logLine(event, prefix, Integer.toString(i++) + ". " + ti.toString());
		}
	}
	
	private static void logLine(BackupSetEvent event, String prefix, String content)
	{
		if (event != null)
        	event.fireLogInfoEvent(prefix + "Thread Dump - " + content, true);
        else
        	System.out.println(prefix + "Thread Dump - " + content);
	}
}
