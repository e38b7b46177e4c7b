/*
 * Wraps a connected pipe pair: writes go into the PipedOutputStream and come out of the
 * PipedInputStream that a second thread reads. The volatile exception field carries the reader's
 * failure back to the writer's thread.
 */
package com.alrero.backupcmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Hands what is written to it to a reader on another thread (getInputStream), through a buffer of
 * bufferCount buffers of bufferSize bytes. The reader reports its failure with setException; the
 * writer then fails on its next write or on close. With closeInput, closing the writer ends the
 * reader's stream (end of data).
 */
public class FileTransfer extends OutputStream
{
    private final PipedOutputStream out = new PipedOutputStream();
    private final PipedInputStream in;
    private final boolean closeInput;
    private volatile Exception exception;

    public FileTransfer(int bufferSize, int bufferCount, boolean closeInput)
    {
        // The pipe holds bufferSize times bufferCount bytes, with a count below one taken as one:
        // 65536 and 4 give 262144 bytes. A write blocks while the pipe is full, until the reader
        // drains it.
        try
        {
            in = new PipedInputStream(out, bufferSize * Math.max(1, bufferCount));
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        this.closeInput = closeInput;
    }

    public InputStream getInputStream()
    {
        return in;
    }

    public void setException(Exception e)
    {
        exception = e;
    }

    private void check() throws IOException
    {
        if (exception != null) throw new IOException(exception.getMessage(), exception);
    }

    public void write(int b) throws IOException
    {
        check();
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        check();
        out.write(b, off, len);
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    public void close() throws IOException
    {
        // Without closeInput the pipe stays open: buffered bytes are flushed, but the reader sees
        // no end of data.
        if (closeInput) out.close();
        else out.flush();
        // Checked after closing, so a failure the reader reported during the last writes still
        // reaches the caller of close.
        check();
    }
}
