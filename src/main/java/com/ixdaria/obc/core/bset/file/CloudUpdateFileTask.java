/*
 * Backs up one changed file to cloud storage. run() first updates the cloud file entry, unless a
 * subclass hook says the path should be skipped; for differential deltas it also copies the
 * current and first versions. It then uploads either the delta and its delta checksum, or the
 * whole file and its checksum, and fires a local update event after each stage. loadClass and
 * recordPath are empty hooks here, overridden by RecordedUpdateFileTask. Every exception is caught
 * inside run(), and SkipFileExpt is dropped silently.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.CloudBackupTask;
import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.bfs.cloud.CopyContext;
import com.ixdaria.afc.bfs.cloud.DeltaType;
import com.ixdaria.afc.bfs.cloud.VersionPosition;
import com.ixdaria.afc.cloud.CloudAbortException;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.ProgressLogEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.LocationUtil;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;

import java.io.File;
import java.io.FileNotFoundException;

/**
 *
 * Cloud update file task
 *
 */
public class CloudUpdateFileTask extends CloudBackupRequestTask implements CloudBackupTask
{
	/**
	 * Source path passed to backupDelta together with the local delta file and the checksum file
	 * when the entry is a delta.
	 */
	private String sourcePath;

	public CloudUpdateFileTask(RequestGenerator gen, BackupFileLocal backupFile, String sourcePath,
						  CloudInfo cloudInfo, MAPIExMessageBackupManager mapiBackupManager,
						  JobState jobState, ResourceSource resourceSource)
	{
		super(gen, backupFile, cloudInfo, mapiBackupManager, jobState, resourceSource);
		this.sourcePath = sourcePath;
	}


	/**
	 * Returns at once if the task was stopped before it started; the later stages do not check
	 * stopped again.
	 */
	public void run()
	{
		if (stopped)
		{
			return;
		}

		String fullPath = backupFile.getFullPath();
		String msgType = this.getFullPath2();

		try
		{
			// Check if backup set user has backup privilege
			hasBackupPrivilege();

			// Send file entry.
			String file = backupFile.getFile().getAbsolutePath();
			String type = backupFile.getType();
			File chksum = backupFile.getLocalChecksumFile();

			String msg = resources.getMessage("UPDATE");
			DeltaType mode = DeltaType.fromType(type);
			// Only incremental deltas skip the cloud file update below; every other mode,
			// DELTA_DIFF included, goes through it.
			boolean isDelta = (mode == DeltaType.DELTA_INC);
			String manifest = backupFile.getFullBackupJob();

			// A true result from loadClass also skips the cloud update; the base hook always
			// returns false, so here the update runs for every non-incremental mode.
			if(!isDelta && !loadClass(fullPath))
			{
				String ff = "";

				if(backupFile.isDeltaFile())
				{
					// For a delta file the reference passed on is the full backup job name, or
					// ownerId when that name is empty; for a non-delta file it stays an empty
					// string.
					ff = ("".equals(manifest)) ? ownerId : manifest;
				}

				// update cloud file
				cloudManager.updateCloudFile(backupFile, cloudInfo, ownerId, ff);

				// Called only after updateCloudFile returned normally, so a subclass notes only
				// paths whose cloud entry was updated; the hook is empty here.
				recordPath(fullPath);

				// For differential deltas, the current and first versions in the Current area are
				// each cloned, given a fixed existAfter time parsed from a constant, and copied
				// under the same owner and path; a version that is not found is skipped.
				if(mode == DeltaType.DELTA_DIFF)
				{
					BackupFile curFile = cloudManager.findBackupFile("Current", fullPath);

					if(curFile != null)
					{
						BackupFile hisFile = (BackupFile) curFile.clone();

						hisFile.setExistAfter(LogHelper.parseDate("9999-01-01-00-00-00", "yyyy-MM-dd-HH-mm-ss").getTime());

						cloudManager.copyBackupFile(
							ownerId, fullPath, curFile,
							ownerId, new CopyContext(), hisFile);
					}

					BackupFile firstFile = cloudManager.findBackupFile(
						"Current", fullPath, VersionPosition.FIRST, null);

					if(firstFile != null)
					{
						BackupFile hisFile = (BackupFile) firstFile.clone();

						hisFile.setExistAfter(LogHelper.parseDate("9999-01-01-00-00-00", "yyyy-MM-dd-HH-mm-ss").getTime());

						cloudManager.copyBackupFile(
							ownerId, fullPath, firstFile,
							ownerId, new CopyContext(), hisFile);
					}
				}
			}

			// indicate last block for backup file
			backupFile.setBlockSeq(Integer.MAX_VALUE);

			// The finally below deletes the local checksum file whether the upload succeeds or
			// throws; in the delta branch it has usually been deleted already.
			try
			{
				// Set file sizes from the data and resource sizes
				if ((LocationUtil.enabled)
				&& ("FILE".equals(backupSet.getType())))
				{
					// When location sizing is on for file sets, the file size becomes data plus
					// resource size and the original size just the data size: 800 and 200 give a
					// file size of 1000 and an original size of 800. A null LocationUtil leaves
					// both sizes unchanged.
					LocationUtil locUtil = ProjectInfo.getLocationUtil();

					if (locUtil != null)
					{
						long zipDataSize = locUtil.getDataSize(fullPath);
						long zipResourceSize = locUtil.getResourceSize(fullPath);
						long sum = zipDataSize + zipResourceSize;

						backupFile.setActualOrgFileSize(Long.toString(zipDataSize));
						backupFile.setFileSize(sum);
					}
				}

				// Delta branch: upload the delta from the local file, fire an update, send the
				// checksum as type CD, fire another update, then delete both local files.
				if(backupFile.isDeltaFile())
				{
					File f = new File(file);

					backupDelta(f, sourcePath, chksum);

					eventSink.fireUpdateLocalEvent(backupFile);

					// back up the delta checksum file
					String fName = backupFile.getFullPath();
					String msgChk = resources.getMessage("CHECKSUM");
					String logdir = new StringBuffer().append("[").append(msgChk).append("]").toString();

					// The checksum entry is sent under the same full path as the file, tagged CD,
					// with a progress value of zero.
					backupFileEntry(fName, chksum, "CD",
						new ProgressLogEvent("upd", logdir, msgType, "", 0),
						"upd", ownerId);

					// After the checksum has been sent, the entry's original size and type
					// describe the checksum file, and the next update event publishes that state.
					backupFile.setActualOrgFileSize(Long.toString(chksum.length()));
					backupFile.setType("CD");

					eventSink.fireUpdateLocalEvent(backupFile);
					NameDecoder.deleteFile(new File(file));
					NameDecoder.deleteFile(chksum);
				}
				else
				{
					// This chain only picks the log label (directory, mail or file); the upload
					// that follows is the same for all three.
					if (backupFile.isDir())
					{
						msg = resources.getMessage("BS_GENERAL_MSG", msg, resources.getMessage("DIRECTORY"));
					}
					else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
					{
						DebugLog.logDebug("BackupToLocal", "seedBackupMAPIMail");

						if(!backupFile.isDir())
						{
							msg = resources.getMessage("BS_GENERAL_MSG", msg, resources.getMessage("MAIL"));
						}
					}
					else
					{
						msg = resources.getMessage("BS_GENERAL_MSG", msg, resources.getMessage("FILE"));
					}

					if (DebugLog.debugEnabled)
					{
						DebugLog.logDebugFiltered("BackupToLocal", "doNewFiles backupFile", backupFile.getFile().getAbsolutePath());
					}

					// EFS status comes from the file-system object type, except for the
					// virtualization set type, where the local-file flag decides it.
					boolean isEfsFile = BackupFileLocal.isEFSFile(backupFile.getFileSystemObjectType());
					if ("VMware Virtualization".equals(backupSet.getType()))
					{
						isEfsFile = backupFile.isLocalFile();
					}

					String action = (new StringBuffer().append("[").append(msg).append("]").toString());
					// Uploads the whole file with the checksum file handed in; an update event is
					// fired before the checksum itself is sent.
					backupFile(chksum, new ProgressLogEvent("upd", action, msgType, "", 0), isEfsFile);

					eventSink.fireUpdateLocalEvent(backupFile);

					// Check if checksum exist
					if (chksum != null)
					{
						// Send checksum file.
						String fName = fullPath;
						String msgChk = resources.getMessage("CHECKSUM");
						String logdir = new StringBuffer().append("[").append(msgChk).append("]").toString();

						// Sends the checksum as type C under the file's path, then relabels the
						// entry with the checksum's size and type before the final update event.
						backupFileEntry(fName, chksum, "C",
							new ProgressLogEvent("upd", logdir, msgType, "", 0),
						    "upd", ownerId);

						backupFile.setActualOrgFileSize(Long.toString(chksum.length()));
						backupFile.setType("C");
						NameDecoder.deleteFile(chksum);
					}

					eventSink.fireUpdateLocalEvent(backupFile);
				}
			}
			finally
			{
				// Remove the checksum file.
				if (chksum != null)	NameDecoder.deleteFile(chksum);
			}
		}
		catch (CloudAbortException cae)
		{
			// A cloud abort for quota does not mark the file failed; it fires an
			// interrupted-by-quota event and a quota-exceeded event carrying a fixed reply string.
			String errMsg = resources.getMessage("CLOUD_STORAGE_QUOTA_EXCEEDED");
			eventSink.fireInterruptedByQuotaEvent(errMsg);
			eventSink.fireQuotaExceededEvent("<Reply><QUOTA_EXCEEDED/></Reply>");
		}
		catch (FileNotFoundException fe)
		{
			// The file has been removed
			ProgressHelper.markFailed(backupFile, false);
			// A file removed after the backup started is marked failed, an empty backup log event
			// is fired, and the same removal message goes to the local, general and server info
			// logs.
			String msg2 = resources.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", msgType);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.text = "";
			eventSink.fireLogBackupEvent(logEvent);
			eventSink.fireLogLocalInfoEvent(msg2);
			eventSink.fireLogInfoEvent(msg2);
			eventSink.fireLogServerInfoEvent(msg2);
		}
		catch (SkipFileExpt e)
		{
			// do nothing
		}
		catch (Throwable t)
		{
			// Any other error marks the file failed and logs its full stack trace; mail sets use a
			// mail-specific message key instead.
			ProgressHelper.markFailed(backupFile, false);
			String message = ExceptionUtil.getStackTrace(t);
			String msg = resources.getMessage("BS_EXTRA_LOCAL_PROCESS_UPDATED_FILE_ERROR", msgType, message);
			if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
			{
				msg = resources.getMessage("BS_PROCESS_UPDATED_MAIL_ERROR", msgType, message);
			}
			logError(msg);
		}
	}

	/**
	 * Hook whose true result skips the cloud file update for this path; the base version always
	 * returns false.
	 */
	protected boolean loadClass(String fullPath)
		{ return false;  }
	/**
	 * Hook called after a successful cloud file update; it is empty in the base class.
	 */
	protected void recordPath(String fullPath)
		{  }
}
