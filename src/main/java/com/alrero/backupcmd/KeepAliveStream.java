/*
 * Limits reads from a pooled HTTP socket to one response body, ending it by the content length,
 * the chunked encoding or the end of the connection, as set through the setters before reading.
 * When the body is fully read, done either checks the socket back into HttpClient's pool, leaving
 * its streams open for the next request, or, when keep-alive is off or the connection ended early,
 * releases it and closes everything. Closing the stream before the body ends always discards the
 * socket, because the connection is left in the middle of a body.
 */
package com.alrero.backupcmd;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Response body stream of a pooled socket. It ends at the content length, at the last chunk of a
 * chunked body, or at the end of the connection; a keep-alive socket read to its end goes back to
 * HttpClient's socket pool, any other is closed with the stream.
 */
final class KeepAliveStream extends FilterInputStream
{
    private final Socket socket;
    private final OutputStream out;
    /**
     * -1 means no length was announced; remaining counts down from contentLength.
     */
    private long contentLength = -1;
    private long remaining = -1;
    private boolean chunked = false;
    private boolean keepAlive = true;
    private boolean finished = false;
    private boolean closed = false;
    /**
     * Bytes still unread in the current chunk; 0 means the next read must parse a chunk size line.
     */
    private long chunkLeft = 0;
    private boolean lastChunk = false;

    public KeepAliveStream(Socket socket, InputStream in, OutputStream out)
    {
        super(in);
        this.socket = socket;
        this.out = out;
    }

    public final void setChunked(boolean chunked) { this.chunked = chunked; }

    public final void setContentLength(long length)
    {
        this.contentLength = length;
        this.remaining = length;
        // An empty body finishes at once, so the socket goes back to the pool without any read.
        if (length == 0) done();
    }

    public final void setKeepAlive(boolean keepAlive) { this.keepAlive = keepAlive; }

    /**
     * The body length announced by the server, -1 when unknown.
     */
    public final long getSocketLength() { return contentLength; }

    public final int read() throws IOException
    {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        // Masks the byte to 0-255 so that a 0xFF byte is not taken for the end of the stream.
        return n <= 0 ? -1 : b[0] & 0xff;
    }

    public final int read(byte[] b, int off, int len) throws IOException
    {
        // A zero-length request returns 0 without touching the socket, unless the body is already
        // finished or closed.
        if (finished || closed || len == 0) return finished || closed ? -1 : 0;
        // Chunked decoding applies only when no content length was set.
        if (chunked && contentLength < 0)
        {
            if (chunkLeft == 0)
            {
                if (lastChunk || !nextChunk()) { done(); return -1; }
            }
            // Never reads past the current chunk, so the size line of the next chunk stays in the
            // stream.
            int n = super.read(b, off, (int) Math.min(len, chunkLeft));
            if (n < 0) { done(); return -1; }
            chunkLeft -= n;
            if (chunkLeft == 0) readLine(); // CRLF after the chunk data
            return n;
        }
        if (remaining >= 0)
        {
            // Caps the read at the bytes left, so bytes of the next response on the same socket
            // are not consumed.
            int n = super.read(b, off, (int) Math.min(len, remaining));
            // The connection ended before the announced length, so the socket cannot be reused.
            if (n < 0) { keepAlive = false; done(); return -1; }
            remaining -= n;
            if (remaining == 0) done();
            return n;
        }
        int n = super.read(b, off, len);
        // With neither a length nor chunking, the body ends only with the connection, which then
        // cannot go back to the pool.
        if (n < 0) { keepAlive = false; done(); }
        return n;
    }

    private boolean nextChunk() throws IOException
    {
        String line = readLine();
        if (line == null) { keepAlive = false; return false; }
        int semi = line.indexOf(';');
        // Chunk extensions after ';' are dropped and the size is read as hex, so a line "1a;x=y"
        // gives 26 bytes; a line that is not hex makes parseLong throw NumberFormatException.
        chunkLeft = Long.parseLong((semi >= 0 ? line.substring(0, semi) : line).trim(), 16);
        // A zero size marks the last chunk; trailer lines are skipped up to the blank line so the
        // socket is left at the start of the next response.
        if (chunkLeft == 0)
        {
            lastChunk = true;
            String t;
            while ((t = readLine()) != null && t.length() > 0) { } // trailers
            return false;
        }
        return true;
    }

    /**
     * Reads byte by byte straight from the wrapped stream, outside the body limits; CR is dropped
     * and LF ends the line, and null comes back only when the stream ends with nothing read.
     */
    private String readLine() throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1)
        {
            if (c == '\n') return sb.toString();
            if (c != '\r') sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    public final int available() throws IOException
    {
        if (finished || closed) return 0;
        int a = super.available();
        // Capped the same way as read, so callers are not told about bytes of the next response.
        if (remaining >= 0) return (int) Math.min(a, remaining);
        if (chunked) return (int) Math.min(a, chunkLeft);
        return a;
    }

    private void done()
    {
        // Runs once, whichever path ends the body first.
        if (finished) return;
        finished = true;
        if (keepAlive) HttpClient.socketPool.checkIn(socket);
        else
        {
            HttpClient.socketPool.release(socket, false);
            closeAll(socket, in, out);
        }
    }

    public final void close() throws IOException
    {
        if (closed) return;
        closed = true;
        // Closing after the body has ended leaves the pooled socket alone.
        if (!finished) cleanup();
    }

    /**
     * Closes the socket and both streams and takes the socket out of the pool.
     */
    public final void cleanup()
    {
        finished = true;
        closed = true;
        HttpClient.socketPool.release(socket, true);
        closeAll(socket, in, out);
    }

    public static void closeAll(Socket socket, InputStream in, OutputStream out)
    {
        try { if (in != null) in.close(); } catch (IOException e) { }
        try { if (out != null) out.close(); } catch (IOException e) { }
        try { if (socket != null) socket.close(); } catch (IOException e) { }
    }
}
