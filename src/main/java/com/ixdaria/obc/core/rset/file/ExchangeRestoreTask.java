/*
 * Restores a database directory from a backup set through ExchangeBackupSet, staging data in a
 * "RestoreDatabase" folder under the restore set's cache directory and writing into outputDir,
 * which is deleted afterwards on every outcome. The static isExchangeDatabase decides whether a
 * file set gets this task. conflictsWith tells the queue which tasks must not run beside this one:
 * any other ExchangeRestoreTask, plus file, post-restore and merge tasks on this path or, for a
 * directory, below it. While run works, a RestoreEventLogger is attached to the event source so
 * that database events reach the job's dispatcher, and it is detached in the finally block.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VssEventAdapter;
import com.ixdaria.obc.core.DebugLog;
import com.alrero.backupcmd.ExchangeBackupSet;

import java.io.File;

public final class ExchangeRestoreTask
    implements com.ixdaria.afc.util.PathTask, RestoreFileTask, RestoreTask
{
    /**
     * Bound to this task so that its handlers reach job.dispatcher; it receives events only
     * between addListener and removeListener in run.
     */
    private VssEventAdapter eventListener = new RestoreEventLogger( this);
    protected final RestoreContext job;
    private DownloadFileSet fileSet;
    private String path;
    private File outputDir;


    public ExchangeRestoreTask( RestoreContext job, DownloadFileSet fileSet, String path, File outputDir)
    {
        this.job = job;
        this.fileSet = fileSet;
        this.path = path;
        this.outputDir = outputDir;
    }


    /**
     * Returns true only when every nested check passes: matching backup-set type, a restore to the
     * original or an alternate location, and a directory that is not the start directory; a start
     * directory yields false even if its type matches.
     */
    public static boolean isExchangeDatabase( RestoreContext job, DownloadFileSet fileSet)
    {
        boolean isDatabase = false;
        if( "Microsoft Exchange Server".equals( job.restoreSet.getBackupSetType()))
        {
            RestoreSession session = job.getSession();
            if( session.isRestoreToAlternate() || session.isRestoreToOriginal())
            {
                if( fileSet.isDirectory())
                {
                    if( !fileSet.isStartDir())
                    {
                        isDatabase = MSExchangeBackupManager.isDatabaseType( fileSet.getExtType());
                        if( !isDatabase)
                        {
                            // Fallback when the extension type is not recognized: the directory
                            // name is checked against the restore set's version.
                            isDatabase = MSExchangeBackupManager.isDatabaseDir( job.restoreSet.getExchangeVersion(),
                                                                                fileSet.getName(), true);
                        }
                    }
                }
            }
        }
        return isDatabase;
    }


    public final boolean conflictsWith( com.ixdaria.afc.util.QueuedTask task)
    {
        String path;
        if( !(task instanceof FileRestoreWorker) &&
            !(task instanceof PostRestoreFileTask) &&
            !(task instanceof MergeRestoreTask) &&
            !(task instanceof ExchangeRestoreTask))
        {
            return false;
        }
        // Two of these tasks always conflict, whatever their paths, so no two database restores
        // run at once.
        if( task instanceof ExchangeRestoreTask)
        {
            return true;
        }
        else
        {
            // The cast relies on each remaining accepted type implementing PathTask.
            com.ixdaria.afc.util.PathTask exchangeTask = (com.ixdaria.afc.util.PathTask) task;
            path = exchangeTask.getPath();
            if( fileSet.isFile())
            {
                return this.path.equals( path);
            }
            else
            {
                // Walks the other task's ancestors upward; if getParentPath drops the last
                // element, this.path "/a/b" against "/a/b/c/d" checks "/a/b/c" (still under this
                // path, continue), then "/a/b", which matches and returns true.
                for( String tpath = NameDecoder.getParentPath( path); tpath != null; tpath = NameDecoder.getParentPath( tpath))
                {
                    if( tpath.equals( this.path))
                    {
                        return true;
                    }

                    // Once an ancestor no longer starts with this.path or is shorter, no higher
                    // ancestor can equal it, so the walk stops with false.
                    if( !tpath.startsWith( this.path) ||
                        tpath.length() < this.path.length())
                    {
                        break;
                    }
                }

                return false;
            }
        }
    }


    public final void prepare()
    {
    }


    public final void run()
    {
        // An aborted job restores nothing, and the listener is never attached.
        if( job.isAborted())
        {
            return;
        }

        // Only directory file sets are restored; for a file, run does nothing.
        if( !fileSet.isDirectory())
        {
            return;
        }

        // Used only to build the error message below.
        String spath = NameDecoder.formatPath( path);
        File tmpDir = new File( job.restoreSet.getCacheDirectory(), "RestoreDatabase");
        String tmpDirPath = tmpDir.getAbsolutePath();

        VSSDatabaseEvent notifyAdv;
        notifyAdv = new VSSDatabaseEvent();
        notifyAdv.addListener( eventListener);

        try
        {
            ExchangeBackupSet eset;
            eset = new ExchangeBackupSet( job.restoreSet, job.getOptions(), tmpDirPath,
                                          outputDir.getAbsolutePath(), notifyAdv);

            // restore the database, using the temp folder
            eset.restore( fileSet, job);

            DebugLog.logDebug( "PostRestoreExchangeTask output", outputDir.getAbsolutePath());
        }
        catch( Throwable t)
        {
            String msg;
            msg = "[PostRestoreExchangeTask.run(Exchange)] Path=" + spath + " Throwable= " + t.getMessage();

            // Any failure is reported through the dispatcher rather than thrown, so run always
            // returns normally.
            job.dispatcher.fireError( msg);
        }
        finally
        {
            // clean up the output folder
            NameDecoder.deleteTree( outputDir);
            // Detaching here keeps later events from this source away from the task's logger.
            notifyAdv.removeListener( eventListener);
        }
    }


    public final String getPath()
    {
        return path;
    }
}
