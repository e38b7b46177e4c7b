package com.ixdaria.afc.microsoft.ifdv3.msvm;

import com.ixdaria.afc.delta.DefaultDeltaOption;
import com.ixdaria.afc.delta.DeltaOption;
import com.ixdaria.afc.delta.TaskListenerAdapter;
import com.ixdaria.afc.delta.TaskMonitor;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.io.RandomAccessInput;
import com.ixdaria.afc.microsoft.AbstractChangeBlockTracking;
import com.ixdaria.afc.microsoft.AbstractChangeBlockTracking$CBTDisk;
import com.ixdaria.afc.microsoft.VirtualHardDisk$DiskFileInputStream;
import com.ixdaria.afc.util.DateUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.util.BitMap;
import com.ixdaria.ani.util.FileInfo;
import com.ixdaria.obcs.DeltaContext;
import com.ixdaria.obcs.DeltaInputStream;
import com.ixdaria.obcs.FileComparator;
import com.ixdaria.obcs.GlobalConfig;
import com.ixdaria.obcs.InterruptEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.LinkedList;

/**
 * <b>The DeltaFileGenerator class generates the delta of a virtual hard disk
 * from the blocks marked as changed.</b>
 */
public class DeltaFileGenerator extends DeltaInputStream
{
	protected boolean prevChecksumEnabled = false;

	protected AbstractChangeBlockTracking changeBlockTracking;

	protected File prevChecksumFile;

	protected String jobId;
	protected String backupJobId;

	protected long actualFileSize;

	/**
	 * <p>Construct a new instance of DeltaFileGenerator.</p>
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
	 * @throws IOException if there was an I/O related error occurred.
	 */
	public DeltaFileGenerator(String backupJobId, DeltaOption option, TaskMonitor monitor, String fileName, long fileSize, String filePath, File fDelta, InputStream prev, RandomAccessInput out, long offset, String jobId, long actualFileSize, boolean newFile, boolean compressed, boolean encrypted, boolean md5Enabled, DeltaContext context) throws IOException
	{
		super(option, monitor, fileName, fileSize, filePath, fDelta, prev, out, -1, offset, false, compressed, encrypted, md5Enabled, false, context);

		this.jobId = jobId;
		prevChecksumEnabled = newFile;

		if (fDelta == null) throw new IllegalArgumentException("[DeltaFileGenerator] fDelta cannot be null");

		// The temporary checksum file exists only when a previous stream is given. It sits beside
		// the delta file, and the hash codes of this object and of prev keep its name apart from
		// other generators in that directory.
		if (prev != null)
		{
			prevChecksumFile = new File(fDelta.getParentFile(), hashCode() + "_" + prev.hashCode() + "_prev_checksum.chk.tmp");
		}
		changeBlockTracking = AbstractChangeBlockTracking.getInstance(monitor);
		this.backupJobId = backupJobId;

		this.actualFileSize = actualFileSize;
	}

	/**
	 * <p>The addTrailingRange() method is used to add the range beyond the
	 * actual file size to the bitmap when the file size exceeds it.</p>
	 *
	 * @param bitmap the reference to the data map.
	 * @throws IOException if there was an I/O related error.
	 */
	@Override
	protected void addTrailingRange(BitMap bitmap) throws IOException
	{
		// Nothing is added when the reported size is within the actual size on disk; otherwise the
		// extra range starts at actualFileSize.
		if (fileSize > actualFileSize)
			addRange(actualFileSize, fileSize - actualFileSize, bitmap);
	}

	/**
	 * Manual check: restores a saved copy of the disk, overwrites only the blocks in the change
	 * map, then compares the copy with the live disk. The compare can pass only if the map covers
	 * every block that differs.
	 * Arguments (each optional, defaults as on the test host): disk, copy, saved copy, temp folder
	 * for the tracking log and delta, RCT reference point.
	 */
	public static void main(String[] args)
	{
		System.out.println("Generate Delta");

		try
		{
			String fName = args.length > 0 ? args[0] : "C:\\vm\\w7x_ent\\Virtual Hard Disks\\dynameic.vhd";
			String cpyFName = args.length > 1 ? args[1] : "C:\\test\\dynameic.vhd";
			String saveFName = args.length > 2 ? args[2] : "C:\\savefile\\dynameic.vhd";
			String tempDir = args.length > 3 ? args[3] : "C:\\Temp";

			String rctid = args.length > 4 ? args[4] : "rctX:eebbd536:184a:4135:b113:e82cb11b1a28:00000000";


			File cpyVirtualDisk = new File(cpyFName);
			FileUtil.delete(cpyVirtualDisk);
			FileUtil.copy(saveFName, cpyFName);
			// Change the dynamic disk to be a copy


			LinkedList<AbstractChangeBlockTracking$CBTDisk> cbtDisks = new LinkedList<AbstractChangeBlockTracking$CBTDisk>();

			FileInfo fInfo = FileUtil.getFileInfo(fName, false);

			VirtualHardDisk$DiskFileInputStream fIn = new VirtualHardDisk$DiskFileInputStream(fInfo.getPath());
			long fActSize = fInfo.getActualFileSize();
			AbstractChangeBlockTracking cbt = AbstractChangeBlockTracking.getInstance(new GeneralEvent());
			File cbtFile = AbstractChangeBlockTracking.getLogFile("0", tempDir, GlobalConfig.getLocalNode(), fName);
			String jobId = DateUtil.format(System.currentTimeMillis());
			cbtDisks.add(cbt.getCBTDisk("", fName, cbtFile.getAbsolutePath()));
			try
			{

				RandomAccessFile fDest = new RandomAccessFile(cpyFName, "rw");
				try
				{
					// Setup streaming environment
					TaskMonitor t1 = new TaskMonitor();
					t1.addListener(new DeltaEventListener());

					DeltaOption param = new DefaultDeltaOption();
					File deltaName = new File(tempDir, "delta");
					DeltaContext context = new DeltaContext()
					{
						@Override
						protected com.ixdaria.afc.delta.DeltaChanges changes(DeltaOption option, InputStream IN)
						{
							return null;
						}
					};

					DeltaFileGenerator dfs = null;

					// GlobalConfig.useCBT chooses the log-based generator; otherwise the
					// resilient-tracking one is used with the first disk and the fixed reference
					// point.
					if (GlobalConfig.useCBT)
						dfs = new DeltaFileGenerator$CBT(jobId, param, t1, fName, fInfo.getSize(), fName, deltaName, null, fIn, -1L, jobId, fActSize, true, true, false, false, context, cbtDisks);
					else
						dfs = new DeltaFileGenerator$RCT(jobId, param, t1, fName, fInfo.getSize(), fName, deltaName, null, fIn, -1L, jobId, fActSize, true, true, false, false, context, cbtDisks.get(0), rctid);

					BitMap changes = dfs.getBitMap();
					byte[] buffer = new byte[65536];
					int lBitSize = dfs.getBlockBitSize();
					int ofst = changes.nextSetBit(0);

					while (ofst >= 0)
					{
						int lRead;
						long lPointer;
						long lRemain;
						int lToRead = buffer.length;

						// Converts a block index to a byte offset; with a bit size of 16, index 3
						// gives 196,608.
						lPointer = ((long) ofst) << lBitSize;
						// Clamps the last block to the end of the file so the copy never reads
						// past fileSize.
						lRemain = Math.min(fInfo.getSize() - lPointer, dfs.getBlockSize());
						fIn.seek(lPointer);
						fDest.seek(lPointer);
						// Copies one block in pieces of up to 64 KiB.
						while (lRemain > 0)
						{
							if (lRemain < lToRead)
								lToRead = (int)lRemain;
							lRead = fIn.read(buffer, 0, (int)lToRead);
							fDest.write(buffer, 0, lRead);
							lRemain -= lRead;
						}
						ofst = changes.nextSetBit(ofst +1);
					}

					// The per-disk tracking logs are deleted once their changes have been applied.
					for (AbstractChangeBlockTracking$CBTDisk cbtDisk : cbtDisks)
					{
						File cbtFileDiff = new File(cbtDisk.getLogPath());
						if (FileUtil.exists(cbtFileDiff))
							FileUtil.delete(cbtFileDiff);
					}

				}
				finally
				{
					fIn.close();
					fDest.close();
				}
			}
			finally
			{
				// In a finally block so the disk is removed from tracking even when delta
				// generation or copying fails.
				cbt.removeDisk(fName);
			}

			FileUtil.setLastModified(cpyVirtualDisk, fInfo.getLastModified());

			System.out.println("Begin to comapare " + fName + ", " + cpyFName);

			FileComparator.compare(fName, cpyFName, false, null, true);

			System.out.println("Success comapare");
		}
		catch (Exception e)
		{
            System.out.println("Failed comapare");
			e.printStackTrace();
		}
	}

	/**
	 * Each callback only prints the event. The methods are synchronized, so callbacks from several
	 * threads run one at a time.
	 */
	static class DeltaEventListener extends TaskListenerAdapter
	{
		@Override
		public synchronized void doInfo(InterruptEvent evt)
		{
			System.out.println(evt.toString());
		}

		@Override
		public synchronized void doWarn(InterruptEvent evt)
		{
			System.out.println(evt.toString());
		}

		@Override
		public synchronized void doError(InterruptEvent evt)
		{
			System.out.println(evt.toString());
		}

		@Override
		public synchronized void doGeneratingDeltaStatus(InterruptEvent evt)
		{
			System.out.println(evt.toString());
		}

	}
}
