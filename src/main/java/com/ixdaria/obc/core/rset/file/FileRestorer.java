/*
 * Restores one download set through postRestore, optionally under its own overwrite choice. run
 * installs that choice on the shared restore context, restores, and puts the previous choice back
 * in finally, so later files see the run's remembered answer again.
 */
package com.ixdaria.obc.core.rset.file;

import com.alrero.backupcmd.OverwriteChoice;

import java.io.File;

/**
 * One download set restored to its target file as 002's restore commands run it: a RestoreFileSet
 * that may answer the overwrite question itself (e.g. YES_TO_ALL for a file prepared in the temp
 * folder) instead of the run's remembered answer.
 */
public class FileRestorer extends RestoreFileSet implements Runnable
{
    private OverwriteChoice overwriteOption = null;

    public FileRestorer(RestoreContext context, DownloadFileSet set, File destFile, String destPath)
    {
        super(context, set, destFile, destPath);
    }

    /** Where the file of path is prepared: nested under tempLocation, or under tempDir when tempLocation is empty. */
    public static File getTempFile(String path, File tempDir, String tempLocation)
    {
        // A null or empty tempLocation falls back to tempDir's absolute path; resolveRestoreFile
        // then resolves path under that base with an empty second argument.
        String base = tempLocation != null && !"".equals(tempLocation) ? tempLocation : tempDir.getAbsolutePath();
        return resolveRestoreFile(path, "", base);
    }

    public void setOverwriteOption(OverwriteChoice overwriteOption)
    {
        this.overwriteOption = overwriteOption;
    }

    /** Restores the set as run() does (CDC restore of a file not kept in chunks); the listener hears of the restored file. */
    public void restore(com.alrero.backupcmd.StreamListener listener, com.ixdaria.afc.bfs.RestoreFile file)
    {
        run();
        // Reached only when run returns, so a failed restore reports nothing to the listener.
        listener.fileWritten(file.getFullPath(), file.getActualOrgFileSizeLong());
    }

    /** Restores the set; a failure is thrown on as an unchecked exception. */
    public void run()
    {
        // The context is shared, so while this runs any other reader of overwriteMode sees the
        // override.
        OverwriteChoice remembered = context.overwriteMode;
        if (overwriteOption != null)
            context.overwriteMode = overwriteOption;
        try
        {
            postRestore();
        }
        catch (RuntimeException ex)
        {
            // Unchecked exceptions pass through unchanged; checked ones are wrapped below so run
            // keeps Runnable's signature.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        finally
        {
            if (overwriteOption != null)
                context.overwriteMode = remembered;
        }
    }
}
