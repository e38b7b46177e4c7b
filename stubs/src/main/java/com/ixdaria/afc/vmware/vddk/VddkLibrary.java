package com.ixdaria.afc.vmware.vddk;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Stand-in for the VDDK (VMware Virtual Disk Development Kit) native library. It cannot be loaded
 * on this platform: create reports that through the callback and gives null, which callers treat
 * as "library not initialised".
 */
public class VddkLibrary
{
	private static final String UNAVAILABLE = "VDDK is unavailable on this platform";

	private VddkLibrary()
	{
	}

	/** @return null: the native library cannot be loaded here */
	public static VddkLibrary create(VddkCallback callback, boolean verbose, boolean debug, int major, int minor, String configPath,
		PrintStream dllStream, boolean trace)
	{
		if (callback != null)
		{
			callback.logError(UNAVAILABLE + " (VDDK " + major + "." + minor + ")");
		}
		return null;
	}

	/** Logs through the library; without a library (always, here) the message is dropped. */
	public static void log(VddkLibrary library, String message)
	{
		if (library != null)
		{
			throw library.unavailable();
		}
	}

	// The members below belong to a library object, which create never gives on this platform.

	private IllegalStateException unavailable()
	{
		return new IllegalStateException(UNAVAILABLE);
	}

	public VddkConnection connect(String vmSpec, String server, String user, String password, String thumbprint, int port,
		String transportModes, String vddkPath) { throw unavailable(); }
	public void disconnect(VddkConnection connection) { throw unavailable(); }
	public Throwable getLastError() { throw unavailable(); }
	public long openDisk(VddkConnection connection, String diskId, boolean oneDiskEachOpen) { throw unavailable(); }
	public void closeDisk(long handle) { throw unavailable(); }
	public ArrayList readMetadata(long handle) { throw unavailable(); }
	public long lengthToBlocks(long handle, long length) { throw unavailable(); }
	public long blocksToLength(long handle, long blocks) { throw unavailable(); }
	public void cleanup() { throw unavailable(); }

	/** The current connection the library keeps for its host. */
	private VddkConnection connection;

	public VddkConnection getConnection()
	{
		return connection;
	}

	public void setConnection(VddkConnection connection)
	{
		this.connection = connection;
	}
}
