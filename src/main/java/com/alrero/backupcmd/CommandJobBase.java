package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.DateUtil;
import com.ixdaria.afc.util.Delay;
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.Interruptible;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetException;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.rset.file.BackupJobEntry;
import com.ixdaria.obc.core.rset.file.BackupJobList;
import com.ixdaria.obx.cxp.cloud.Command;
import com.ixdaria.obx.cxp.cloud.Filter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Base for command-driven backup jobs. It tracks job status in state and remembers which network
 * shares this instance has already connected.
 */
public abstract class CommandJobBase implements Runnable, Interruptible
{
	/**
	 * Also used as the lock for every read and write of status and message.
	 */
	protected JobState2 state = new JobState2();

	private ArrayList netUsedPaths = new ArrayList(16);

	/** resource bundle */
	protected static ObcRes messages = ProjectInfo.getResources();

	/** core object */
	protected ProjectInfo core = null;

	/** the Windows system utility interface object */
	protected RegistryReader privileges = null;

	/** BackupSetEvent */
	protected BackupSetEvent backupEvent = null;

	public CommandJobBase(ProjectInfo core, BackupSetEvent backupEvent)
	{
		this(core);

		this.backupEvent = backupEvent;
	}

	/**
	 * Runtime setup runs only when core is non-null. Without core, privileges stays null, so
	 * privilege, net-use and hibernation calls are skipped.
	 */
	public CommandJobBase(ProjectInfo core)
	{
		this.core = core;

		if (core != null)
		{
			ProjectInfo.initialize();
		}

		if (core != null)
		{
			ProjectInfo.initializeRuntime();
		}
		privileges = (core!=null) ? ProjectInfo.getWindowsUtil() : null;
	}

	public void fireInterrupted()
	{
		backupEvent.fireInterruptedByErrorEvent("");
	}

	public static String formatThrowable(Throwable t)
	{
		return formatThrowable(t, false);
	}

	/**
	 * In verbose or debug mode this returns the full stack trace. Otherwise it returns one line
	 * per cause in the chain, e.g. "[IOException] disk full, caused by [EOFException] null". A
	 * null message prints as "null".
	 */
	public static String formatThrowable(Throwable t, boolean verbose)
	{
		if (verbose || DebugLog.debugEnabled)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 8);
			PrintStream ps = new PrintStream(baos);
			try
			{
				t.printStackTrace(ps);
			}
			finally
			{
				ps.close();
			}
			return baos.toString();
		}
		else
		{
			StringBuffer caughtMsg = new StringBuffer(1024);
			Throwable cause = t;
			do
			{
				if (cause != t)
				{
					caughtMsg.append(", caused by ");
				}
				caughtMsg.append("[");
				caughtMsg.append(cause.getClass().getSimpleName());
				caughtMsg.append("] ");
				caughtMsg.append(cause.getMessage());
			}
			while ((cause = cause.getCause()) != null);
			return caughtMsg.toString();
		}
	}

	public static String getStartMessage()
	{
		String s1 = AppConfig.productName + " (" + AppConfig.getEdition() + ")";
		String s2 = ProjectInfo.getProductType().getEditionName() + " v1.9.2.22";
		return ObcRes.INSTANCE.getMessage("START") + " [ " + s1 + ", " + s2 + " ]";
	}

	/** Enable windows backup privilege for reading the protected file in windows file systems. */
	public final void enableBackupPrivilege()
	{
		if (privileges != null)
		{
			privileges.enableBackupPrivilege();
		}
	}

	/** Connect network path in order to access those locations.
	 * @param backupSet the backup set
	 */
	protected final void connectNetworkPaths(BackupSetType backupSet)
	{
		// Shares are connected in this order: temp directory, sources, filter roots, then pre- and
		// post-command working directories. A share already connected earlier is skipped.
		connectNetworkPath(backupSet, backupSet.getTempDir());

		// Connect locations
		Iterator It = backupSet.getSelectedSources().iterator();
		while (It.hasNext())
		{
			connectNetworkPath(backupSet, (String) It.next());
		}

		// Connect filter path
		It = backupSet.getFilters().iterator();
		while (It.hasNext())
		{
			connectNetworkPath(backupSet, ((Filter) It.next()).getTopDir());
		}

		// Connect prebackup-command working directory
		It = backupSet.getPreCommands().iterator();
		while (It.hasNext())
		{
			connectNetworkPath(backupSet, ((Command) It.next()).getWorkingDir());
		}

		// Connect postbackup-command working directory
		It = backupSet.getPostCommands().iterator();
		while (It.hasNext())
		{
			connectNetworkPath(backupSet, ((Command) It.next()).getWorkingDir());
		}
	}

	/** Connect network path in order to access those locations.
	 * @param uncPath the network path to connect */
	protected final void connectNetworkPath(BackupSetType backupSet, String uncPath)
	{
		// Check the specified path is share or not, if is not, just return
		if ((uncPath = NameDecoder.getShareRoot(uncPath)) != null)
		{
			// A share root is connected at most once per job object, and only when the Windows
			// utility is available.
			if (!netUsedPaths.contains(uncPath) && privileges != null)
			{
				String lanLogin = backupSet.getLanUsername();
				// Without a LAN login no connection is attempted.
				if ((lanLogin != null) && !"".equals(lanLogin))
				{
					String lanPassword = backupSet.getLanPassword();
					try
					{
						String lanDomain = backupSet.getLanDomain();

						if (lanDomain != null && !"".equals(backupSet.getLanDomain()))
						{
							lanLogin = lanDomain + File.separator + backupSet.getLanUsername();
						}

						// The path is recorded before the connection attempt. A share whose
						// connection fails is therefore not retried for the rest of this job.
						netUsedPaths.add(uncPath);
						privileges.netUse(lanLogin, lanPassword, uncPath);
					}
					catch (IOException ne)
					{
						// The password is masked in the logged message.
						String msg = "NetUse Login:" + lanLogin + " Password:" + "???" + " Path:" + uncPath + " Error: "
							+ ne.getMessage();
						backupEvent.fireLogInfoEvent(msg);
						backupEvent.fireLogServerInfoEvent(msg);
					}
				}
			}
		}
	}

	/** Run the pre-backup commands. */
	protected void runPreCommands(ArrayList preCommands)
	{
		if (!ProjectInfo.getProductType().supportsCommands())
		{
			return;
		}

		// Run all pre backup commands
		if (backupEvent != null)
		{
			String message = messages.getMessage("BS_PRECMD_START");
			BackupLogEntry entry = new BackupLogEntry();
			entry.message = "";
			backupEvent.fireLogBackupEvent(entry);
			backupEvent.fireLogLocalInfoEvent(message);
			logInfo(message);
			backupEvent.fireLogServerInfoEvent(message);
		}
		// This runs even when backupEvent is null; only the logging is skipped.
		runCommands(preCommands, true);

		if (backupEvent != null)
		{
			String message = messages.getMessage("BS_PRECMD_STOP");
			BackupLogEntry entry = new BackupLogEntry();
			entry.message = "";
			backupEvent.fireLogBackupEvent(entry);
			backupEvent.fireLogLocalInfoEvent(message);
			logInfo(message);
			backupEvent.fireLogServerInfoEvent(message);
		}
	}

	protected void runPostCommands(ArrayList postCommands)
	{
		if (!ProjectInfo.getProductType().supportsCommands())
		{
			return;
		}

		// Run all post backup commands
		String message = messages.getMessage("BS_POSTCMD_START");
		if (backupEvent != null)
		{
			BackupLogEntry entry = new BackupLogEntry();
			entry.message = "";
			backupEvent.fireLogBackupEvent(entry);
			backupEvent.fireLogLocalInfoEvent(message);
			logInfo(message);
			backupEvent.fireLogServerInfoEvent(message);
		}
		runCommands(postCommands, true);

		message = messages.getMessage("BS_POSTCMD_STOP");
		if (backupEvent != null)
		{
			BackupLogEntry entry = new BackupLogEntry();
			entry.message = "";
			backupEvent.fireLogBackupEvent(entry);
			backupEvent.fireLogLocalInfoEvent(message);
			logInfo(message);
			backupEvent.fireLogServerInfoEvent(message);
		}
	}

	/** Run all backup commands if found */
	protected final void runCommands(ArrayList commands, boolean waitForFinish)
	{
		if (commands == null)
		{
			return;
		}

		Iterator It = commands.iterator();
		// Commands run in list order. A failing command is logged and the loop goes on to the next
		// one, so one failure never stops the rest.
		while (It.hasNext())
		{
			Command c = (Command) It.next();
			String name = c.getName();
			String command = c.getCommand();
			String workingDir = c.getWorkingDir();

			try
			{
				boolean warnMode = true;

				{ // debug
					String m = formatMessage("[{0}] {1}", new Object[] { name, command});
					if (backupEvent != null)
					{
						logInfo(m);
						backupEvent.fireLogServerInfoEvent(m);
					}
				}

				PrefixedLogListener listener = new PrefixedLogListener(this, name, warnMode);
				LineListener out2 = new LineListener();
				out2.addListener(listener);
				try
				{
					File workingDirectory = new File(workingDir);
					// A working directory that doesn't exist is passed as null instead of failing
					// the command.
					if (!workingDirectory.exists())
					{
						workingDirectory = null;
					}

					LineCommand.runCommand(command, null, workingDirectory, out2);
				}
				finally
				{
					// The listener is detached even if the command throws, so it never receives
					// output from a later command.
					out2.removeListener(listener);
				}
			}
			catch (Exception e)
			{
				String errMsgString = formatMessage("[{0}][{1}] {2}", new Object[] { name, command, e.getMessage()});
				if (backupEvent != null)
				{
					logError(new Exception(errMsgString));
				}
			}
		}
	}

	/**
	 * Run Backup command
	 */
	public final int runBackup(BackupSetType backupSet, DestinationInfo dest, LineListener out)
		throws JobAbortException, IOException, InterruptedException
	{
		// Generate backup destination path for use by Windows backup command line
		String backupDestPath = DriveUtil.toCommandPath(dest.getPath());
		
		// Do not allow backup to CD-Rom
		int destDriveType = DriveUtil.getDriveType(backupDestPath);
		if (destDriveType == 5)
		{
			throw new JobAbortException("");
		}

		String lanLogin = "";
		String lanPassword = "";

		// Check destination path is UNC or not, if yes, generate domain name with user name
		if (NameDecoder.isUncPath(backupDestPath))
		{
			if (!backupDestPath.endsWith("\\"))
			{
				backupDestPath += "\\";
			}

			// Append lan domain to server host for lan-login account name usage
			String lanDomain = backupSet.getLanDomain();
			lanLogin = ((lanDomain != null && !"".equals(lanDomain)) ? lanDomain + "\\" : "") + backupSet.getLanUsername();
			lanPassword = backupSet.getLanPassword();
		}

		StringBuffer sourcePaths = new StringBuffer();
		boolean isUseVss = false;
		Iterator i = backupSet.getSelectedSources().iterator();
		while (i.hasNext())
		{
			String srcPath = (String) i.next();

			// This marker is not a path. It only switches on the VSS option and is left out of the
			// source list.
			if ("[-allCritical]".equals(srcPath))
			{
				isUseVss = true;
			}
			else
			{
				if (sourcePaths.length() > 0)
				{
					sourcePaths.append(",");
				}

				// UNC sources keep a trailing separator and local ones lose it. Sources are joined
				// by commas, e.g. "C:\" and "\\srv\share" become "C:,\\srv\share\".
				if (srcPath.startsWith("\\\\"))
				{
					if (!srcPath.endsWith(File.separator))
					{
						srcPath += File.separator;
					}
				}
				else
				{ // not UNC path
					if (srcPath.endsWith(File.separator))
					{
						srcPath = srcPath.substring(0, srcPath.length() - 1);
					}
				}
				sourcePaths.append(srcPath);
			}
		}
		String sourcePath = sourcePaths.toString();

		// Check user destination has been cleared, otherwise fail
		boolean isDestValid = dest.isCleared();
		if (!isDestValid)
		{
			throw new IOException(messages.getMessage("DESTINATION_PATH_NOT_CLEARED"));
		}

		BackupCommandBuilder builder = new BackupCommandBuilder("System State".equals(backupSet.getType()), sourcePath,
				backupDestPath, backupEvent, lanLogin, lanPassword);
		String[] command = builder.buildCommand(isUseVss);

		// Disable hibernation while the backup command runs
		boolean adminOn = (privileges != null && privileges.isAdmin()) ? true : false;
		boolean appFlag = false;
		if (adminOn)
		{
			// Hibernation is re-enabled only if this call reported success. It happens in finally,
			// so it also runs when the command throws.
			appFlag = privileges.setHibernation(false);
		}

		try
		{
			File workingDir = new File(AppConfig.workingDir);
			return LineCommand.runArgs(command, null, workingDir, out);
		}
		finally
		{
			// Enable hibernation
			if (appFlag)
			{
				privileges.setHibernation(true);
			}
		}
	}

	/** Stop all running Windows Server Backup jobs. */
	public static void stopJob()
	{
		String[] cmd = { "wbadmin", "STOP", "JOB", "-QUIET"};

		boolean adminOn = false;
		boolean appFlag = false;
		RegistryReader windowsUtil = ProjectInfo.getWindowsUtil();

		if (windowsUtil != null && windowsUtil.isAdmin())
		{
			adminOn = true;
		}
		if (adminOn)
		{
			appFlag = windowsUtil.setHibernation(false);
		}

		try
		{
			File workingDir = new File(AppConfig.workingDir);
			LineCommand.runCaptureArgs(cmd, null, workingDir);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Re-enable appFlag
			if (appFlag)
			{
				windowsUtil.setHibernation(true);
			}
		}
	}

	public static int backupShadowProtect(BackupSetType backupSet, String outputTempPath, String extension,
		String type, String desc, ObcRes messages, BackupSetEvent backupEvent)
	{
		if (!"ShadowProtect Bare Metal".equals(backupSet.getType()))
		{
			DebugLog.logDebug("No select ShadowProtect", "");
			return -1;
		}

		String msg = null;
		// Type maps to image kind: DATABASE is full, DIFFERENTIAL is differential, LOG is
		// incremental. Any other value throws before anything is logged.
		if ("DATABASE".equals(type))
		{
			msg = messages.getMessage("BS_SHADOW_PROTECT_TYPE_FULL");
		}
		else if ("DIFFERENTIAL".equals(type))
		{
			msg = messages.getMessage("BS_SHADOW_PROTECT_TYPE_DIFF");
		}
		else if ("LOG".equals(type))
		{
			msg = messages.getMessage("BS_SHADOW_PROTECT_TYPE_INCR");
		}
		else
		{
			throw new RuntimeException("[Command.callShadowProtectExe] Unknown backup type: " + type);
		}

		String startMsg = messages.getMessage("BS_SHADOW_PROTECT_BACKUP_START_WITH_TYPE", msg);
		BackupLogEntry logEntry = new BackupLogEntry();
		logEntry.message = "";
		backupEvent.fireLogBackupEvent(logEntry);
		backupEvent.fireLogLocalInfoEvent(startMsg);
		backupEvent.fireLogInfoEvent(startMsg);
		backupEvent.fireLogServerInfoEvent(startMsg);

		int retStatus = -1;
		String outputTempPathAbs = new File(outputTempPath).getAbsolutePath().trim();
		Iterator itr = backupSet.getSelectedSources().iterator();
		while (itr.hasNext())
		{
			String srcDrive = (String) itr.next();
			if (srcDrive.endsWith(File.separator))
			{
				srcDrive = srcDrive.substring(0, srcDrive.length() - 1);
			}

			// Only non-full backups are checked. The first source drive that is a prefix of the
			// temp path stops the scan and sets status 3, which is handed to each task.
			if (!"DATABASE".equals(type))
			{
				// Check whether the temporary directory lies on a drive selected for backup,
				// if yes, mark it as warning
				if (outputTempPathAbs.toUpperCase().startsWith(srcDrive.toUpperCase()))
				{
					msg = messages.getMessage("BS_SHADOW_PROTECT_TMP_HIT_SRCDRIVE", srcDrive, outputTempPathAbs);
					backupEvent.fireLogWarnEvent(msg);
					backupEvent.fireLogLocalWarnEvent(msg);
					retStatus = 3;
					break;
				}
			}
		}

		// Clean up the temporary spool files on temporary directory before backup
		if (retStatus != -1)
		{
			File mftTmpDir = new File(outputTempPath);
			if (mftTmpDir.exists())
			{
				File[] mftFiles = mftTmpDir.listFiles();
				for (int ii = 0; ii < mftFiles.length; ii++)
				{
					if (TempFileChecker.isTempFile(mftFiles[ii]))
					{
						NameDecoder.deleteFile(mftFiles[ii]);
					}
				}
			}
		}

		// Generate vss list name for ShadowProtect
		ShadowCopy shadowCopy = null;
		if (AppConfig.shadowCopyEnabled)
		{
			shadowCopy = new ShadowCopy(backupEvent);
			// If the shadow copy can't be set up, shadowCopy is null and the drives are still
			// imaged without it.
			try
			{
				ArrayList shadowBackupPath = new ArrayList();
				itr = backupSet.getSelectedSources().iterator();
				while (itr.hasNext())
				{
					String backupItem = (String) itr.next();
					if (backupItem != null && !"".equals(backupItem))
					{
						if (backupItem.endsWith(File.separator))
						{
							backupItem = backupItem.substring(0, backupItem.length() - 1);
						}
						shadowBackupPath.add(backupItem);
					}
				}
				shadowCopy.getVolumeShadowName(shadowBackupPath, false, false, backupEvent);
			}
			catch (ShadowExpt ae)
			{
				// die silently
				shadowCopy = null;
			}
		}

		// We do a VSS backup for each of the drive
		int exitValue = 0;
		itr = backupSet.getSelectedSources().iterator();
		while (itr.hasNext())
		{
			String srcDrive = (String) itr.next();
			if (srcDrive.endsWith(File.separator))
			{
				srcDrive = srcDrive.substring(0, srcDrive.length() - 1);
			}

			// The image name is the drive without its colon plus the extension, e.g. "C:\" gives
			// "C" + extension. Any old file with that name is removed first.
			File remote2LocalFile = new File(outputTempPath, (srcDrive.endsWith(":") ?
				srcDrive.substring(0, srcDrive.length() - 1) : srcDrive) + extension);
			if (remote2LocalFile.exists())
			{
				remote2LocalFile.delete();
			}
			
			File backupTempDir = remote2LocalFile.getParentFile();

			ShadowOutputTask task = new ShadowOutputTask(backupSet, type, 
				srcDrive, backupTempDir, remote2LocalFile, backupEvent, shadowCopy, retStatus);
			task.prepare();
			task.configure();

			// For ShadowProtect log
			OutputLogListener listener = new OutputLogListener(backupEvent, messages, "BS_SHADOW_PROTECT_BACKUP_OUTPUT", startMsg);
			LineListener out = new LineListener();
			try
			{
				out.addListener(listener);
				if (!backupTempDir.exists())
				{
					NameDecoder.mkdirs(backupTempDir, true);
				}

				int ret = LineCommand.runArgs(task.getCommand(), null, new File(AppConfig.workingDir), out);
				// Exit codes are ORed across drives, e.g. 1 and 2 give 3, so any non-zero code
				// fails the whole run. After an exception sets -1, every bit stays set.
				exitValue |= ret;
			}
			catch (IOException e)
			{
				msg = messages.getMessage("BS_SHADOW_PROTECT_BACKUP_OUTPUT", e.getMessage());
				backupEvent.fireLogErrorEvent(msg);
				backupEvent.fireLogLocalErrorEvent(msg);

				exitValue = -1;
			}
			catch (InterruptedException e)
			{
				msg = messages.getMessage("BS_SHADOW_PROTECT_BACKUP_OUTPUT", e.getMessage());
				backupEvent.fireLogErrorEvent(msg);
				backupEvent.fireLogLocalErrorEvent(msg);

				exitValue = -1;
			}
			finally
			{
				out.removeListener(listener);
			}
		}

		// Tell the shadow copy that the backup has finished
		if (shadowCopy != null)
		{
			// Completion is reported to the shadow copy even after failures. Errors at this point
			// are ignored.
			try
			{
				shadowCopy.SetBackupfinish(backupEvent, true);
			}
			catch (Exception e)
			{
				// ignore
			}
		}

		if (exitValue == 0)
		{
			msg = messages.getMessage("BS_SHADOW_PROTECT_BACKUP_END");
			logEntry.message = "";
			backupEvent.fireLogBackupEvent(logEntry);
			backupEvent.fireLogLocalInfoEvent(msg);
			backupEvent.fireLogInfoEvent(msg);
			backupEvent.fireLogServerInfoEvent(msg);
		}
		else
		{
			msg = messages.getMessage("BS_SHADOW_PROTECT_GENERATE_BACKUPIMAGE_FAILED");
			backupEvent.fireLogErrorEvent(msg);
			backupEvent.fireLogLocalErrorEvent(msg);

			// On failure "SpoolFailed" is written to the job directory's stop file.
			StopFileWriter writer = new StopFileWriter(new File(backupSet.getDirectory(), "stop"));
			try
			{
				writer.write("SpoolFailed");
			}
			catch (IOException e)
			{
				msg = messages.getMessage("BS_SHADOW_PROTECT_GENERATE_BACKUPIMAGE_FAILED", e.getMessage());
				backupEvent.fireLogErrorEvent(msg);
				backupEvent.fireLogLocalErrorEvent(msg);
			}
		}

		return exitValue;
	}

	/**
	 * Backup system state
	 *
	 * @param backupSet
	 *                 in use for backup source system state
	 * @param timestampPrint
	 *                 shown in the start and warning messages
	 * @param targetFilePath
	 *                 for store the system state
	 */
	protected final void backupSystemState(BackupSetType backupSet, String timestampPrint, String targetFilePath)
	{
		// Only System State and Exchange sets take this path. For any other type, or when system
		// state is excluded, it returns without logging to the backup log.
		if (!("System State".equals(backupSet.getType())) && !("Microsoft Exchange Server".equals(backupSet.getType())))
		{
			DebugLog.logDebug("[Command.backupSystemState] Invalid backup set type", "");
			return;
		}

		if (backupSet.isSystemStateExcluded())
		{
			DebugLog.logDebug("[Command.backupSystemState] No select SystemState", "");
			return;
		}

		// Show beginning message
		String msg = messages.getMessage("BS_SYS_STATE_BACKUP_START", timestampPrint);
		BackupLogEntry logEntry = new BackupLogEntry();
		logEntry.message = "";
		backupEvent.fireLogBackupEvent(logEntry);
		backupEvent.fireLogLocalInfoEvent(msg);
		logInfo(msg);
		backupEvent.fireLogServerInfoEvent(msg);

		if (AppConfig.isWindows || AppConfig.isUnix || AppConfig.isMac)
		{
		}
		else
		{
			String warnMsg = messages.getMessage("BS_NO_SYS_STATE_PLATFORM");
			backupEvent.fireLogLocalWarnEvent(warnMsg);
			backupEvent.fireLogWarnEvent(warnMsg);
			return;
		}

		// Delete old file
		File target_file = new File(targetFilePath);
		// Deleting first means the size check below measures only this run's output.
		if (target_file.exists())
		{
			target_file.delete();
		}
		File backupTempDir = target_file.getParentFile();

		String[] command = { "ntbackup", "backup", "systemstate", "/F", targetFilePath };

		OutputLogListener listener = new OutputLogListener(backupEvent, messages, "BS_SYS_STATE_BACKUP_OUTPUT", msg);
		LineListener out = new LineListener();
		try
		{
			out.addListener(listener);
			if (!backupTempDir.exists())
			{
				NameDecoder.mkdirs(backupTempDir, true);
			}

			LineCommand.runArgs(command, null, new File(AppConfig.workingDir), out);

			long fileSize = target_file.length();

			// Give a warning message to indicate that system state backup file is too small
			if (fileSize < 1048576L)
			{
				msg = messages.getMessage("BS_SYS_STATE_BACKUP_INTERNAL_ERROR_OUTPUT", timestampPrint);
				logWarn(msg);
				backupEvent.fireLogLocalWarnEvent(msg);
			}
		}
		catch (IOException e)
		{
			msg = messages.getMessage("BS_SYS_STATE_BACKUP_OUTPUT", e.getMessage());
			logError(msg);
			backupEvent.fireLogLocalErrorEvent(msg);
		}
		catch (InterruptedException e)
		{
			msg = messages.getMessage("BS_SYS_STATE_BACKUP_OUTPUT", e.getMessage());
			logError(msg);
			backupEvent.fireLogLocalErrorEvent(msg);
		}
		finally
		{
			// Always remove system state progress listener before return
			out.removeListener(listener);

			// Show end message
			msg = messages.getMessage("BS_SYS_STATE_BACKUP_END");
			logEntry.message = "";
			backupEvent.fireLogBackupEvent(logEntry);
			backupEvent.fireLogLocalInfoEvent(msg);
			backupEvent.fireLogInfoEvent(msg);
			backupEvent.fireLogServerInfoEvent(msg);
		}
	}

	/**
	 * Enable windows restore privilege for restore job
	 */
	protected final void enableRestorePrivileges()
	{
		if ((privileges != null) && core.isCbpProduct())
		{
			privileges.enableRestorePrivilege();
		}
	}

	/**
	 * Whether a job of the set must wait now because another job of the set runs: a backup job
	 * (its status file in the set's log folder is kept fresh) or a CDP job (in the set's folder).
	 * skipInfo gets what runs: "CDP", or the backup job's status. A null set is never skipped.
	 */
	protected boolean isSkippedBackupSet(BackupSetType backupSet, ArrayUtil skipInfo)
	{
		if (backupSet == null)
		{
			return false;
		}
		File[] folders = { backupSet.getLogDir(), backupSet.getDirectory() };
		for (int i = 0; i < folders.length; i++)
		{
			StatusUpdater job = folders[i] != null && folders[i].exists() ? new StatusUpdater(folders[i], "", null) : null;
			if (job != null && job.isRunning())
			{
				try
				{
					skipInfo.set(i == 1 ? "CDP" : job.readStatus());
				}
				catch (IOException e)
				{
					skipInfo.set("");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Delete the ipc file of a running ipc thread
	 *
	 * @return true if the deletion is successful, false otherwise
	 */
	public static boolean deleteWithRetry(IpcThread selectedIpcThread, ArrayUtil freezeUtil)
	{
		// Returns false at once when there is no running thread.
		if ((selectedIpcThread != null) && selectedIpcThread.isRunning2())
		{
			try
			{
				// Errors here are ignored so the status file is still deleted.
				freezeUtil.remove(selectedIpcThread.getIpcContent());
			}
			catch (Throwable tw)
			{
			}

			File ipcFile = selectedIpcThread.getStatusFile();
			NameDecoder.deleteFile(ipcFile);

			// After a fixed 10-second wait, success means the status file is gone.
			Delay r = new Delay();
			r.waitFor(10000L);

			if (!NameDecoder.isDeleted(ipcFile))
			{
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Format the message with the pattern and with the given argument
	 *
	 * @param pattern
	 * @param arguments
	 *
	 * @return translated message string
	 */
	protected String formatMessage(String pattern, Object[] arguments)
	{
		return MessageFormat.format(pattern, arguments);
	}

	/**
	 * Check whether the latest remote backup job is newer than the given backup job.
	 *
	 * @param core the core object of the application
	 * @param backupSet the source backup set
	 * @param backupJob the local backup job to compare with
	 * @return true if the latest remote backup job is newer than the given backup job
	 */
	protected final boolean isRemoteJobNewer(ProjectInfo core, BackupSetType backupSet, String backupJob) throws BackupSetException
	{
		String restoreJob = getLatestRemoteBackupJob(core, backupSet);
		// Unencrypted sets treat equal timestamps as a match; encrypted sets need the remote job
		// to be strictly newer.
		return isDateBefore(restoreJob, backupJob, !backupSet.isEncrypted());
	}

	/**
	 * Compare two job dates
	 *
	 * @param date1 first date in format YYYY-mm-dd-HH-MM-SS
	 * @param date2 second date in format YYYY-mm-dd-HH-MM-SS
	 * @param isDuplicate if true, equal dates also return true
	 * @return true if the second date is before the first date (or equal to it when isDuplicate
	 *         is true), false if otherwise or on any parse failure
	 */
	private static boolean isDateBefore(String date1, String date2, boolean isDuplicate)
	{
		try
		{
			// No remote job, an unparsable date or any exception gives false.
			if (date1 == null)
				return false;

			Date u1 = DateUtil.parse(date2, "yyyy-MM-dd-HH-mm-ss");
			Date u2 = DateUtil.parse(date1, "yyyy-MM-dd-HH-mm-ss");

			if (u1 == null || u2 == null)
				return false;

			boolean result = (isDuplicate) ? u1.compareTo(u2) > 0 : u1.compareTo(u2) >= 0;
			return result == false;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Return newest backup job
	 *
	 * @param core the core object of the application
	 * @param backupSet reference to backup set
	 * @return the newest backup job name other than "Current", or null if there is none
	 */
	protected String getLatestRemoteBackupJob(ProjectInfo core, BackupSetType backupSet) throws BackupSetException
	{
		try
		{
			BackupJobList backupJobList = RestoreListCmd.listBackupJob(core, backupSet.getId());

			// This returns the first entry whose name isn't "Current", so the list order decides
			// which job counts as the latest.
			if (backupJobList.size() > 0)
			{
				for (int i = 0; i < backupJobList.size(); i++)
				{
					final BackupJobEntry entry = (BackupJobEntry) backupJobList.get(i);
					final String displayString = entry.getJobName();

					if ("Current".equals(displayString))
					{
						continue;
					}
					else
					{
						return displayString;
					}
				}
			}
			return null;
		}
		catch (Exception e)
		{
			// Any failure, including a missing list, is wrapped as BackupSetException.
			throw new BackupSetException("[Command.getLatestRemoteBackupJob] Failed to get latest remote backup job", e);
		}
	}

	/* Local backup log and backup error message */
	/**
	 * Log information messages
	 */
	protected void logInfo(
		Object obj)
	{
		backupEvent.fireLogInfoEvent(obj);
	}

	/**
	 * Log warning messages
	 */
	protected void logWarn(
		Object obj)
	{
		backupEvent.fireLogWarnEvent(obj);
	}

	/**
	 * Log error messages
	 */
	protected void logError(
		Object obj)
	{
		backupEvent.fireLogErrorEvent(obj);
	}

	/**
	 * Check if already been started
	 */
	protected final boolean isRunning()
	{
		// Monitors are reentrant, so calling this from inside transitionState's lock doesn't
		// deadlock.
		synchronized (state)
		{
			return state.status == JobStatus.RUNNING;
		}
	}

	/**
	 * Transfer the job state. A transfer to running will only succeed when the current status is
	 * not running.
	 *
	 * @param _nextState to be transferred state
	 * @param msg state transfer message
	 *
	 * @return true when state transferred <br>
	 *         false otherwise
	 */
	protected final boolean transitionState(JobStatus _nextState, String msg)
	{
		synchronized (state)
		{
			if (_nextState != null)
			{
				if (_nextState == JobStatus.RUNNING && isRunning())
				{
					return false;
				}

				if ((_nextState == JobStatus.RUNNING) || (_nextState == JobStatus.ABORTED))
				{
					state.status = _nextState;
					state.message = msg;
					return true;
				}

				if (_nextState == JobStatus.STOPPING)
				{
					if (state.status == JobStatus.ABORTED)
					{
						return false;
					}
					state.status = _nextState;
					state.message = msg;
					return true;
				}

				// the result of a finished job (SUCCESS..., WARNING, ERROR, ...); an aborted job keeps ABORTED
				if (state.status != JobStatus.ABORTED)
				{
					state.status = _nextState;
					state.message = msg;
					return true;
				}

				return false;
			}
		}

		return false;
	} 
}
