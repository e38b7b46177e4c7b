/*
 * Moves bytes between two threads through a circular buffer guarded by this object's monitor: head
 * is the oldest unread byte and count the number of bytes held. The writer and reader wait up to
 * one second at a time and then recheck. Every change calls notifyAll, so the writer, the reader
 * and a waiting close all wake on each other's progress.
 */
package com.ixdaria.afc.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * An in-memory pipe: one thread writes into this stream, another reads from
 * {@link #getInputStream()}. close() ends the data; {@link #setException(IOException)} makes the
 * reader fail with that error. A bounded pipe holds at most 1 MB and blocks the writer when full.
 * When the reading side sends the data on (an upload), {@link #setWaitForReader(boolean)} makes
 * close() wait until the reader closed its end and then throw the error it set, so a close without
 * error means the data was taken; a write after such an error fails at once.
 */
public class PipedStream extends OutputStream
{
    private static final int CAPACITY = 1024 * 1024;

    /**
     * Starts at 64 KB and only grows, at least doubling each time; an unbounded pipe grows for as
     * long as the reader lags.
     */
    private byte[] buf = new byte[65536];
    private int head = 0, count = 0;
    private final boolean bounded;
    private boolean closed = false, readerClosed = false, waitForReader = false;
    private IOException error;
    private final InputStream input = new Reader();

    public PipedStream(boolean bounded)
    {
        this.bounded = bounded;
    }

    public PipedStream()
    {
        this(true);
    }

    public InputStream getInputStream()
    {
        return input;
    }

    public synchronized void setWaitForReader(boolean wait)
    {
        this.waitForReader = wait;
    }

    /** Passes a failure of the writing side on to the reader. */
    public synchronized void setException(IOException e)
    {
        error = e;
        notifyAll();
    }

    @Override
    public void write(int b) throws IOException
    {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0)
        {
            // Without waitForReader, a set error stops only the reader; the writer keeps going
            // until close or until the reader closes.
            if (error != null && waitForReader)
                throw error;
            if (closed)
                throw new IOException("[PipedStream.write] Pipe closed");
            if (readerClosed)
                throw new IOException("[PipedStream.write] Reader closed");
            if (bounded && count >= CAPACITY)
            {
                waitHere();
                continue;
            }
            // With count 1,000,000 and len 100,000, a bounded pipe takes 48,576 bytes, then loops
            // and waits for the reader to free space.
            int n = bounded ? Math.min(len, CAPACITY - count) : len;
            ensure(count + n);
            // The tail is computed after ensure, because growing moves the data to start at index
            // 0. A copy that would pass the array end is split in two, and the second part may be
            // empty.
            int tail = (head + count) % buf.length;
            int first = Math.min(n, buf.length - tail);
            System.arraycopy(b, off, buf, tail, first);
            System.arraycopy(b, off + first, buf, 0, n - first);
            count += n;
            off += n;
            len -= n;
            notifyAll();
        }
    }

    private void ensure(int size)
    {
        if (size <= buf.length)
            return;
        // A 65,536-byte array holding 60,000 bytes that needs 70,000 becomes 131,072 bytes, with
        // the old data unwrapped to the front.
        byte[] nb = new byte[Math.max(size, buf.length * 2)];
        int first = Math.min(count, buf.length - head);
        System.arraycopy(buf, head, nb, 0, first);
        System.arraycopy(buf, 0, nb, first, count - first);
        buf = nb;
        head = 0;
    }

    private void waitHere() throws IOException
    {
        try
        {
            // The timeout turns every wait into a poll, so a missed notify delays by at most one
            // second instead of hanging.
            wait(1000L);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("[PipedStream] interrupted");
        }
    }

    @Override
    public synchronized void close() throws IOException
    {
        closed = true;
        notifyAll();
        if (!waitForReader)
            return;
        // Returns only after the reader's close or a setException; if an error was set, it is
        // thrown even when the reader had finished.
        while (!readerClosed && error == null)
            waitHere();
        if (error != null)
            throw error;
    }

    private synchronized int readSome(byte[] b, int off, int len) throws IOException
    {
        while (count == 0)
        {
            if (error != null)
                throw error;
            if (closed || readerClosed)
                return -1;
            waitHere();
        }
        // An error is thrown even while data remains buffered, so the reader never sees a failed
        // transfer end normally.
        if (error != null)
            throw error;
        int n = Math.min(len, count);
        int first = Math.min(n, buf.length - head);
        System.arraycopy(buf, head, b, off, first);
        System.arraycopy(buf, 0, b, off + first, n - first);
        head = (head + n) % buf.length;
        count -= n;
        notifyAll();
        return n;
    }

    private final class Reader extends InputStream
    {
        @Override
        public int read() throws IOException
        {
            byte[] one = new byte[1];
            int n = readSome(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            // A zero-length read returns 0 at once; passed to readSome it would block while the
            // buffer is empty.
            if (len == 0)
                return 0;
            return readSome(b, off, len);
        }

        @Override
        public int available()
        {
            synchronized (PipedStream.this)
            {
                return count;
            }
        }

        @Override
        public void close()
        {
            // Wakes a close that is waiting for the reader, and makes the writer's next write
            // fail.
            synchronized (PipedStream.this)
            {
                readerClosed = true;
                PipedStream.this.notifyAll();
            }
        }
    }
}
