/*
 * Builds the argument array for one run of the backup tool from fixed settings, choosing a system
 * state or a volume backup and adding a login only for share targets.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;

import java.util.ArrayList;

/**
 * The command line of the Windows backup tool (wbadmin) for a Windows System Backup or System
 * State set: the source volumes to a target (a local volume or a network share, with its login).
 */
final class BackupCommandBuilder
{
	private final boolean systemState;
	private final String source;
	private final String target;
	private final BackupSetEvent event;
	private final String user;
	private final String password;

	BackupCommandBuilder(boolean systemState, String source, String target, BackupSetEvent event, String user, String password)
	{
		this.systemState = systemState;
		this.source = source;
		this.target = target;
		this.event = event;
		this.user = user;
		this.password = password;
	}

	/**
	 * @param useVss true to make a full VSS backup (application logs truncated), false for a
	 *               copy backup
	 */
	final String[] buildCommand(boolean useVss)
	{
		ArrayList args = new ArrayList();
		args.add(DestinationInfo.getToolCommand());
		args.add("start");
		// A system state backup takes only the target; the include list and the VSS mode apply to
		// volume backups only.
		if (systemState)
		{
			args.add("systemstatebackup");
			args.add("-backupTarget:" + target);
		}
		else
		{
			// Example: target "E:", source "C:,D:" and useVss true give, after the tool command,
			// start backup -backupTarget:E: -include:C:,D: -vssFull -quiet.
			args.add("backup");
			args.add("-backupTarget:" + target);
			if (source != null && source.length() > 0) args.add("-include:" + source);
			args.add(useVss ? "-vssFull" : "-vssCopy");
		}
		// The Java literal is two backslashes, so only share paths get the login; a null password
		// is passed as empty.
		if (target != null && target.startsWith("\\\\") && user != null && user.length() > 0)
		{
			args.add("-user:" + user);
			args.add("-password:" + (password == null ? "" : password));
		}
		args.add("-quiet");
		if (event != null)
		{
			// The log line names only the operation and the target.
			event.fireLogHideInfoEvent("[BackupCommandBuilder] " + (systemState ? "systemstatebackup" : "backup") + " -> " + target);
		}
		return (String[]) args.toArray(new String[args.size()]);
	}
}
