package com.ixdaria.afc.microsoft;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for Hyper-V resilient change tracking (RCT, queried through WMI since a reference
 * point). The changes since the reference point are read from the change list of the registered
 * disk (see {@link AbstractChangeBlockTracking}).
 */
public class ResilientChangeTracking extends AbstractChangeBlockTracking
{
	public void queryRCTChanges(String diskPath, String referencePoint, ResilientChangeTracking$BackupOption option)
	{
		AbstractChangeBlockTracking$CBTDisk disk;
		synchronized (disks)
		{
			disk = disks.get(diskPath);
		}
		try
		{
			if (disk == null) throw new IOException("Resilient change tracking is unavailable on this platform: disk \"" + diskPath + "\" is not registered");
			readChangeList(disk.getLogPath(), new ChangeReceiver()
			{
				public void change(long offset, long length) throws IOException
				{
					option.addVirtualDiskChanges(offset, length);
				}
			});
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
