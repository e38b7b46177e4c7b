/*
 * Backs a backup destination with an FTP or FTPS server through a small pool of Apache Commons Net
 * clients. Each operation takes a client with getFtp and gives it back with releaseFtp. getFtp
 * reuses the oldest idle client, opens a new connection, or waits while four are checked out.
 * releaseFtp timestamps the client and wakes waiting threads. onKeepAlive logs out clients that
 * have sat idle for 55 seconds, and close empties the pool. Existence, type and attribute checks
 * go through an attribute cache keyed by full server path, which mkdirs, renameTo, delete and
 * getFileAttribute keep updated. Reads, writes and listings retry failed requests about once a
 * second, and stream results keep their client checked out inside FtpInputStream or
 * FtpOutputStream.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.AuthenticationException;
import com.ixdaria.afc.cloud.CertificateTrustManager;
import com.ixdaria.afc.cloud.CloudAuthenticationException;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.FtpAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.InvalidCredentialsException;
import com.ixdaria.afc.cloud.ManagerClosedException;
import com.ixdaria.afc.cloud.PassiveModeNotSupportedException;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.TooManyConnectionsException;
import com.ixdaria.afc.cloud.UntrustedCertificateException;
import com.ixdaria.afc.io.BufferedStreamAdapter;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.io.EncryptedOutputStream;
import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * This class manages multiple ftp connections.
 *
 */
public final class FtpManager extends com.ixdaria.afc.cloud.ftp.FtpManager
{
    /**
     * Clients not currently checked out, ordered from earliest released to latest. releaseFtp
     * appends to the end; getFtp and close take from the front; onKeepAlive removes stale entries.
     * Every access happens under the manager's monitor.
     */
    private volatile LinkedList<FtpEntry> idleClients = new LinkedList<FtpEntry>();
    
    /**
     * Number of clients handed out by getFtp and not yet given back through releaseFtp. getFtp
     * blocks while it is 4 or more, and close waits for it to reach 0, so every checkout must be
     * released exactly once or the count drifts.
     */
    private volatile int iUsedFtpCount = 0;
    
    /**
     * Host, port, credentials, proxy and certificate read each time newFtpConnection opens a
     * connection.
     */
    private FtpAccessInfo accessInfo;
    
    /**
     * Attribute entries keyed by full server path. close clears this field and sets it to null,
     * after which getLock returns null.
     */
    private AttributeCache cache;
    
    /**
     * Passes the local cache root, cache factory, settings and sink to the base manager. No
     * connection is opened here; the first getFtp opens one on demand.
     */
    public FtpManager(FtpAccessInfo accessInfo, File cacheRoot, FileCacheFactory fileCacheFactory, CloudSettings cloudSettings, CloseableSink sink)
    {
        super(cacheRoot, fileCacheFactory, cloudSettings, sink);
        
        this.accessInfo = accessInfo;
        
        cache = new ByteBufferImpl(4096);
    }
    
    /**
     * Runs under the manager's monitor, so it cannot interleave with getFtp or releaseFtp over the
     * idle list. Each entry whose lastUsedTime is 55000 ms or more behind now is logged out and
     * disconnected. For example, a client released at t=10000 is closed by a sweep at t=65000 but
     * kept by one at t=64999. Checked-out clients are not in this list and are never touched.
     */
    @Override
    protected final synchronized void onKeepAlive()
    {
        long lCurrentTime = System.currentTimeMillis();
        
        List<FtpEntry> idleClients_bak;
        
        // This is the same list object, not a copy, so removals below shrink the pool itself.
        idleClients_bak = idleClients;
        
        for (Iterator<FtpEntry> it = idleClients_bak.iterator(); it.hasNext();)
        {
            FtpEntry ftpEntry = it.next();
            
            // close ftp connections that have been idle for 55 seconds or more
            if (lCurrentTime - ftpEntry.lastUsedTime >= 55000)
            {
                try
                {
                    closeFtp(ftpEntry.client);
                }
                catch (Throwable t)
                {
                    // A failure while closing is only printed. The finally still drops the entry,
                    // so that client is not handed out again.
                    t.printStackTrace();
                }
                finally
                {
                    // Removal goes through the iterator, which avoids a
                    // ConcurrentModificationException while walking the list.
                    it.remove();
                }
            }
        }
    }
    
    /**
     * Hands out the attribute cache object; after close this returns null.
     */
    @Override
    public final AttributeCache getLock()
    {
        return cache;
    }

    /**
     * Opens, logs in and configures one fresh client; getFtp calls it only when no idle client
     * exists. A 421 reply becomes TooManyConnectionsException, which getFtp answers by waiting and
     * trying again. Handshake, greeting, login and passive-mode problems end the attempt with
     * their own exceptions.
     */
    private FTPClient newFtpConnection() throws CloudException
    {
        if (debugEnabled)
        {
            String msg = MessageFormat.format("{0}[FtpManager.newFtpConnection]  Opening ftp connection ...", DateTimeUtil.getTimestamp());
            System.out.println(msg);
        }

        final String sHost = accessInfo.getHost();

        final int iFtpsPort = accessInfo.getPort();

        final String sUsername = accessInfo.getUsername();

        final String sPassword = accessInfo.getPassword();

        // The FTPS branch below is chosen by accessInfo.isPassive(), held here as bSSLImplicit.
        final boolean bSSLImplicit = accessInfo.isPassive();

        ProxyInfo proxyInfo = accessInfo.getProxyInfo();
        
        String sProxyHost = null;

        int iProxyPort = 0;

        String sProxyUser = null;

        String sProxyPassword = null;
        
        if (proxyInfo != null)
        {
            sProxyHost = proxyInfo.getHost();

            // The proxy port is turned into a string and parsed back, and a parse failure is
            // reported with that string.
            String sProxyPort = String.valueOf(proxyInfo.getPort());

            try
            {
                iProxyPort = Integer.parseInt(sProxyPort);
            }
            catch (NumberFormatException e)
            {
                throw new CloudException("[FtpManager.newFtpConnection] Invalid sProxyPort='" + sProxyPort + "'");
            }

            sProxyUser = proxyInfo.getUsername();
            // Empty proxy credentials become null, so the proxy clients receive null rather than
            // an empty user name or password.
            sProxyUser = "".equals(sProxyUser)?null:sProxyUser;

            sProxyPassword = proxyInfo.getPassword();
            sProxyPassword = "".equals(sProxyPassword)?null:sProxyPassword;
        }

        FTPClient newFtp = null;

        CertificateTrustManager trustManager = null;

        // FTPS path: a proxied or direct FtpsClient, with a CertificateTrustManager built from the
        // certificate stored in accessInfo and used to judge the server's chain.
        if (bSSLImplicit)
        {
            FTPSClient ftpsClient;
            if (proxyInfo != null)
            {
                ftpsClient = new ProxyFtpsClient(sProxyHost, iProxyPort, sProxyUser, sProxyPassword);
            }
            else
            {
                ftpsClient = new FtpsClient();
            }
            
            trustManager = new CertificateTrustManager(accessInfo.getCertificate());
            ftpsClient.setTrustManager(trustManager);
            
            newFtp =  ftpsClient;
        }
        else
        {
            // Plain FTP path: with a proxy, FTPHTTPClient tunnels through an HTTP proxy; otherwise
            // a bare FTPClient is used. trustManager stays null on this path.
            if (proxyInfo != null)
            {
                newFtp = new FTPHTTPClient(sProxyHost, iProxyPort, sProxyUser, sProxyPassword);
            }
            else
            {
                newFtp = new FTPClient();
            }
        }

        String sErrorMsg = "[FtpManager.newFtpConnection] Failed to access FTP service";

        try
        {
            FTPClientConfig config = new FTPClientConfig();

            // A connection attempt gives up after 10000 ms.
            newFtp.setConnectTimeout(10000);

            newFtp.configure(config);
            
            // 8 << 10 is 8192 bytes, used for both the socket receive and send buffers.
            newFtp.setReceiveBufferSize(8 << 10);
            
            newFtp.setSendBufferSize(8 << 10);
                        
            try
            {
                newFtp.connect(sHost, iFtpsPort);
            }
            catch (SSLHandshakeException e)
            {
                X509Certificate[] certificates;
                
                // If the trust manager captured server certificates, the failed handshake is
                // reported with the first certificate of the chain. If none were seen, the server
                // is reported as not supporting SSL.
                if ((certificates = trustManager.getServerCertificates()) != null && certificates.length != 0)
                {
                    throw new UntrustedCertificateException(certificates[0], e);
                }
                else
                {
                    throw new AuthenticationException("SSL is not supported.", e);
                }
            }
            catch (IOException e)
            {
                // Any other connect failure becomes an AuthenticationException carrying the cause.
                throw new AuthenticationException(sErrorMsg, e);
            }

            int iReply;

            // The greeting reply must be 2xx; otherwise the socket is closed before throwing, so
            // no half-open client is left behind.
            if (!FTPReply.isPositiveCompletion(iReply = newFtp.getReplyCode()))
            {
                newFtp.disconnect();

                String sMsg =  MessageFormat.format("[FtpManager.newFtpConnection] Failed to connect to sHost=''{0}'' iFtpsPort=''{1}'' sUsername=''{2}'' iReply=''{3}''", sHost, iFtpsPort, sUsername, iReply);

                throw new AuthenticationException(sMsg);
            }

            // A refused login with reply 421 (service not available) means the server has no free
            // session, which getFtp retries. Any other refusal is reported as bad credentials.
            if (!newFtp.login(sUsername, sPassword))
            {
                if ((iReply = newFtp.getReplyCode()) == FTPReply.SERVICE_NOT_AVAILABLE)
                {
                    throw new TooManyConnectionsException();
                }
                else
                {
                    throw new InvalidCredentialsException(accessInfo, null);
                }
            }

            String[] sResp;
            // Passive mode is probed by sending PASV by hand and requiring the first reply line to
            // start with 227, which means entering passive mode. A null or empty reply is reported
            // as null.
            if ((sResp = newFtp.doCommandAsStrings("PASV", "")) == null || sResp.length == 0 || !sResp[0].startsWith("227"))
            {
                throw new PassiveModeNotSupportedException(sResp != null && sResp.length != 0 ? sResp[0] : null);
            }

            // From here on, the client opens each data connection in passive mode.
            newFtp.enterLocalPassiveMode();
            
            // A data connection times out after 60000 ms without traffic. Binary type passes file
            // bytes without line-ending conversion. The control keep-alive value is 3 * 60 * 1000
            // = 180000.
            newFtp.setDataTimeout(60000);
            
            newFtp.setFileType(FTP.BINARY_FILE_TYPE);
            
            newFtp.setControlKeepAliveTimeout(3 * 60 * 1000);
            
            // Data transfers use an 8192-byte buffer.
            newFtp.setBufferSize(8 << 10);
                                            
            return newFtp;
        }
        catch (CloudException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            // The reply code is read before disconnecting, so a 421 during setup still becomes
            // TooManyConnectionsException and getFtp waits instead of failing. Errors from
            // disconnect are ignored because the client is discarded anyway.
            int iReply = newFtp.getReplyCode();

            if (newFtp.isConnected())
            {
                try
                {
                    newFtp.disconnect();
                }
                catch (IOException f)
                {}
            }

            if (iReply == 421)
            {
                throw new TooManyConnectionsException();
            }

            String sMsg =  MessageFormat.format("[FtpManager.newFtpConnection] Failed to connect to sHost=''{0}'' iFtpsPort=''{1}'' sUsername=''{2}'' Error=''{3}''", sHost, iFtpsPort, sUsername, e.getMessage());

            throw new AuthenticationException(sMsg, e);
        }
    }
    
    @Override
    public final IAccessInfo getAccessInfo()
    {
        return accessInfo;
    }
    
    /**
     * The unsynchronized closed check lets a call on an already closed manager return at once.
     * super.close runs first, and the pool is emptied under the monitor even if it throws. Idle
     * clients are logged out one by one. While clients are still checked out, the loop waits up to
     * 5000 ms at a time; the wait releases the monitor so releaseFtp can return clients and wake
     * it, and the idle list is checked again so returned clients are closed too.
     */
    @Override
    public final void close()
    {
        if (closed)
        {
            return;
        }
        
        try
        {
            super.close();
        }
        finally
        {
            synchronized (this)
            {
                try
                {
                    if (debugEnabled)
                    {
                        String msg = MessageFormat.format("{0}[FtpManager.shutdown] Closing ftp connection ...", DateTimeUtil.getTimestamp());
                        System.out.println(msg);
                    }
    
                    // close all clients
                    while (true)
                    {
                        if (!idleClients.isEmpty())
                        {
                            FtpEntry ftpEntry = idleClients.removeFirst();
                            
                            try
                            {
                                closeFtp(ftpEntry.client);
                            }
                            catch (IOException e)
                            {
                                // A failed logout or disconnect is printed, and emptying continues
                                // with the next client.
                                e.printStackTrace();
                            }
                            
                            continue;
                        }
                        
                        if (iUsedFtpCount == 0)
                        {
                            break;
                        }
                        else
                        {
                            try
                            {
                                wait(5000);
                            }
                            catch (InterruptedException e)
                            {
                                // An interrupt aborts the wait with a RuntimeException; the
                                // finally below still clears and drops the cache.
                                throw new RuntimeException("[FtpManager.shutdown] Failed to shutdown all ftp", e);
                            }
                        }
                    }
                }
                finally
                {
                    cache.clear();
                    
                    cache = null;
                }
            }
        }
    }

    /**
     * Logs out and always disconnects, even when logout throws; the logout error still reaches the
     * caller.
     */
    private synchronized void closeFtp(FTPClient ftp) throws IOException
    {
        try
        {
            ftp.logout();
        }
        finally
        {
            ftp.disconnect();
        }
    }
    
    /**
     * Public entry for reading a whole file, starting at offset 0.
     */
    public final synchronized InputStream getInputStream(String sParent, String sName) throws CloudException
    {
        return getInputStream(sParent, sName, 0);
    }
    
    /**
     * Checks out a client and opens a RETR data stream on the full path. After a failure the
     * client is released, and unless the reply is 5xx (permanent) the attempt repeats after a
     * pause of up to a second. The pause releases the monitor, and a notifyAll from releaseFtp can
     * end it early. Up to 900000 retries are made, about 250 hours of one-second pauses. On
     * success the client stays counted in iUsedFtpCount and is passed to FtpInputStream with this
     * manager.
     */
    private synchronized InputStream getInputStream(String sParent, String sName, long lOffset) throws CloudException
    {
        long lStartDate = 0;
        
        if (performEnabled)
        {
            lStartDate = System.nanoTime();
        }
        
        if (debugEnabled)
        {
            String msg = MessageFormat.format("[FtpManager.getInputStream] Getting input stream for file sParent=''{0}'' sName=''{1}'' iOffset=''{2}''", sParent, sName, lOffset);
            System.out.println(msg);
        }
        
        // Server path built from parent and name; the same form is the cache key in the other
        // methods.
        String sFullPath = getFullPath(sParent, sName);
        
        if (infoEnabled)
        {
            System.out.println("[FtpManager.getInputStream] " + sFullPath);                
        }

        InputStream is;
        
        int iRetries = 0;
        
        FTPClient ftp;
        
        while (true)
        {
            ftp = getFtp();
            
            try
            {
                // retrieveFileStream returns null when the server refuses the transfer, and that
                // is turned into an IOException so it takes the retry path.
                if ((is = ftp.retrieveFileStream(sFullPath)) == null)
                {
                    throw new IOException("[FtpManager.getInputStream] is == null");
                }
                else
                {
                    break;
                }
            }
            catch (IOException e)
            {
                releaseFtp(ftp);
                
                // retry after a second; an interrupted wait or a permanent refusal gives up
                if (iRetries < 900000 && !FTPReply.isNegativePermanent(ftp.getReplyCode()))
                {
                    try
                    {
                        wait(1000);
                        
                        iRetries++;
                        
                        continue;
                    }
                    catch (InterruptedException e1)
                    {}
                }
                
                throw new CloudAuthenticationException(MessageFormat.format("[FtpManager.getInputStream] Failed to obtain input stream for file sParent=''{0}'' sName=''{1}'' iOffset=''{2}'' after 900000 retries", sParent, sName, lOffset));
            }
            catch (Throwable t)
            {
                // Any other throwable also returns the client before being wrapped, so the in-use
                // count stays correct.
                releaseFtp(ftp);
                
                throw new CloudException(MessageFormat.format("[FtpManager.getInputStream] Failed to obtain input stream for file sParent=''{0}'' sName=''{1}'' iOffset=''{2}''", sParent, sName, lOffset), t);
            }
            finally
            {
                // The timing line prints on every pass, so a retried call logs once per attempt,
                // each measured from the first attempt.
                if (performEnabled)
                {
                    long lInterval = System.nanoTime() - lStartDate;
                    System.out.println("[FtpManager.getInputStream] takes " + (lInterval/1000000) + "ms to complete.");
                }        
            }
        }
        
        // Encryption is decided when the stream is opened; without it FtpInputStream is returned
        // directly.
        if (isEncrypted())
        {            
            // 262144 bytes = 256 KiB buffer over the adapter that decrypts with the destination key.
            return new BufferedInputStream(new BufferedStreamAdapter(new FtpInputStream(this, ftp, is), getEncryptKey()), 262144);
        }
        else
        {
            return new FtpInputStream(this, ftp, is);
        }
    }
    
    /**
     * Public entry for writing a file from the start. A non-empty parent is always passed to
     * mkdirs first.
     */
    public final synchronized OutputStream getOutputStream(String sParent, String sName) throws CloudException
    {
        return getOutputStream(sParent, sName, 0, false);
    }
    
    /**
     * Same checkout-and-retry pattern as getInputStream, using STOR through storeFileStream. Here
     * every IOException is retried whatever the reply code, up to 900000 times. On success the
     * client stays checked out and goes into FtpOutputStream with this manager. With encryption
     * on, data passes through the buffer and EncryptedOutputStream before reaching that stream.
     */
    private synchronized OutputStream getOutputStream(String sParent, String sName, long lOffset, boolean bAppend) throws CloudException
    {
        long lStartDate = 0;
        
        if (performEnabled)
        {
            lStartDate = System.nanoTime();
        }
    
        if (debugEnabled)
        {
            String msg = MessageFormat.format("[FtpManager.getOutputStream] Getting output stream for file sParent=''{0}'' sName=''{1}'' lOffset=''{2}'' bAppend=''{3}''", sParent, sName, lOffset, bAppend);
            System.out.println(msg);
        }
        
        String sFullPath = getFullPath(sParent, sName);
        
        if (infoEnabled)
        {
            System.out.println("[FtpManager.getOutputStream] " + sFullPath);                
        }

        OutputStream os;
        
        int iRetries = 0;

        FTPClient ftp;

        // a file in a folder not made yet (a new set's): the server refuses it only once the data is sent
        if (!bAppend && sParent != null && sParent.length() > 0)
        {
            mkdirs(sParent);
        }
        
        while (true)
        {
            ftp = getFtp();
            
            try
            {
                // storeFileStream returns null when the server refuses to open the upload, and
                // that becomes an IOException on the retry path.
                if ((os = ftp.storeFileStream(sFullPath)) == null)
                {
                    throw new IOException("[FtpManager.getOutputStream] os == null");
                }
                else
                {
                    break;
                }
            }
            catch (IOException e)
            {
                releaseFtp(ftp);
                
                // retry after a second; an interrupted wait gives up
                if (iRetries < 900000)
                {
                    try
                    {
                        wait(1000);
                        
                        iRetries++;
                        
                        continue;
                    }
                    catch (InterruptedException e1)
                    {}
                }
                
                throw new CloudAuthenticationException(MessageFormat.format("[FtpManager.getOutputStream] Failed to obtain output stream for file sParent=''{0}'' sName=''{1}'' lOffset=''{2}'' bAppend=''{3}'' after 900000 retries", 
                                                                   sParent, sName, lOffset, bAppend));
            }
            catch (Throwable t)
            {
                // Other throwables return the client first, then are wrapped in a CloudException
                // with the cause.
                releaseFtp(ftp);
                
                throw new CloudException(MessageFormat.format("[FtpManager.getOutputStream] Failed to obtain output stream for file sParent=''{0}'' sName=''{1}'' lOffset=''{2}'' bAppend=''{3}''", 
                                                              sParent, sName, lOffset, bAppend), t);
            }
            finally
            {
                if (performEnabled)
                {
                    long lInterval = System.nanoTime() - lStartDate;
                    System.out.println("[FtpManager.getOutputStream] takes " + (lInterval/1000000) + "ms to complete.");
                }
            }
        }
        
        if (isEncrypted())
        {            
            // 262144 bytes = 256 KiB buffer in front of the wrapper that encrypts with the destination key.
            return new BufferedOutputStream(new EncryptedOutputStream(new FtpOutputStream(this, ftp, os), getEncryptKey()), 262144);
        }
        else
        {
            return new FtpOutputStream(this, ftp, os);
        }
    }
    
    /**
     * Creates every level of sFullPath from the top down. It recurses on PathUtil.getParent until
     * that yields null, then issues MKD for each level on the way back. Each makeDirectory result
     * is ignored, so a level that already exists does not stop the deeper ones.
     */
    private void makeDirectories(FTPClient ftp, String sFullPath) throws IOException
    {
        if (sFullPath == null)
        {
            return;
        }
        
        makeDirectories(ftp, PathUtil.getParent(sFullPath));
        
        ftp.makeDirectory(sFullPath);
    }
    
    /**
     * Returns true only when the final MKD reports success. It returns false when the folder
     * already exists, when the server refuses, on an IOException, or for a null or empty path.
     * Parents are made first by recursion, each one checked with exists, which may be answered
     * from the cache.
     */
    public final synchronized boolean mkdirs(String sPath) throws CloudException
    {
        long lStartDate = 0;

        if (performEnabled)
        {
            lStartDate = System.nanoTime();
        }
        
        // A null or empty path is handled with makeDirectories on its full path, and false is
        // returned whatever happens.
        if (sPath == null || "".equals(sPath))
        {
            FTPClient ftp = getFtp();
            try
            {
                makeDirectories(ftp, getFullPath(sPath));
                return false;
            }
            catch (IOException e)
            {
                return false;
            }
            finally
            {
                releaseFtp(ftp);
            }
        }
        
        if (infoEnabled)
        {
            System.out.println("[FtpManager.mkdirs] " + sPath);                
        }
            
        // One trailing separator is dropped before the split; for example "a/b/" becomes "a/b".
        if (sPath.endsWith(PathUtil.getSeparator(sPath)))
        {
            sPath = sPath.substring(0, sPath.length() - 1);
        }
        
        String sParent = PathUtil.getParent(sPath);
        
        String sName = PathUtil.getName(sPath);
        
        if (exists(sParent, sName))
        {
            return false;
        }
        else
        {
            // The recursion stops at a parent that exists, or at the null-or-empty case above.
            mkdirs(sParent);
            
            FTPClient ftp = getFtp();
            
            try
            {
                String sFullPath = getFullPath(sPath);
                
                boolean bSuccess;
                
                bSuccess = ftp.makeDirectory(sFullPath);
                
                // The new folder is cached right after the MKD, whatever that returned, so later
                // exists and isDir calls on it hit the cache. The entry has type index 0 and zero
                // times and size.
                FileAttribute fileAttr = new FileAttribute(sName, FileSystemObjectType.fromIndex(0), 0, 0, 0);
                
                cache.put(sFullPath, fileAttr);
                 
                return bSuccess;
            }
            catch (IOException e)
            {
                return false;
            }
            finally
            {
                releaseFtp(ftp);

                if (performEnabled)
                {
                    long lInterval = System.nanoTime() - lStartDate;
                    System.out.println("[FtpManager.mkdirs] takes " + (lInterval/1000000) + "ms to complete.");
                }
            }
        }
    }

    /**
     * Answers from the cache when the full path has an entry; otherwise it asks the two-argument
     * getFileAttribute. Any cached entry counts as existing.
     */
    public final synchronized boolean exists(String sParent, String sName)
    {
        long lStartDate = 0;
        
        if (performEnabled)
        {
            lStartDate = System.nanoTime();
        }
    
        if (debugEnabled)
        {
            String msg = MessageFormat.format("[FtpManager.exists] Checking if sParent=''{0}'' sName=''{1}'' exists", sParent, sName);
            System.out.println(msg);
        }
        
        String sFullPath = getFullPath(sParent, sName);
        
        if (infoEnabled)
        {
            System.out.println("[FtpManager.exists] " + sFullPath);                
        }
        
        try
        {
            FileAttribute fileAttr;
            if ((fileAttr = (FileAttribute)cache.get(sFullPath)) == null)
            {
                if (infoEnabled)
                {
                    System.out.println("[FtpManager.exists] cache missed.");                
                }

                fileAttr = getFileAttribute(sParent, sName);
            }
            else
            {
                if (infoEnabled)
                {
                    System.out.println("[FtpManager.exists] cache hitted.");                
                }
            }
            
            return fileAttr != null;        
        }
        finally
        {
            if (performEnabled)
            {
                long lInterval = System.nanoTime() - lStartDate;
                System.out.println("[FtpManager.exists] takes " + (lInterval/1000000) + "ms to complete.");
            }        
        }
    }
    
    /**
     * Uses the same cache-then-lookup path as exists. Returns true only for an entry whose type is
     * DIRECTORY; missing entries and files give false.
     */
    public final synchronized boolean isDir(String sParent, String sName)
    {
        long lStartDate = 0;
        
        if (performEnabled)
        {
            lStartDate = System.nanoTime();
        }
    
        if (debugEnabled)
        {
            String msg = MessageFormat.format("[FtpManager.isDir] Checking if sParent=''{0}'' sName=''{1}'' is directory", sParent, sName);
            System.out.println(msg);
        }
        
        String sFullPath = getFullPath(sParent, sName);
        
        if (infoEnabled)
        {
            System.out.println("[FtpManager.isDir] " + sFullPath);                
        }
        
        try
        {
            FileAttribute fileAttr;
            if ((fileAttr = (FileAttribute)cache.get(sFullPath)) == null)
            {
                if (infoEnabled)
                {
                    System.out.println("[FtpManager.isDir] cache missed.");                
                }

                fileAttr = getFileAttribute(sParent, sName);
            }
            else
            {
                if (infoEnabled)
                {
                    System.out.println("[FtpManager.isDir] cache hitted.");                
                }
            }
            
            if (fileAttr == null)
            {
                return false;
            }
            else if (fileAttr.getFileSystemObjectType() != FileSystemObjectType.DIRECTORY)
            {
                return false;
            }
        }
        finally
        {
            if (performEnabled)
            {
                long lInterval = System.nanoTime() - lStartDate;
                System.out.println("[FtpManager.isDir] takes " + (lInterval/1000000) + "ms to complete.");
            }
        }
        
        return true;
    }
    
    /**
     * Sends the rename through rename on the two full paths. If the server refuses, the cache is
     * left as it is. On success a cached source entry is moved to the destination key and its name
     * is set to the full destination path. An IOException becomes a CloudException without the
     * cause.
     */
    public final synchronized boolean renameTo(String sFromParent, String sFromName, String sToParent, String sToName) throws CloudException
    {
        long lStartDate = 0;
        
        if (performEnabled)
        {
            lStartDate = System.nanoTime();
        }
    
        if (debugEnabled)
        {
            String msg = MessageFormat.format("[FtpManager.renameTo] Renaming sFromParent=''{0}'' sFromName=''{1}'' to sToParent=''{2}'' sToName=''{3}''", sFromParent, sFromName, sToParent, sToName);
            System.out.println(msg);
        }
        
        String sFromFullPath = getFullPath(sFromParent, sFromName);
        String sToFullPath = getFullPath(sToParent, sToName);
        
        if (infoEnabled)
        {
            System.out.println("[FtpManager.renameTo]  from " + sFromFullPath + " to " + sToFullPath);                
        }

        FTPClient ftp;
        
        ftp = getFtp();
        
        try
        {
            // A refused rename returns false and leaves the cache as it is.
            if (!ftp.rename(sFromFullPath, sToFullPath))
            {
                return false;
            }
            
            FileAttribute fileAttr;
            if ((fileAttr = (FileAttribute)cache.get(sFromFullPath)) != null)
            {
                cache.remove(sFromFullPath);
                
                fileAttr.setName(sToFullPath);
                
                cache.put(sToFullPath, fileAttr);
            }
            
            return true;
        }
        catch (IOException e)
        {
            throw new CloudException(MessageFormat.format("[FtpManager.renameTo] Failed to rename sFromParent=''{0}'' sFromName=''{1}'' to sToParent=''{2}'' sToName=''{3}''", sFromParent, sFromName, sToParent, sToName));
        }
        finally
        {
            releaseFtp(ftp);
            
            if (performEnabled)
            {
                long lInterval = System.nanoTime() - lStartDate;
                System.out.println("[FtpManager.renameTo] takes " + (lInterval/1000000) + "ms to complete.");
            }        
        }
    }
    
    /**
     * Not synchronized itself: isDir, getFtp and releaseFtp take the manager's monitor, while the
     * RMD or DELE command and the cache removal run outside it. The path is marked as deleting in
     * the file cache factory first. isDir then chooses RMD for a folder or DELE for anything else.
     */
    public final boolean delete(String sParent, String sName) throws CloudException
    {
        long lStartDate = 0;
        
        if (performEnabled)
        {
            lStartDate = System.nanoTime();
        }
    
        if (debugEnabled)
        {
            String msg = MessageFormat.format("[FtpManager.delete] Deleting sParent=''{0}'' sName=''{1}''", sParent, sName);
            System.out.println(msg);
        }
        
        if (infoEnabled)
        {
            System.out.println("[FtpManager.delete] " + getFullPath(sParent, sName));                
        }
        
        String sFullPath = getFullPath(sParent, sName);
        
        String sFilePath = getFullPath(sParent, sName);
        
        try
        {
            fileCacheFactory.markDeleting(sFullPath);

            try
            {
                int iReply;
                
                // isDir may answer from the cache, so a stale cached type decides which command is
                // sent.
                if (isDir(sParent, sName))
                {
                    FTPClient ftp = getFtp();
                    
                    try
                    {
                        iReply = ftp.rmd(sFilePath);
                    }
                    finally
                    {
                        releaseFtp(ftp);
                    }
                }
                else
                {
                    FTPClient ftp = getFtp();
                    
                    try
                    {
                        iReply = ftp.dele(sFilePath);
                    }
                    finally
                    {
                        releaseFtp(ftp);
                    }
                }
                
                // Only a 2xx reply counts as deleted; a 4xx or 5xx reply returns false without an
                // exception, and the deleting mark stays set.
                return FTPReply.isPositiveCompletion(iReply);
            }
            finally
            {
                // Removal happens in finally, so the cache entry is gone even when the command
                // fails or throws.
                cache.remove(sFilePath);
            }
        }
        catch (IOException e)
        {
            // The deleting mark is cleared only on this IOException path, before it is rethrown as
            // a CloudException.
            fileCacheFactory.unmarkDeleting(sFullPath);
            
            throw new CloudException(MessageFormat.format("[FtpManager.delete] Failed to delete sParent=''{0}'' sName=''{1}''", sParent, sName));
        }
        finally
        {
            if (performEnabled)
            {
                long lInterval = System.nanoTime() - lStartDate;
                System.out.println("[FtpManager.delete] takes " + (lInterval/1000000) + "ms to complete.");
            }        
        }
    }

    /**
     * Does not check the cache itself; it asks getFileAttribute every time. Returns 0 for a
     * missing entry, otherwise the entry's modification time.
     */
    public final synchronized long lastModified(String sParent, String sName)
    {
        long lStartDate = 0;
        
        if (performEnabled)
        {
            lStartDate = System.nanoTime();
        }
    
        if (debugEnabled)
        {
            String msg = MessageFormat.format("[FtpManager.lastModified] Getting last modified for sParent=''{0}'' sName=''{1}''", sParent, sName);
            System.out.println(msg);
        }
        
        if (infoEnabled)
        {
            System.out.println("[FtpManager.lastModified] " + getFullPath(sParent, sName));                
        }
  
        try
        {
            FileAttribute fileAttr;
            if ((fileAttr = getFileAttribute(sParent, sName)) == null)
            {
                return 0;
            }
            
            return fileAttr.getLastModified();
        }
        finally
        {
            if (performEnabled)
            {
                long lInterval = System.nanoTime() - lStartDate;
                System.out.println("[FtpManager.lastModified] takes " + (lInterval/1000000) + "ms to complete.");
            }
        }
    }
    
    /**
     * Sends the time as a 14-digit yyyyMMddHHmmss stamp through setModificationTime, which issues
     * MFMT. A refusal or an IOException becomes a CloudException with the cause, and the client is
     * returned in every case.
     */
    public final synchronized void setLastModified(String sParent, String sName, long lLastModified) throws CloudException
    {
        long lStartDate = 0;
        
        if (performEnabled)
        {
            lStartDate = System.nanoTime();
        }
    
        if (debugEnabled)
        {
            String msg = MessageFormat.format("[FtpManager.setLastModified] Setting last modified for sParent=''{0}'' sName=''{1}'' to lLastModified=''{2}''", sParent, sName, lLastModified);
            System.out.println(msg);
        }
        
        String sFullPath = getFullPath(sParent, sName);
        
        if (infoEnabled)
        {
            System.out.println("[FtpManager.setLastModified] " + sFullPath);                
        }

        Date date = new Date(lLastModified);    
        
        FTPClient ftp;
        
        ftp = getFtp();

        try
        {
            if (!ftp.setModificationTime(sFullPath, DateTimeUtil.format(date, "yyyyMMddHHmmss")))
            {
                // setModificationTime reports a rejected MFMT through its return value
                throw new IOException("MFMT not supported by this FTP server");    
            }
        }
        catch (IOException e)
        {
            throw new CloudException(MessageFormat.format("[FtpManager.setLastModified] Failed to last modified for sParent=''{0}'' sName=''{1}'' to lLastModified=''{2}''", sParent, sName, lLastModified), e);
        }
        finally
        {
            releaseFtp(ftp);
            
            if (performEnabled)
            {
                long lInterval = System.nanoTime() - lStartDate;
                System.out.println("[FtpManager.setLastModified] takes " + (lInterval/1000000) + "ms to complete.");
            }        
        }
    }
    
    /**
     * Resolves one entry. When b is set and a FILE is asked for, the attributes come from
     * parseZipName(sName) with no server round trip. If that parse fails, an error event is fired
     * and both flags are cleared before falling through to the server lookup. The server lookup
     * uses MLST through mlistFile and caches a hit under the full path. If MLST throws an
     * IOException, the parent folder is listed with the same flags and searched by name.
     */
    @Override
    protected final synchronized FileAttribute getFileAttribute(String sParent, String sName, FileSystemObjectType fsObjectType, boolean b, boolean b2) throws CloudException
    {
        try
        {        
            if (b && fsObjectType == FileSystemObjectType.FILE)
            {
                return parseZipName(sName);
            }
        }
        catch (CloudException e)
        {
            String msg = "[FtpManager.getFileAttribute] Failed to parseZipName, " + sName + ", in " + sParent + ". Treating it file as not gzipped ...";
            fileCacheFactory.fireErrorEvent(msg);
            b = false;
            b2 = false;
        }

        // Timing starts only after the zip-name shortcut, so that case is never measured.
        long lStartDate = 0;
        
        if (performEnabled)
        {
            lStartDate = System.nanoTime();
        }
            
        if (debugEnabled)
        {
            String msg = MessageFormat.format("[FtpManager.getFileAttribute] Getting file attributes for sParent=''{0}'' sName=''{1}''", sParent, sName);
            System.out.println(msg);
        }
        
        String sFullPath = getFullPath(sParent, sName);
        
        getFullPath(sParent, sName);
        
        if (infoEnabled)
        {
            System.out.println("[FtpManager.getFileAttribute] " + sFullPath);                
        }

        FileAttribute fileAttr = null;
        
        FTPClient ftp;

        ftp = getFtp();
        
        try
        {
            FTPFile file;
            
            // mlistFile returns null when the server rejects MLST with an error reply, and that is
            // taken as absent without trying the listing.
            if ((file = ftp.mlistFile(sFullPath)) == null)
            {
                return null;
            }
            
            long lLastModified = file.getTimestamp().getTimeInMillis();
            
            long lSize = file.getSize();
            
            // An UNKNOWN request is resolved from the reply: directories become DIRECTORY,
            // everything else FILE.
            if (fsObjectType == FileSystemObjectType.UNKNOWN)
            {
                fsObjectType = file.isDirectory()?FileSystemObjectType.DIRECTORY:FileSystemObjectType.FILE;
            }
            
            fileAttr = new FileAttribute(sName, fsObjectType, lLastModified, lSize, -1);
            
            cache.put(sFullPath, fileAttr);
            
            return fileAttr;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {}
        catch (IOException e)
        {
            // The client is returned before list runs, and ftp is nulled so finally does not
            // release it a second time.
            releaseFtp(ftp);
            
            ftp = null;
            
            // fall back to listing the parent folder to find the entry
            FolderIterator<FileAttribute> it;
            
            // A null parent is listed as the empty path.
            if (sParent == null)
            {
                it = list("", b, b2);
            }
            else
            {
                it = list(sParent, b, b2);
            }
            
            while (it.hasNext())
            {
                fileAttr = (FileAttribute)it.next();
                
                // A directory whose name matches is returned just as listed.
                if (fileAttr.getFileSystemObjectType().isDirectory() && fileAttr.getName().equals(sName))
                {
                    return fileAttr;
                }
                
                if (fileAttr.getName().equals(sName))
                {
                    // reset the name to the requested one
                    fileAttr.setName(sName);
                    
                    return fileAttr;
                }
            }
            
            return null;
        }
        finally
        {
            if (ftp != null)
            {
                releaseFtp(ftp);
            }
            
            if (performEnabled)
            {
                long lInterval = System.nanoTime() - lStartDate;
                System.out.println("[FtpManager.getFileAttribute] takes " + (lInterval/1000000) + "ms to complete.");
            }        
        }
                        
        return null;
    }
    
    /**
     * Starts a LIST of the full path with a trailing slash and wraps the parse engine in
     * FtpListIterator, along with this manager, the encoding and both flags. The client is
     * released in finally even on success, so it goes back to the pool as soon as the iterator
     * exists. Failures retry like getOutputStream. After an interrupted pause or 900000 retries a
     * CloudAuthenticationException is thrown, with an extra firewall hint for a SocketException on
     * the Windows versions flagged in AppConfig.
     */
    @Override
    public final synchronized FolderIterator<FileAttribute> list(String sPath, boolean b, boolean b2) throws CloudException
    {
        long lStartDate = 0;
        
        if (performEnabled)
        {
            lStartDate = System.nanoTime();
        }
    
        if (debugEnabled)
        {
            String msg = MessageFormat.format("[FtpManager.list] Listing sPath=''{0}''", sPath);
            System.out.println(msg);
        }
        
        String sFullPath = getFullPath(sPath);
        
        if (infoEnabled)
        {
            System.out.println("[FtpManager.list] " + sFullPath);                
        }

        int iRetries = 0;
        
        FTPClient ftp;
        
        while (true)
        {
            ftp = getFtp();
            
            try
            {
                FTPListParseEngine engine;
                
                engine = ftp.initiateListParsing(sFullPath + "/");
                
                FtpListIterator it = new FtpListIterator(this, engine, sFullPath, getEncoding(), b, b2);
                
                FolderIterator<FileAttribute> res = it.getIterator();
                                
                return res;
            }
            catch (IOException e)
            {
                releaseFtp(ftp);
                
                // ftp is nulled after the release so finally does not return it twice.
                ftp = null;
                
                // retry after a second; an interrupted wait gives up
                if (iRetries < 900000)
                {
                    try
                    {
                        wait(1000);
                        iRetries++;
                        
                        continue;
                    }
                    catch (InterruptedException e1)
                    {}
                }
                
                if (e instanceof SocketException && (com.alrero.backupcmd.AppConfig.IS_WINDOWS_8 || com.alrero.backupcmd.AppConfig.IS_WINDOWS_2012))
                {
                	throw new CloudAuthenticationException(MessageFormat.format("[FtpManager.list] Failed to list sPath=''{0}''.  It is possible that you have run into a Microsoft bug. Please either install http://support.microsoft.com/kb/2754804to or run ''netsh advfirewall set global StatefulFtp disable'' as administrator to resolve this problem", sPath), e);
                }
                                
                throw new CloudAuthenticationException(MessageFormat.format("[FtpManager.list] Failed to list sPath=''{0}'' after 900000 retries", sPath), e);            
            }
            finally
            {
                if (ftp != null)
                {
                    releaseFtp(ftp);
                }
                
                if (performEnabled)
                {
                    long lInterval = System.nanoTime() - lStartDate;
                    System.out.println("[FtpManager.list] takes " + (lInterval/1000000) + "ms to complete.");
                }
            }
        }
    }
    
    /**
     * Paths on this destination use "/" whatever the local platform's separator is.
     */
    public final String getPathSeparator()
    {
        return "/";
    }
    
    /**
     * Returns a client to the pool. It lowers the in-use count and appends the client with the
     * current time as lastUsedTime, so the 55-second idle clock starts now. It then wakes every
     * thread waiting on the manager, including getFtp, close and the retry pauses. The client is
     * pooled as it is; its connection is not checked here.
     */
    public final synchronized void releaseFtp(FTPClient ftp)
    {
        iUsedFtpCount--;
        
        if (debugEnabled)
        {
            String msg = MessageFormat.format("[FtpManager.releaseFtp] Releasing ftp iUsedFtpCount=''{0}''", iUsedFtpCount);
            System.out.println(msg);
        }
        
        FtpEntry ftpEntry = new FtpEntry(this, ftp);
        idleClients.add(ftpEntry);
        
        notifyAll();
    }
    
    /**
     * Hands out a client. While 4 are in use it waits up to 5000 ms at a time, cut short by
     * releaseFtp's notifyAll. For example, with 4 in use a fifth caller waits; a release drops the
     * count to 3, the caller reuses that idle client, and the count is back at 4. An interrupt
     * during this wait becomes a CloudException; during the 421 wait below it becomes a
     * ManagerClosedException.
     */
    private synchronized FTPClient getFtp() throws CloudException
    {
        long lStartDate = 0;
            
        if (performEnabled)
        {
            lStartDate = System.nanoTime();
        }
     
        while (iUsedFtpCount >= 4)
        {
            try
            {
                wait(5000);
            }
            catch (InterruptedException e)
            {
                throw new CloudException("[FtpManager.getFtp] Failed to obtain ftp", e);
            }
        }

        if (debugEnabled)
        {
            String msg = MessageFormat.format("[FtpManager.getFtp] Getting ftp iUsedFtpCount=''{0}''", iUsedFtpCount);
            System.out.println(msg);
        }
        
        try
        {
            FTPClient newFtp = null;
            
            while (true)
            {
                // closed is checked on every pass, so a close during a wait stops new checkouts
                // with ManagerClosedException.
                if (closed)
                {
                    throw new ManagerClosedException("[FtpManager.getFtp] FtpManager has been closed already");
                }
                else if (!idleClients.isEmpty())
                {
                    // An idle client is handed out without testing it; a dead connection shows up
                    // as an IOException in the caller's next command.
                    FtpEntry ftpEntry = idleClients.removeFirst();

                    newFtp =  ftpEntry.client;
                    
                    break;
                }
                else
                {            
                    try
                    {
                        newFtp = newFtpConnection();
                        
                        break;
                    }
                    catch (TooManyConnectionsException e)
                    {
                        // A 421 from the server means no free session, so the loop waits up to
                        // 5000 ms and checks the idle list again, where a released client may now
                        // be waiting.
                        try
                        {
                            wait(5000);
                        }
                        catch (InterruptedException e1)
                        {
                            throw new ManagerClosedException("[FtpManager.getFtp] Interrupted", e);
                        }
                    }
                }
            }

            // The count rises only once a client is in hand, so a failed open leaves it unchanged.
            iUsedFtpCount++;
            
            return newFtp;
        }
        finally
        {
            if (performEnabled)
            {
                long lInterval = System.nanoTime() - lStartDate;
                System.out.println("[FtpManager.getFtp] takes " + (lInterval/1000000) + "ms to complete.");
            }        
        }
    }
}
