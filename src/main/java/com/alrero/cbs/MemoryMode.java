/*
 * Evaluated once when the class loads and never changes afterwards; a maximum heap of 256 MiB, for
 * example, turns it on.
 */
package com.alrero.cbs;

/**
 * Low-memory switch: on when the property "com.alrero.cbs.lowMemory" is "true", or when the JVM may
 * use less than 512 MiB of heap.
 */
public final class MemoryMode
{
	public static final boolean LOW_MEMORY = "true".equalsIgnoreCase(System.getProperty("com.alrero.cbs.lowMemory"))
		|| Runtime.getRuntime().maxMemory() < 512L * 1024 * 1024;

	private MemoryMode()
	{
	}
}
