/*
 * Uploads one entry to a remote host through "scp -t" exec channels, in one of two modes chosen by
 * lExpectedSize. With a nonzero size, the constructor opens a single channel and sends the header,
 * write streams bytes straight through, and close ends the upload and reads the response. With
 * size zero, bytes collect in m_abBuffer and flush sends each full buffer over its own channel as
 * a numbered part, starting an ScpAppender thread from part 1 on. In that mode close flushes the
 * rest and waits. The first failure is kept in m_Error and rethrown by later calls.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudStreamException;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ScpOutputStream extends OutputStream
{
    private byte[] m_abBuffer;        // Buffer to store data before sending it to remote

    private OutputStream m_OutputStream;
    private ChannelExec m_Channel = null;
    private int m_iPartCount, 
    			m_iBufferLength;

    private String m_sEntryFilePath;
    private String m_sEntryFileName;
    /**
     * In direct mode, the bytes the header promised that are still to be written; write reduces it
     * by each length.
     */
    private long   m_lExpectedSize;

    /**
     * Holds only the first error, since each setter checks for null first; it is package-visible
     * and volatile, so other threads in the package can read or set it.
     */
    volatile CloudException m_Error = null;

    private ScpManager m_scpManager;
    private volatile boolean closed = false;
    /**
     * Thread for the most recent appender; each flush of a part after the first replaces it, and
     * close waits only on the one held here.
     */
    private volatile Thread m_Appender = null;
    
    public ScpOutputStream(ScpManager scpManager, String sEntryFilePath, String sEntryFileName, long lExpectedSize)
    {
        m_scpManager = scpManager;
        
        m_abBuffer = new byte[m_scpManager.m_lBufferSize];
        m_OutputStream = null;
        m_iPartCount = 0;
        m_iBufferLength = 0;

        m_sEntryFilePath = sEntryFilePath;
        m_sEntryFileName = sEntryFileName;
        m_lExpectedSize = lExpectedSize;

        // A zero size selects buffered mode: no channel is opened now and m_OutputStream stays
        // null.
        if (lExpectedSize != 0)
        {
            ChannelExec channel;
            String sExec = "scp -t " + ScpManager.escapePath(sEntryFilePath);

            String sRemoteArg = ScpManager.buildRemoteArg(scpManager, m_sEntryFileName, m_iPartCount);

            try
            {
                channel = (ChannelExec)m_scpManager.m_Session.openChannel("exec");
                channel.setCommand(sExec);
                
                channel.connect();
                m_Channel = channel;
                
                m_OutputStream = channel.getOutputStream();
                // The header is 'C', the file mode, the full size and the remote name built for
                // part 0, ending in a newline.
                String sCommand = "C" + m_scpManager.m_sFileMode + " " + lExpectedSize + " " + sRemoteArg + "\n";
                m_OutputStream.write(sCommand.getBytes());
            }
            catch (JSchException jSchEx)
            {
                String sErrMsg = "[ScpManager.ScpOutputStream.init.JSchException] " + jSchEx.getMessage();
                if (m_Error == null)
                    m_Error = new CloudStreamException(sErrMsg, jSchEx);
            }
            catch (IOException ioe)
            {
                String sErrMsg = "[ScpManager.ScpOutputStream.init.IOException] " + ioe.getMessage();
                if (m_Error == null)
                    m_Error = new CloudStreamException(sErrMsg, ioe);
            }
        }
    }
    
    public final void write(byte[] buf) throws IOException
    {
        if (buf == null)
            return;

        write(buf, 0, buf.length);
    }
    
    public final void write(int iByte) throws IOException
    {
        byte[] abBuffer = new byte[1];
        abBuffer[0] = (byte)iByte;
        write(abBuffer, 0, abBuffer.length);
    }
    
    public final void write(byte[] abBuffer, int iOffset, int iLength) throws IOException
    {
        // Any stored failure, from the constructor or an earlier flush, stops the write before
        // anything is sent.
        if (m_Error != null)
            throw m_Error;

        if (m_OutputStream != null)
        {
            // Once the promised size is used up, further writes fail: with lExpectedSize 10, a
            // write of 10 brings it to 0 and the next write throws.
            if (m_lExpectedSize == 0)
            {
                String sErrMsg = "[ScpManager.ScpOutputStream.write()] lExpectedSize has reached zero already";
                if (m_Error == null)
                    m_Error = new CloudStreamException(sErrMsg);
                throw m_Error;
            }
            
            m_OutputStream.write(abBuffer, iOffset, iLength);
            m_lExpectedSize -= iLength;
            return;
        }
        
        while (true)
        {
        	// Split data
            int iSpaceLeft = m_abBuffer.length - m_iBufferLength;                
            // Example for this loop: an 8-byte buffer holds 5 and a 10-byte write arrives. Its
            // first 3 bytes fill the buffer, flush sends it, the part count rises, and the
            // remaining 7 then fit.
            int iCopyLength = Math.min(abBuffer.length - iOffset, iLength);
            
            // If no split required
            if (iSpaceLeft >= iCopyLength) 
            {
            	// Copy data to buffer
                System.arraycopy(abBuffer, iOffset, m_abBuffer, m_iBufferLength, iCopyLength);
                m_iBufferLength += iCopyLength;
                break;
            }

            // Copy data to buffer
            System.arraycopy(abBuffer, iOffset, m_abBuffer, m_iBufferLength, iSpaceLeft);
            m_iBufferLength += iSpaceLeft;
                
            flush();
            m_iPartCount++;
                
            iOffset += iSpaceLeft;
            iLength -= iSpaceLeft;
        }
    }
    
    /**
     * Uploads the buffered bytes as one part over a fresh channel, then resets the buffer; any
     * Throwable, checked or not, leaves through sneakyThrow because flush declares none.
     */
    public final synchronized void flush()
    {
        try
        {
            // Nothing in the buffer
            if (m_iBufferLength == 0) 
                return;

            if (m_Error != null)
               throw m_Error;

            if (m_OutputStream != null)
            {
                m_OutputStream.flush();
                return;
            }

            String sSourceFile = m_sEntryFilePath;

            String sExec = "scp -t " + ScpManager.escapePath(sSourceFile);
            ChannelExec channel = null;
            
            try
            {
                channel = (ChannelExec)m_scpManager.m_Session.openChannel("exec");
                channel.setCommand(sExec);
                channel.connect();
                
                try
                {
                    OutputStream oOut = channel.getOutputStream();

                    try
                    {
                    	// Write data to remote server
                        String sArg0 = ScpManager.buildRemoteArg(m_scpManager, m_sEntryFileName, m_iPartCount);
                        oOut.write(("C" + m_scpManager.m_sFileMode + " " + m_iBufferLength + " " + sArg0 + "\n").getBytes());
                        oOut.write(m_abBuffer, 0, m_iBufferLength); 
                        oOut.flush();
                    }
                    finally
                    {
                    	oOut.close();
                    }

                    InputStream oIn = channel.getInputStream();

                    try
                    {
                        // read the response code from the stream
                        ScpManager.readResponse(m_scpManager, oIn);
                    }
                    finally
                    {
                    	oIn.close();
                    }
                }
                finally
                {
                	channel.disconnect();
                }

                // Cleared only after the part is acknowledged, so if the upload throws, the bytes
                // stay buffered.
                m_iBufferLength = 0;
                
                if (m_iPartCount != 0)
                {
                    // fire a thread to append uploaded file
                    ScpAppender scpAppender = new ScpAppender(m_scpManager, this, m_sEntryFilePath, m_sEntryFileName, m_iPartCount);
                    m_Appender = new Thread(scpAppender, "ScpManger.getOutputStream.Appender." + m_iPartCount);
                    m_Appender.start();
                }
            }
            catch (JSchException jSchEx)
            {
                ScpManager.logException(m_scpManager, "ScpManager.ScpOutputStream", "flush", jSchEx, (m_sEntryFilePath + "/" + m_sEntryFileName));
                String sErrMsg = "[ScpManager.ScpOutputStream.flush()][JSchException] " + jSchEx.getMessage();
                if (m_Error == null)
                    m_Error = new CloudStreamException(sErrMsg, jSchEx);
                throw m_Error;
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }
    
    public final void close() throws IOException
    {
    	// A second close returns here, because the finally below sets the flag even when closing
    	// fails.
    	if (closed)
    		return;

        try
        {
	    	if (m_OutputStream != null)
	        {
	        	try
	        	{
	        		m_OutputStream.close();
	        		InputStream oIn = m_Channel.getInputStream();
	        		try
	        		{
	        			// read the response code from the stream
	        			ScpManager.readResponse(m_scpManager, oIn);
	        		}
	        		finally
	        		{
	        			oIn.close();
	        		}
	        	}
	        	finally
	        	{
	        		m_Channel.disconnect();
	        	}
	        	return;
	        }

	    	// In buffered mode, close sends whatever is left as the final part, which may start
	    	// one more appender; wait(500) then polls, releasing the monitor, until that thread
	    	// ends.
	    	flush();
	        // wait until the appender thread is finished
	        while (m_Appender != null && m_Appender.isAlive())
	            synchronized (this) { this.wait(500); }
        }
        catch (InterruptedException ire)
        {
            // An interrupt during the wait is logged, stored and thrown as a CloudStreamException.
            ScpManager.logException(m_scpManager, "ScpManager.ScpOutputStream", "close", ire, (m_sEntryFilePath + "/" + m_sEntryFileName));
            String sErrMsg = "[ScpManager.ScpOutputStream.close()][InterruptedException] " + ire.getMessage();            
            if (m_Error == null)
                m_Error = new CloudStreamException(sErrMsg, ire);
            throw m_Error;
        }
        finally 
        { 
        	closed = true;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets T be inferred as RuntimeException at each call, so the throwable
        // passes through unchanged and "throw sneakyThrow(t)" compiles.
        throw (T) thrown;
    }
}
