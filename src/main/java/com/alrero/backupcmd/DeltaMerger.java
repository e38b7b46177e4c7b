/*
 * Extends DeltaFileMerger to rebuild a file into an output stream. The public constructor builds a
 * monitor, a list of DeltaFileInfo entries and a matching list of open streams. Both lists hold
 * the base first and the deltas after it in the given order. merge sets the target, runs process()
 * and closes the delta streams opened here. writeTo appends each piece to the target, and seek
 * checks that the pieces arrive in order.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.delta.DeltaFileInfo;
import com.ixdaria.afc.delta.DeltaFileMerger;
import com.ixdaria.afc.delta.DeltaOutput;
import com.ixdaria.afc.delta.TaskListener;
import com.ixdaria.afc.delta.TaskMonitor;
import com.ixdaria.afc.io.BufferedRandomAccessFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Rebuilds a file from its full version and the delta files made after it (oldest first, in the
 * afc.delta format), writing the newest version to a stream.
 */
public class DeltaMerger extends DeltaFileMerger
{
    private DataOutputStream target;
    private long written;

    /**
     * @param base   the full version
     * @param monitor progress events (null: none)
     * @param options the restore options (not needed to merge)
     * @param deltas the delta files (File, or DeltaFileInfo), oldest first
     * @param listener told about the merge events (null: none)
     */
    public DeltaMerger(BufferedRandomAccessFile base, TaskMonitor monitor, Object options, ArrayList deltas, TaskListener listener) throws IOException
    {
        // Java requires this() to come first, so the static helpers build the arguments before the
        // private constructor runs.
        this(monitor(monitor, listener), infos(base, deltas), streams(base, deltas));
    }

    /**
     * Kept so merge can close the delta streams opened here; index 0 is the caller's base, which
     * is left open.
     */
    private final ArrayList streams;

    private DeltaMerger(TaskMonitor monitor, ArrayList infos, ArrayList streams)
    {
        super(monitor, infos, streams, false);
        this.streams = streams;
    }

    private static TaskMonitor monitor(TaskMonitor monitor, TaskListener listener)
    {
        // When no monitor is given a new one is made, so a listener can still be attached.
        TaskMonitor m = monitor != null ? monitor : new TaskMonitor();
        if (listener != null) m.addListener(listener);
        return m;
    }

    private static ArrayList infos(BufferedRandomAccessFile base, ArrayList deltas) throws IOException
    {
        ArrayList<DeltaFileInfo> list = new ArrayList<DeltaFileInfo>();
        // The base entry has a null file and the length of the open base stream.
        list.add(new DeltaFileInfo(null, base.length()));
        for (int i = 0; i < deltas.size(); i++)
        {
            // Entries may be File or DeltaFileInfo objects; any other type fails the cast in file.
            File f = file(deltas.get(i));
            list.add(new DeltaFileInfo(f, f.length()));
        }
        return list;
    }

    private static ArrayList streams(BufferedRandomAccessFile base, ArrayList deltas) throws IOException
    {
        ArrayList list = new ArrayList();
        list.add(base);
        for (int i = 0; i < deltas.size(); i++)
            list.add(new BufferedRandomAccessFile(file(deltas.get(i)), "r", 12, 0x2000000, 20, 0, true, 0));
        return list;
    }

    private static File file(Object delta)
    {
        return delta instanceof DeltaFileInfo ? ((DeltaFileInfo) delta).getFile() : (File) delta;
    }

    /** Writes the newest version to out (out stays open). */
    public void merge(OutputStream out) throws IOException
    {
        target = new DataOutputStream(out);
        // The byte count restarts at zero for each merge, and seek compares against it.
        written = 0;
        try
        {
            process();
            target.flush();
        }
        finally
        {
            // Starts at 1 so only the delta streams are closed; the finally block closes them even
            // when process fails.
            for (int i = 1; i < streams.size(); i++)
                ((BufferedRandomAccessFile) streams.get(i)).close();
        }
    }

    public void writeTo(DeltaOutput output) throws IOException
    {
        output.writeTo(target);
        // Adding the piece's length keeps written equal to the target position that seek checks.
        written += output.getLength();
    }

    public void seek(long pos) throws IOException
    {
        // Only the current end is accepted. After pieces of 100 and 50 bytes, written is 150, so
        // seek(150) passes and seek(100) throws.
        if (pos != written) throw new IOException("[DeltaMerger] Out-of-order piece at " + pos + ", " + written + " written");
    }
}
