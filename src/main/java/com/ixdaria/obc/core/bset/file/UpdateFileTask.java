/*
 * Sends one changed file to the backup server through a transport built from the generator. run()
 * gathers the file's metadata and picks a log label and message code from the entry kind: link,
 * directory, mail, or plain file. It then sends either the delta file and its delta checksum, or
 * the full file and its checksum. Errors are sorted by type into info logging, quota events or
 * failure marking, and once past the stopped check the local checksum file, if any, is deleted at
 * the end.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.ProcessEndEvent;
import com.ixdaria.afc.event.UploadLogEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;

import java.io.File;
import java.io.FileNotFoundException;

/**
 *
 * Update file task
 *
 */
public final class UpdateFileTask extends AbstractBackupRequestTask
{
	public UpdateFileTask(RequestGenerator gen, BackupFileLocal backupFile, JobState jobState,
						  String m, BackupSetFile set, MAPIExMessageBackupManager mapiBackupManager,
						  ResourceSource resourceSource)
	throws FileExpt
	{
		// The transport comes from getTransport using the generator's second cached class, before
		// the superclass stores it.
		super(gen, backupFile, getTransport(gen, gen.getSecondCachedClass()), jobState, null, mapiBackupManager, resourceSource);
	}


	public final void run()
	{
		if (stopped)
		{
			return;
		}

		String fullPath = backupFile.getFullPath();

		// Object type 0 is sent as T and any other value as F; a link below overrides this with L.
		String fileType = 0 == backupFile.getFileSystemObjectType() ? "T" : "F";

		String filePermission = backupFile.getFilePermission();
		String filePath = backupFile.getFilePath();
		String exmailId = backupFile.getExMailId();
		String exmailFrom = backupFile.getExMailFrom();
		String exmailTo = backupFile.getExMailTo();
		String exmailRd = backupFile.getExMailRecievedDate();
		String exmailSd = backupFile.getExMailSentDate();
		String exmailSubject = backupFile.getExMailSubject();
		String exType = backupFile.getExtType();
		long orgSize = backupFile.getFileSize();
		// The original size is stored as a string and must hold a decimal number; it is parsed
		// before the try, so a NumberFormatException here is not handled by the catches below.
		long zipSize = Long.parseLong(backupFile.getActualOrgFileSize());
		File chksum = backupFile.getLocalChecksumFile();

		byte sysObjType = backupFile.getFileSystemObjectType();
		String sysObjTargetPath = backupFile.getFileSystemObjectTargetPath();
		String sysObjTargetCanonicalPath = backupFile.getFileSystemObjectTargetCanonicalPath();
		byte sysObjTargetType = backupFile.getFileSystemObjectTargetType();
		String logdesc = "upd";

		// msgCode picks the process message key, and the error paths use msgCode + 1: 2 for an
		// update gives 3, 20 for a link gives 21, and 26 for mail gives 27.
		int msgCode = 2;
		String msg = resources.getMessage("UPDATE");
		String msgType = this.getFullPath2();
		String edn = backupFile.getDisplayName();
		String ranges = backupFile.getRanges();

		String action = null;
		// Links are tested first, so a file-system object with a known type is labelled a link
		// even if it is also a directory.
		if (-1 != backupFile.getFileSystemObjectType() && backupFile.isFileSystemObject())
		{
			action = resources.getMessage("BS_GENERAL_MSG", msg, resources.getMessage("LINK"));
			msgCode = 20;
			fileType = "L";
		}
		else if (backupFile.isDir())
		{
			action = resources.getMessage("BS_GENERAL_MSG", msg, resources.getMessage("DIRECTORY"));
		}
		else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
		{
			action = resources.getMessage("BS_GENERAL_MSG", msg, resources.getMessage("MAIL"));
			// For mail, the display path is rebuilt from the subject and the set's application
			// settings, and every later message uses that path.
			msgType = MAPINodes.getDisplayPath(msgType, backupFile.getExMailSubject(), backupSet.getApplicationSettingsId(), mapiBackupManager);
			msgCode = 26;
		}
		else
			action = resources.getMessage("BS_GENERAL_MSG", msg, resources.getMessage("FILE"));

		try
		{

			// Check if backup set user has backup privilege
			hasBackupPrivilege();

			// Send file entry.
			if (backupFile.isDeltaFile())
			{
				// Delta branch: the delta at filePath is sent with its own length as size and the
				// full backup job name as reference, then its checksum is sent as DeltaChk, and
				// then the local delta file is deleted.
				File f = new File(filePath);
				String delt = backupFile.getFullBackupJob();
				sendDeltaFile(f.getAbsolutePath(), fullPath, f.length(), Long.parseLong(backupFile.getLastModified()),
						backupFile.getType(), exmailId, exmailFrom, exmailTo, exmailRd, exmailSd, exmailSubject, delt, filePermission, exType, zipSize,
						sysObjType, sysObjTargetPath, sysObjTargetCanonicalPath, sysObjTargetType, msgType, edn, ranges);

				// Send the delta checksum file.
				String msgChk = resources.getMessage("CHECKSUM");
				String logdir = new StringBuffer().append("[").append(msgChk).append("]").toString();
				UploadLogEvent logev = new UploadLogEvent("upd", logdir, msgType, "");
				sendChecksumFile(chksum.getPath(), fullPath, chksum.length(), chksum.lastModified(), "DeltaChk", logev, msgType, logdesc, edn, ranges);
				NameDecoder.deleteFile(new File(filePath));
			}
			else
			{
				// EFS status comes from the object type, except for the virtualization set type,
				// where the local-file flag decides it.
				boolean isEfsFile = BackupFileLocal.isEFSFile(backupFile.getFileSystemObjectType());
				if ("VMware Virtualization".equals(backupSet.getType()))
				{
					isEfsFile = backupFile.isLocalFile();
				}

				UploadLogEvent kv = new UploadLogEvent(logdesc, new StringBuffer().append("[").append(action).append("]").toString(),
							msgType, "");

				// Sends the full file; the checksum flag is true exactly when a local checksum
				// file exists.
				sendFile(
						filePath,                   // filePath
						fullPath,                   // full path name
						getProcessMessageKey(msgCode),	// msg_code
						chksum != null,             // checksum flag
						chksum, 				    // chkSumFile
						fileType,                   // main data type
						orgSize,                    // size
						Long.parseLong(backupFile.getLastModified()),                 // lastModified
						exmailId,                 	// exmailId
						exmailFrom,                 // exmailFrom
						exmailTo,                   // exmailTo
						exmailRd,                   // exmailRd
						exmailSd,                   // exmailSd
						exmailSubject,              // exmailSubject
						"",
						filePermission,				// file permission
						exType,						// extended type for example: NTFS
						zipSize,					// original file size
						sysObjType,					// file system object type
						sysObjTargetPath,			// file system object target path
						sysObjTargetCanonicalPath,  // file system object target canonical path
						sysObjTargetType,			// file system object target type
						kv,							// log eventlistener
						msgType,					// edn
						logdesc,                    // log desc
						isEfsFile,					// EFS file
						edn,
						ranges);

				// Check if checksum exist
				if (chksum != null)
				{
					// The checksum is sent with an empty type here, unlike the DeltaChk tag in the
					// delta branch.
					String msgChk = resources.getMessage("CHECKSUM");
					String logdir = new StringBuffer().append("[").append(msgChk).append("]").toString();
					UploadLogEvent logev = new UploadLogEvent("upd", logdir, msgType, "");
					// Send checksum file.
					sendChecksumFile(chksum.getPath(), fullPath, chksum.length(), chksum.lastModified(),
							"", logev, msgType, logdesc, edn, ranges);
				}
			}

			new ProcessEndEvent();
		}
		catch (FileNotFoundException fe)
		{
			// The file has been removed
			ProgressHelper.markFailed(backupFile, false);
			// A file removed after start is marked failed. File sets log the full path and mail
			// sets log the display path to the info and server logs, while any other set type logs
			// an error with the stack trace under the msgCode + 1 key.
			if ("FILE".equals(backupSet.getType()))
			{
				String errmsg = resources.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", fullPath);
				eventSink.fireLogInfoEvent(errmsg);
				eventSink.fireLogServerInfoEvent(errmsg);
			}

			else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
			{
				String msg2 = resources.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", msgType);
				eventSink.fireLogInfoEvent(msg2);
				eventSink.fireLogServerInfoEvent(msg2);
			}
			else
			{
				String message = ExceptionUtil.getStackTrace(fe);
				msg = resources.getMessage(getProcessMessageKey(msgCode + 1), fullPath, message);
				logError(msg);
			}

		}
		catch (SkipFileExpt e)
		{
			// do nothing
		}
		catch (QuotaExceededExpt qe)
		{
			// Each of the three quota exceptions only forwards its message as a quota-exceeded
			// event and leaves the file neither done nor failed.
			eventSink.fireQuotaExceededEvent(qe.getMessage());
		}
		catch (StorageQuotaExpt sqe)
		{
			eventSink.fireQuotaExceededEvent(sqe.getMessage());
		}
		catch (AccountQuotaExpt aqe)
		{
			eventSink.fireQuotaExceededEvent(aqe.getMessage());
		}
		catch (Throwable t)
		{
			// Any other error marks the file failed and logs its stack trace under the msgCode + 1
			// key.
			ProgressHelper.markFailed(backupFile, false);
			String message = ExceptionUtil.getStackTrace(t);
			msg = resources.getMessage(getProcessMessageKey(msgCode + 1), fullPath, message);
			logError(msg);
		}
		finally
		{
			// Remove the checksum file.
			if (chksum != null)
				NameDecoder.deleteFile(chksum);
		}
	}
}
