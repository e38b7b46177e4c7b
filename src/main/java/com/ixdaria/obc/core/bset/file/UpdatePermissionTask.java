/*
 * Sends a properties-only update request for one entry through a transport from
 * getPropertiesTransport. The constructor picks a message code and key from the set type. run()
 * builds a BackupFileRequest from the entry's permission, type, path, modified time, extended type
 * and original size plus the current compression, encryption, block size and checksum settings. It
 * sends that request, then the block data, and marks the entry done. Quota errors raise quota
 * events; other errors mark the entry failed and are logged under the code plus one.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.ProcessEndEvent;
import com.ixdaria.afc.event.UploadLogEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.BackupFileRequest;
import com.alrero.backupcmd.EmptyHolder;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.RequestParams;

/**
 *
 * Send update properties request for resource and permission
 *
 */
public final class UpdatePermissionTask extends AbstractBackupRequestTask
{
	/**
	 * Process message code; run() adds one to it to get the error message key.
	 */
	private int messageCode;
	private String messageKey;

	public UpdatePermissionTask(RequestGenerator gen, BackupFileLocal backupFile, JobState jobState,
							BackupSetFile set, MAPIExMessageBackupManager mapiExMessageBackupManager)
	throws FileExpt
	{
		super(gen, backupFile, getPropertiesTransport(gen, RequestGenerator.getFifthCachedClass()), jobState, null, mapiExMessageBackupManager, null);

		// Defaults to the permission message. The mail set type is checked before the
		// resource-fork setting, so a mail set uses 30 even when resource forks are enabled.
		messageCode = 14;
		messageKey = "PERMISSION";

		if ("Microsoft Exchange Mail (MAPI)".equals(this.backupSet.getType()))
		{
			messageCode = 30;
			messageKey = "MAIL_PROPERTY";
		}
		else if (AppConfig.resourceForkEnabled)
		{
			messageCode = 16;
			messageKey = "RESOURCE";
		}
	}

	public final void run()
	{
		if (stopped)
		{
			return;
		}

		String fullPath = backupFile.getFullPath();

		try
		{
			String filePermission = backupFile.getFilePermission();
			// Modified time and original size are stored as strings; a non-numeric value throws
			// here and ends in the generic failure branch.
			long lastModified = Long.parseLong(backupFile.getLastModified());
			String fileType = backupFile.isDir() ? "T" : "F";
			String exType = backupFile.getExtType();
			long orgFileSize = Long.parseLong(backupFile.getActualOrgFileSize());
			String edn = getDisplayPath(backupFile);

			String msg = resources.getMessage(resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resources.getMessage(getProcessMessageKey(messageCode))));
			String msg2 = resources.getMessage("BS_GENERAL_MSG", msg, edn);
			String msg3 = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("UPDATE"), resources.getMessage(messageKey));

			new EmptyHolder();
			RequestParams rp = new RequestParams("info", msg2, "upd", false);
			UploadLogEvent logev = new UploadLogEvent("upd", new StringBuffer().append("[").append(msg3).append("]").toString(), edn, "");

			BackupFileRequest sendBackupFileRequest = new BackupFileRequest(ownerId,
																	filePermission,
																	fileType,
																	fullPath,
																	lastModified,
																	exType,
																	orgFileSize,
																	ProgressHelper.getCompressType(),
																	ProgressHelper.getEncryptType(),
																	ProgressHelper.getBlockSize(false),
																	ProgressHelper.getChecksumType());

			// Create finish process event listener
			ProcessEndEvent endjob = new ProcessEndEvent();

			// fire log update event
			eventSink.fireLogInfoEvent(msg2);
			eventSink.fireLogUploadEvent(logev);
			// The request must go out before sendBackupBlock, and markDone runs only if both calls
			// return normally.
			transport.send(sendBackupFileRequest);
			sendBackupBlock();
			ProgressHelper.markDone(backupFile);
		}
		catch (SkipFileExpt e)
		{
		    // do nothing
		}
		catch (QuotaExceededExpt qe)
		{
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
			ProgressHelper.markFailed(backupFile, false);
			String message = ExceptionUtil.getStackTrace(t);
			// Error key is the code plus one: 14 gives 15, 16 gives 17, 30 gives 31.
			String msg = resources.getMessage(getProcessMessageKey(messageCode + 1), fullPath, message);
			eventSink.fireLogErrorEvent(msg);
		}
	}
}
