/*
 * Rebuilds one file by merging a delta file with a list of source files into a RestoreFileSet's
 * output stream, then moves or deletes those inputs. Before run, a caller may set a target file
 * and modification time and mark files as already merged; applyDeltas reads these. With a target
 * set, the delta is moved onto the target; every other unmarked file is deleted, with retries.
 * conflictsWith keeps this task away from a FileRestoreWorker on the same path and orders merge
 * tasks that share a batch id by the time parsed from their backup job. applyDeltas is static
 * synchronized, so only one instance at a time moves or deletes files.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.alrero.backupcmd.DeltaMerger;
import com.alrero.backupcmd.FileTransfer;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public final class MergeRestoreTask
    implements com.ixdaria.afc.util.PathTask, RestoreTask
{
    /**
     * One resource bundle shared by all instances for progress and error message keys.
     */
    private static ObcRes res = ProjectInfo.getResources();
    private final RestoreContext job;
    private RestoreFileSet source; // target for output
    /**
     * Used only for the pause after writing to a FileTransfer stream.
     */
    private com.ixdaria.afc.util.Sleeper sleeper = new com.ixdaria.afc.util.Sleeper();

    private File deltaFile; // input
    private File targetFile;
    /**
     * Zero means unset; applyDeltas applies it only when positive.
     */
    private long lastModified = 0L;
    private ArrayList sourceFiles; // input
    /**
     * Files listed here are left alone by applyDeltas; markMerged keeps the entries unique.
     */
    private ArrayList mergedFiles = new ArrayList( 64);
    private String path;
    private Throwable error;
    /**
     * Milliseconds from the backup job name; orders merge tasks within one batch.
     */
    private long timestamp;
    private String batchId;


    public MergeRestoreTask( RestoreContext job, RestoreFileSet source, ArrayList files, File delta, String s)
    {
        this.job = job;
        this.source = source;
        this.sourceFiles = files;
        this.deltaFile = delta;
        this.path = s;

        // The backup job name must follow the yyyy-MM-dd-HH-mm-ss pattern for this to parse.
        timestamp = LogHelper.parseDate( source.getBackupJob(), "yyyy-MM-dd-HH-mm-ss").getTime();
        // Tasks whose sources share a file name count as one batch in conflictsWith.
        batchId = source.getFileName();
    }


    public final boolean conflictsWith( com.ixdaria.afc.util.QueuedTask task)
    {
        if( task instanceof FileRestoreWorker)
        {
            FileRestoreWorker f = (FileRestoreWorker) task;
            String tPath = f.getPath();
            if( path.equals( tPath))
            {
                return true;
            }
            return false;
        }
        else if( task instanceof MergeRestoreTask)
        {
            MergeRestoreTask mergeTask = (MergeRestoreTask)task;
            if( batchId.equals( mergeTask.batchId))
            {
                // Only the earlier task reports a conflict: timestamps 1000 against 2000 give
                // true, 2000 against 1000 give false, and equal times give false.
                return timestamp < mergeTask.timestamp;
            }

            return false;
        }
        else
        {
            return false;
        }
    }


    public final void prepare()
    {
        job.options.setStatus( "");
    }


    public final String getPath()
    {
        return path;
    }


    public final File getDeltaFile()
    {
        return deltaFile;
    }


    public final ArrayList getSourceFiles()
    {
        return sourceFiles;
    }


    public final void markMerged( File f)
    {
        // A repeated call adds nothing, so contains checks in applyDeltas see each file once.
        if( !mergedFiles.contains( f))
        {
            mergedFiles.add( f);
        }
    }


    public final void setTargetFile( File f)
    {
        targetFile = f;
    }


    public final void setLastModified( long l)
    {
        lastModified = l;
    }


    public final void run()
    {
        // An aborted job skips the merge and leaves the input files in place.
        if( job.isAborted())
        {
            return;
        }

        try
        {
            StringBuffer sb;
            sb = new StringBuffer();
            sb.append( MergeRestoreTask.res.getMessage( "MERGE_RESTORE_FILE") + " (" + path + ")");
            job.dispatcher.fireProgress( sb.toString());
            job.dispatcher.fireNamed( MergeRestoreTask.res.getMessage( "MERGE_RESTORE_FILE"), path, -1);

            // merge the delta into the source output
            BufferedRandomAccessFile braf;
            // Opens the delta read-only as the merger's input.
            braf = new BufferedRandomAccessFile( deltaFile, "r", 12, 0x2000000, 20, 0, true, 0);
            try
            {
                OutputStream out;
                out = source.openOutputStream();

                try
                {
                    // Reads the delta together with sourceFiles and writes the rebuilt content to
                    // out.
                    DeltaMerger merger = new DeltaMerger( braf, null, job.options, sourceFiles, null);
                    merger.merge( out);
                }
                finally
                {
                    // On abort, the target is rolled back before the stream is closed: a tar
                    // target restores its entry and a commit target is cancelled.
                    if( job.isAborted() && source instanceof RestoreTarTask)
                    {
                        ((RestoreTarTask) source).restoreEntry();
                    }

                    if( job.isAborted() && source instanceof CommitTarget)
                    {
                        ((CommitTarget) source).cancel();
                    }

                    out.close();
                }

                // The two-second pause comes after out is closed and before the delta is closed.
                if( out instanceof FileTransfer)
                {
                    int psec = 2000; // 2sec

                    sleeper.sleep( psec);
                }
            }
            finally
            {
                braf.close();
            }

            // Status is updated before applyDeltas starts removing inputs.
            job.updateStatus( true, true, 0L, 0L);
            applyDeltas( this);

            // restore last modified date time
            DownloadFileSet dfs = source.getFileSet();
            File f;
            // Copies the file set's stored modification time onto the local copy; skipped when
            // there is no local file.
            if( (f = source.getLocalFile()) != null)
            {
                NameDecoder.setLastModified( f, dfs.getLastModified().getTime());
            }
        }
        catch( Throwable t)
        {
            // After an abort, any failure ends run silently.
            if( job.isAborted())
            {
                return;
            }

            if( error != null)
            {
                error = t;
            }

            StringBuffer msg = new StringBuffer();
            msg.append( MergeRestoreTask.res.getMessage( "DELTA_CORRUPT")
                        + " (" + t.getMessage() + ")");
            // The failure goes to the dispatcher as an error and a named event and is not
            // rethrown.
            job.dispatcher.fireError( msg.toString());
            job.dispatcher.fireNamed( msg.toString(), "", -1);

            t.printStackTrace();
        }
    }


    /**
     * Builds the list of inputs not yet marked merged, with the delta first, then moves the delta
     * onto targetFile or deletes each file.
     */
    private static synchronized void applyDeltas( MergeRestoreTask task)
    {
        // One extra slot for the delta alongside the source files.
        ArrayList files = new ArrayList( task.sourceFiles.size() + 1);
        if( !task.mergedFiles.contains( task.deltaFile))
        {
            files.add( task.deltaFile);
        }
        Iterator iter;
        iter = task.sourceFiles.iterator();
        while( iter.hasNext())
        {
            File f = (File)iter.next();
            if( !task.mergedFiles.contains( f))
            {
                files.add( f);
            }
        }
        iter = files.iterator();

        while( iter.hasNext())
        {
            File f = (File)iter.next();

            // Identity comparison: only this task's own delta File object is moved, and only when
            // a target was set; with no target, the delta falls to the delete branch.
            if( f == task.deltaFile && task.targetFile != null)
            {
                if( NameDecoder.exists( task.targetFile))
                {
                    NameDecoder.delete( task.targetFile);
                }
                // Any existing target has already been deleted, so the move does not meet an old
                // file.
                task.job.updateStatus( true, true, 0L, 0L);
                NameDecoder.move( f, task.targetFile);

                // A zero or negative value leaves the moved file's time as the move left it.
                if( task.lastModified > 0L)
                {
                    NameDecoder.setLastModified( task.targetFile, task.lastModified);
                }
            }
            else
            {
                // Up to 10 delete attempts, sleeping 500 ms after each failure; ten failures cost
                // 5 seconds and leave the file in place without an error.
                for( int i = 0; i < 10; i++)
                {
                    if( NameDecoder.delete( f))
                    {
                        break;
                    }

                    com.ixdaria.afc.util.Sleeper sleeper;
                    sleeper = new com.ixdaria.afc.util.Sleeper();
                    sleeper.sleep( 500L);
                }
            }
        }
    }
}
