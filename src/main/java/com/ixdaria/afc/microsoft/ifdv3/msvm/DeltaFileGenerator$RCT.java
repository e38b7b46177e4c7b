package com.ixdaria.afc.microsoft.ifdv3.msvm;

import com.ixdaria.afc.delta.DeltaOption;
import com.ixdaria.afc.delta.TaskMonitor;
import com.ixdaria.afc.io.RandomAccessInput;
import com.ixdaria.afc.microsoft.AbstractChangeBlockTracking$CBTDisk;
import com.ixdaria.afc.microsoft.DeltaFileGenerator$CBT$Change;
import com.ixdaria.afc.microsoft.ResilientChangeTracking;
import com.ixdaria.afc.microsoft.ResilientChangeTracking$BackupOption;
import com.ixdaria.afc.microsoft.VirtualHardDisk$DataInParentExpt;
import com.ixdaria.ani.util.BitMap;
import com.ixdaria.obcs.DeltaContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * @see ResilientChangeTracking
 */
public class DeltaFileGenerator$RCT extends DeltaFileGenerator
{
	AbstractChangeBlockTracking$CBTDisk cbtDisk;

	// ResilientChangeTracking info.
	private ResilientChangeTracking resilientTracking;

	private String referencePoint;
	private int diskVersion;
	private int diskType;

	/**
	 * <p>Construct a new instance of DeltaFileGenerator for resilient change
	 * tracking.</p>
	 *
	 * @param backupJobId the backup job id.
	 * @param option the reference to the delta option.
	 * @param monitor the reference to the {@link TaskMonitor} for task control.
	 * @param fileName the reference to file being processed.
	 * @param fileSize the size of file being processed.
	 * @param filePath the directory of file being processed.
	 * @param fDelta the reference to the destination file handle where the
	 *       delta will be written.
	 * @param prev the reference to previous data input stream or <b>null</b> if
	 *       it does not apply.
	 * @param out the reference to the data input of the disk.
	 * @param offset the byte offset or <b>-1</b> if it does not apply.
	 * @param jobId the job id used to query the changes.
	 * @param actualFileSize the actual size of the file on disk.
	 * @param newFile the flag to enable the previous checksum.
	 * @param compressed the flag set <b>true</b> to apply compression to the
	 *       output stream, otherwise set <b>false</b>.
	 * @param encrypted the flag set <b>true</b> to apply encryption to the
	 *       output stream.
	 * @param md5Enabled the flag set <b>true</b> to apply MD5 checksum to the
	 *       output stream, otherwise set <b>false</b>.
	 * @param context
	 * @param cbtDisk the disk to be processed.
	 * @param referencePoint the reference point from the previous backup job.
	 * @throws IOException if there was an I/O related error occurred.
	 */
	public DeltaFileGenerator$RCT(String backupJobId, DeltaOption option, TaskMonitor monitor, String fileName, long fileSize, String filePath, File fDelta, InputStream prev, RandomAccessInput out, long offset, String jobId, long actualFileSize, boolean newFile, boolean compressed, boolean encrypted, boolean md5Enabled, DeltaContext context, AbstractChangeBlockTracking$CBTDisk cbtDisk, String referencePoint) throws IOException
	{
		super(backupJobId, option, monitor, fileName, fileSize, filePath, fDelta, prev, out, offset, jobId, actualFileSize, newFile, compressed, encrypted, md5Enabled, context);

		this.referencePoint = referencePoint;
		// A blank reference point is rejected before any tracking query is made.
		if ("".equals(referencePoint))
			throw new IOException("No reference point from previous backupjob " + jobId);

		this.cbtDisk = cbtDisk;

		diskVersion = cbtDisk.getDiskVersion();
		diskType = cbtDisk.getType();

		// Resilient tracking queries need a ResilientChangeTracking instance. Any other kind stops
		// construction before the bit map is loaded.
		if (changeBlockTracking instanceof ResilientChangeTracking)
		{
			resilientTracking = (ResilientChangeTracking) changeBlockTracking;
			super.bitMap = loadUnusedData();
		}
		else
		{
			throw new IOException("Invalid ResilientChangeTracking object");
		}
	}

	/**
	 * <p>The loadChangeBitMap() method is used to load the changed blocks
	 * reported by resilient change tracking since the reference point.</p>
	 *
	 * @return The data map contains all changed blocks.
	 */
	@Override
	protected BitMap loadChangeBitMap()
	{
		BitMap rtn = new BitMap(getBlockSize());
		resilientTracking.queryRCTChanges(cbtDisk.getDiskPath(), referencePoint, new ResilientChangeTracking$BackupOption()
		{
			@Override
			public void addVirtualDiskChanges(long offset, long length) throws IOException
			{
				BitMap.Info info = new BitMap.Info()
				{
					public void process(long blockOffset, int blockLength)
					{
						addRange(blockOffset, blockLength, rtn);
					}
				};

				try
				{
					cbtDisk.getVirtualHardDisk().processContentByVirtualAddress(offset, length, info);
				}
				catch (VirtualHardDisk$DataInParentExpt e)
				{
					// Data held by the parent disk is skipped.
				}
			}
		});
		return rtn;
	}

	/**
	 * <p>The addRequiredHeader() method is used to load the necessary
	 * header from the selected virtual hard disk for flat file image.</p>
	 *
	 * @param dataMap the reference to data map of changed data (large data
	 *       type).
	 * @throws IOException if there was an I/O related error occurred.
	 */
	@Override
	protected void addRequiredHeader(BitMap dataMap) throws IOException
	{
		// Unlike the CBT variant, the header comes from the disk object of cbtDisk, not from this
		// generator's input stream.
		ArrayList<DeltaFileGenerator$CBT$Change> changeList = cbtDisk.getVirtualHardDisk().getRequiredHeader();

		for (DeltaFileGenerator$CBT$Change change : changeList)
			addRange(change.getOffset(), (int)change.getLength(), dataMap);
	}
}
