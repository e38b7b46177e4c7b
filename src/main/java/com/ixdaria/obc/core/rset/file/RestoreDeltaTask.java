/*
 * Builds the download worker for one version of a file set and hands it to the run's task runner.
 * The worker is chosen by where the session reads backups from.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;

import java.io.File;

/**
 * Downloads one version of a file set. The full version of a merge (delta true) goes to baseFile
 * and keeps no time; otherwise the version goes to baseFile (a temporary file beside the target)
 * and is moved to localFile with the backed-up time, or straight into localFile when baseFile is
 * null.
 */
public class RestoreDeltaTask
{
    private final RestoreContext context;
    private final RestoreFileSet set;
    private final RestoreFile file;
    private final File baseFile;
    private final File localFile;
    private final boolean delta;

    public RestoreDeltaTask(RestoreContext context, RestoreFileSet set, RestoreFile file, File baseFile, File localFile, boolean delta)
    {
        this.context = context;
        this.set = set;
        this.file = file;
        this.baseFile = baseFile;
        this.localFile = localFile;
        this.delta = delta;
    }

    public void execute()
    {
        // The download lands in baseFile when there is one. For a delta, no final target is
        // passed, so the worker leaves the full version in baseFile for the merge.
        File download = baseFile != null ? baseFile : localFile;
        RestoreSession session = context.getSession();
        // from a storage destination the versions are read there, otherwise from the backup server
        FileRestoreWorker worker = session.isLocal() || session.isCloud()
            ? new CloudFileRestoreWorker(context, file, set, download, delta ? null : localFile, download.getAbsolutePath(), delta)
            : set.createRestoreTask(file, download, delta ? null : localFile, download.getAbsolutePath(), delta);
        // The label carries the download path of this worker.
        context.taskRunner.run(worker, "[RestoreDeltaTask] " + download.getAbsolutePath());
    }
}
