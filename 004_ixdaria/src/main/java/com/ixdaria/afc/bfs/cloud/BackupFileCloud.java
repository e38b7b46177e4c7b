package com.ixdaria.afc.bfs.cloud;

import com.alrero.backupcmd.TransferInput;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.FileEvent;
import com.ixdaria.afc.io.UserInputStream;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.IOException;

/**
 * Where the backup files of a set go: one destination of the set, and the file engine's writer
 * on it (CloudManager), which stores each uploaded entry and records it in the set's index.
 */
public class BackupFileCloud
{
	private final AbstractDestination destination;
	private final CloudManager writer;

	public BackupFileCloud(AbstractDestination destination)
	{
		this(destination, null);
	}

	public BackupFileCloud(AbstractDestination destination, CloudManager writer)
	{
		this.destination = destination;
		this.writer = writer;
	}

	public AbstractDestination getDestination()
	{
		return destination;
	}

	/**
	 * Stores one entry in the job group versionFolder under cloudName: its data read from in (none
	 * for a folder or link), made by jobName; counted in counter.
	 *
	 * @throws FileModifiedException when the source gave another number of bytes than the entry's
	 *     size (it changed while it was read)
	 */
	public void upload(String versionFolder, String cloudName, BackupFile file, final UserInputStream in, String jobName,
		String fileType, FileEvent event, IntegrityCounter counter, boolean fixedSizeBlock, boolean blockDelta, int transferCount,
		String deltaCacheIV) throws CloudException
	{
		if (writer == null)
			throw new CloudException("[BackupFileCloud.upload] No writer on destination \"" + (destination == null ? "" : destination.getName()) + "\"");
		try
		{
			writer.upload(versionFolder, cloudName, file, in == null ? null : new TransferInput()
			{
				public int read() throws IOException { return in.read(); }
				public int read(byte[] b, int off, int len) throws IOException { return in.read(b, off, len); }
				public String getChecksum() { return ""; }
				public long getBytes() { return in.getRawReadSize(); }
				public long getCount() { return in.getTotalReadSize(); }
			}, jobName, fileType, event, writer);
		}
		catch (CloudException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw new CloudException("[BackupFileCloud.upload] \"" + cloudName + "\": " + e.getMessage(), e);
		}
		if (in != null && file.getFileSize() != in.getRawReadSize())
			throw new FileModifiedException("\"" + cloudName + "\" changed while it was read (" + in.getRawReadSize() + " of " + file.getFileSize() + " bytes)");
		counter.add(in == null ? 0L : in.getRawReadSize());
	}

	/** The writer and its index belong to the set's run, which closes them; nothing is held here. */
	public void release()
	{
	}
}
