/*
 * Implements the OpenStack side of the backup cloud manager. It logs in through an OpenStack
 * storage service, then maps path-based file operations onto objects in the one container held in
 * topDir: listing, attribute lookup, existence and type checks, reads, writes, mkdirs, rename and
 * delete. Each operation turns a parent and name into an object path through pathHelper. Existence
 * and type checks consult fileCache first and fall back to an attribute lookup. getFileAttribute
 * queries the service and stores what it finds in that cache, and mkdirs, renameTo and delete
 * update the cache as they change the container. Writes hand back a stream at once while a
 * background thread uploads the written bytes, and the shared uploadTasks list keeps at most four
 * uploads running. The constructor logs in before it returns, so later calls find session and
 * storageService already set.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.AuthenticationException;
import com.ixdaria.afc.cloud.BufferedAttributeCache;
import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudOperationException;
import com.ixdaria.afc.cloud.CloudPathResolver;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.InvalidCredentialException;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.cloud.RelaxedTrustManager;
import com.ixdaria.afc.cloud.UntrustedCertificateException;
import com.ixdaria.afc.cloud.restclient.HttpResponseException;
import com.ixdaria.afc.cloud.restclient.OpenStackCredentials;
import com.ixdaria.afc.cloud.restclient.OpenStackStorageService;
import com.ixdaria.afc.cloud.restclient.StorageObject;
import com.ixdaria.afc.io.BufferedStreamAdapter;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.io.EncryptedOutputStream;
import com.ixdaria.afc.io.FileAttributeCache;
import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;

import lombok.SneakyThrows;

/**
 * Handler to the cloud OpenStack.
 */
public class OpenStackManager extends CloudManager
{
    /**
     * The container to operate with
     */
    protected String topDir;

    /**
     * Set to true by login() only when authentication gave an account id, or when neither an
     * account id nor a tenant id exists. The constructor throws if it is still false after its
     * login() call.
     */
    protected boolean loggedIn;

    /**
     * The cloud setting. This can hold sensitive info, like password. Use with caution;
     * do not publish to external.
     */
    protected OpenStackAccessInfo accessInfo;

    /**
     * This is the cloud storage API
     */
    protected OpenStackStorageService storageService;

    /**
     * Upload tasks that are currently running
     */
    ArrayList<Runnable> uploadTasks;

    /**
     * Cache of the file attributes by path
     */
    private AttributeCache fileCache;

    /**
     * This holds the implementation of how to get the actual cloud path, given the relative path
     */
    private CloudPathResolver pathHelper;

    /**
     * This is the logon session
     */
    protected OpenStackCredentials session;

    /**
     * Uses the container named by the access info's top directory as the container for every
     * operation.
     */
    public OpenStackManager(OpenStackAccessInfo cloud, File backupHome, FileCacheFactory fileCacheFactory, CloudSettings cloudSettings, CloseableSink eventSource) throws CloudException
    {
        this(cloud, backupHome, fileCacheFactory, cloudSettings, eventSource, cloud.getTopDir());
    }

    /**
     * Takes the container name separately from the access info, so a subclass can work against a
     * container other than cloud.getTopDir(). The instance is only returned after a successful
     * login.
     */
    protected OpenStackManager(OpenStackAccessInfo cloud, File backupHome, FileCacheFactory fileCacheFactory, CloudSettings cloudSettings, CloseableSink eventSource, String sTopDir) throws CloudException
    {
        super(backupHome, fileCacheFactory, cloudSettings, eventSource);

        topDir = sTopDir;

        this.accessInfo = cloud;
        loggedIn = false;

        // Chooses the attribute cache implementation by the debug flag. Both are built with the
        // same 16 * 1024 (16384) argument and are used only through put, get, remove and clear.
        if (debugEnabled)
        {
            fileCache = new BufferedAttributeCache(16 * 1024);
        }
        else
        {
            fileCache = new ByteBufferImpl(16 * 1024);
        }

        // Shared by every upload thread started from openOutputStream. It is also the lock and
        // wait object that limits how many uploads run at once.
        uploadTasks = new ArrayList<Runnable>();

        // Neither method reports a prefix, so resolvePath results are object names relative to the
        // container root and can be passed straight to the storage service.
        pathHelper = new CloudPathResolver(this, OpenStackManager.class.getSimpleName()) {
            @Override
            public final boolean hasPrefix() { return false; }
            @Override
            public final String getPrefix() { return null; }
        };

        // To check if the login succeed
        session = null;
        // Both fields start out null so that login() takes the branch that builds new credentials
        // and a new storage service, rather than the re-authentication branch.
        storageService = null;
        try
        {
            // login() returns a status message on success and throws on HTTP, SSL and other
            // failures, so reaching the next line normally means the login went through.
            String tmp = login();
            if (infoEnabled)
            {
                System.out.println(tmp);
            }
        }
        catch (MalformedURLException e)
        {
            throw new CloudException("[OpenStackManager.<init>] Failed to create credentials: " + e.getMessage(), e);
        }

        // Guards the case where login() returned without setting loggedIn, so no manager exists
        // without a logged-in session.
        if (!loggedIn)
        {
            throw new InvalidCredentialException(accessInfo);
        }
    }

    /**
     * Login to cloud
     */
    @SneakyThrows
    public String login() throws MalformedURLException
    {
        // Authenticates against the identity service and returns a human-readable status line. The
        // session is reused when it already exists; otherwise new credentials and a new service
        // are built. Through @SneakyThrows, checked exceptions such as AuthenticationException and
        // UntrustedCertificateException can escape without being declared.
        String sFailedMsg;
        String sMethodName = "OpenStackManager.login";
        String sLogHeader = "[" + sMethodName + "]";

        // Cleared first so that any exception below leaves the manager marked as not logged in.
        loggedIn = false;

        try
        {
            // On a repeat login the existing objects are kept. The token and its expiry are
            // cleared first so that authenticate() has to fetch a fresh token.
            if (session != null && storageService != null)
            {
                // reset the current token before authenticating again
                session.setAccessToken(null);
                session.setTokenExpiry((Date) null);

                storageService.authenticate();
            }
            else
            {
                URL credentialsURL = new URL(accessInfo.isSecure() ? "https" : "http", accessInfo.getHost(),
                                             accessInfo.getPort(), "/v2.0/tokens");
                session = new OpenStackCredentials(accessInfo, credentialsURL);
                storageService = new OpenStackStorageService(session, accessInfo);

                storageService.authenticate();
            }

            //check user account
            String sUserId = session.getAccountId();
            // No account id and an empty or null tenant id counts as a partial login. It is still
            // marked as logged in so that getTenants() can list the tenants before a tenant is
            // chosen.
            if (sUserId == null &&
                    (accessInfo.getTenantId() == null || accessInfo.getTenantId().equals("")))
            {
                // for query tenants list which doesn't need tenantId
                if (infoEnabled)
                {
                    System.out.println(sLogHeader + " tenant id is missing. Obtain tenants list for selection.");
                }
                loggedIn = true;
                return "Login successfully without tenant id. Please call " +
                       "\"getTenants()\" to obtain tenant name and id map";
            }

            // At this point a tenant id was given but no account id came back, so the credentials
            // are reported as invalid.
            if (sUserId == null)
            {
                // can not login to cloud, because of Invalid credential
                sFailedMsg = "failed in getting account name for user: " + accessInfo.getUsername();
                if (infoEnabled)
                {
                    System.out.println(sLogHeader + " " + sFailedMsg);
                }
                throw new InvalidCredentialException(accessInfo);
            }

            loggedIn = true;

            return "Login successfully, Username: " + accessInfo.getUsername();
        }
        catch (HttpResponseException e)
        {
            // HTTP errors from authentication are wrapped in AuthenticationException. The message
            // includes the method header and the service's message.
            sFailedMsg = "Failed to login OpenStack";

            if (debugEnabled)
            {
                e.printStackTrace();
            }

            String sTmp = sLogHeader + sFailedMsg + " " + e.getMessage();
            throw new AuthenticationException(sTmp, e);
        }
        catch (CloudException ce)
        {
            // Rethrown as is, so CloudException subclasses keep their type instead of being turned
            // into AuthenticationException by the catch below.
            throw ce;
        }
        catch (Exception e)
        {
            // A certificate failure is reported as UntrustedCertificateException with the first
            // certificate the relaxed trust manager recorded, so the caller can show it. If none
            // was recorded, the server is reported as not supporting SSL.
            if (e.getCause() != null &&
                e.getCause() instanceof SSLPeerUnverifiedException)
            {
                // The trust manager is taken from the REST client's properties under its
                // class-name key. It records the server certificates seen during the handshake.
                RelaxedTrustManager trustMgr = (RelaxedTrustManager)session.getClient().getProperties().get("com.ixdaria.afc.cloud.RelaxedTrustManager");
                final X509Certificate[] certs;

                if ((certs = trustMgr.getServerCertificates()) != null && certs.length != 0)
                {
                    throw new UntrustedCertificateException(certs[0], e);
                }
                else
                {
                    throw new AuthenticationException("SSL is not supported.", e);
                }
            }

            // Any other failure becomes an AuthenticationException whose message names the
            // exception class and its message.
            sFailedMsg = "Failed to login OpenStack, (" +
                         e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";

            if (debugEnabled)
            {
                e.printStackTrace();
            }

            String sTmp = sLogHeader + sFailedMsg;
            throw new AuthenticationException(sTmp, e);
        }
    }

    /**
     * Returns the tenant map from the service, which login() describes as tenant names mapped to
     * ids. It logs in first if no storage service exists yet. HTTP failures are reported as
     * AuthenticationException.
     */
    @SneakyThrows
    public final Map<String, String> getTenants() throws AuthenticationException, CloudOperationException
    {
        if (storageService == null)
        {
            // not logon yet
            login();
        }

        try
        {
            return storageService.listTenants();
        }
        catch (HttpResponseException e)
        {
            if (OpenStackManager.debugEnabled)
            {
                e.printStackTrace();
            }
            final String sTmp = "[OpenStackManager.getTenants] Failed to obtain tenants: " + e.getMessage();
            throw new AuthenticationException(sTmp, e);
        }
    }

    @SneakyThrows
    public final Set<String> getTenantIds()
    {
        if (session == null)
        {
            login();
        }

        // Only the map's values (the tenant ids) are kept, copied into a HashSet, so any repeated
        // id appears once.
        return new java.util.HashSet<String>(getTenants().values());
    }

    @SneakyThrows
    public final String getAccountName()
    {
        if (session == null)
        {
            login();
        }

        // Returns the account id the session obtained at login. This is null after a login that
        // had no tenant id.
        return session.getAccountId();
    }

    /**
     * list folder contents, including Subfolders
     */
    @Override
    @SneakyThrows
    public final FolderIterator<FileAttribute> list(
        String sPath,
        boolean includeFiles,
        boolean includeFolders
    )
    {
        // Returns a lazily created OpenStackFolderIterator tied to this manager. Any failure while
        // creating it is wrapped in CloudException. The finally block prints the elapsed time in
        // whole milliseconds when performance logging is on.
        String sFailedMsg;
        String sMethodName = "OpenStackManager.list";
        String sLogHeader = "[" + sMethodName + "] ";

        if (infoEnabled)
        {
            System.out.println(sLogHeader + sPath);
        }

        // Timing uses System.nanoTime(), and the elapsed value is divided by 1,000,000 with
        // integer division. For example, 2,500,000 ns prints as 2ms.
        long lStart = performEnabled ? System.nanoTime() : 0;

        String sNormalizedPath = CloudPathResolver.normalizePath(sPath);
        if (sNormalizedPath.endsWith("/"))
        {
            // to remove the trailing /
            sNormalizedPath = sNormalizedPath.substring(0, sNormalizedPath.length() - 1);
        }
        try
        {
            OpenStackFolderIterator fi;
            // The iterator needs setCloudManager(this) before it is returned, since it fetches
            // entries through this manager.
            fi = OpenStackFolderIterator.create(sPath, includeFiles, includeFolders);
            fi.setCloudManager(this);
            return fi;
        }
        catch (Exception e)
        {
            sFailedMsg = "Failed to list path: " + sPath;
            logMessage(sMethodName, sFailedMsg);
            String sTmp = sLogHeader + sFailedMsg;
            throw new CloudException(sTmp, e);
        }
        finally
        {
            if (performEnabled)
            {
                long lElapse = System.nanoTime() - lStart;
                System.out.println("[" + sMethodName + "] takes " + (lElapse / 1000000L) + "ms to complete.");
            }
        }
    }

    /**
     * Gets the attributes of the target file.
     *
     * If the file is not found, return null
     */
    @Override
    @SneakyThrows
    protected final FileAttribute getFileAttribute(String sParent,
                                                   String sName,
                                                   FileSystemObjectType sFileType,
                                                   boolean bParseZipName,
                                                   boolean bUseCache)
    {
        // With zip-name parsing on for a file, the attribute comes from parseZipName and the
        // service is not queried. If parsing throws CloudException, an error event is fired and
        // the lookup falls through to the service as a plain file.
        if (bParseZipName && sFileType == FileSystemObjectType.FILE)
        {
            try
            {
                return parseZipName(sName);
            }
            catch (CloudException ce)
            {
                // failed to parse the file name
                String sError = "[OpenStackManager.getFileAttribute] Failed to parseZipName, " + sName + ", in " + sParent + ".Treating it file as not gzipped ...";
                closeables.fireErrorEvent(sError);
            }
        }

        long lStart = performEnabled ? System.nanoTime() : 0;
        String sFailedMsg;
        String sMethodName = "OpenStackManager.getFileAttribute";
        String sLogHeader = "[" + sMethodName + "] ";

        // Every object lives in the single container named by topDir.
        String sBucket = topDir;
        String sPath = pathHelper.resolvePath(sParent, sName);

        if (infoEnabled)
        {
            System.out.println("[OpenStackManager.getFileAttribute] " + sPath);
        }

        // A null resolved path is rejected before any service call.
        if (sPath == null)
        {
            sFailedMsg = " null file name";
            logMessage(sMethodName, sFailedMsg);
            String sMessage = sMethodName + sFailedMsg;
            throw new CloudException(sMessage);
        }

        FileAttribute fi = null;
        try
        {
            try
            {

                OpenStackStorageService svr = storageService;
                String sFilename = sPath;
                String sContainerName = sBucket;

                final String DIR_MARKER = "/";

                String dirname = null;
                String name = sFilename;

                // Splits the path at its last "/" into a directory part and a name. "a/b/c" gives
                // dirname "a/b" and name "c". "/x" has the marker at 0, so dirname stays null (the
                // container root) and name is "x". "x" has no marker, so dirname is null and name
                // is "x".
                int lastDirMarkerLocation = sFilename.lastIndexOf(DIR_MARKER);
                if (lastDirMarkerLocation >= 0)
                {
                    if (lastDirMarkerLocation == 0)
                    {
                        // use root root
                        dirname = null;
                    }
                    else
                    {
                        // e.g., "parent/child", the lastDirMarkerLocation is 6, shall get 0,6, i.e, [0,6), next [7, end)
                        dirname = sFilename.substring(0, lastDirMarkerLocation);
                    }
                    name = sFilename.substring(lastDirMarkerLocation + 1, sFilename.length());
                }

                // A null result from the service means the object was not found. In that case fi
                // stays null, nothing is cached, and the method returns null.
                StorageObject fileStorage = svr.getObjectDetails(sContainerName, dirname, name);
                if (fileStorage != null)
                {
                    // Folders become DIRECTORY and everything else FILE. A missing modification
                    // date is stored as 0. The last constructor argument is always 0 here.
                    fi = new FileAttribute(
                        fileStorage.getName(),
                        fileStorage.isFolder() ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE,
                        fileStorage.getModifiedDate() == null ? 0L : fileStorage.getModifiedDate().getTime(),
                        fileStorage.getSize(),
                        0);
                    // The result is cached under the full resolved path, the same key that
                    // checkType, renameTo and delete read from fileCache.
                    fileCache.put(sPath, fi);
                }
            }
            catch (HttpResponseException e)
            {
                // HTTP failures are logged with their status and rethrown as CloudException
                // carrying the HTTP code. Other exceptions are wrapped the same way with their
                // class name.
                sFailedMsg = "Failed to get file attribute, sPath: " + sPath;
                logException(sMethodName, sFailedMsg, e);
                String sLog = sLogHeader + sFailedMsg + ", Http code: " + e.getStatusCode() + ", " + e.getMessage();
                throw new CloudException(sLog, e);
            }
            catch (Exception ce)
            {
                sFailedMsg = "Failed to get file attribute, sPath: " + sPath +
                             ", (" + ce.getClass().getCanonicalName() + ": " + ce.getMessage() + ")";
                logMessage(sMethodName, sFailedMsg);
                if (debugEnabled)
                {
                    ce.printStackTrace();
                }
                String sLog = sLogHeader + sFailedMsg;
                throw new CloudException(sLog, ce);
            }
        }
        finally
        {
            if (performEnabled)
            {
                long lElapse = System.nanoTime() - lStart;
                System.out.println("[OpenStackManager.getFileAttribute] takes " + (lElapse / 1000000L) + "ms to complete.");
            }
        }
        return fi;
    }

    /**
     * Get the access info of this cloud
     */
    @Override
    public IAccessInfo getAccessInfo()
    {
        return accessInfo;
    }

    public final String getTopDir()
    {
        return topDir;
    }

    protected final AttributeCache getFileCache()
    {
        return fileCache;
    }

    protected OpenStackStorageService getStorageService()
    {
        return storageService;
    }

    /**
     * Opens a download stream for an object in the container. The whole method is synchronized on
     * this manager, like the other path operations, so it does not overlap with them.
     */
    public final synchronized InputStream openInputStream(
        String sParent,
        String sName
    ) throws CloudException
    {
        String sFailedMsg;
        String sMethodName = "OpenStackManager.getInputStream";
        String sLogHeader = "[" + sMethodName + "] ";

        long lStart = performEnabled ? System.nanoTime() : 0;

        // When a parent is given, the target must resolve to an existing non-directory. With a
        // null parent the check is skipped and the name is resolved and downloaded directly.
        if (sParent != null && !isFile(sParent, sName))
        {
            sFailedMsg = "Target is not a file, sParent=" + sParent + ", sName=" + sName;
            logMessage(sMethodName, sFailedMsg);
            String sTmp = sLogHeader + sFailedMsg;
            throw new CloudException(sTmp);
        }

        String sBucket = topDir;
        String sPath = pathHelper.resolvePath(sParent, sName);

        if (infoEnabled)
        {
            System.out.println("[OpenStackManager.getInputStream] " + sPath);
        }

        InputStream instream = null;
        try
        {
            // The service stream is returned to the caller, who owns it and must close it. On the
            // encrypted path it is first wrapped for decryption and buffering.
            instream = storageService.getDownloadInputStream(sBucket, sPath);

            if (!isEncrypted())
            {
                // quick return
                return instream;
            }

            // Encrypted content is decrypted with the encryption key while reading, behind a 262144-byte
            // (256 KiB) buffer. Unencrypted content is returned as the raw service stream.
            InputStream bufis = new BufferedStreamAdapter(instream, getEncryptKey());
            return new BufferedInputStream(bufis, 262144);

        }
        catch (HttpResponseException e)
        {
            // HTTP failures carry the status code into the CloudException message. Any other
            // exception is logged and wrapped with its class name.
            sFailedMsg = "Failed to getInputStream of file: " + sPath;
            String sLog = sLogHeader + sFailedMsg + ", Http code: " + e.getStatusCode() + ", " + e.getMessage();
            throw new CloudException(sLog, e);
        }
        catch (Exception e)
        {
            sFailedMsg = "Failed to getInputStream of file: " + sPath +
                         ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
            logMessage(sMethodName, sFailedMsg);
            if (debugEnabled)
            {
                e.printStackTrace();
            }
            String sLog = sLogHeader + sFailedMsg;
            throw new CloudException(sLog, e);
        }
        finally
        {
            if (performEnabled)
            {
                long lElapse = System.nanoTime() - lStart;
                System.out.println("[" + sMethodName + "] takes " + (lElapse / 1000000L) + "ms to complete.");
            }
        }
    }

    /**
     * Returns a stream the caller writes into while a separate thread uploads the same bytes to
     * the container. The call returns before the upload finishes; upload failures are passed back
     * through the stream object by setException.
     */
    public synchronized OutputStream openOutputStream(
        String sParent,
        String sName
    ) throws CloudException
    {
        String sFailedMsg;
        String sMethodName = "OpenStackManager.getOutputStream";
        String sLogHeader = "[" + sMethodName + "] ";
        long lStart = performEnabled ? System.nanoTime() : 0;

        // A null parent is turned into "" so that the parent checks below treat it as the
        // container root.
        sParent = CloudPathResolver.normalizePath(sParent);
        if (sParent == null)
        {
            sParent = "";
        }

        final String sPath;
        // A null or empty resolved path is rejected before any folder is created or any thread is
        // started.
        if ((sPath = pathHelper.resolvePath(sParent, sName)) == null)
        {
            sFailedMsg = " null target file name";
            logMessage(sMethodName, sFailedMsg);
            String sTmp = sLogHeader + sFailedMsg;
            throw new CloudException(sTmp);
        }

        if ("".equals(sPath))
        {
            sFailedMsg = " empty target file name";
            logMessage(sMethodName, sFailedMsg);
            String sTmp = sLogHeader + sFailedMsg;
            throw new CloudException(sTmp);
        }

        if (infoEnabled)
        {
            System.out.println("[OpenStackManager.getOutputStream] " + sPath);
        }

        try
        {
            // Ensure that the parent exists, if it does not exist, create all necessary folders
            if (!sParent.equals("") && !exists(sParent))
            {
                mkdirs(sParent);
            }

            // This object is both the stream handed back to the caller and the source the upload
            // thread reads from, through its getInputStream().
            final FileAttributeCache fa = new FileAttributeCache(true);

            // Stream of the written content, read by the upload task
            final NoCloseInputStream io = new NoCloseInputStream(fa.getInputStream());

            // Runs on its own thread. It waits for an upload slot, uploads the stream, records any
            // error on fa, closes the underlying input, and frees its slot. The finally block runs
            // on every path, including the early return for an exceeded quota.
            Runnable taskUploader = new Runnable()
            {
                public final void run()
                {
                    // Set default value in the beginning
                    boolean bSuccess = false;
                    boolean bFailed = false;
                    CloudException error = null;

                    try
                    {
                        // wait until fewer than 4 uploads are running
                        synchronized (uploadTasks)
                        {
                            // Admission control: while four uploads are listed, this thread waits
                            // in slices of up to 1000 ms and rechecks. The remove in the finally
                            // block does not notify, so the timed wait is what lets a waiting
                            // thread see a freed slot. Interrupts are ignored and the thread keeps
                            // waiting.
                            while (uploadTasks.size() >= 4)
                            {
                                try
                                {
                                    uploadTasks.wait(1000);
                                }
                                catch (InterruptedException ie)
                                {
                                    // intentionally ignored
                                }
                            }

                            // The check and the add happen under the same lock, so no more than
                            // four tasks can be in the list at once.
                            uploadTasks.add(this);
                        }

                        int attemptCount = 0;
                        do
                        {
                            try
                            {
                                String sContainerName = getTopDir();
                                // Container and service are read through the getters each time the
                                // upload runs.
                                getStorageService().uploadFile(sContainerName, sPath, io);

                                bSuccess = true;
                                error = null;
                            }
                            catch (HttpResponseException hre)
                            {
                                // An HTTP 413 with one of the known quota messages becomes
                                // QuotaExceededException and ends the task at once. The finally
                                // block still hands the error to fa.
                                if (isRequestTooLarge(hre))
                                {
                                    String sAccountName = accessInfo.getCloudName();
                                    error = new QuotaExceededException(sAccountName, sPath, hre);
                                    return;
                                }

                                // Any other HTTP error sets attemptCount to 4, which ends the
                                // do-while loop after this single attempt with the error recorded.
                                bFailed = true;
                                attemptCount = 4;

                                String sFailedMsg = "Failed to get OutputStream of file: " + sPath;
                                if (CloudConstants.debugEnabled)
                                {
                                    hre.printStackTrace();
                                }
                                error = new CloudException(sFailedMsg + ", " + hre.getMessage(), hre);
                            }
                            catch (Exception e)
                            {
                                bFailed = true;
                                attemptCount = 4;

                                String sFailedMsg = "Failed to get OutputStream of file: " + sPath;
                                logMessage("OpenStackManager.getOutputStream$Runnable.run()", sFailedMsg + ", " + e.getMessage());
                                if (CloudConstants.debugEnabled)
                                {
                                    e.printStackTrace();
                                }
                                error = new CloudException(sFailedMsg + ", " +
                                                           e.getClass().getCanonicalName() + ": " + e.getMessage(), e);
                            }
                            finally
                            {
                                if (!bSuccess && attemptCount != 0 && !bFailed && attemptCount < 4)
                                {
                                    String sTmpMessage = "This request will be retry soon, sPath: " + sPath;
                                    logMessage("OpenStackManager.getOutputStream$Runnable.run()", sTmpMessage);
                                }
                            }
                        }
                        while (!bSuccess && attemptCount < 4);
                    }
                    finally
                    {
                        // Only set when the upload failed. The writer side of fa receives it, so
                        // the caller can learn the upload did not succeed.
                        if (error != null)
                        {
                            // Pass the error to the output stream
                            fa.setException(error);
                        }
                        try
                        {
                            // The upload thread closes the underlying input itself. Any exception
                            // from closing is dropped so that the slot is still released below.
                            io.closeUnderlying();
                        }
                        catch (Exception ignoreE)
                        {
                        }

                        // Freeing the slot lets a thread waiting above pass its check on its next
                        // one-second wake-up.
                        synchronized (uploadTasks)
                        {
                            uploadTasks.remove(this);
                        }
                        logMessage("OpenStackManager.getOutputStream$Runnable.run()", "Upload path: " + sPath +
                                                                                      ((bSuccess) ? " successfully," :
                                                                                       " with error!") +
                                                                                      " still " + uploadTasks.size() +
                                                                                      " upload tasks are running.");
                    }
                }
            };

            // Start thread
            Thread t = new Thread(taskUploader, "OpenStackManager.getOutputStream: " + sPath);
            // The thread is named after the target path, which makes concurrent uploads easy to
            // tell apart in thread dumps.
            t.start();

            // Without encryption the caller writes straight into fa. With encryption, bytes are
            // encrypted on their way into fa, so the upload thread always reads what is stored in
            // the cloud.
            if (!isEncrypted())
            {
                // Quick return of the unencrypted stream
                return fa;
            }

            // With encryption on, the caller's bytes are encrypted with the encryption key before they
            // reach fa, behind a 262144-byte (256 KiB) buffer.
            OutputStream io2 = new EncryptedOutputStream(fa, getEncryptKey());
            return new BufferedOutputStream(io2, 262144);

        }
        finally
        {
            if (performEnabled)
            {
                long lElapse = System.nanoTime() - lStart;
                System.out.println(
                    "[" + sMethodName + "] takes " + (lElapse / 1000000L) + "ms to complete.");
            }
        }
    }

    /**
     * Creates a directory named by the <code>sPath</code>
     */
    @SneakyThrows
    public final synchronized boolean mkdirs(String sPath)
    {
        // Creates the folder and any missing ancestors by recursion on the parent path. It returns
        // true when the folder was created or the path is empty, and false when it already
        // existed.
        String sFailedMsg;

        String sMethodName = "OpenStackManager.mkdirs";
        String sLogHeader = "[" + sMethodName + "] ";

        if (infoEnabled)
        {
            System.out.println("[OpenStackManager.mkdirs] " + sPath);
        }

        long lStart = performEnabled ? System.nanoTime() : 0;

        // Null is an error, while "" is the container root, which needs no creation and reports
        // success.
        if (sPath == null)
        {
            sFailedMsg = "directory cannot be null";
            logMessage(sMethodName, sFailedMsg);
            String sTmp = sLogHeader + sFailedMsg;
            throw new CloudException(sTmp);
        }
        if ("".equals(sPath))
        {
            // do nothing
            return true;
        }
        String sBucket = topDir;

        // A trailing separator is removed so that "a/b/" and "a/b" lead to the same parent, name
        // and folder key.
        String sDirPath = CloudPathResolver.normalizePath(sPath);
        if (sDirPath.endsWith(this.getSeparator()))
        {
            sDirPath = sDirPath.substring(0, sDirPath.length() - 1);
        }

        String sParent = PathUtil.getParent(sDirPath);
        String sName = PathUtil.getName(sDirPath);

        // A top-level folder has no parent. "" is used so the recursive call below ends at the
        // root case.
        if (sParent == null)
        {
            sParent = "";
        }

        try
        {

            // An existing entry stops the method early with false, before any service call. The
            // recursion therefore stops at the first ancestor that exists.
            boolean b = exists(sParent, sName);

            if (b)
            {
                return false;
            }

            // Ancestors are created first. For "a/b/c" with nothing present, this recurses to
            // mkdirs("a/b"), then mkdirs("a"), then mkdirs(""), and the folders are created in the
            // order "a", "a/b", "a/b/c". The inner return values are not used.
            mkdirs(sParent);

            storageService.createFolder(sBucket, sDirPath);

            // The new folder is cached as a DIRECTORY with zero times and size, so later existence
            // checks answer from the cache without a service call.
            FileAttribute fi = new FileAttribute(
                sName,
                FileSystemObjectType.DIRECTORY,
                0,
                0,
                0);
            fileCache.put(sDirPath, fi);
        }
        catch (QuotaExceededException ce)
        {
            // Rethrown as is so that a quota error from the recursive call keeps its type and is
            // not wrapped in CloudException below.
            throw ce;
        }
        catch (HttpResponseException e)
        {
            // A quota-style 413 is reported as QuotaExceededException naming the cloud and the
            // requested path. Other HTTP errors become CloudException carrying their status.
            if (isRequestTooLarge(e))
            {
                String sAccountName = accessInfo.getCloudName();
                throw new QuotaExceededException(sAccountName, sPath, e);
            }

            sFailedMsg = "Failed to mkdirs, path: " + sPath;
            logException(sMethodName, sFailedMsg, e);
            String sLog = sLogHeader + sFailedMsg + ", Http code: " + e.getStatusCode() + ", " + e.getMessage();
            throw new CloudException(sLog, e);
        }
        catch (Exception e)
        {
            sFailedMsg = "Failed to mkdirs, path: " + sPath +
                         ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
            logException(sMethodName, sFailedMsg, e);
            String sLog = sLogHeader + sFailedMsg;
            throw new CloudException(sLog, e);
        }
        finally
        {
            if (performEnabled)
            {
                long lElapse = System.nanoTime() - lStart;
                System.out.println(
                    "[" + sMethodName + "] takes " + (lElapse / 1000000L) + "ms to complete.");
            }
        }

        return true;
    }

    /**
     * Check whether the path is an existing entry in the cloud.
     *
     * @param sParent
     * @param sName
     * @return true if sPath exists, or false if not.
     */
    public final boolean exists(String sParent, String sName) throws CloudException
    {
        // Returns true when the resolved path is the container root or is found in the cache or
        // the service, whether it is a file or a folder.
        return checkType(sParent, sName, 0);
    }

    /**
     * @param iCheckType 0 for existence, 1 for file, 2 for directory
     */
    private synchronized boolean checkType(String sParent, String sName, int iCheckType) throws CloudException
    {
        // Only the existence check is timed here, because isFile and isDirectory time their own
        // calls and would otherwise print twice.
        long lStart = performEnabled && iCheckType == 0 ?System.nanoTime() :0;
        final String sMethodName;
        // Maps the check type to a method name for the log. Any value other than 0, 1 or 2 is
        // rejected with CloudException before any lookup.
        switch (iCheckType)
        {
            case 0:
                sMethodName = "OpenStackManager.exists";
                break;
            case 1:
                sMethodName = "OpenStackManager.isFile";
                break;
            case 2:
                sMethodName = "OpenStackManager.isDir";
                break;
            default:
                String sFailedMsg = " Unknown file type checking of " + iCheckType;
                logMessage("OpenStackManager.exists", sFailedMsg);
                String sTmp = "[OpenStackManager.exists] " + sFailedMsg;
                throw new CloudException(sTmp);
        }

        String sLogHeader = "[" + sMethodName + "] ";
        final String sPath = pathHelper.resolvePath(sParent, sName);
        if (infoEnabled)
        {
            System.out.println(sLogHeader + sPath);
        }

        // A null path is only logged here and not rejected, so the lookup below still runs.
        if (sPath == null)
        {
            logMessage(sMethodName, " null file name.");
        }

        // The empty path is the container root. It exists and is a directory but never a file, and
        // no cache or service lookup happens for it.
        if ("".equals(sPath))
        {
            // special handling for root folder
            if (iCheckType == 0)
            {
                return true; // root folder always exists
            }
            else if (iCheckType == 2)
            {
                return true; // root folder is always a folder
            }
            // there is no need to check for file type
            return false;
        }

        boolean bFound = false;
        boolean bFolder = false;

        try
        {
            FileAttribute fi;
            // A cached attribute answers without a service call. Otherwise the attribute lookup is
            // tried, and its null result means not found.
            if ((fi = (FileAttribute)fileCache.get(sPath)) != null)
            {
                bFound = true;
                bFolder = fi.getFileSystemObjectType().equals(FileSystemObjectType.DIRECTORY);
            }
            else
            {
                if ((fi = getFileAttribute(sParent, sName)) != null)
                {
                    bFound = true;
                    bFolder = fi.getFileSystemObjectType().equals(FileSystemObjectType.DIRECTORY);
                }
            }

            // return result based on expected checking
            switch(iCheckType)
            {
                // A file must be found and not a folder. For a directory, bFolder is already false
                // whenever nothing was found.
                case 1:
                    return (bFound && !bFolder);
                case 2:
                    return bFolder;
                case 0:
                default:
                    return bFound;
            }
        }
        finally
        {
            if (performEnabled && iCheckType == 0)
            {
                long lElapse = System.nanoTime() - lStart;
                System.out.println("[OpenStackManager.exists] takes " + (lElapse / 1000000L) + "ms to complete.");
            }
        }
    }

    /**
     * Type check for files, timed separately. openInputStream uses it to refuse folders and
     * missing objects.
     */
    private synchronized boolean isFile(String sParent, String sName) throws CloudException
    {
        long lStart = performEnabled ?System.nanoTime() :0;
        try
        {
            return checkType(sParent, sName, 1);
        }
        finally
        {
            if (performEnabled)
            {
                long lElapse = System.nanoTime() - lStart;
                System.out.println("[OpenStackManager.isFile] takes " + (lElapse / 1000000L) + "ms to complete.");
            }
        }
    }

    /**
     * Public directory check, timed separately. renameTo uses it to refuse moving folders that
     * have contents.
     */
    public final synchronized boolean isDirectory(String sParent, String sName) throws CloudException
    {
        long lStart = performEnabled ? System.nanoTime() : 0;
        try
        {
            return checkType(sParent, sName, 2);
        }
        finally
        {
            if (performEnabled)
            {
                long lElapse = System.nanoTime() - lStart;
                System.out.println(
                    "[OpenStackManager.isDir] takes " + (lElapse / 1000000L) + "ms to complete.");
            }
        }
    }

    /**
     * Moves one object by copying it to the new name and deleting the source. It returns true when
     * the move happened or the paths are equal, and false when the source is a non-empty folder,
     * is not cached, or the target already exists.
     */
    public final boolean renameTo(
        String sFromParent,
        String sFromName,
        String sToParent,
        String sToName
    ) throws CloudException
    {
        long lStart = performEnabled ? System.nanoTime() : 0;
        String sFailedMsg;
        String sMethodName = "OpenStackManager.renameTo";
        String sLogHeader = "[" + sMethodName + "] ";

        if (infoEnabled)
        {
            System.out.println(sLogHeader + "from " + joinPath(sFromParent, sFromName) + " to " + joinPath(sToParent, sToName));
        }
        String sContainerName = this.topDir;

        String sPath = CloudPathResolver.normalizePath(sFromParent);
        // The path actually used is the one resolved from parent and name, which replaces the
        // value assigned on the line above.
        sPath = pathHelper.resolvePath(sFromParent, sFromName);

        String sToParentPath = CloudPathResolver.normalizePath(sToParent);
        String sToPath = pathHelper.resolvePath(sToParent, sToName);
        // Equal resolved paths count as success without any service call.
        if (sToPath.equals(sPath))
        {
            // do nothing
            sFailedMsg = "No need to move as \"ToPath\" is the same as \"FromPath\"";
            logMessage(sMethodName, sFailedMsg);
            return true;
        }

        // The loop breaks at the first entry, so it only tests whether the folder listing has at
        // least one item. Any child blocks the move.
        if (isDirectory(sFromParent, sFromName))
        {
            FolderIterator<FileAttribute> fi = list(joinPath(sFromParent, sFromName));
            boolean hasSubPaths = false;
            while (fi.hasNext())
            {
                hasSubPaths = true;
                break;
            }
            if (hasSubPaths)
            {
                sFailedMsg = "Source path is a non-empty directory: " + sPath;
                logMessage(sMethodName, sFailedMsg);
                return false;
            }
        }

        FileAttribute fi;
        // The source must already be in the cache, for example after isDirectory just looked it
        // up, because its attribute is taken from there.
        if ((fi = (FileAttribute)fileCache.get(sPath)) == null)
        {
            sFailedMsg = "Source path return null in getFileAttribute()";
            logMessage(sMethodName, sFailedMsg);
            return false;
        }

        // A missing target parent is created with mkdirs. The target-exists check runs only when
        // the parent is the root or already existed.
        if (sToParentPath != null && !sToParentPath.equals("") && !exists(sToParentPath))
        {
            mkdirs(sToParentPath);
        }
        else if (exists(sToPath))
        {
            sFailedMsg = "Target already exists, path: " + sToPath;
            logMessage(sMethodName, sFailedMsg);
            return false;
        }

        // The source entry is dropped from the cache before the copy, so it is gone from the cache
        // even if the service call fails.
        fileCache.remove(sPath);

        try
        {
            OpenStackStorageService obj = storageService;

            // These checks make sure the service is authenticated and both names are non-empty
            // before copy and delete are called. Failing them goes through the same CloudException
            // wrapping as service errors.
            if (!obj.isAuthenticated())
            {
                throw new HttpResponseException("[OpenStackStorageService.moveStorageObject] OpenStackStorageService is not authenticated");
            }
            if (sPath == null || sPath.equals(""))
            {
                throw new IllegalArgumentException("[OpenStackStorageService.moveStorageObject] storage object name (from) cannot be null or empty.");
            }
            if (sToPath == null || sToPath.equals(""))
            {
                throw new IllegalArgumentException("[OpenStackStorageService.moveStorageObject] storage object name (to) cannot be null or empty.");
            }

            // move is a copy followed by a delete of the source
            obj.copyStorageObject(sContainerName, sPath, sToPath);
            obj.deleteStorageObject(sContainerName, sPath, false);

        }
        catch (HttpResponseException e)
        {
            sFailedMsg = "Failed in renaming file, sFromParent: " + sFromParent +
                         ", sFromName: " + sFromName +
                         ", sToParent: " + sToParent +
                         ", sToName: " + sToName;
            logException(sMethodName, sFailedMsg, e);
            if (debugEnabled)
            {
                e.printStackTrace();
            }
            String sLog = sLogHeader + sFailedMsg + ", Http code: " + e.getStatusCode() + ", " + e.getMessage();
            throw new CloudException(sLog, e);
        }
        catch (Exception ce)
        {
            sFailedMsg = "Failed in renaming file, sFromParent: " + sFromParent +
                         ", sFromName: " + sFromName +
                         ", sToParent: " + sToParent +
                         ", sToName: " + sToName +
                         ", (" + ce.getClass().getCanonicalName() + ": " + ce.getMessage() + ")";
            logMessage(sMethodName, sFailedMsg);
            if (debugEnabled)
            {
                ce.printStackTrace();
            }
            String sLog = sLogHeader + sFailedMsg;
            throw new CloudException(sLog, ce);
        }
        finally
        {
            if (performEnabled)
            {
                long lElapse = System.nanoTime() - lStart;
                System.out.println(
                    "[OpenStackManager.renameTo] takes " + (lElapse / 1000000L) + "ms to complete.");
            }
        }
        return true;
    }

    /**
     * Deletes one object or folder. It returns false when the target is missing, and otherwise
     * returns the service's delete result. Start and failure are reported to the closeables
     * listener, and the cache entry is removed whatever the outcome.
     */
    public final boolean delete(String sParent, String sName) throws CloudException
    {
        long lStart = performEnabled ? System.nanoTime() : 0;
        String sFailedMsg;
        String sMethodName = "OpenStackManager.delete";
        String sLogHeader = "[" + sMethodName + "] ";

        String sContainerName = topDir;
        String sPath = pathHelper.resolvePath(sParent, sName);

        if (infoEnabled)
        {
            System.out.println(sLogHeader + sPath);
        }

        if (sPath == null)
        {
            sFailedMsg = " null file name";
            logMessage(sMethodName, sFailedMsg);
            throw new CloudException(sLogHeader + sFailedMsg);
        }

        // The root, given as "" or as a lone "/", can never be deleted.
        if ("".equals(sPath) || this.getSeparator().equals(sPath))
        {
            sFailedMsg = " empty source file name, " + sName;
            logMessage(sMethodName, sFailedMsg);
            throw new CloudException(sLogHeader + sFailedMsg);
        }

        try
        {
            // exists() runs first and answers from the cache or the attribute lookup. The code
            // below expects it to have left a cache entry for the path.
            if (!exists(sParent, sName))
            {
                sFailedMsg = "Target path does not exists [" + sPath + "]";
                logMessage(sMethodName, sFailedMsg);
                return false;
            }

            closeables.onDeleteStart(sPath);

            boolean isDir = false;
            // The cached type decides whether the service deletes a folder or a plain object. A
            // missing entry at this point is an error rather than a silent default.
            FileAttribute fa = (FileAttribute)fileCache.get(sPath);
            if (fa == null)
            {
                sFailedMsg = "Abnormal failure in getting record from cache, path: " + sPath;
                logMessage(sMethodName, sFailedMsg);
                String sTmp = sLogHeader + sFailedMsg;
                throw new CloudException(sTmp);
            }

            isDir = (fa.getFileSystemObjectType() == FileSystemObjectType.DIRECTORY);

            try
            {
                OpenStackStorageService svc = storageService;
                return svc.deleteStorageObject(sContainerName, sPath, isDir);
            }
            catch (HttpResponseException e)
            {
                // the target no longer exists
                if (e.getStatusCode() == 404)
                {
                    logMessage(sMethodName, "target path does not exists [" + sPath + "]");
                    return false;
                }
                else
                {
                    closeables.onDeleteFailed(sPath);
                }
                sFailedMsg = "failed in delete file, path: " + sPath + ", http code: " + e.getStatusCode() + ", " + e.getMessage() + "\n";
                logMessage(sMethodName, sFailedMsg);
                String sTmp = sLogHeader + sFailedMsg;
                throw new CloudException(sTmp, e);
            }
            catch (Exception ce)
            {
                closeables.onDeleteFailed(sPath);
                sFailedMsg = "failed in delete file, path: " + sPath + ", (" + ce.getClass().getCanonicalName() + ": " + ce.getMessage() + ")";
                logMessage(sMethodName, sFailedMsg);
                String sTmp = sLogHeader + sFailedMsg;
                throw new CloudException(sTmp, ce);
            }
            finally
            {
                // Runs after success, a 404 or a failure, so a stale entry never outlives the
                // delete attempt.
                fileCache.remove(sPath);
            }
        }
        finally
        {
            if (performEnabled)
            {
                long lElapse = System.nanoTime() - lStart;
                System.out.println("[OpenStackManager.delete] takes " + (lElapse / 1000000L) + "ms to complete.");
            }
        }
    }

    /**
     * Returns the modification time in milliseconds from the attribute lookup. It returns 0 when
     * the target is not found, and also when the service gave no date.
     */
    public final long lastModified(String sParent, String sName)
    {
        FileAttribute fa;
        long lStart = performEnabled ? System.nanoTime() : 0;
        if (infoEnabled)
        {
            System.out.println("[OpenStackManager.lastModified] " + joinPath(sParent, sName));
        }

        try
        {
            if ((fa = getFileAttribute(sParent, sName)) == null)
            {
                return 0L;
            }

            return fa.getLastModified();
        }
        finally
        {
            if (performEnabled)
            {
                long lElapse = System.nanoTime() - lStart;
                System.out.println("[OpenStackManager.lastModified] takes " + (lElapse / 1000000L) + "ms to complete.");
            }
        }
    }

    /**
     * Changing the modification time is not supported for this cloud, and every call throws
     * CloudException.
     */
    public final void setLastModified(String sParent, String sName, long lLastModified) throws CloudException
    {
        throw new CloudException("OpenStackManager.setLastModified(): function not support!");
    }

    public final String getSeparator()
    {
        return "/";
    }

    @Override
    public final synchronized void close()
    {
        // fileCache is set to null on the first close, which makes later close calls return at
        // once.
        if (fileCache == null)
        {
            // was closed before
            return;
        }

        // The superclass closes first. cleanupService only logs still-running uploads; it does not
        // stop or wait for them.
        super.close();
        cleanupService();

        fileCache.clear();
        fileCache = null;
    }

    /**
     * Logs the upload tasks that are still running
     */
    protected void cleanupService()
    {
        // Logs the number of upload threads still listed. Their threads keep running after close.
        if (uploadTasks.size() > 0)
        {
            logMessage("OpenStackManager.clearService", " Running tasks still exists, upload: " + uploadTasks.size());
        }
    }

    /**
     * Prints to standard output only when debug logging is on, with the current time, the method
     * name in brackets, then the message.
     */
    protected static void logMessage(String methodName, String message)
    {
        if (debugEnabled)
        {
            final StringBuilder sb = new StringBuilder(DateTimeUtil.getCurrentTime())
                .append(" [").append(methodName).append("] ").append(message);
            System.out.println(sb.toString());
        }
    }

    /**
     * Same format as logMessage, plus the HTTP status code and text for HTTP errors with a
     * non-zero code, and the stack trace.
     */
    private static void logException(String methodName, String message, Exception ex)
    {
        if (debugEnabled)
        {
            final StringBuilder sb = new StringBuilder(DateTimeUtil.getCurrentTime())
                .append(" [").append(methodName).append("] ");
            if (message != null)
            {
                sb.append(message).append(" ");
            }
            if (ex instanceof HttpResponseException)
            {
                final HttpResponseException hre = (HttpResponseException)ex;
                if (hre.getStatusCode() != 0)
                {
                    sb.append("(HTTP code ").append(hre.getStatusCode()).append(" ").append(hre.getStatusText()).append(": ");
                }
            }
            sb.append(ex.getMessage());
            System.out.println(sb.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Check whether the exception is due to the size of the content is too large for uploading
     *
     * @param ex
     * @return
     */
    protected static boolean isRequestTooLarge(final HttpResponseException ex)
    {
        // A quota failure is recognised only by status 413 together with an exact match on one of
        // two known response messages. Any other 413 is treated as an ordinary HTTP error.
        if (413 == ex.getStatusCode() && ("Upload exceeds quota.".equals(ex.getMessage()) || "<html><h1>Request Entity Too Large</h1><p>The body of your request was too large for this server.</p></html>".equals(ex.getMessage())))
        {
            return true;
        }
        return false;
    }

    /** The regions the identity service lists for the storage. */
    public final java.util.Set<String> getRegionCodes()
    {
        // Every region getter reads the current session, so the values come from the most recent
        // login.
        return session.getRegions();
    }

    public final String getDefaultRegion()
    {
        return session.getRegion();
    }

    /** The account (tenant) the identity service signed in to. */
    public final String getTenantId()
    {
        // Same value as getAccountName() but without triggering a login first; it is null after a
        // login done without a tenant id.
        return session.getAccountId();
    }
}
