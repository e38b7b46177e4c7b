package com.ixdaria.afc.microsoft.ifdv3.msvm;

import com.ixdaria.afc.delta.DeltaOption;
import com.ixdaria.afc.delta.TaskMonitor;
import com.ixdaria.afc.io.RandomAccessInput;
import com.ixdaria.afc.io.SeekableInput;
import com.ixdaria.afc.microsoft.AbstractChangeBlockTracking$CBTDisk;
import com.ixdaria.afc.microsoft.CBTException$BackupJobMismatchExpt;
import com.ixdaria.afc.microsoft.CBTException$DriverVersionMismatchExpt;
import com.ixdaria.afc.microsoft.DeltaFileGenerator$CBT$Change;
import com.ixdaria.afc.microsoft.MSHyperVMgr;
import com.ixdaria.afc.microsoft.VirtualHardDisk;
import com.ixdaria.ani.util.BitMap;
import com.ixdaria.obcs.DeltaContext;
import com.ixdaria.obcs.GlobalConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * @see AbstractChangeBlockTracking
 */
public class DeltaFileGenerator$CBT extends DeltaFileGenerator
{
	protected List<AbstractChangeBlockTracking$CBTDisk> cbtDisks;

	public DeltaFileGenerator$CBT(String backupJobId, DeltaOption option, TaskMonitor monitor, String fileName, long fileSize, String filePath, File fDelta, InputStream prev, RandomAccessInput out, long offset, String jobId, long actualFileSize, boolean newFile, boolean compressed, boolean encrypted, boolean md5Enabled, DeltaContext context, List<AbstractChangeBlockTracking$CBTDisk> cbtDisks) throws IOException
	{
		super(backupJobId, option, monitor, fileName, fileSize, filePath, fDelta, prev, out, offset, jobId, actualFileSize, newFile, compressed, encrypted, md5Enabled, context);

		// Copied so later changes to the caller's list do not alter the disks queried here.
		this.cbtDisks = new ArrayList<AbstractChangeBlockTracking$CBTDisk>(cbtDisks);
		// Runs after the copy, so any override reached from here sees the disk list.
		super.bitMap = loadUnusedData();
	}

	/**
	 * <p>The loadChangeBitMap() method is used to load the changed blocks
	 * from the CBT logs of each disk.</p>
	 *
	 * @return The data map contains all changed blocks.
	 * @throws IOException if there was I/O related error occurred.
	 */
	@Override
	protected BitMap loadChangeBitMap() throws IOException
	{
		// Starts as null and each disk's changes are merged into the running map. With no disks,
		// null is returned.
		BitMap changeMap = null;

		try
		{
			for (AbstractChangeBlockTracking$CBTDisk cbtDisk : cbtDisks)
			{
				try // for each disk
				{
					String cbtLogPath = cbtDisk.getLogPath();

					// Case-insensitive match of the local node name within the log path decides
					// whether the query is local or goes to a cluster node.
					if (cbtLogPath.toUpperCase().contains(GlobalConfig.getLocalNode().toUpperCase()))
					{
						// The vm is running on local node
						changeBlockTracking.queryChanges(cbtDisk.getDiskPath(), new File(cbtLogPath), jobId, "");
						changeMap = loadLogChanges(cbtLogPath, changeMap);
					}
					else
					{
						// The CBT Log can be in any node within a MSCS failover cluster
						String nodeName = cbtDisk.getNode();

						changeBlockTracking.queryClusterChanges(nodeName, cbtDisk.getDiskPath(), new File(cbtLogPath), jobId);

						// check result directory path
						String driver;
						// Turns a local path into the node's administrative share, e.g.
						// "D:\logs\a.log" on node N1 becomes "\\N1\D$\logs\a.log".
						driver = cbtLogPath.replace(":", "$");
						cbtLogPath = "\\\\" + nodeName + "\\" + driver;

						File cbtLogFile = new File(cbtLogPath);
						// A log that is missing or older than one minute is treated as not
						// produced by this query, and the job fails.
						if (!cbtLogFile.exists() || (System.currentTimeMillis() - cbtLogFile.lastModified() > (1000 * 60)))
						{
							throw new IOException("The number of CBT log files do not match the number of VM's prefer nodes. (" + nodeName + ")");
						}

						changeMap = loadLogChanges(cbtLogPath, changeMap);
					}
				}
				catch (CBTException$BackupJobMismatchExpt bjme)
				{
					throw bjme;
				}
				catch (IOException ioe)
				{
					// Other failures are rethrown as a plain IOException that carries only the
					// message. The stack trace is printed only in debug mode.
					String errStr = "";

					if (ioe instanceof CBTException$DriverVersionMismatchExpt)
					{
						CBTException$DriverVersionMismatchExpt dvme = (CBTException$DriverVersionMismatchExpt) ioe;

						errStr = "CBTFilter version mismatch (Expected = " + dvme.getExpectedVersion() + ", Current = " + dvme.getCurrentVersion() + ". Backup will run in differential backup type.";
					}
					else
					{
						errStr = ioe.getMessage();
					}

					if (MSHyperVMgr.debug) ioe.printStackTrace();

					throw new IOException(errStr);
				}
			}

		}
		catch (IOException ioe)
		{
			throw ioe;
		}

		return changeMap;
	}

	/**
	 * <p>The loadLogChanges() method is used load the list of changes from the change data.</p>
	 *
	 * @param changeData The path where change data is located.
	 * @return The bit map set with changed data.
	 * @throws IOException if there was I/O related error occurred.
	 */
	private BitMap loadLogChanges(String changeData, BitMap dataMap) throws IOException
	{
		return changeBlockTracking.loadChanges(changeData, dataMap, jobId, taskMonitor);
	}

	/**
	 * <p>The addRequiredHeader() method is used to load the necessary
	 * header from the selected virtual hard disk for entire disk image.</p>
	 *
	 * @param dataMap the reference to data map of changed data (large data
	 *       type).
	 * @throws IOException if there was an I/O related error occurred.
	 */
	@Override
	protected void addRequiredHeader(BitMap dataMap) throws IOException
	{
		// The header is parsed from this input, so the position is reset first, whatever earlier
		// reads left it at.
		SeekableInput IN = (SeekableInput)input;

		// Reset the seeking point  for the input stream to top of the file
		IN.seek(0);

		VirtualHardDisk vhd = VirtualHardDisk.getVirtualDisk(fileName, fileSize, IN, IN);

		ArrayList<DeltaFileGenerator$CBT$Change> changeList = vhd.getRequiredHeader();

		for (DeltaFileGenerator$CBT$Change change : changeList)
			addRange(change.getOffset(), (int)change.getLength(), dataMap);
	}
}
