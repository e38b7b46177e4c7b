/*
 * Reads tar headers one 512-byte block at a time, creates directories and regular files under
 * root, and reads and drops the data of any other entry type. run registers the subclass listener
 * first; whatever happens, it removes that listener and closes the input at the end. A failure is
 * stored for getError instead of being thrown. stop only sets a flag, which is checked before each
 * header.
 */
package com.alrero.backupcmd;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Unpacks a tar stream (ustar: 512-byte headers, data padded to 512 bytes) into a folder, on its
 * own thread (run). Subclasses attach their listener to the delegate, which tells listeners about
 * each file written; stop() ends the unpacking after the current block.
 */
public abstract class BaseFileStream implements Runnable
{
    /** The files written, told to its listeners. */
    public static class Delegate
    {
        private final ArrayList listeners = new ArrayList();

        public synchronized void addListener(StreamListener l)
        {
            listeners.add(l);
        }

        public synchronized void removeListener(StreamListener l)
        {
            listeners.remove(l);
        }

        synchronized void fire(String path, long size)
        {
            for (int i = 0; i < listeners.size(); i++)
                ((StreamListener) listeners.get(i)).fileWritten(path, size);
        }
    }

    protected final InputStream input;
    protected final File root;
    protected final StreamOptions options;
    protected final Delegate delegate = new Delegate();
    /**
     * Volatile, so a stop() from another thread is seen by the loop in run.
     */
    private volatile boolean stopped = false;
    private IOException error;

    protected BaseFileStream(InputStream input, File root, StreamOptions options)
    {
        this.input = input;
        this.root = root;
        this.options = options;
    }

    protected abstract void addStreamListener();

    protected abstract void removeStreamListener();

    public void stop()
    {
        stopped = true;
    }

    /** The failure of the unpacking, null if none. */
    public IOException getError()
    {
        return error;
    }

    public void run()
    {
        addStreamListener();
        try
        {
            byte[] h = new byte[512];
            while (!stopped && readFully(h))
            {
                String name = text(h, 0, 100);
                // An empty name marks the tar end-of-archive block, so the loop stops there.
                if (name.length() == 0) break;
                String prefix = text(h, 345, 155);
                // In ustar headers, the 155-byte prefix at offset 345 holds the leading path of
                // names longer than 100 bytes.
                if (prefix.length() > 0 && "ustar".equals(text(h, 257, 5))) name = prefix + "/" + name;
                // The size field is octal text, so "0000001750" parses to 1000; a blank field
                // counts as 0.
                long size = Long.parseLong(text(h, 124, 12).trim().isEmpty() ? "0" : text(h, 124, 12).trim(), 8);
                File f = new File(root, name);
                // Compares canonical paths, so names with ".." or absolute parts cannot write
                // outside root.
                if (!f.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath()))
                    throw new IOException("[BaseFileStream] Entry outside the folder: " + name);
                byte type = h[156];
                OutputStream os = null;
                // Type '5' is a directory, and '0' or NUL is a regular file; for any other type os
                // stays null and the copy just skips the data.
                if (type == '5') f.mkdirs();
                else if (type == '0' || type == 0)
                {
                    f.getParentFile().mkdirs();
                    os = new FileOutputStream(f);
                }
                try
                {
                    copy(size, os);
                }
                finally
                {
                    // Closes the file even when the input ends in the middle of the entry.
                    if (os != null) os.close();
                }
                // Data is padded to whole blocks: size 1000 leaves 1000 % 512 = 488, so 24 pad
                // bytes follow; size 1024 gives 512 % 512 = 0.
                long pad = (512 - size % 512) % 512;
                copy(pad, null);
                // Listeners hear of a file only after its data and padding have been read and the
                // file is closed.
                if (os != null) delegate.fire(f.getAbsolutePath(), size);
            }
            byte[] rest = new byte[65536];
            while (input.read(rest) != -1)
                ;
        }
        catch (IOException e)
        {
            error = e;
        }
        finally
        {
            removeStreamListener();
            try
            {
                input.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private boolean readFully(byte[] b) throws IOException
    {
        int n = 0;
        while (n < b.length)
        {
            int r = input.read(b, n, b.length - n);
            if (r < 0)
            {
                // A clean end of input before a header counts as the end of the archive; an end in
                // the middle of a header is an error.
                if (n == 0) return false;
                throw new IOException("[BaseFileStream] Truncated tar header");
            }
            n += r;
        }
        return true;
    }

    private void copy(long size, OutputStream os) throws IOException
    {
        byte[] buf = new byte[65536];
        while (size > 0)
        {
            // Reads at most one buffer or the bytes left, whichever is smaller, so the int cast
            // never overflows.
            int r = input.read(buf, 0, (int) Math.min(buf.length, size));
            if (r < 0) throw new IOException("[BaseFileStream] Truncated tar entry");
            if (os != null) os.write(buf, 0, r);
            size -= r;
        }
    }

    private static String text(byte[] b, int off, int len)
    {
        // Field text stops at the first NUL byte or at the field length, and is decoded as UTF-8.
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        return new String(b, off, end - off, java.nio.charset.StandardCharsets.UTF_8);
    }
}
