/*
 * runBehindLicenceCheck drives the MAPI backup command through its steps one after another and
 * tears it down in finally, then returns the command's result. restoreBehindLicenceCheck starts
 * the download of the set tree and then invokes the private restoreFiles by reflection. Both
 * release everything they opened even when a step throws.
 */
package com.alrero.backup;

import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.JobStatus;
import com.alrero.backupcmd.MapiBackupCmd;
import com.alrero.backupcmd.RestoreFilesCmd;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.RestoreContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

/**
 * Test helper: the MAPI command (MapiExchangeBackupCmd) on one destination of a set, on the manager of the set's handler, entered just
 * behind its licence check; and RestoreFilesCmd entered just behind its licence check (its restoreFiles, as run() calls it).
 */
public final class MapiJob
{
	public static JobStatus runBehindLicenceCheck(BackupSetType set, BackupSetEvent event, String job, String destId) throws Exception
	{
		// The backup manager comes from the set's own handler, so the cast fails with
		// ClassCastException for a set whose handler is not a MapiBackupCmd.
		MapiExchangeBackupCmd cmd = new MapiExchangeBackupCmd(set, "", event, job, new BackupJobConfig(List.of(destId), true, new JobState(job)),
			set.getDestination(destId), ((MapiBackupCmd) set.createHandler()).getBackupManager());
		try
		{
			cmd.initialize();
			cmd.startSession();
			cmd.loadRemoteDatabase("");
			cmd.createBackupEngine();
			cmd.startBackup(cmd.backupType);
			cmd.endBackup();
		}
		finally
		{
			// Runs even when a step throws, ending the event, the session and the destinations
			// before cleanup. The result is read only after all of this.
			cmd.finishBackupEvent();
			cmd.endSession();
			cmd.uninitialize();
			cmd.cleanupDestinations();
			cmd.cleanup();
		}
		return cmd.getResult();
	}

	public static void restoreBehindLicenceCheck(ProjectInfo core, RestoreContext ctx) throws Throwable
	{
		// With exactly one restore path, that path becomes the base path; with several, the
		// context keeps its own base path.
		if (ctx.restoreSet.getRestorePaths().size() == 1)
			ctx.basePath = (String) ctx.restoreSet.getRestorePaths().get(0);
		DownloadFileSetTree tree = new DownloadFileSetTree(ctx, "DownloadSetTree");
		try
		{
			// The tree is submitted to the downloader before restoreFiles is called with it.
			ctx.downloader.submit(tree, "[MapiJob] DownloadFileSetTree");
			// restoreFiles is private, so it is reached by reflection, with null as its Collection
			// argument.
			Method restoreFiles = RestoreFilesCmd.class.getDeclaredMethod("restoreFiles", DownloadFileSetTree.class, Collection.class);
			restoreFiles.setAccessible(true);
			restoreFiles.invoke(new RestoreFilesCmd(core, ctx), tree, null);
		}
		catch (InvocationTargetException e)
		{
			// Unwraps the reflective wrapper so the caller sees the restore's own exception.
			throw e.getCause();
		}
		finally
		{
			// Closes the tree, stops the context and closes the restore set whether or not the
			// restore failed.
			tree.close();
			ctx.stop();
			ctx.restoreSet.close();
		}
	}
}
