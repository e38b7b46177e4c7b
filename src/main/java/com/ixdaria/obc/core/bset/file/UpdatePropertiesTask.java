/*
 * Sends a properties update request for one entry through a transport from getPropertiesTransport,
 * using the generator's seventh cached class. Unless stopped, run() builds a BackupFileRequest
 * from the entry's type, path, modified time, extended type and original size plus the current
 * compression, encryption, block size and checksum settings. It attaches the display name, logs,
 * sends the request and block data, and marks the entry done. Process code 32 labels the log and
 * 33 labels errors.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.ProcessEndEvent;
import com.ixdaria.afc.event.UploadLogEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.BackupFileRequest;
import com.alrero.backupcmd.EmptyHolder;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.RequestParams;

/**
 *
 * Send update properties request
 *
 */
public final class UpdatePropertiesTask extends AbstractBackupRequestTask
{
	public UpdatePropertiesTask(RequestGenerator gen, BackupFileLocal backupFile, JobState jobState,
						        BackupSetFile set, MAPIExMessageBackupManager mapiExMessageBackupManager)
	throws FileExpt
	{
		super(gen, backupFile, getPropertiesTransport(gen, gen.getSeventhCachedClass()), jobState, null, mapiExMessageBackupManager, null);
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
			String name = backupFile.getDisplayName();
			// Both numeric fields are parsed inside the try, so a bad value ends in the failure
			// branch, which marks the entry failed.
			long lastModified = Long.parseLong(backupFile.getLastModified());
			String fileType = backupFile.isDir() ? "T" : "F";
			String exType = backupFile.getExtType();
			long fileSize = Long.parseLong(backupFile.getActualOrgFileSize());

			String msg1 = resources.getMessage(resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resources.getMessage(getProcessMessageKey(32))));
			String msg = resources.getMessage("BS_GENERAL_MSG", msg1, getDisplayPath(backupFile));
			String msg2 = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("UPDATE"), resources.getMessage("PROPERTIES"));

			new EmptyHolder();
			RequestParams rp = new RequestParams("info", msg, "upd", false);
			UploadLogEvent logev = new UploadLogEvent("upd", new StringBuffer().append("[").append(msg2).append("]").toString(), fullPath, "");

			// Unlike the permission task, this request carries no permission string, and the
			// display name is set on it separately as edn.
			BackupFileRequest sendBackupFileRequest = new BackupFileRequest(ownerId,
																			fileType,
																			fullPath,
																			lastModified,
																			exType,
																			fileSize,
																			ProgressHelper.getCompressType(),
																			ProgressHelper.getEncryptType(),
																			ProgressHelper.getBlockSize(false),
																			ProgressHelper.getChecksumType());

			sendBackupFileRequest.setEdn(name);

			// Create finish process event listener
			ProcessEndEvent endjob = new ProcessEndEvent();

			// fire log update event
			eventSink.fireLogInfoEvent(msg);
			eventSink.fireLogUploadEvent(logev);


			// The header is sent before the blocks; a quota exception from either call leaves the
			// entry neither done nor failed.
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
			String msg = resources.getMessage(getProcessMessageKey(33), fullPath, message);
			eventSink.fireLogErrorEvent(msg);
		}
	}
}
