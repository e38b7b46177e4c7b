package com.ixdaria.obcs;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.ByteConverter;

/**
 * Logs JVM heap figures as info events, or to standard output when there is no event.
 */
public class MemoryUsageLogger
{
	public static void logMemoryUsage(BackupSetEvent event, String prefix)
	{
        long totalMem = Runtime.getRuntime().totalMemory(); 		// The total amount of memory available for the JVM
        long freeMem = Runtime.getRuntime().freeMemory(); 			// The amount of memory available for new objects
        // Measured against the currently committed heap, not maxMem. It can be far below max while
        // the heap can still grow.
        long usedMem = totalMem - freeMem;							// Used memory
        long maxMem = Runtime.getRuntime().maxMemory();				// The maximum amount of memory that the JVM will attempt to use
        
        logLine(event, prefix, "Total = " + formatMemory(totalMem));
        logLine(event, prefix, "Free  = " + formatMemory(freeMem));
        logLine(event, prefix, "Used  = " + formatMemory(usedMem));
        logLine(event, prefix, "Max   = " + formatMemory(maxMem));
	}
	
	private static void logLine(BackupSetEvent event, String prefix, String content)
	{
		if (event != null)
        	event.fireLogInfoEvent(prefix + "Memory Usage - " + content, true);
        else
        	System.out.println(prefix + "Memory Usage - " + content);
	}
	
	private static String formatMemory(long value)
	{
		// Raw byte count first, then the formatted size, e.g. "1024 (...)".
		return Long.toString(value) + " (" + ByteConverter.formatSize(value) + ")";
	}
}
