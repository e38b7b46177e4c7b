/*
 * Downloads each listed delta version into the per-job temp file the file set gives for it,
 * running one RestoreDeltaTask per version in list order and returning those files.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads the delta versions of a file set, each into its per-job temporary file, for the merge
 * that applies them to the full version.
 */
public class CollectDeltaListTask
{
    private final RestoreContext context;
    private final RestoreFileSet set;
    private final ArrayList deltas;

    public CollectDeltaListTask(RestoreContext context, RestoreFileSet set, ArrayList deltas)
    {
        this.context = context;
        this.set = set;
        this.deltas = deltas;
    }

    /** The downloaded delta files, in the order of the list. */
    public ArrayList collect()
    {
        ArrayList files = new ArrayList(deltas.size());
        // The interrupt check runs between deltas, so an interrupted restore returns only the
        // files fetched so far and the result can be shorter than the list.
        for (int i = 0; i < deltas.size() && !context.isInterrupted(); i++)
        {
            RestoreFile rf = (RestoreFile) deltas.get(i);
            File f = set.getDeltaTempFile(rf.getBackupJob());
            new RestoreDeltaTask(context, set, rf, f, null, true).execute();
            // Added only after execute returns, so a file is listed only when its task finished
            // without throwing.
            files.add(f);
        }
        return files;
    }
}
