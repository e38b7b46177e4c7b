package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.delta.TaskMonitor;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.ani.util.BitMap;
import com.ixdaria.obcs.GlobalConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Hyper-V changed block tracking (the CBT filter driver, or resilient change
 * tracking when GlobalConfig.useCBT is false). There is no driver here: the changes of a disk
 * are read from its change list, the disk's log file, one "offset length" pair (bytes) a line,
 * written by whatever changed the disk. Disks registered with getCBTDisk are known to every
 * instance, as to the host's driver. Querying a cluster node is unavailable.
 */
public abstract class AbstractChangeBlockTracking
{
	/** The driver tracks 64 KiB blocks. */
	public static final int BLOCK_SIZE = 1 << 16;

	protected static final Map<String, AbstractChangeBlockTracking$CBTDisk> disks = new HashMap<String, AbstractChangeBlockTracking$CBTDisk>();

	public static AbstractChangeBlockTracking getInstance(TaskMonitor monitor)
	{
		return GlobalConfig.useCBT ? new FilterDriver() : new ResilientChangeTracking();
	}

	public static AbstractChangeBlockTracking getInstance(GeneralEvent event)
	{
		return GlobalConfig.useCBT ? new FilterDriver() : new ResilientChangeTracking();
	}

	/** The log of a disk: "<node>_<id>_<disk file name>.cbt" in dir. */
	public static File getLogFile(String id, String dir, String node, String diskPath)
	{
		String name = diskPath.substring(Math.max(diskPath.lastIndexOf('\\'), diskPath.lastIndexOf('/')) + 1);
		return new File(dir, node + "_" + id + "_" + name + ".cbt");
	}

	public AbstractChangeBlockTracking$CBTDisk getCBTDisk(String node, String diskPath, String logPath)
	{
		AbstractChangeBlockTracking$CBTDisk disk = new AbstractChangeBlockTracking$CBTDisk(node, diskPath, logPath);
		synchronized (disks)
		{
			disks.put(diskPath, disk);
		}
		return disk;
	}

	public void removeDisk(String diskPath)
	{
		synchronized (disks)
		{
			disks.remove(diskPath);
		}
	}

	/** The driver would write the changes since the last job to logFile; here it must exist already. */
	public void queryChanges(String diskPath, File logFile, String jobId, String snapshotPath) throws IOException
	{
		if (!logFile.isFile()) throw new IOException("Changed block tracking is unavailable on this platform: no change list \"" + logFile + "\" for \"" + diskPath + "\"");
	}

	public void queryClusterChanges(String node, String diskPath, File logFile, String jobId) throws IOException
	{
		throw new IOException("Changed block tracking on cluster node \"" + node + "\" is unavailable on this platform");
	}

	/**
	 * Marks the blocks of each range in the change list on dataMap (a new 64 KiB map when null).
	 */
	public BitMap loadChanges(String changeData, BitMap dataMap, String jobId, TaskMonitor monitor) throws IOException
	{
		final BitMap map = dataMap != null ? dataMap : new BitMap(BLOCK_SIZE);
		readChangeList(changeData, new ChangeReceiver()
		{
			public void change(long offset, long length)
			{
				for (long i = offset / map.getBlockSize(); i <= (offset + length - 1) / map.getBlockSize(); i++)
					map.set((int) i);
			}
		});
		return map;
	}

	interface ChangeReceiver
	{
		void change(long offset, long length) throws IOException;
	}

	static void readChangeList(String path, ChangeReceiver receiver) throws IOException
	{
		try (BufferedReader in = new BufferedReader(new FileReader(path)))
		{
			for (String line; (line = in.readLine()) != null;)
			{
				line = line.trim();
				if (line.isEmpty()) continue;
				String[] parts = line.split("\\s+");
				long length = Long.parseLong(parts[1]);
				if (length > 0) receiver.change(Long.parseLong(parts[0]), length);
			}
		}
		catch (RuntimeException e)
		{
			throw new IOException("Bad change list \"" + path + "\": " + e.getMessage(), e);
		}
	}

	/** The filter driver flavour. */
	static class FilterDriver extends AbstractChangeBlockTracking
	{
	}
}
