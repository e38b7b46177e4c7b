package com.ixdaria.afc.cloud.cache;

import com.ixdaria.afc.cloud.CloudContext;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.bfs.cloud.CloudInterruptedException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileAttributeIterator;
import com.ixdaria.afc.cloud.FileIdAttribute;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.IndexSession;
import com.ixdaria.afc.cloud.NoSegmentPosition;
import com.ixdaria.afc.cloud.CloudPathResolver;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.FileNameFilter;
import com.ixdaria.afc.cloud.SegmentCache;
import com.ixdaria.afc.cloud.SegmentDebug;
import com.ixdaria.afc.cloud.SegmentInfo;
import com.ixdaria.afc.cloud.SegmentPosition;
import com.ixdaria.afc.cloud.SegmentSourceInfo;
import com.ixdaria.afc.cloud.TrustedCertsAccessInfo;
import com.ixdaria.afc.cloud.TrustedCertsHostnameVerifier;
import com.ixdaria.afc.cloud.TrustedCertsTrustManager;
import com.ixdaria.afc.cloud.office365.Office365Exception;
import com.ixdaria.afc.io.IOHandler;
import com.ixdaria.afc.util.DateUtil;
import com.ixdaria.afc.util.Options;
import com.ixdaria.afc.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;

import lombok.SneakyThrows;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.HttpUrlConnectorProvider;
import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.filtering.EntityFilteringFeature;

/**
 * <b>AbstractCachedCloudManager</b> is an abstract {@link CloudManager} implementing
 * {@link IndexSession}. File attributes and directory listings are resolved through a
 * {@link FileAttributeCache}, source segments are cached in 1MB chunks, and Jersey HTTP
 * clients are shared per configuration.
 *
 * <br><br><b>Developer's Guide:</b><br>
 * Subclasses implement
 * {@link #listFiles(String, boolean, boolean, boolean, boolean, String, boolean, String, FileNameFilter)}
 * to list the files of a directory from the cloud.
 */
public abstract class AbstractCachedCloudManager<F extends FileAttribute, I extends FileAttributeIterator>
			extends CloudManager
			implements IndexSession<F, I> {

    /**
     * These properties are read once, when the class loads, so setting them later has no effect on
     * timeouts or validation.
     */
    public static final String readTimeout = System.getProperty("com.ixdaria.afc.cloud.cache.AbstractCachedCloudManager.readTimeout");
    public static final String connectTimeout = System.getProperty("com.ixdaria.afc.cloud.cache.AbstractCachedCloudManager.connectTimeout");
    /**
     * Boolean.valueOf of an unset property gives false, so compliance validation stays suppressed
     * unless the property is exactly "true" in any case.
     */
    public static final boolean enableHttpComplianceValidation = Boolean.valueOf(System.getProperty("com.ixdaria.afc.cloud.cache.AbstractCachedCloudManager.enableHttpComplianceValidation"));
    public static final int readTimeoutMs;
    public static final int connectTimeoutMs;

    static {
        // HTTP connection settings used by the Jersey client
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

        // Limit the number of kept-alive connections to 150
        System.setProperty("http.maxConnections", "150");

        // These properties are JVM-wide and are set when this class loads, so they affect every
        // HttpURLConnection in the process, not only the clients built here.
        System.setProperty("sun.net.http.errorstream.enableBuffering", "true");  // enable error stream buffering
        System.setProperty("sun.net.http.errorstream.bufferSize", "8192");  // buffer size

        // Timeouts are given in seconds; defaults are 1200 secs for reading and 10 secs for connecting
        int i = 0;
        // An unset property leaves the value at 0, which selects the default below.
        if (readTimeout != null)
        {
            try
            {
                i = Integer.parseInt(readTimeout);
            }
            catch (NumberFormatException ex)
            {
                // A value that does not parse is ignored, and the stack trace is printed only in
                // debug mode.
                if (debugMode)
                {
                    ex.printStackTrace();
                }
            }
        }
        // The value is in seconds and zero or negative falls back to 1200, e.g. "30" gives 30000
        // ms. A value above 2147483 seconds overflows the int product.
        readTimeoutMs = (i > 0 ? i : 1200) * 1000;  // 1200 secs (20 mins)

        int j = 0;
        if (connectTimeout != null)
        {
            try
            {
                j = Integer.parseInt(connectTimeout);
            }
            catch (NumberFormatException ex)
            {
                if (debugMode)
                {
                    ex.printStackTrace();
                }
            }
        }
        // The same rule with a 10 second default, e.g. unset gives 10000 ms and "5" gives 5000 ms.
        connectTimeoutMs = (j > 0 ? j : 10) * 1000; // 10 secs

        if (debugMode)
        {
            System.out.println("[" + AbstractCachedCloudManager.class.getSimpleName() + "] READ_TIMEOUT: " + readTimeoutMs + ", CONNECT_TIMEOUT: " + connectTimeoutMs);
        }

        // Install BouncyCastle as the first security provider unless it already is
        try
        {
            // BouncyCastle must end up at position 1. If it is already first, nothing changes; if
            // it is present but lower, it is removed and inserted again at the top.
            boolean reload = true;
            if (Security.getProvider("BC") != null)
            {
                reload = false;
                if (!"BC".equals(Security.getProviders()[0].getName()))
                {
                    Security.removeProvider("BC");
                    reload = true;
                }
            }

            if (reload)
            {
                // add our own provider for bouncy castle if the lib is found
                Provider bouncyCastleProvider = (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
                Method insertProviderAt = Security.class.getDeclaredMethod("insertProviderAt", new Class[] { Provider.class, int.class });
                insertProviderAt.invoke(null, new Object[] { bouncyCastleProvider, 1 });
            }
        }
        catch (Throwable t)
        {
            // Any failure, including a missing library, ends in this message only, so class
            // initialization never fails here.
            System.out.println("[GCSManager.init] Failed to find BouncyCastle library file. Please add this to your classpath");
        }
    }

    /**
     * Default constructor. It will construct
     * AbstractCachedCloudManager(null, null, null, null, null).
     */
    public AbstractCachedCloudManager()
    {
        // A manager built this way has a null pathResolver, so any method that resolves a path
        // throws NullPointerException.
        this(null, null, null, null, null);
    }

    /**
     * Create an AbstractCachedCloudManager.
     */
    public AbstractCachedCloudManager(File rDataPathRoot, Options rOptions, CloudContext rCloudContext, IOHandler rIOHandler, CloudPathResolver rPathResolver)
    {
        super(rDataPathRoot, rOptions, rCloudContext, rIOHandler);
        pathResolver = rPathResolver;
    }

    /**
     * Subclasses list one directory from the cloud. fileID identifies the directory when known and
     * may be null for the root.
     */
    protected abstract FileAttributeIterator<F, I> listFiles(String path, boolean bReverse, boolean bFetchInfo, boolean bFetchIndexInfo, boolean bContinuousScan, String fileID, boolean followLink, String filter, FileNameFilter fileFilter);

    //////////////////////////////////////////////////////////////////////////
    //////////////////////// IndexSession Interfaces /////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * Get the file attribute cache as a {@link FileAttributeCache}.
     * {@inheritDoc}
     */
    @Override
    public FileAttributeCache<F, I> getCache()
    {
        return cache;
    }
    //////////////////////////////////////////////////////////////////////////
    //////////////////////// IndexSession Interfaces /////////////////////////
    //////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////
    ////////////////////////////// instances //////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    /**
     * The data members for caching operations.
     */
    public volatile FileAttributeCache<F, I> cache;

    /**
     * Handler to resolve full path or file name to file ID, and vice versa.
     */
    protected final CloudPathResolver pathResolver;

    /**
     * Indicate whether this service has been closed.
     */
    private volatile boolean closed = false;

    /**
     * Indicate whether this service has been started.
     */
    private volatile boolean started = false;

    /**
     * One shared client per combination of the three flags of getHttpClient, keyed by
     * buildClientKey.
     */
    private volatile ConcurrentSkipListMap<String, Client> httpClients = new ConcurrentSkipListMap<>();

    /**
     * Guards the get-or-create step in getHttpClient so that each key gets exactly one client.
     */
    private final Object clientLock = new Object();

    ///////////////////////////////////////////////////////////////////////
    /////////////////////////// Public Operation //////////////////////////
    ///////////////////////////////////////////////////////////////////////
    /**
     * The file ID used when listing the root directory; null by default.
     */
    protected String getRootFileId()
    {
        return null;
    }

    /**
     * Get the CloudPathResolver of this class.
     *
     * @return
     */
    public CloudPathResolver getPathResolver()
    {
        return pathResolver;
    }

    /**
     * This method is the common implementation of exists(), isDir() and
     * isFile().
     *
     * @param rDirName The parent cloud id
     * @param sFileName
     * @param iType 0 = exists, 1 = file, 2 = directory
     * @return True if the path exists with the requested type
     */
    @SneakyThrows
    protected boolean checkType(String rDirName, String sFileName, int iType)
    {
        // Only 0 (exists), 1 (file) and 2 (directory) are accepted. Any other value throws.
        if (iType == 0 || iType == 2 || iType == 1)
        {
            String sPath = pathResolver.resolve(rDirName, sFileName);
            if (traceMode)
            {
                switch (iType)
                {
                    case 0:
                        System.out.println("[AbstractCachedCloudManager.exists] " + sPath);
                        break;
                    case 1:
                        System.out.println("[AbstractCachedCloudManager.isFile] " + sPath);
                        break;
                    case 2:
                        System.out.println("[AbstractCachedCloudManager.isDir] " + sPath);
                        break;
                }
            }

            if (sPath == null)
            {
                String sMsg = " null file name.";
                logError("AbstractCachedCloudManager.exists", sMsg);
                throw new CloudException("AbstractCachedCloudManager.exists" + sMsg);
            }
            // The empty path is taken as the root: it exists and is a directory, never a file, and
            // no cloud lookup is made.
            if ("".equals(sPath))
            {
                if (iType == 0)
                {
                    return true;
                }
                else
                {
                    return iType == 2;
                }
            }

            return existsOfType(sPath, iType);
        }
        else
        {
            String sMsg = " Unknown file type checking of " + iType;
            logError("AbstractCachedCloudManager.exists", sMsg);
            throw new CloudException("AbstractCachedCloudManager.exists" + sMsg);
        }
    }

    /**
     * Check if a file exist.
     *
     * @param rDirName The parent cloud id
     * @param sFileName
     * @return True if the cloud id exists
     */
    @Override
    public boolean exists(String rDirName, String sFileName) throws Office365Exception
    {
        return checkType(rDirName, sFileName, 0);
    }

    /**
     * Check if a full path exists with the given type.
     *
     * @param sFullName The full path
     * @param iType 1 = file, 2 = directory, otherwise existence only
     * @return
     * @throws CloudException
     */
    public boolean existsOfType(String sFullName, int iType) throws CloudException
    {
        // Timing is measured only for plain existence checks, so isFile and isDir calls are not
        // timed even in timing mode.
        long lTurnAroundTime = timingMode && iType == 0 ? System.nanoTime() : 0l;

        String sDebugMessage = "Failed to check exists for: " + sFullName + ", iType: " + iType;
        try
        {
            boolean isExisted = false;
            boolean isDirectory = false;

            FileAttribute rFileAttrib = getFileAttribute(sFullName);
            if (rFileAttrib != null)
            {
                isExisted = true;
                isDirectory = rFileAttrib.getFileSystemObjectType().equals(FileSystemObjectType.DIRECTORY);
            }

            // A missing path gives false for every type. Type 1 needs an existing non-directory,
            // so any object type other than DIRECTORY counts as a file.
            switch (iType)
            {
                case 2:
                    return isDirectory;

                case 1:
                    return isExisted && !isDirectory;

                default:
                    return isExisted;
            }
        }
        catch (CloudException ce)
        {
            // CloudException passes through unchanged; every other failure is wrapped below, so
            // callers see only CloudException.
            if (debugMode)
            {
                String sMsg = "[CachedCloudService.exists] " + sDebugMessage;
                System.out.println(sMsg + ce.getMessage());
                ce.printStackTrace();
            }
            throw ce;
        }
        catch (Exception ex)
        {
            String sMsg = "[CachedCloudService.exists] " + sDebugMessage + ", caused by: " + ex.toString();
            if (debugMode)
            {
                System.out.println(sMsg);
                ex.printStackTrace();
            }
            throw new CloudException(sMsg, ex);
        }
        finally
        {
            if (timingMode && iType == 0)
            {
                long lElapsedTime = System.nanoTime() - lTurnAroundTime;
                System.out.println("[CachedCloudService.exists] takes " + lElapsedTime / 1000000l + "ms to complete.");
            }
        }
    }

    /**
     * Check if it is a directory.
     *
     * @param rDirName The parent cloud id
     * @param sFileName
     * @return
     */
    @Override
    public boolean isDir2(String rDirName, String sFileName) throws CloudException
    {
        return checkType(rDirName, sFileName, 2);
    }

    /**
     * Check if it is a file.
     *
     * @param rDirName The parent cloud id
     * @param sFileName
     * @return
     */
    @Override
    public boolean isFile2(String rDirName, String sFileName) throws CloudException
    {
        return checkType(rDirName, sFileName, 1);
    }

    /**
     * Not supported; always throws.
     *
     * @param rDirName The parent cloud id
     * @param sFileName
     * @param iTime
     */
    @Override
    public void setLastModified(String rDirName, String sFileName, long iTime) throws CloudException
    {
        throw new CloudException("AbstractCachedCloudManager.setLastModified(): function not support!");
    }

    /**
     * Get the last modified time of a file.
     *
     * @param rDirName The parent cloud id
     * @param sFileName
     * @return The last modified time, or 0 if the file is not found
     */
    @Override
    public long lastModified(String rDirName, String sFileName) throws CloudException
    {
        if (traceMode)
        {
            System.out.println("[AbstractCachedCloudManager.lastModified] " + getFullPath(rDirName, sFileName));
        }

        long lTurnAroundTime = timingMode ? System.nanoTime() : 0l;
        try
        {
            FileAttribute rAttrib = getFileAttributeById(rDirName, sFileName);
            // A missing file gives 0, the same value as a file stamped at the epoch.
            if (rAttrib == null)
            {
                return 0;
            }
            else
            {
                return rAttrib.getLastModified();
            }
        }
        finally
        {
            if (timingMode)
            {
                long lElapsedTime = System.nanoTime() - lTurnAroundTime;
                System.out.println("[AbstractCachedCloudManager.lastModified] takes " + lElapsedTime / 1000000l + "ms to complete.");
            }
        }
    }

    @Override
    @SneakyThrows
    public FileAttribute getFileAttribute(String rDirName, String sFileName, FileSystemObjectType sFileSystemObjType, boolean bFetchInfo, boolean bIncludeIndexInfo)
    {
        String sFullPath = pathResolver.resolve(rDirName, sFileName);
        if (traceMode)
        {
            System.out.println("[AbstractCachedCloudManager.getFileAttribute] " + sFullPath);
        }
        // A null resolved path is an error here, unlike an unknown path, which gives null from the
        // cache.
        if (sFullPath == null)
        {
            String sMsg = " full file name";
            logError("AbstractCachedCloudManager.getFileAttribute", sMsg);
            throw new CloudException("AbstractCachedCloudManager.getFileAttribute" + sMsg);
        }
        return getFileAttribute(sFullPath);
    }

    /**
     * Load the file attributes of a full path, returning the cached
     * attribute directly when found.
     *
     * @return The file attribute of the full path
     */
    @Override
    public FileAttribute getFileAttribute(String sFullPath) throws CloudServiceException
    {
        // True returns the cached attribute as it is, without a reload by file ID.
        return loadFileAttribute(sFullPath, true);
    }

    /**
     * Load the file attributes of a full path. The attribute is first looked up
     * in the cache. If it is not found, null is returned.
     *
     * @param sFullPath The name of the file
     * @param bRetryCache Return the cached attribute directly when found; otherwise reload it by its file ID.
     * @return The file attribute of the full path
     */
    @SneakyThrows
    public FileAttribute loadFileAttribute(String sFullPath, boolean bRetryCache) throws CloudServiceException
    {
        String sCurrentThreadName = Thread.currentThread().getName() + " [CachedCloudService.getFileAttribute]";

        FileAttribute attrib;
        long lTurnAroundTime = timingMode ? System.nanoTime() : 0l;

        String sDebugMessage = "Failed to get FileAttribute: " + sFullPath;
        try
        {
            // The cache must be set before any lookup. If it is null, the NullPointerException is
            // wrapped as a CloudException by the second catch.
            attrib = cache.getFileAttribute(sFullPath);
        }
        catch (CloudException ce)
        {
            if (debugMode)
            {
                String sMsg = sCurrentThreadName + " " + sDebugMessage + " from cache";
                System.out.println(sMsg + ", " + ce.getMessage());
                ce.printStackTrace();
            }
            throw ce;
        }
        catch (Exception ex)
        {
            String sMsg = "[CachedCloudService.getFileAttribute] " + sDebugMessage + " from cache, caused by: " + ex.toString();
            if (debugMode)
            {
                System.out.println(sCurrentThreadName + DateUtil.formatCurrentTime(Locale.US) + " " + sMsg);
                ex.printStackTrace();
            }
            throw new CloudException(sMsg, ex);
        }

        try
        {
            // A cache miss gives null and falls back to no cloud lookup.
            if (attrib == null)
            {
                return null;
            }

            if (bRetryCache && attrib != null)
            {
                // Return the FileAttribute found in the cache as it is
                return attrib;
            }

            // Reload by the file ID when the attribute carries one
            if (attrib instanceof FileIdAttribute)
            {
                return getFileAttributeById(sFullPath, ((FileIdAttribute)attrib).getFileId());
            }

            return getFileAttribute(sFullPath);
        }
        catch (CloudException ce)
        {
            if (debugMode)
            {
                String sMsg = sDebugMessage + " from cachedOperations";
                System.out.println(sCurrentThreadName + DateUtil.formatCurrentTime(Locale.US) + " " + sMsg + ", " + ce.getMessage());
                ce.printStackTrace();
            }
            throw ce;
        }
        catch (Exception ex)
        {
            String sMsg = "[CachedCloudService.getFileAttribute] " + sDebugMessage + " from cachedOperations, caused by: " + ex.toString();
            if (debugMode)
            {
                System.out.println(sCurrentThreadName + DateUtil.formatCurrentTime(Locale.US) + " " + sMsg);
                ex.printStackTrace();
            }
            throw new CloudException(sMsg, ex);
        }
        finally
        {
            if (timingMode)
            {
                long lElapsedTime = System.nanoTime() - lTurnAroundTime;
                System.out.println(sCurrentThreadName + DateUtil.formatCurrentTime(Locale.US) + " takes " + lElapsedTime / 1000000l + "ms to complete.");
            }
        }
    }

    /**
     * List files of a directory.
     *
     * @param sDirName The absolute file name of the directory to list
     * @param rFilter Filter for the file names
     * @return List of files and folders under sDirName.
     */
    @Override
    public synchronized com.ixdaria.afc.db.tmp.TempFileList<F> list(String sDirName, boolean bReverse, boolean bIncludeDeleted, boolean bIncludeIndexInfo, String sRegex, FileNameFilter rFilter)
    {
        return list(sDirName, bReverse, bIncludeDeleted, true, bIncludeIndexInfo, sRegex, rFilter);
    }

    public synchronized com.ixdaria.afc.db.tmp.TempFileList<F> list(String sDirName, boolean bReverse, boolean bIncludeAlmostDeleted, boolean bIncludeDeleted, boolean bIncludeIndexInfo, String sRegex, FileNameFilter rFilter)
    {
        // Passes true for bFetchInfo and bIncludeIndexInfo and null for sRegex, so the directory's
        // file ID is resolved from its path.
        return list(sDirName, bReverse, bIncludeAlmostDeleted, bIncludeDeleted, true, true, null, bIncludeIndexInfo, sRegex, rFilter);
    }

    /**
     * List files of a directory. Either lists from the cache, or resolves the
     * file ID of the directory and lists the files of this ID.
     *
     * @param sKey The absolute file name of the directory to list
     * @param bReverse List files in reverse order.
     * @param sRegex The file ID of the directory; resolved from the path when null
     * @param rFilter Filter for the file names
     * @return List of files and folders under sKey.
     */
    public synchronized com.ixdaria.afc.db.tmp.TempFileList<F> list(String sKey, boolean bReverse, boolean bIncludeAlmostDeleted, boolean bIncludeDeleted, boolean bFetchInfo, boolean bIncludeIndexInfo, String sRegex, boolean bStoreChecksum, String sContentDiffTooleExclusion, FileNameFilter rFilter)
    {
        String sMethodName = "AbstractCachedCloudManager.list";
        String sMessagePrefix = "[" + sMethodName + "] ";
        if (traceMode)
        {
            System.out.println(sMessagePrefix + sKey);
        }

        long lTurnAroundTime = timingMode ? System.nanoTime() : 0l;
        String sCloudID = null;
        try
        {
            String sCloudSep = getSeparator();

            // Normalize the path and strip a trailing separator
            String sDirName = pathResolver.normalize(sKey);
            // The length check keeps a lone separator as the root, while "/a/b/" becomes "/a/b".
            if (sDirName.length() > 1 && sDirName.endsWith(sCloudSep))
            {
                sDirName = sDirName.substring(0, sDirName.length() - 1);
            }

            // The cache answers the listing only when both conditions hold; every other call goes
            // to the cloud.
            if (bIncludeDeleted && !FileNameFilter.isEmpty(rFilter))
            {
                // List from cache.
                return cache.list(sDirName, bReverse, bIncludeAlmostDeleted, sContentDiffTooleExclusion, rFilter);
            }
            else
            {
                String sCloudRoot = getAccessInfo().getCloudRoot();

                if (sRegex == null)
                {
                    // "", "/" and a non-empty configured cloud root all mean the root, whose ID
                    // comes from getRootFileId, null unless a subclass overrides it.
                    if (sDirName.equals("") || sDirName.equals("/") || (sCloudRoot != null && !"".equals(sCloudRoot) && sDirName.equals(sCloudRoot)))
                    {
                        sCloudID = getRootFileId();
                    }
                    else
                    {
                        // Get the attribute of the dir first.
                        FileAttribute rFA = getFileAttribute(PathUtil.getParent(sDirName), PathUtil.getName(sDirName), FileSystemObjectType.UNKNOWN, false, false);
                        // A missing path or a non-directory is logged and gives the shared empty
                        // list instead of an exception.
                        if (rFA == null
                            || rFA.getFileSystemObjectType() != FileSystemObjectType.DIRECTORY)
                        {
                            logError("AbstractCachedCloudManager.getFileAttribute", "Path to be listed does not exists, or is not a directory: " + sDirName);
                            return cache.emptyList;
                        }
                        else if (rFA instanceof FileIdAttribute)
                        {
                            // A directory attribute without a file ID leaves sCloudID null for
                            // listFiles.
                            sCloudID = ((FileIdAttribute)rFA).getFileId();
                        }
                    }
                }
                else
                {
                    // An explicit ID skips the attribute lookup entirely.
                    sCloudID = sRegex;
                }

                return listFiles(sKey, bReverse, bIncludeAlmostDeleted, bFetchInfo, bIncludeIndexInfo, sCloudID, bStoreChecksum, sContentDiffTooleExclusion, rFilter);
            }
        }
        finally
        {
            if (timingMode)
            {
                long lElapsedTime = System.nanoTime() - lTurnAroundTime;
                System.out.println("[" + sMethodName + "] takes " + lElapsedTime / 1000000l + "ms to complete.");
            }
        }
    }

    /**
     * Load the data of a segment. If the source file is not cached yet, it is read
     * from the cloud and saved to the cache in 1MB chunks first.
     *
     * @return The segment
     */
    @Override
    public SegmentPosition loadSegmentData(SegmentInfo rSegInfo, int iFromCloud, int iPadSize, int iSegmentation, boolean bUseRemoteCache, byte[] rOut, int iOffset, SegmentSourceInfo rSrcAttrib, SegmentCache rCache)
                    throws IOException
    {
        // A null segment gives an empty position without touching the cloud or the cache.
        if (rSegInfo == null)
        {
            return new NoSegmentPosition();
        }

        if (eventDispatcher.isInterrupted())
        {
            throw new CloudInterruptedException("[AbstractCachedCloudManager.loadSegmentData] has been interrupted");
        }

        // The cast and checkSegment run outside the try below, so their exceptions reach the
        // caller unwrapped rather than as IOException.
        CloudSourceInfoCache infoCache = (CloudSourceInfoCache)rCache;

        // Segment validation comes before any stream is opened.
        checkSegment(rSegInfo);

        int iLength = 0;

        try
        {
            // Actual FILE to read
            String sRelativePath = rSrcAttrib.getPath() + "/" + rSegInfo.getFileName(iFromCloud);

            // 1M segment name/cache key
            String sHashPath = rSegInfo.getCacheKey(iFromCloud);

            // Delete the segment if clearCache mode is enabled
            if (rSrcAttrib.isClearCache())
            {
                // With clear-cache set, whatever is stored under this key is dropped before it
                // is written again.
                infoCache.remove(sHashPath);
            }

            // Save each segment to 1 megabyte chunks if not already cached
            if (!infoCache.contains(new CloudSourceInfoCache.CloudCachedSourceInfo(sHashPath)))
            {
                int iTotalReadSize = 0;
                try
                {
                    if (SegmentDebug.enabled)
                    {
                        System.out.println("[AbstractCachedCloudManager.loadSegmentData] getInputStream = " + sRelativePath + "...");
                    }

                    // The cloud is read only when the key is not yet cached; later calls for the
                    // same key read from the cache alone unless clear-cache is set.
                    InputStream is = openInputStream(sRelativePath);

                    if (SegmentDebug.enabled)
                    {
                        System.out.println("[AbstractCachedCloudManager.loadSegmentData] getInputStream = " + sRelativePath + "... finished");
                    }

                    try
                    {
                        // Chunks are numbered from 0 in file order. For example, a 2.5MB file
                        // gives chunks 0 and 1 of 1048576 bytes and chunk 2 of 524288 bytes.
                        int iChunk = 0;  // for creating partition files (1024*1024 bytes each)
                        int iPartChunkPos = 0;  // for creating partition files
                        byte[] rPartChunkData = new byte[1024 * 1024];  // for creating partition files
                        while (true)
                        {
                            // Interruption is checked before every read, so a long download stops
                            // between reads. Chunks already inserted stay in the cache.
                            if (eventDispatcher.isInterrupted())
                            {
                                throw new CloudInterruptedException("[AbstractCachedCloudManager.loadSegmentData] has been interrupted");
                            }

                            // Fill the rest of the current 1MB chunk
                            int refill = is.read(rPartChunkData, iPartChunkPos, rPartChunkData.length - iPartChunkPos);

                            if (SegmentDebug.enabled)
                            {
                                System.out.println("[AbstractCachedCloudManager.loadSegmentData] iTotalReadSize = " + iTotalReadSize + ", Relative Path = " + sRelativePath);
                            }

                            // On end of stream only the partial chunk is left to save; full chunks
                            // were saved as they filled.
                            if (refill < 0)
                            {
                                if (SegmentDebug.enabled)
                                {
                                    System.out.println("[AbstractCachedCloudManager.loadSegmentData] iTotalReadSize = " + iTotalReadSize + ", Relative Path = " + sRelativePath + ", save last 1MB chunk to cache...");
                                }

                                // For an exact 2MB file, chunks 0 and 1 are saved and no empty
                                // chunk 2 is written.
                                if (iPartChunkPos > 0)  // To avoid saving an empty 1MB chunk to DB if the actual file size is a multiple of 1MB
                                {
                                    // Save the last segment i.e < 1M to cache
                                    infoCache.insert(new CloudSourceInfoCache.CloudCachedSourceInfo(sHashPath, iChunk, rPartChunkData, iPartChunkPos));
                                }

                                if (SegmentDebug.enabled)
                                {
                                    System.out.println("[AbstractCachedCloudManager.loadSegmentData] iTotalReadSize = " + iTotalReadSize + ", Relative Path = " + sRelativePath + ", save last 1MB chunk to cache...finished");
                                }

                                break;
                            }

                            // A read may return less than asked, so bytes build up across reads
                            // until the chunk holds 1048576 bytes. Because the position resets
                            // after each full chunk, the requested length is always positive.
                            iPartChunkPos += refill;
                            iTotalReadSize += refill;

                            if (iPartChunkPos == (1024 * 1024)) // 1MB
                            {
                                if (SegmentDebug.enabled)
                                {
                                    System.out.println("[AbstractCachedCloudManager.loadSegmentData] iTotalReadSize = " + iTotalReadSize + ", Relative Path = " + sRelativePath + ", save 1MB chunk to cache...");
                                }

                                // The buffer is reused for the next chunk, so the inserted chunk
                                // gets its own copy. The last, partial chunk needs no copy because
                                // the buffer is not reused after it.
                                byte[] data = rPartChunkData.clone();

                                // Save the 1M segment to cache
                                infoCache.insert(new CloudSourceInfoCache.CloudCachedSourceInfo(sHashPath, iChunk, data, iPartChunkPos));

                                iChunk++;
                                iPartChunkPos = 0;

                                if (SegmentDebug.enabled)
                                {
                                    System.out.println("[AbstractCachedCloudManager.loadSegmentData] iTotalReadSize = " + iTotalReadSize + ", Relative Path = " + sRelativePath + ", save 1MB chunk to cache... finished");
                                }
                            }
                        }
                    }
                    finally
                    {
                        // The stream is closed on normal end, on interruption and on read failure.
                        is.close();
                    }
                }
                catch (IOException ex)
                {
                    // Only IOException from the download is wrapped here, with the key, the
                    // offsets and the bytes read so far.
                    String sDebugMessage = "Failed to insert 1M chunks to cache"
                             + ", sCachedKey: " + sHashPath
                             + ", iSegOffset: " + iPadSize
                             + ", iSegLength: " + iSegmentation
                             + ", sRelativePath: " + sRelativePath
                             + ", iTotalReadSize: " + iTotalReadSize;
                    throw new CloudException(sDebugMessage, ex);
                }
            }

            // Getting the segment from cache
            iLength = infoCache.read(rOut, iOffset, sHashPath, iPadSize, iSegmentation);
        }
        catch (Exception ex) // We cannot simply catch CloudException as more error may be returned.
        {
            throw new IOException("Failed to load segment data. Error=" + ex.getMessage(), ex);
        }

        return new SegmentPosition(rSegInfo, iLength);
    }

    public final boolean isClosed()
    {
        return closed;
    }

    ///////////////////////////////////////////////////////////////////////
    //////////////////////////// Protected Method /////////////////////////
    ///////////////////////////////////////////////////////////////////////
    /**
     * Release all resources.
     */
    public void release()
    {
        // Close all HTTP clients maintained in this class
        closeHttpClients();

        super.shutdown();
    }

    /**
     * Close and remove all HTTP clients maintained in this class.
     */
    public void closeHttpClients()
    {
        if (httpClients != null)
        {
            // The skip-list key set is weakly consistent, so removing while iterating raises no
            // ConcurrentModificationException. remove gives null when another caller took the key
            // first, which the null check covers.
            for (String key : httpClients.keySet())
            {
                Client httpClient = httpClients.remove(key);
                if (httpClient != null)
                {
                    httpClient.close();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////// Public Method ///////////////////////////
    ///////////////////////////////////////////////////////////////////////
    /**
     * Shut down the manager: close the cache and release all resources.
     * Only the first call has any effect.
     */
    @Override
    public synchronized void shutdown()
    {
        // Only the first call does any work. closed is set in finally, so a failed shutdown is not
        // retried by a later call.
        if (closed)
        {
            return;
        }
        try
        {
            // closeCache() and release() may throw CloudException without declaring it
            if (false)
            {
                throw (CloudException) null;
            }
            closeCache();
            release();
        }
        catch (CloudException ke)
        {
            // Close failures are reported as a warning event and are not rethrown.
            eventDispatcher.fireWarnEvent(ke.getMessage());
        }
        finally
        {
            closed = true;
        }
    }

    public void closeCache()
    {
        // A manager whose cache was never set closes nothing here.
        if (cache != null)
        {
            cache.close();
        }
    }

    /**
     * Get the shared {@link Client} using fixed length streaming, following
     * redirects, with the third flag of {@link #getHttpClient(boolean, boolean, boolean)} set to false.
     *
     * @return The shared {@link Client} for this configuration.
     */
    public Client getHttpClient()
    {
        return getHttpClient(false, true, false);
    }

    /**
     * Get the shared {@link Client} for the given configuration, creating it on first use.
     *
     * @param connection True to use chunked request entity processing,
     *                    false to use fixed length streaming.
     * @param followRedirect False to disable following redirects.
     * @param new_cloud_domain_ssl_certificate
     *                     Flag passed to the host name verifier of the client.
     * @return The shared {@link Client} for this configuration.
     */
    public Client getHttpClient(boolean connection, boolean followRedirect, boolean new_cloud_domain_ssl_certificate)
    {
        // For example, (false, true, false) gives the key "false+true+false", so each flag
        // combination has its own client.
        String clientKey = buildClientKey(connection, followRedirect, new_cloud_domain_ssl_certificate);
        // Creation runs inside the lock, so a slow creation also delays callers asking for other
        // keys.
        synchronized (clientLock)
        {
            Client httpClient = httpClients.get(clientKey);
            if (httpClient == null)
            {
                httpClient = createHttpClient(connection, followRedirect, new_cloud_domain_ssl_certificate);
                httpClients.put(clientKey, httpClient);
            }
            return httpClient;
        }
    }

    private String buildClientKey(boolean connection, boolean followRedirect, boolean new_cloud_domain_ssl_certificate)
    {
        return connection + "+" + followRedirect + "+" + new_cloud_domain_ssl_certificate;
    }

    @SneakyThrows
    private Client createHttpClient(boolean connection, boolean followRedirect, boolean new_cloud_domain_ssl_certificate)
    {
        String sMsgPrefix = "[AbstractCachedCloudManager.getHttpClient] ";
        String sMessage = "";
        if (debugMode)
        {
            sMessage = "{0}[AbstractCachedCloudManager.getHttpClient]  Creating Jersey Client ...";
            sMessage = MessageFormat.format(sMessage, DateUtil.getCurrentTimePrefix());
            System.out.println(sMessage);
        }
        // No new client is built once the manager is closed.
        if (closed)
        {
            throw new CloudException("[AbstractCachedCloudManager.getHttpClient]  CloudManager has been shut down");
        }

        IAccessInfo rAccInfo = getAccessInfo();
        // Access info is required because it supplies the proxy settings and the trusted
        // certificates.
        if (rAccInfo == null)
        {
            throw new CloudException(sMsgPrefix + "IAccessInfo cannot be null");
        }

        try
        {
            JerseyClientBuilder builder = new JerseyClientBuilder();

            builder.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
            builder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);

            builder.register(MultiPartFeature.class);
            builder.register(JacksonFeature.class);
            builder.register(EntityFilteringFeature.class);
            ClientConfig clientConfig = builder.getConfiguration();

            ProxyInfo rProxyInfo = rAccInfo.getProxyInfo();
            if (rProxyInfo != null)
            {
                String sProxyHost = rProxyInfo.getHost();
                String sProxyPort = String.valueOf(rProxyInfo.getPort());
                // The proxy port must parse as an int, e.g. "8080". A null, empty or non-numeric
                // port ends in CloudException.
                int iProxyPort = 0;
                try
                {
                    iProxyPort = Integer.parseInt(sProxyPort);
                }
                catch (NumberFormatException ex)
                {
                    String sDebugMessage = sMsgPrefix + "Invalid sProxyPort='" + sProxyPort + "'";
                    throw new CloudException(sDebugMessage, ex);
                }

                String sProxyUsername = rProxyInfo.getUsername();
                String sProxyPassword = rProxyInfo.getPassword();

                ProxyConnectionFactory connection_factory = new ProxyConnectionFactory(sProxyHost, iProxyPort, sProxyUsername, sProxyPassword);
                HttpUrlConnectorProvider connector_provider = new HttpUrlConnectorProvider();
                connector_provider.connectionFactory(connection_factory);

                clientConfig.connectorProvider(connector_provider);

                // Allow all authentication schemes when tunneling through the proxy
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
            }

            SSLContext ctx = SSLContext.getInstance("TLS");

            List<X509Certificate> trustedCerts;
            if (rAccInfo instanceof TrustedCertsAccessInfo)
            {
                trustedCerts = ((TrustedCertsAccessInfo) rAccInfo).getTrustedCertificates();
            }
            else
            {
                // Without trusted-certificate access info, an empty list is passed to the trust
                // manager and to the hostname verifier.
                trustedCerts = new ArrayList<>(1);
            }

            X509TrustManager tm = createTrustManager(trustedCerts);
            // The same trust manager is stored in the client configuration under this key, as well
            // as installed in the SSL context.
            clientConfig.property("com.ixdaria.afc.cloud.RelaxedTrustManager", tm);
            ctx.init(null, new X509TrustManager[] { tm }, secureRandom);
            builder.sslContext(ctx);

            builder.hostnameVerifier(createHostnameVerifier(trustedCerts, new_cloud_domain_ssl_certificate));

            // True selects chunked request bodies; false sets fixed length streaming on the URL
            // connector.
            if (connection) // Chunked streaming
            {
                clientConfig.property("jersey.config.client.request.entity.processing", RequestEntityProcessing.CHUNKED);
            }
            else
            {
                // Fixed length streaming
                clientConfig.property("jersey.config.client.httpUrlConnector.useFixedLengthStreaming", true);
            }

            // Redirects are switched off only on request; otherwise the Jersey default applies.
            if (!followRedirect)
            {
                clientConfig.property("jersey.config.client.followRedirects", Boolean.FALSE);
            }

            // Buffer size used to calculate the content length
            clientConfig.property("jersey.config.client.contentLength.buffer", 65536);

            // Disable 'Expect: 100-continue' processing
            clientConfig.property("jersey.config.client.request.expect.100.continue.processing",
                                  false);

            // Suppress HTTP compliance validation unless it is enabled
            if (!enableHttpComplianceValidation)
            {
                clientConfig.property("jersey.config.client.suppressHttpComplianceValidation", true);
            }

            // Allow HTTP methods not supported by HttpURLConnection directly
            JerseyClient httpClient = builder.build();
            // This property is set on the built client, not on the builder configuration.
            httpClient.property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true);

            return httpClient;
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new CloudException(sMsgPrefix + "Unexpected NoSuchAlgorithmException", ex);
        }
        catch (KeyManagementException ex)
        {
            throw new CloudException(sMsgPrefix + "Unexpected KeyManagementException", ex);
        }
    }

    /**
     * Subclasses may override this to supply a different trust manager for every client built
     * here.
     */
    protected X509TrustManager createTrustManager(List<X509Certificate> trustedCerts)
    {
        return new TrustedCertsTrustManager(trustedCerts);
    }

    /**
     * Subclasses may override this; the flag is passed through unchanged from getHttpClient.
     */
    protected HostnameVerifier createHostnameVerifier(List<X509Certificate> trustedCerts, boolean new_cloud_domain_ssl_certificate)
    {
        return new TrustedCertsHostnameVerifier(trustedCerts, new_cloud_domain_ssl_certificate);
    }

}
