/*
 * Every job run goes through one private run method. It builds a request generator on the
 * destination's index and opens a change file, a SQL writer when an upload request is given. It
 * then starts the generator on its own thread, uploads the chosen sources into the change file,
 * waits for the generator, and finishes and closes it. Errors are counted through a listener added
 * in the constructor: each logged error adds one, and hasErrors reports whether any came. The
 * engine is also the FileBackupCallback that logs each chosen file.
 */
package com.ixdaria.obc.core.bset.file;

import com.alrero.backupcmd.DefaultFileQueue;
import com.alrero.backupcmd.FileUploadRequest;
import com.alrero.backupcmd.FileUploader;
import com.alrero.backupcmd.SqlBackupWriter;
import com.alrero.backupcmd.UploadRequest;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;
import java.util.ArrayList;

/**
 * The engine of a file backup command: backs the set's selected sources up into the destination's
 * index as a job does (the request generator on its own thread, the change file, the upload of
 * the scanned sources). It counts the errors the job logs.
 */
public class FileBackupEngine implements FileBackupCallback
{
	private final BackupSetEvent event;
	private final BackupSet backupSet;
	private final String job;
	private final ProjectInfo project;
	private final String workDir;
	/**
	 * Volatile so that hasErrors, called from another thread, sees the counts added by the event
	 * listener.
	 */
	private volatile int errors = 0;

	public FileBackupEngine(BackupSetEvent event, BackupSet backupSet, String job, String logPath, ProjectInfo project, String jobName,
			File cacheFolder, String workDir)
	{
		this.event = event;
		this.backupSet = backupSet;
		this.job = job;
		this.project = project;
		this.workDir = workDir;
		event.addListener(new BackupSetEventAdapter()
		{
			public void onLogError(Object m) { errors++; }
		});
	}

	public final boolean hasErrors()
	{
		return errors > 0;
	}

	/** A file a handler chose to back up is logged with the job. */
	public void onBackupFile(String path, String backupType)
	{
		event.fireLogInfoEvent("[" + backupType + "] " + path);
	}

	/**
	 * Backs up the set's selected sources, with no file list and no upload request.
	 */
	public void run(CloudFileIndex index, String backupType)
	{
		run(index, backupType, (ArrayList) null);
	}

	/** Backs up the given local files (a command's spool, say; each taken as chosen) rather than the set's sources. */
	public void run(CloudFileIndex index, String backupType, final ArrayList files)
	{
		run(index, backupType, files, null);
	}

	/**
	 * Backs up the entries of an application's upload request (its file map by parent path), with
	 * the change file of a database backup, which keeps to the backup type.
	 */
	public void run(CloudFileIndex index, String backupType, UploadRequest entries)
	{
		run(index, backupType, null, entries);
	}

	/** The request generator of a run on the destination's index. */
	protected CloudFileBackupBase createGenerator(BackupSetType set, CloudFileIndex index)
	{
		// Each generator gets a fresh DefaultFileQueue and an empty backup type; subclasses
		// override this to adjust the generator before its thread starts.
		return new CloudFileBackupBase(event, set, job, new DefaultFileQueue(2), project, "", index.getCloudStorage(), workDir);
	}

	private void run(CloudFileIndex index, String backupType, final ArrayList files, UploadRequest entries)
	{
		try
		{
			BackupSetType set = (BackupSetType) backupSet;
			new File(workDir).mkdirs();
			CloudFileBackupBase generator = createGenerator(set, index);
			generator.saveChangeTable();
			// An upload request selects SqlBackupWriter, which receives the backup type; otherwise
			// a plain change file is used.
			BackupSetChangeFile changes = entries == null ? new BackupSetChangeFile(project, set, index, event, false, generator, workDir)
				: new SqlBackupWriter(project, set, index, event, backupType, generator, workDir);
			Thread thread = new Thread(generator, "RequestGenerator");
			thread.start();
			try
			{
				new FileUploader(changes, entries != null ? entries : new FileUploadRequest(null, ProjectInfo.getResources(), set, event, false, workDir)
				{
					public boolean isSelected(BackupSetType backupSet, String path, boolean caseSensitive)
					{
						// With a file list, only paths in that list are selected; without one, the
						// request's own selection applies.
						return files == null ? super.isSelected(backupSet, path, caseSensitive) : files.contains(path);
					}
				}, event).upload(set, files == null ? new ArrayList(set.getSelectedSources()) : files);
			}
			finally
			{
				// The change file is closed even when the upload throws.
				changes.close();
			}
			// The generator thread is joined only after the change file is closed; finish and
			// close then run on this thread.
			thread.join();
			generator.finish(null);
			generator.close();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Throwable t)
		{
			// Checked errors are wrapped, with the method name prefixed to their message; runtime
			// errors pass through unchanged.
			throw new RuntimeException("[FileBackupEngine.run] " + t.getMessage(), t);
		}
	}
}
