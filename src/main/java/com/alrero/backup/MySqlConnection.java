package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.FileAccessor;

/**
 * A MySQL set's access to its server: dumps the set's databases into a spool folder for the
 * backup of a job.
 */
public interface MySqlConnection extends FileAccessor
{
	/** The spool folder the dumps go to, the job and where its messages go. */
	void init(String spoolDir, String backupJob, BackupSetEvent event);

	/** Dumps the databases; a database that fails is logged and left out. */
	void backup() throws Exception;
}
