/*
 * Reads one remote file over an SSH exec channel running "scp -f" and presents its bytes as an
 * InputStream. The constructor performs the handshake: it sends a zero byte, expects a 'C' header,
 * parses the size and name, then acknowledges. That leaves m_lRemaining at the file length, which
 * bounds every read. Failures in the constructor or in close are rethrown unchanged through
 * sneakyThrow.
 */
package com.alrero.backupcmd;

import com.jcraft.jsch.ChannelExec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ScpInputStream extends InputStream
{
    private ChannelExec m_Channel;

    private OutputStream m_OutputStream;
    private InputStream m_InputStream;
    /**
     * Content bytes still unread; 0 means the trailing response is still to be consumed, and -1
     * means it already was.
     */
    private long m_lRemaining;
    private ScpManager m_scpManager;
    private volatile boolean closed;
    
    ScpInputStream(ScpManager scpManager, String sPath)
    {
        closed = false;
        m_scpManager = scpManager;
        try
        {
            m_Channel = (ChannelExec)m_scpManager.m_Session.openChannel("exec");
            String sExec = "scp -f " + ScpManager.escapePath(sPath);
            m_Channel.setCommand(sExec);
            
            // get I/O streams for remote scp
            m_Channel.connect();
            m_OutputStream = m_Channel.getOutputStream();
            m_InputStream = m_Channel.getInputStream();
                        
            // send '\0'
            byte[] buf = new byte[1024];
            buf[0] = 0; m_OutputStream.write(buf, 0, 1); m_OutputStream.flush();
            
            int c = ScpManager.readResponse(scpManager, m_InputStream);
            if(c != 'C')
                throw new IOException("[ScpManager.ScpInputStream] C character not found");

            // read '0644 '
            m_InputStream.read(buf, 0, 5);

            while(m_InputStream.read(buf, 0, 1) >= 0)
            {
                if(buf[0] == ' ') 
                    break;
                // Parses the size digit by digit until the space: for "120 " the value goes 1, 12,
                // 120.
                m_lRemaining = m_lRemaining * 10 + (buf[0] - '0');
            }

            // read the file name up to the newline
            int i = 0;
            while(true)
            {
                m_InputStream.read(buf, i, 1);
                if(buf[i] == (byte)0x0a)
                {
                    String sFilename = new String(buf, 0, i);
                    break;
                }
                i++;
            }

            // send '\0'
            buf[0] = 0; m_OutputStream.write(buf, 0, 1); m_OutputStream.flush();
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }
    
    public final int read() throws IOException
    {
        byte[] buf = new byte[1];
        if(read(buf, 0, 1) == -1)
            return -1;
        // Masking with 0xff maps a byte such as -1 to 255, so only end of data returns -1.
        return buf[0] & 0xff;
    }
    
    public final int read(byte[] buf) throws IOException
    {
        return read(buf, 0, buf.length);
    }
    
    public final int read(byte[] buf, int off, int len) throws IOException
    {
        if(m_lRemaining <= 0L)
        {
            if(m_lRemaining == 0L)
            {
                // After the last content byte the remote side sends a status byte. It is consumed
                // once here, and the -1 marker makes later calls return -1 at once.
                ScpManager.readResponse(m_scpManager, m_InputStream);
                m_lRemaining = -1L;
            }
            return -1;
        }
        // Caps the request at the bytes left, so with len 1024 and 300 remaining only 300 are
        // asked for and the response bytes that follow are not read as content.
        int iRequested = (int)Math.min((long)len, m_lRemaining);
        int iRead;
        if((iRead = m_InputStream.read(buf, off, iRequested)) == -1)
            throw new IOException("Failed to read all data");
        m_lRemaining -= (long)iRead;
        return iRead;
    }
    
    public final long skip(long lSize) throws IOException
    {
        long lActualSkipped = m_InputStream.skip(Math.min(lSize, Math.max(m_lRemaining, 0L)));
        if(lActualSkipped > 0L)
            m_lRemaining -= lActualSkipped;
        return lActualSkipped;
    }
    
    public final void close()
    {
        try
        {
            if (closed)
                return;

            closed = true;
            m_InputStream.close();
            m_OutputStream.close();
            m_Channel.disconnect();
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
