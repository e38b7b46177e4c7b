/*
 * Records a delta merge for a backup set and destination. For a Local destination it asks the
 * manager for a new MergeResult. It then adds a DELTA_MERGE record whose file count is merged plus
 * deleted and whose size is 0. For any other destination type it fires and logs a warning instead.
 * Any exception, including one from adding the record, becomes an error event naming the
 * destination id.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;

public final class DeltaMergeTask {
	private RemoteBackupManager manager;
	private CloudSettings settings;

	private JobManager backupRecord;
	private String destinationType;

    private static ObcRes messages = com.ixdaria.obc.core.ProjectInfo.getResources();

	public DeltaMergeTask(JobManager backupRecord, RemoteBackupManager cfsManager, String destinationType) {
		this.manager = cfsManager;
		this.settings = manager.getSettings();
		this.backupRecord = backupRecord;
		this.destinationType= destinationType;
	}
	
	public void runDeltaMerge(BackupSet bset, AbstractDestination dest) {
		try {
			if (com.ixdaria.afc.cloud.CloudType.Local.name().equals(destinationType)) {
				MergeResult pstatus = manager.newSyncStatus();
				backupRecord.addRecord(bset.getId(),
						bset.getName(),
						bset.getType(),
						TimeUtil.getCurrentDate(), // date
						"" + dest.getId(),
						dest.getName(),
						destinationType, // destType
						pstatus.getMergedCount() + pstatus.getDeletedCount(), // file count
						0, // file size
						"DELTA_MERGE"); // job name
			} else {
				String msg = messages.getMessage("DELTA_MERGE_DEST_NOT_LOCAL", dest.getName());
				settings.fireWarnEvent(msg);
				settings.logWarning(msg);
			}
		} catch (Exception e) {
			settings.fireErrorEvent(messages.getMessage("DELTA_MERGE_DEST_FAILED", dest.getId(), e.getMessage()));
		}
	}
}
