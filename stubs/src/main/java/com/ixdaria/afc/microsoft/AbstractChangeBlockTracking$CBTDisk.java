package com.ixdaria.afc.microsoft;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for a disk registered with Hyper-V change tracking: its path, the log its changes go
 * to, and the cluster node that holds the log.
 */
public class AbstractChangeBlockTracking$CBTDisk
{
	private final String node;
	private final String diskPath;
	private final String logPath;
	private VirtualHardDisk virtualHardDisk;

	public AbstractChangeBlockTracking$CBTDisk(String node, String diskPath, String logPath)
	{
		this.node = node;
		this.diskPath = diskPath;
		this.logPath = logPath;
	}

	public String getNode()
	{
		return node;
	}

	public String getDiskPath()
	{
		return diskPath;
	}

	public String getLogPath()
	{
		return logPath;
	}

	/** 1 = VHD; VHDX is not told apart here. */
	public int getDiskVersion()
	{
		return 1;
	}

	/** 2 = fixed disk, the only kind the stand-in reads. */
	public int getType()
	{
		return 2;
	}

	public VirtualHardDisk getVirtualHardDisk() throws IOException
	{
		if (virtualHardDisk == null)
		{
			try (RandomAccessFile f = new RandomAccessFile(diskPath, "r"))
			{
				virtualHardDisk = new VirtualHardDisk(diskPath, f.length(), null);
			}
		}
		return virtualHardDisk;
	}
}
