/*
 * Adapts CommandJobBase for project backup tasks. It keeps the project and copies the inherited
 * backupEvent and privileges under the names tasks use. A task calls init to enable the backup
 * privilege, and startBackup for each path it reads to connect that path's network share.
 */
package com.alrero.backup;

import com.alrero.backupcmd.CommandJobBase;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.IOException;

/**
 * A task of a project's backup (002's name for the job base CommandJobBase): the project, the
 * events it fires and the Windows helper that holds its privileges, under the names its tasks use.
 */
public abstract class ProjectTask extends CommandJobBase
{
	protected final ProjectInfo projectContext;

	protected final BackupSetEvent backupEventManager;

	protected final RegistryReader backupStateManager;

	protected ProjectTask()
	{
		// The no-argument form passes a null project to both the base class and projectContext.
		this(null);
	}

	protected ProjectTask(ProjectInfo projectContext)
	{
		super(projectContext);
		this.projectContext = projectContext;
		// These are read after super returns, so the fields hold whatever the base constructor
		// left in backupEvent and privileges. Later changes to those base fields are not seen
		// here.
		this.backupEventManager = backupEvent;
		this.backupStateManager = privileges;
	}

	/** Enables the backup privilege (see enableBackupPrivilege). */
	protected final void init()
	{
		enableBackupPrivilege();
	}

	/** Connects the network share of a path the task reads (see connectNetworkPath). */
	protected final void startBackup(BackupSetType backupSet, String path) throws IOException
	{
		connectNetworkPath(backupSet, path);
	}
}
