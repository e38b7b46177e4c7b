/*
 * Implements the cloud manager for S3-compatible storage on top of the jets3t REST service. The
 * constructor builds jets3t properties from the access info (endpoint, port, HTTPS, proxy) and
 * logs in at once. The file and folder operations then resolve the one bucket named after the top
 * directory through assureBucketExists, which creates it on first use. Folders are modelled as
 * objects whose key ends with "/" or as common prefixes in a "/"-delimited listing, and lookups
 * fill a bounded attribute cache that mkdirs, renameTo and delete keep in step. Reads and writes
 * run as background transfer tasks joined to the caller by a pipe, with at most ten of each in
 * flight, and close waits for them before shutting the service down.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.cloud.s3.CloudStorageObject;
import com.ixdaria.afc.io.ControlledInputStream;
import com.ixdaria.afc.io.ControlledOutputStream;
import com.ixdaria.afc.io.PipedStream;
import com.ixdaria.afc.util.PathNames;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.http.NoHttpResponseException;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.impl.rest.httpclient.RestStorageService;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.model.StorageOwner;
import org.jets3t.service.security.ProviderCredentials;

/**
 * Holds one jets3t service session per instance; service and loggedIn are replaced together by
 * login and reset together by clearService, and the bucket and cache fields live for the whole
 * instance.
 */
public class RestCloudManager extends com.ixdaria.afc.cloud.CloudManager {

    /**
     * Null before login and after clearService; the remote calls in this class go through this
     * reference.
     */
    protected RestStorageService service;
    /**
     * Tells login that an earlier service exists and must be shut down through clearService before
     * a new one is built.
     */
    protected boolean loggedIn = false;
    protected S3CompatibleCloud accessInfo;
    protected Jets3tProperties jets3tProperties;

    /**
     * Result of assureBucketExists; once non-null it is reused and the bucket is never looked up
     * again for this instance.
     */
    private StorageBucket bucket;
    /**
     * Maps a resolved target key, with folders stored without a trailing slash, to its attribute;
     * close sets it to null, and that null is also how close recognises an instance already
     * closed.
     */
    private com.alrero.cb.AttributeCache attributeCache;
    /**
     * Resolver whose resolve(parent, name) result is used as the object key by the read, write,
     * exists, delete and attribute methods.
     */
    private PathResolver pathResolver;

    /**
     * Taken from the access info and used as the bucket name by assureBucketExists.
     */
    private String topDir;

    /**
     * Either 32 MiB or 256 MiB, fixed in the constructor; getOutputStream wraps upload data in
     * UploadDataInputStream only when this exceeds 32 MiB.
     */
    int maxChunkSize;

    /********************************************************
    * Constructor
    * @param accessInfo access information of an S3 compatible cloud;
    *                   its top directory is used as the bucket name
    */
    protected RestCloudManager(IAccessInfo accessInfo, File localRoot, com.ixdaria.afc.util.Options options, CloudIndex idx, com.ixdaria.afc.io.WriteErrorHandler writeErrorHandler) {
        super(localRoot, options, idx, writeErrorHandler);
        // Only S3CompatibleCloud access info is accepted, because the endpoint, port, HTTPS and
        // key getters used below come from that type; anything else fails construction with
        // IllegalArgumentException.
        if (accessInfo instanceof S3CompatibleCloud) {
            this.accessInfo = (S3CompatibleCloud) accessInfo;
        } else {
            throw new IllegalArgumentException("[" + RestCloudManager.class.getSimpleName() + ".<init>] IAccessInfo is not S3CompatibleCloud instance");
        }
        topDir = accessInfo.getTopDir();
        accessInfo.getLocation();
        // The number 16384 is the capacity handed to the bounded cache; it holds attributes for
        // exists, getFileAttribute, mkdirs, renameTo and delete.
        attributeCache = new com.alrero.cb.BoundedAttributeCache(16384);

        // Anonymous resolver that reports itself disabled and has a null root path; both overrides
        // are fixed answers, not configuration.
        pathResolver = new PathResolver(this, RestCloudManager.class.getSimpleName()) {
            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public String getRootPath() {
                return null;
            }
        };

        // Chunk size rule: default endpoints and the one custom host named here get 32 MiB
        // (32*1024*1024 = 33,554,432 bytes); any other custom endpoint gets 256 MiB (268,435,456
        // bytes).
        if (this.accessInfo.isCustomEndpoint()) {
            if(this.accessInfo.getEndpoint().equals("str.cloudn-service.com")) {
                maxChunkSize = 32 * 1024 * 1024;
            } else {
                maxChunkSize = 256 * 1024 * 1024;
            }
        } else {
            maxChunkSize = 32 * 1024 * 1024;
        }

        // Only IOException is caught here and it leaves jets3tProperties null; because login sits
        // inside this block, such a failure also skips the login, while login's own runtime
        // exceptions propagate out of the constructor.
        try {

            // Create the Jets3t configuration
            jets3tProperties = Jets3tProperties.getInstance(new ByteArrayInputStream(new byte[0]), getPropertiesName());
            // Override the endpoint and SSL settings
            Properties properties = new Properties();
            // Endpoint and HTTPS-only flag are set from the access info; only the port key that
            // matches the chosen scheme is written, so an HTTPS cloud never sets the plain HTTP
            // port.
            properties.put("s3service.s3-endpoint", this.accessInfo.getEndpoint());
            properties.put("s3service.https-only", this.accessInfo.isHttps() ? "true" : "false");
            if (this.accessInfo.isHttps())
                properties.put("s3service.s3-endpoint-https-port", String.valueOf(this.accessInfo.getPort()));
            else
                properties.put("s3service.s3-endpoint-http-port", String.valueOf(this.accessInfo.getPort()));
            // Disabling DNS buckets makes jets3t put the bucket name in the path instead of the
            // host name; it applies to custom endpoints except the one named host, which is
            // treated like the default endpoint.
            if (this.accessInfo.isCustomEndpoint() && !this.accessInfo.getEndpoint().equals("str.cloudn-service.com")) {
                properties.put("s3service.disable-dns-buckets", "true");
            }
            // Merged into the property set under the per-cloud name from getPropertiesName,
            // replacing same-named keys already loaded.
            jets3tProperties.loadAndReplaceProperties(properties, getPropertiesName());
            // With proxy info, the same Properties object is cleared and refilled with proxy keys
            // only; autodetection is turned off so the given host and port are used, and user,
            // password and domain are added only when present.
            if (accessInfo.getProxyInfo() != null) {
                properties.clear();
                properties.put("httpclient.proxy-autodetect", "false");
                properties.put("httpclient.proxy-host", accessInfo.getProxyInfo().getHost());
                properties.put("httpclient.proxy-port", accessInfo.getProxyInfo().getPort());
                if (accessInfo.getProxyInfo().getUser() != null) {
                    properties.put("httpclient.proxy-user", accessInfo.getProxyInfo().getUser());
                    properties.put("httpclient.proxy-password", accessInfo.getProxyInfo().getPassword());
                }
                if (accessInfo.getProxyInfo().getDomain() != null) {
                    properties.put("httpclient.proxy-domain", accessInfo.getProxyInfo().getDomain());
                }
                jets3tProperties.loadAndReplaceProperties(properties, getPropertiesName());
            } else {
                // Without proxy info, every proxy key, autodetection included, is removed so no
                // proxy setting stays in the property set this session uses.
                jets3tProperties.clearProperty("httpclient.proxy-host");
                jets3tProperties.clearProperty("httpclient.proxy-port");
                jets3tProperties.clearProperty("httpclient.proxy-user");
                jets3tProperties.clearProperty("httpclient.proxy-password");
                jets3tProperties.clearProperty("httpclient.proxy-domain");
                jets3tProperties.clearProperty("httpclient.proxy-autodetect");
            }

            // Cloud accounts, login is essential
            String loginMsg = loginWithKeys(this.accessInfo.getAccessKey(), this.accessInfo.getSecretKey());
            if (debug) System.out.println(loginMsg);

        } catch (IOException e) {
            // A null property set makes later logins fall back to the RestS3Service constructor
            // that takes credentials only.
            jets3tProperties = null;
        }
    }

    /**
     * Lower-cases the cloud name into the property set name, e.g. a cloud named "MyCloud" gives
     * "jet3t.properties.mycloud".
     */
    protected String getPropertiesName() {
        return "jet3t.properties." + accessInfo.getCloudName().toLowerCase();
    }

    /**
     * Fixed at 1000 ms, the same length as the sleeps used below while waiting for a free transfer
     * slot.
     */
    public static long getPollInterval() {
         return 1000L;
     }

    /**
     * Upload tasks still tracked; guarded by synchronizing on this list, capped at ten by
     * getOutputStream and drained by clearService.
     */
    private List<TransferTask> uploadThreads = new LinkedList<TransferTask>();
    /**
     * Download tasks still tracked; guarded by synchronizing on this list, capped at ten by
     * getInputStream and drained by clearService.
     */
    private List<TransferTask> downloadThreads = new LinkedList<TransferTask>();

    /**
     * Wraps the raw key pair in AccessKeyCredentials and returns login's message unchanged.
     */
    public String loginWithKeys(String sAccessKey, String sSecretKey) {
        com.ixdaria.afc.cloud.s3.AccessKeyCredentials providerCredentials = new com.ixdaria.afc.cloud.s3.AccessKeyCredentials(sAccessKey, sSecretKey);
        return login(providerCredentials);
    }

    /**
     * Builds a fresh RestS3Service and calls getAccountOwner as a round trip that checks the
     * credentials. Error code SignatureDoesNotMatch or InvalidAccessKeyId becomes
     * InvalidCredentialsException, any other service error CloudServiceException, and any other
     * exception CloudLoginException; the returned text is only a message for the debug output.
     */
    public String login(ProviderCredentials providerCredentials) {
        String result;

        String sError = "[" + RestCloudManager.class.getSimpleName() + ".login] Failed to access " + accessInfo.getCloudName();

        try {
            // clearService waits for every tracked transfer to finish before shutting the old
            // service down, so a second login blocks until running uploads and downloads are done.
            if (loggedIn) {
                if (service != null) clearService();
                service = null;
            }
            // Without a property set, the plain constructor uses jets3t defaults, so the endpoint,
            // port and proxy settings from the access info are not applied.
            if (jets3tProperties == null) {
                service = new RestS3Service(providerCredentials);
            } else {
                service = new RestS3Service(providerCredentials, null, null, jets3tProperties);
            }
            // Set before the owner lookup, so a later login still shuts this service down even if
            // that lookup throws.
            loggedIn = true;
            StorageOwner owner = service.getAccountOwner();
            // A null owner is still reported as a successful login.
            if (owner == null) {
                result = "Login successfully\n";
            } else {
                result = "Login successfully, Account ID: \n" + owner.getId();
            }
        } catch (ServiceException se) {
            String sCode = se.getErrorCode();
            // Both codes mean the keys were rejected, which the caller gets as a distinct
            // credentials exception carrying the access info.
            if ("SignatureDoesNotMatch".equals(sCode) || "InvalidAccessKeyId".equals(sCode)) {
                throw new InvalidCredentialsException(accessInfo, se);
            } else {
                throw new CloudServiceException(sError, se);
            }
        } catch (Exception ex) {
            throw new CloudLoginException(sError, ex);
        }
        return result;
    }

    /**
     * Returns null once close has run.
     */
    protected final com.alrero.cb.AttributeCache getAttributeCache() {
        return attributeCache;
    }

    /**
     * Returns its argument unchanged, so mkdirs and list use the given name as the key as it is.
     */
    private String normalizeName(String targetName) {
        return targetName;
    }

    /**
     * Get the single bucket name of this remote object
     * @return The bucket name in this remote object
     */
    private String getBucketName() {
        // Null only when assureBucketExists returns false; failures to read or create the bucket
        // surface as exceptions from there instead.
        String sResult = null;
        if (assureBucketExists()) {
            sResult = bucket.getName();
        }
        return sResult;
    }

    @Override
    public final StorageBucket[] listBuckets() throws ServiceException {
        // Goes straight to the service and does not touch or set the cached bucket.
        return service.listAllBuckets();
    }

    /**********************************************************
    * This method makes sure of the following:
    * The reference to the bucket is not null
    * The bucket actually exists
    *
    * @return true if bucket exists, false otherwise
    **********************************************************/
    protected boolean assureBucketExists() {
        boolean bResult = false;
        // Fast path: after the first success the cached reference is used and no remote call is
        // made.
        if (bucket != null) {
            bResult =  true;
        } else {
            if (debug) System.out.println("[" + RestCloudManager.class.getSimpleName() + ".assureBucketExists]");
            String bucketName = topDir;
            try {
                // A null result means the bucket is missing and leads to creation below; a service
                // error here ends the method with CloudException.
                bucket = service.getBucket(bucketName);
            } catch (ServiceException se) {
                logServiceError("assureBucketExists", "getBucket", se, "Bucket name:" + bucketName);
                String sMsg = "[" + RestCloudManager.class.getSimpleName() + ".assureBucketExists] " + se.getErrorCode() + ": " + se.getErrorMessage();
                throw new CloudException(sMsg, se);
            }
            if (bucket == null) {
                try {
                    bucket = service.createBucket(new StorageBucket(bucketName, null));
                } catch (ServiceException se) {
                    logServiceError("assureBucketExists", "createBucket", se, "Bucket name:" + bucketName);
                    String sCode = se.getErrorCode();
                    String sMessage = se.getErrorMessage();
                    // Message building, e.g. code "BucketAlreadyExists" with text "name taken"
                    // gives "BucketAlreadyExists: name taken"; text alone gives the text; with
                    // neither, the exception's own getMessage is used.
                    if (sMessage != null && !"".equals(sMessage)) {
                        sCode = ((sCode != null && !"".equals(sCode)) ? sCode + ": " : "") + sMessage;
                    }
                    String sMsg = "[" + RestCloudManager.class.getSimpleName() + ".assureBucketExists] " + ((sCode == null || "".equals(sCode)) ? se.getMessage() : sCode);
                    throw new BucketCreationException(sMsg, se);
                }
            } else if (verbose) {
                log("assureBucketExists", "Bucket exists already.");
            }
            if (bucket != null) {
                // Location is looked up only when unknown, and only on an S3Service or GcsService;
                // for any other service sLocation stays empty and the location is left unset.
                if (!bucket.isLocationKnown()) {
                    try {
                        String sLocation = "";
                        if (service instanceof S3Service) {
                            sLocation = ((S3Service) service).getBucketLocation(bucket.getName());
                        } else if (service instanceof com.ixdaria.afc.cloud.gcs.GcsService) {
                            sLocation = ((com.ixdaria.afc.cloud.gcs.GcsService) service).getBucketLocation(bucket.getName());
                        }
                        // A non-empty location is stored and a null one is stored as null; an
                        // empty string leaves the bucket unchanged.
                        if (sLocation != null && !sLocation.equals("")) {
                            bucket.setLocation(sLocation);
                        } else if (sLocation == null) {
                            bucket.setLocation(null);
                        }
                        if (verbose) log("assureBucketExists", "Default bucket name: " + bucket.getName() + ", location: " +  bucket.getLocation());
                    } catch (ServiceException se) {
                        // A location lookup error is only logged, so the bucket, already fetched
                        // or created, stays usable.
                        logServiceError("assureBucketExists", "getBucketLocation", se, "Bucket name:" + bucketName);
                    }
                } else {
                    if (verbose) log("assureBucketExists", "Default bucket name: " + bucket.getName() + ", location: " + bucket.getLocation());
                }
            }
            bResult = bucket != null;
        }
        return bResult;
    }

    public final RestStorageService getService() {
        return service;
    }

    /**
     * Blocks until each tracked upload and download reports done, then shuts the service down;
     * loggedIn and service are reset in the finally block even if shutdown throws. Holding each
     * list's lock while waiting also keeps getInputStream and getOutputStream from starting new
     * tasks in the meantime.
     */
    protected final void clearService() {
        if (debug) System.out.println("[" + this.getClass().getSimpleName() + ".clearService]");

        synchronized(uploadThreads) {
            // Each pass removes finished tasks; the loop ends only when the list is empty,
            // sleeping a second between passes.
            while (uploadThreads.size() > 0) {
                Iterator itr = uploadThreads.iterator();
                while (itr.hasNext()) {
                    TransferTask ut = (TransferTask)itr.next();
                    if (ut.isDone()) {
                        itr.remove();
                    }
                }
                if (uploadThreads.size() > 0) {
                    try {
                        log("clearService", "Waiting for upload thread to complete...");
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        synchronized(downloadThreads) {
            // Same drain for downloads: finished tasks are removed until the list is empty.
            while (downloadThreads.size() > 0) {
                Iterator itr = downloadThreads.iterator();
                while (itr.hasNext()) {
                    TransferTask dt = (TransferTask)itr.next();
                    if (dt.isDone()) {
                        itr.remove();
                    }
                }
            }
        }

        try {
            if (service != null) {
                log("clearService", "Calling " + this.getClass().getSimpleName() + ".shutdown()...");
                service.shutdown();
            }
        } catch (ServiceException se) {
            logServiceError("clearService", "shutdown", se);
            se.printStackTrace();
        } finally {
            // Reset whatever shutdown does, so the next login sees no old service.
            loggedIn = false;
            service = null;
        }
    }

    @Override
    public final IAccessInfo getAccessInfo() {
        return accessInfo;
    }

    /**
     * Runs once: a null attributeCache marks an instance already closed. The superclass close runs
     * first, then clearService waits for transfers and shuts the service down, and only then is
     * the cache emptied and dropped.
     */
    @Override
    public final synchronized void close() {
        if(attributeCache == null) {
            // already closed
            return;
        }

        super.close();

        clearService();

        attributeCache.clear();
        attributeCache = null;
    }

    /***************************************************
     * get input stream for specific object.
     * It is caller's responsibility to close the input stream when done.
     *
     * @param sParent
     * @param sName
     * @throws com.ixdaria.afc.cloud.CloudException
     ***************************************************/
    public final InputStream getInputStream(String sParent, String sName) throws com.ixdaria.afc.cloud.CloudException {
        long statNanos = (profiling ? System.nanoTime() : 0L);
        // Only files can be read: isFile runs existsOfType with type 1, using the cache or an
        // object-details request, so a folder or a missing key is rejected before any download
        // thread starts.
        if (!isFile(sParent, sName)) {
            String msg = " Target is not a file, sParent=" + sParent + ", sName=" + sName;
            log("getInputStream", msg);
            throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".getInputStream" + msg);
        }

        // Resolving the bucket name also creates the bucket on first use.
        String sBucketName = getBucketName();

        String target = pathResolver.resolve(sParent, sName);
        if (debug) System.out.println("[" + getClass().getSimpleName() + ".getInputStream] " + target);
        // Null and empty keys are rejected separately, each with its own message, before any
        // transfer slot is taken.
        if (target == null) {
            String msg = " null target file name";
            log("getInputStream", msg);
            throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".getInputStream" + msg);
        }
        if ("".equals(target)) {
            String msg = " empty target file name";
            log("getInputStream", msg);
            throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".getInputStream" + msg);
        }

        PipedStream pipe;
        // At most ten downloads run at once: while ten are tracked, finished ones are pruned and
        // the caller sleeps a second and retries, holding the list lock so clearService and other
        // readers wait too.
        synchronized(downloadThreads) {
            while (downloadThreads.size() >= 10) {
                Iterator itr = downloadThreads.iterator();
                while (itr.hasNext()) {
                    TransferTask dt = (TransferTask)itr.next();
                    if (dt.isDone()) {
                        itr.remove();
                    }
                }
                if (downloadThreads.size() >= 10) {
                    try {
                        log("getInputStream", "Waiting for available thread for Inputstream...");
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            // The DownloadTask gets this pipe and runs on a new thread in threadGroup named after
            // the target key; the caller reads from the pipe's input side.
            pipe = new PipedStream(true);
            DownloadTask dt = new DownloadTask(this, sBucketName, target, pipe);
            (new Thread(threadGroup, dt, target)).start();
                // Tracked so the slot limit and clearService see it until isDone reports true.
                downloadThreads.add(dt);
        }
        if (profiling) {
            long duration = System.nanoTime() - statNanos;
            System.out.println("[" + getClass().getSimpleName() + ".getInputStream] takes " + (duration/1000000) + "ms to complete.");
        }

        // With stream control on, reads pass through ControlledInputStream behind a 256 KiB
        // (262,144-byte) buffer; otherwise the pipe's input is returned as is.
        if (isStreamControlled()) {
            return new BufferedInputStream(new ControlledInputStream(pipe.getInputStream(), streamControl), 256*1024);
        } else {
            return pipe.getInputStream();
        }
    }

    /**
     * Get output stream for uploading an object.
     * @param sParent parent folder path of the source file
     * @param sName name of source file
     */
    public final OutputStream getOutputStream(String sParent, String sName) {

        long statNanos = (profiling? System.nanoTime() : 0L);

        String sBucketName = getBucketName();

        // Unlike getInputStream, the target is not checked for existence first; only null and
        // empty keys are rejected.
        String target = pathResolver.resolve(sParent, sName);
        if (debug) System.out.println("[" + getClass().getSimpleName() + ".getOutputStream] " + target);
        if (target == null) {
            String msg = " null target file name";
            log("getOutputStream", msg);
            throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".getOutputStream" + msg);
        }
        if ("".equals(target)) {
            String msg = " empty target file name";
            log("getOutputStream", msg);
            throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".getOutputStream" + msg);
        }

        PipedStream pipe;
        synchronized(uploadThreads) {
            // Same limit of ten as for downloads: finished uploads are pruned and the caller
            // sleeps a second until a slot frees, holding the list lock meanwhile.
            while (uploadThreads.size() >= 10) {
                Iterator itr = uploadThreads.iterator();
                while (itr.hasNext()) {
                    TransferTask ut = (TransferTask)itr.next();
                    if (ut.isDone()) {
                        itr.remove();
                    }
                }
                if (uploadThreads.size() >= 10) {
                    try {
                        log("getOutputStream", "Waiting for available thread for Outputstream...");
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            pipe = new PipedStream(true);

            PipedStream pipe2 = pipe;
            String target2 = target;
            String sBucketName2 = sBucketName;

            // The upload object carries the target key and a generic binary content type, and its
            // data is the pipe's input side, so what the caller writes into the pipe becomes the
            // object body.
            CloudStorageObject obj = new CloudStorageObject(target2);
            obj.setContentType("application/octet-stream");
            // Only the 256 MiB case, a custom endpoint other than the named host, wraps the pipe
            // input in UploadDataInputStream; 32 MiB endpoints read the pipe directly.
            if(maxChunkSize > 32 * 1024 * 1024) {
                obj.setDataInputStream(new UploadDataInputStream(this, pipe2.getInputStream()));
            } else {
                obj.setDataInputStream(pipe2.getInputStream());
            }

            // The UploadTask runs on a new thread in threadGroup named after the target and is
            // tracked until isDone reports true.
            UploadTask up = new UploadTask(this, sBucketName2, obj, pipe2);

            (new Thread(threadGroup, up, target)).start();
            uploadThreads.add(up);
        }

        if (profiling) {
            long duration = System.nanoTime() - statNanos;
            System.out.println("[" + getClass().getSimpleName() + ".getOutputStream] takes " + (duration/1000000) + "ms to complete.");
        }

        // With stream control, writes go through a 256 KiB buffer and ControlledOutputStream
        // before reaching the pipe; otherwise the pipe itself is returned.
        if (isStreamControlled()) {
            return new BufferedOutputStream(new ControlledOutputStream(pipe, streamControl), 256*1024);
        } else {
            return pipe;
        }
    }

    /**
     * Make a folder on the cloud
     * @param sDirName name of directory to be created
     */
    public synchronized final boolean mkdirs(String sDirName) {
        if (debug) System.out.println("[" + getClass().getSimpleName() + ".mkdirs] " + sDirName);
        long statNanos = (profiling ? System.nanoTime() : 0L);

        // The bucket is resolved, and created if needed, before the name is checked.
        String sBucketName = getBucketName();

        // Null is rejected, while an empty name counts as the root and returns true without a
        // remote call.
        if (sDirName == null) throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".mkdirs: directory name cannot be null");
        if ("".equals(sDirName)) return true;

        String normalizedName = normalizeName(sDirName);
        // A folder is stored as an object with no data whose key ends with "/", e.g. "a/b" becomes
        // "a/b/".
        if (!normalizedName.endsWith("/")) {
            normalizedName += "/";
        }

        StorageObject fileObject = new StorageObject(normalizedName);

        // Up to three attempts: HTTP 429 or a NoHttpResponseException cause leads to a one-second
        // pause and another try; any other error, or the third retriable failure, throws
        // CloudException.
        int retryCount = 3;
        do {
            try {
                StorageObject result = service.putObject(sBucketName, fileObject);
                // Zero marks this attempt as the last one, so the finally block prints timing only
                // once.
                retryCount = 0;

                //update the cache
                String name = result.getName();
                // Cache key drops the trailing slash, e.g. "a/b/" is stored as "a/b", matching how
                // renameTo and delete key folder entries.
                if (result.getName().endsWith("/")) {
                    name = result.getName().substring(0, result.getName().length() - 1);
                }
                // Type value 0 is used for folders in this class, recorded here with zero time and
                // size.
                FileAttribute fileAttribute = new FileAttribute(PathNames.getFileName(name), FileSystemObjectType.fromValue(0), 0L, 0L, 0);
                RestCloudFileAttribute cloudAttribute = new RestCloudFileAttribute(name, fileAttribute);
                attributeCache.put(name, cloudAttribute);

            } catch (ServiceException se) {
                logServiceError("mkdirs", "putObject", se, "Directory name:" + fileObject.getName());
                Throwable cause = se.getCause();
                // retry on too many requests or when the server closed the connection without response
                if (se.getResponseCode() == 429 || (cause != null && cause instanceof NoHttpResponseException)) {
                    log("mkdirs", "Retry on response code: " + se.getResponseCode());

                    if (cause != null && cause instanceof NoHttpResponseException) {
                        log("mkdirs", "NoHttpResponseException is caught: " + cause.getMessage());
                    } else if (cause != null) {
                        log("mkdirs", "Other Exception is caught: " + cause.getMessage());
                    }

                    // Trace: 3 becomes 2 and 1 on the first two retriable failures, each followed
                    // by a sleep and another attempt; the third makes it 0 and falls through to
                    // the throw.
                    retryCount --;
                    if (retryCount > 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) { }
                        continue;
                    }
                } else {
                    retryCount = 0;
                }
                throw new com.ixdaria.afc.cloud.CloudException(this.getClass().getSimpleName() + ".mkdirs: failed to create folder " + sDirName, se);
            } finally {
                // Timing is printed only on the final pass, when retryCount has reached zero.
                if (retryCount == 0) {
                    if (profiling) {
                        long duration = System.nanoTime() - statNanos;
                        System.out.println("[" + getClass().getSimpleName() + ".mkdirs] takes " + (duration / 1000000) + "ms to complete.");
                    }
                }
            }
            // A successful put returns true at once.
            return true;
        } while (retryCount > 0);

        return false;
    }

    /**
     * Checks if a file or a directory exists.
     * @param sParent parent folder of the target
     * @param sName name of the file or directory
     * @return true if a file or a directory exists
     */
    public final boolean exists(String sParent, String sName) {
        // Type 0 accepts either a file or a folder.
        return existsOfType(sParent, sName, 0);
    }

    /**
     * Checks if a file or directory exists. The entities are separate for the method calls to be more
     * readable and avoid confusion.
     * @param type 0 = both file & dir, 1 = file only, 2 = dir only
     */
    private boolean existsOfType(String sParent, String sName, int type) {
        // Only the type-0 call records a start time, since isFile and isDir time their own calls
        // around this method.
        long statNanos = (profiling && (type == 0) ? System.nanoTime() : 0L);

        // Only 0, 1 and 2 are valid; any other type fails with CloudException before any remote
        // call.
        if ((type != 0) && (type != 2) && (type != 1)) {
            String msg = " Unknown file type checking of " + type;
            log("exists", msg);
            throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".exists" + msg);
        }

        String sBucketName = getBucketName();
        String target = pathResolver.resolve(sParent, sName);

        if (debug) {
            switch (type) {
            case 0: System.out.println("[" + getClass().getSimpleName() + ".exists] " + target); break;
            case 1: System.out.println("[" + getClass().getSimpleName() + ".isFile] " + target); break;
            case 2: System.out.println("[" + getClass().getSimpleName() + ".isDir] " + target); break;
            }
        }
        if (target == null) {
            String msg = " null file name.";
            log("exists", msg);
            throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".exists" + msg);
        }
        // An empty key is the bucket root, which exists as a folder: types 0 and 2 give true and
        // type 1 false.
        if ("".equals(target)) {
            return (type == 0 || type == 2);
        }

        boolean fileExist = false;
        boolean dirExist = false;
        // Lookup order: attribute cache, then object details for a file key, then a delimited
        // listing of the parent to find the key as a folder prefix; each hit is written back to
        // the cache.
        try {
            try {
                // Any cached entry means something exists; its type alone decides whether it
                // counts as a folder.
                FileAttribute cacheAttribute = (FileAttribute)attributeCache.get(target);
                if (cacheAttribute != null) {
                    fileExist = true;
                    dirExist = cacheAttribute.getFileSystemObjectType().equals(FileSystemObjectType.DIRECTORY);
                } else {
                    try {
                        StorageObject fileObject = service.getObjectDetails(sBucketName, target);
                        if (fileObject != null) {
                            fileExist = true;

                            // A custom last-modified metadata value, when present, is parsed as a
                            // long and used in place of the store's modification time in
                            // milliseconds.
                            String sMetadata = (String)fileObject.getMetadata("Last-Modified-Ixdaria");
                            long lastModified = sMetadata != null ? Long.parseLong(sMetadata) : fileObject.getLastModifiedDate().getTime();
                            FileAttribute fileAttribute = new FileAttribute(sName, FileSystemObjectType.fromValue(1), lastModified, fileObject.getContentLength(), 0);
                            RestCloudFileAttribute cloudAttribute = new RestCloudFileAttribute(target, fileAttribute);
                            attributeCache.put(target, cloudAttribute);
                        }
                    } catch (ServiceException se) {
                        // Not-found results (404, NoSuchKey, NoSuchBucket) leave fileExist false
                        // so the folder check runs; AccessDenied counts as existing, and any other
                        // error is rethrown and wrapped below.
                        if (404 != se.getResponseCode() && !"NoSuchKey".equals(se.getErrorCode()) && !"NoSuchBucket".equals(se.getErrorCode())) {
                            if("AccessDenied".equals(se.getErrorCode())) {
                                fileExist = true;

                            } else {
                                throw se;
                            }
                        }
                    }

                    // not cached, check if it is a folder
                    if (!fileExist) {
                        // Lists the parent's level with "/" as delimiter and looks for target plus
                        // "/" among the common prefixes, e.g. "a/b/c" lists prefix "a/b/" and
                        // seeks "a/b/c/"; a top-level key such as "c" or "/c" lists prefix "".
                        String parentName = "";
                        int idx = target.lastIndexOf("/");
                        if (idx > 0) {
                            parentName = target.substring(0, idx + 1).toString();
                        }
                        String targetFolder = target;
                        if (!targetFolder.endsWith("/")) {
                            targetFolder += "/";
                        }
                        // Pages of up to 1000 entries are fetched, following getPriorLastKey,
                        // until the folder is found or the listing is complete.
                        StorageObjectsChunk objectsChunk = service.listObjectsChunked(sBucketName, parentName, "/", 1000, null);
                        while (true) {
                            String[] names = objectsChunk.getCommonPrefixes();
                            if (names.length > 0 && Arrays.asList(names).contains(targetFolder)) {
                                dirExist = true;
                                fileExist = true;

                                FileAttribute fileAttribute = new FileAttribute(sName, FileSystemObjectType.fromValue(0), 0, 0, 0);
                                RestCloudFileAttribute cloudAttribute = new RestCloudFileAttribute(target, fileAttribute);
                                //also put this record into cache
                                attributeCache.put(target, cloudAttribute);
                                // It is a folder
                                break;
                            }
                            if (objectsChunk.isListingComplete()) break;
                            objectsChunk = service.listObjectsChunked(sBucketName, parentName, "/", 1000, objectsChunk.getPriorLastKey());
                        }
                    }
                }

            } catch (ServiceException se) {
                // Any service error from the cache-miss path, including the rethrown one above,
                // becomes CloudException after logging.
                logServiceError("exists", "isObjectInBucket", se, "Target:" + target);
                throw new CloudException(getClass().getSimpleName() + ".exists: ", se);
            }

            // Results by type, e.g. a folder found by prefix gives true, false, true for types 0,
            // 1, 2, and an AccessDenied key gives true, true, false.
            switch (type) {
            case 0: return fileExist;
            case 1: return fileExist & !dirExist;
            case 2: return dirExist;
            default: return false;
            }

        } finally {
            if (profiling && (type == 0)) {
                long duration = System.nanoTime() - statNanos;
                System.out.println("[" + getClass().getSimpleName() + ".exists] takes " + (duration/1000000) + "ms to complete.");
            }
        }
    }

    /**
     * Type-1 check through existsOfType: true only for something that exists and is not a folder,
     * timed separately when profiling.
     */
    public final boolean isFile(String sParent, String sName) {
        long statNanos = (profiling ? System.nanoTime() : 0L);

        try {

            return existsOfType(sParent, sName, 1);

        } finally {
            if (profiling) {
                long duration = System.nanoTime() - statNanos;
                System.out.println("[" + getClass().getSimpleName() + ".isFile] takes " + (duration/1000000) + "ms to complete.");
            }
        }
    }

    /**
     * Type-2 check through existsOfType: true for a folder, the empty root included, timed
     * separately when profiling.
     */
    public final boolean isDir(String sParent, String sName) {
        long statNanos = (profiling ? System.nanoTime() : 0L);

        try {

            return existsOfType(sParent, sName, 2);

        } finally {
            if (profiling) {
                long duration = System.nanoTime() - statNanos;
                System.out.println("[" + getClass().getSimpleName() + ".isDir] takes " + (duration/1000000) + "ms to complete.");
            }
        }
    }

    /**********************************************************
    * Renames a file or an empty directory.
    * @param sSrcParent parent path to the source file or dir
    * @param sSrcName source file or dir name
    * @param sTargetParent parent path to the target file or dir
    * @param sTargetName target file or dir name
    **********************************************************/
    public final boolean renameTo(String sSrcParent, String sSrcName, String sTargetParent, String sTargetName) {
        if (debug) System.out.println("[" + getClass().getSimpleName() + ".renameTo] from " + joinPath(sSrcParent, sSrcName) + " to " + joinPath(sTargetParent, sTargetName));
        long statNanos = (profiling ? System.nanoTime() : 0L);

        // The bucket is resolved, and created if needed, before any checks run.
        String sBucketName = getBucketName();

        /* if source file name not found, throw an exception*/
        if(!exists(sSrcParent, sSrcName)) {
            throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".renameTo: source file or directory not exists [" + sSrcParent + "/" + sSrcName + "]");
        }
        // A missing target name reuses the source name, e.g. moving "a/x" to parent "b" yields
        // "b/x".
        if ((sTargetName == null) || ("".equals(sTargetName))) sTargetName = sSrcName;

        // The destination is never overwritten; an existing file or folder there fails the call.
        if (exists(sTargetParent, sTargetName)) {
            throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".renameTo: destination file or directory already exists [" + sTargetParent + "/" + sTargetName + "]");
        }

        boolean isDir = false;
        // Folders are real objects with a trailing slash, so both names get "/" appended before
        // keys are built.
        if (isDir(sSrcParent, sSrcName)) {
            isDir = true;

            // Rename the name as in Cloud directory is a object with name ended with "/"
            sSrcName += "/";
            sTargetName += "/";
        }

        // A leading "/" from joinPath is trimmed so the path matches the bucket key form, e.g.
        // "/a/b/" becomes "a/b/".
        String srcPath = joinPath(sSrcParent, sSrcName);
        if(srcPath.substring(0, 1).equals("/")) {
            srcPath = srcPath.substring(1,srcPath.length());
        }

        /* we check if there's any other object under this dir*/
        if(isDir) {
            try {
                StorageObjectsChunk objectsChunk = this.service.listObjectsChunked(sBucketName, srcPath, "/",1000, null);
                StorageObject[] objects = objectsChunk.getObjects();
                String[] names = objectsChunk.getCommonPrefixes();

                // Listing the folder's own prefix returns its marker object; more than one object
                // or any sub-prefix means it has content, and only empty folders are renamed.
                if (objects.length > 1 || names.length > 0) {
                    throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".renameTo: source path is a non-empty directory [" + srcPath + "]");
                }
            } catch (ServiceException se) {
                logServiceError("renameTo", "listObjectsChunked", se, "Source path: " + srcPath);
                se.printStackTrace();
                throw new CloudException(getClass().getSimpleName() + ".renameTo", se);
            }
        }

        StorageObject to = null;

        try {
            // A separator is added only to a non-empty target parent; an empty parent puts the
            // object at the top level.
            if ((sTargetParent.length() != 0) && (!sTargetParent.endsWith("/"))) {
                sTargetParent += "/";
            }

            // The same bucket is used as source and destination, and the false flag keeps the
            // existing metadata rather than replacing it.
            to = new StorageObject(sTargetParent + sTargetName);

            //this should only rename the item
            this.service.moveObject(sBucketName, srcPath, sBucketName, to, false);

            // Folder cache keys carry no trailing slash, so old and new names are trimmed before
            // the remove and the put.
            if(isDir) {
                // remove the old entry from the cache
                String oldName = srcPath.endsWith("/") ? srcPath.substring(0, srcPath.length() - 1) : srcPath;
                attributeCache.remove(oldName);

                //handle the cache: update it with the new name
                String newName = to.getName().endsWith("/") ? to.getName().substring(0, to.getName().length() - 1) : to.getName();
                FileAttribute fileAttribute = new FileAttribute(PathNames.getFileName(newName), FileSystemObjectType.fromValue(0), 0, 0, 0);
                RestCloudFileAttribute cloudAttribute = new RestCloudFileAttribute(newName, fileAttribute);
                attributeCache.put(newName, cloudAttribute);

            } else {
                // remove the old file from cache
                String sTargetPath = joinPath(sTargetParent, sTargetName);
                // File entries keep their cached attributes under the new path, with only the file
                // name changed.
                FileAttribute oldattribute = (FileAttribute)attributeCache.remove(srcPath);
                // generate a new one
                FileAttribute newattribute = new FileAttribute(PathNames.getFileName(sTargetPath), oldattribute);
                RestCloudFileAttribute cloudAttribute = new RestCloudFileAttribute(sTargetPath, newattribute);
                attributeCache.put(sTargetPath, cloudAttribute);
            }

        } catch (ServiceException se) {
            // Move failures are logged with both keys and wrapped in CloudException.
            logServiceError("renameTo", "moveObject", se, "From:" + srcPath + ", To:" + to.getName());
            throw new CloudException(getClass().getSimpleName() + ".renameTo: ", se);
        } finally {
            if (profiling) {
                long duration = System.nanoTime() - statNanos;
                System.out.println("[" + getClass().getSimpleName() + ".renameTo] takes " + (duration/1000000) + "ms to complete.");
            }
        }

        return true;
    }

    /**
     * Deletes a file or an empty directory
     * @param sParent parent folder of the target
     * @param sName
     * @return true if deletion is successful, false if the target is a non-empty directory or does not exist
     */
    public final boolean delete(String sParent, String sName) {
        long statNanos = (profiling ? System.nanoTime() : 0L);

        String sBucketName = getBucketName();

        // The bucket is resolved before the key, so even a rejected delete can create the bucket.
        String target = pathResolver.resolve(sParent, sName);
        if (debug) System.out.println("[" + getClass().getSimpleName() + ".delete] " + target);
        if (target == null) {
            String msg = " null file name";
            log("delete", msg);
            throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".delete" + msg);
        }
        // The root ("" or "/") cannot be deleted and is rejected with CloudException.
        if (!"".equals(target) && !"/".equals(target)) {
            try {
                // The delete-start event fires before any check; delete-failed fires only on a
                // service error, not on the false returns below.
                eventHandler.onDeleteStart(target);
                // A file key is deleted directly and dropped from the cache.
                if(isFile(sParent, sName)) {
                    log("delete", "Delete object: " + target);
                    this.service.deleteObject(sBucketName, target);
                    attributeCache.remove(target);
                    return true;
                }
                // Otherwise it is treated as a folder: listing "target/" with a delimiter returns
                // the folder's marker object plus any children. Exactly one object and no prefixes
                // means an empty folder; more means non-empty and none means absent, and both of
                // those return false without deleting.
                StorageObjectsChunk objectsChunk = this.service.listObjectsChunked(sBucketName, target + "/", "/",1000, null);
                StorageObject[] objects= objectsChunk.getObjects();
                String[] names = objectsChunk.getCommonPrefixes();

                if(objects.length > 1 || names.length > 0) {
                    log("delete", "target path is a non-empty directory [" + target + "]");
                    return false;
                } else if(objects.length == 0 && names.length == 0) {
                    log("delete", "target path does not exists [" + target + "]");
                    return false;
                }
                log("delete", "Delete object: " + target);
                // a directory is an object whose name ends with "/"
                this.service.deleteObject(sBucketName, target + "/");
                attributeCache.remove(target);
            } catch (ServiceException se) {
                eventHandler.onDeleteFailed(target);
                logServiceError("delete", "deleteObject", se, "Target:" + target);
                throw new CloudException(getClass().getSimpleName() + ".delete: " + se.getErrorMessage(), se);
            } finally {
                if (profiling) {
                    long duration = System.nanoTime() - statNanos;
                    System.out.println("[" + getClass().getSimpleName() + ".delete] takes " + (duration/1000000) + "ms to complete.");
                }
            }
        } else {
            String msg = " empty source file name, " + sName;
            log("delete", msg);
            throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".delete" + msg);
        }
        return true;
    }

    /**
     * @param sParent parent dir of the target object
     * @param sName name of the object
     * @return lastModifiedTime of the object, 0 if it is not found
     */
    public final long lastModified(String sParent, String sName) throws CloudException{
        // Reads through getAttribute and returns 0 when that yields null.
        if (debug) System.out.println("[" + getClass().getSimpleName() + ".lastModified] " + joinPath(sParent, sName));
        long statNanos = (profiling ? System.nanoTime() : 0L);
        try {
            FileAttribute fileAttribute = getAttribute(sParent, sName);
            return fileAttribute == null ? 0 : fileAttribute.getLastModified();

        } finally {
            if (profiling) {
                long duration = System.nanoTime() - statNanos;
                System.out.println("[" + getClass().getSimpleName() + ".lastModified] takes " + (duration/1000000) + "ms to complete.");
            }
        }
    }

    /**
     * @param sParent parent dir of the target object
     * @param sName name of the object
     * @param setTimeStamp the value of lastModifiedTime to set to
     */
    public final void setLastModified(String sParent, String sName, long setTimeStamp) {
        if (debug) System.out.println("[" + getClass().getSimpleName() + ".setLastModified] " + joinPath(sParent, sName));
        long statNanos = (profiling ? System.nanoTime() : 0L);

        String sBucketName = getBucketName();

        String target = pathResolver.resolve(sParent, sName);
        // Only a null key is rejected here; an empty key goes on to the details request.
        if (target == null) throw new com.ixdaria.afc.cloud.CloudException(this.getClass().getSimpleName() + ".setLastsModified: null file name");

        StorageObject fileObject;
        try {
            // Fetches the object's details, sets the new time through CloudStorageObject and sends
            // back only the metadata, so the object's content is not uploaded again.
            fileObject = this.service.getObjectDetails(sBucketName, target);
            if (fileObject != null) {

                CloudStorageObject cloudObject = CloudStorageObject.fromStorageObject((fileObject));
                cloudObject.setLastModified(setTimeStamp);

                service.updateObjectMetadata(sBucketName, cloudObject);
            }

            log("setLastModified", "object name [" + fileObject.getName() + "] updateObjectMetadata() success.");

        } catch (ServiceException se) {
            logServiceError("setLastModified", "getObjectDetails", se, "Target:" + target);
            throw new CloudException(getClass().getSimpleName() + ".setLastModified: ", se);
        } finally {
            if (profiling) {
                long duration = System.nanoTime() - statNanos;
                System.out.println("[" + getClass().getSimpleName() + ".setLastModified] takes " + (duration/1000000) + "ms to complete.");
            }
        }
    }

    /**
     * With reformat on and a FILE type, the name is parsed by parseZipName and that result is
     * returned without a remote call; a parse failure only fires an error event and falls through.
     * Otherwise object details give a file attribute, and a 404 leads to a listing of "target/" to
     * detect a folder. Any result found is cached under the target key; null means nothing exists
     * there.
     */
    @Override
    protected final FileAttribute getFileAttribute(String parentPath, String name, FileSystemObjectType type, boolean reformat, boolean isUpdatePartCount) {
        // when parseZipName = true
        if (reformat && (type == FileSystemObjectType.FILE)) {
            try {
                return parseZipName(name);
            } catch(CloudException fe) {
                String msg = "[" + getClass().getSimpleName() + ".getFileAttribute] Failed to parseZipName, " + name + ", in " + parentPath + ". Treating it file as not gzipped ...";
                eventHandler.fireErrorEvent(msg);
            }
        }
        long statNanos = (profiling ? System.nanoTime() : 0L);

        String sBucketName = getBucketName();
        String target = pathResolver.resolve(parentPath, name);
        if (debug) System.out.println("[" + getClass().getSimpleName() + ".getFileAttribute] " + target);
        if (target == null) {
            String msg = " null file name";
            log("getFileAttribute", msg);
            throw new com.ixdaria.afc.cloud.CloudException(getClass().getSimpleName() + ".getFileAttribute" + msg);
        }

        FileAttribute fileAttribute = null;
        try {
            StorageObject fileObject = service.getObjectDetails(sBucketName, target);
            if (fileObject != null) {
                fileObject.getName();
                CloudStorageObject cloudObject = CloudStorageObject.fromStorageObject(fileObject);
                fileAttribute = new FileAttribute(name, FileSystemObjectType.fromValue(1), cloudObject.getLastModified(), cloudObject.getContentLength(), 0);
                fileAttribute = new RestCloudFileAttribute(target, fileAttribute);
            }
        } catch (ServiceException se) {
            // Only 404 triggers the folder probe; any other error becomes CloudException.
            if (se.getResponseCode() == 404) {
                try {
                    /* not a file object, see if it is a dir;
                     * a directory marker object is expected at the first
                     * position of the first listing chunk
                     */

                    boolean dirIndicator = true;
                    // Prefix for the folder's contents, e.g. target "a/b" lists "a/b/".
                    String parentName = target + "/";

                    StorageObjectsChunk objectsChunk = service.listObjectsChunked(sBucketName, parentName, "/",1000, null);

                    while (true) {
                        StorageObject[] objects= objectsChunk.getObjects();
                        String[] names = objectsChunk.getCommonPrefixes();

                        // If the first chunk's first object is the marker itself, its stored time
                        // and size are used and paging goes on. Any later chunk with entries, or a
                        // first chunk without the marker but with entries, yields a folder
                        // attribute with zero time and size and stops.
                        if(dirIndicator && objects.length > 0 && objects[0].getName().equals(parentName)) {
                            CloudStorageObject cloudObject = CloudStorageObject.fromStorageObject(objects[0]);
                            fileAttribute = new FileAttribute(name, FileSystemObjectType.fromValue(0), cloudObject.getLastModified(), cloudObject.getContentLength(), 0);
                            fileAttribute = new RestCloudFileAttribute(target, fileAttribute);
                        } else if(objects.length > 0 || names.length > 0) {
                            fileAttribute = new FileAttribute(name, FileSystemObjectType.fromValue(0), 0, 0, 0);
                            fileAttribute = new RestCloudFileAttribute(target, fileAttribute);
                            break;
                        }
                        // Cleared after the first chunk, so the marker test runs only once.
                        dirIndicator = false;
                        if (objectsChunk.isListingComplete()) break;
                        objectsChunk = service.listObjectsChunked(sBucketName, parentName, "/",1000, objectsChunk.getPriorLastKey());
                    }
                } catch (ServiceException se2) {
                    throw new CloudException(this.getClass().getSimpleName() + ".getFileAttribute", se2);
                }
            } else {
                throw new CloudException(this.getClass().getSimpleName() + ".getFileAttribute", se);
            }
        } finally {
            if (profiling) {
                long duration = System.nanoTime() - statNanos;
                System.out.println("[" + getClass().getSimpleName() + ".getFileAttribute] takes " + (duration / 1000000) + "ms to complete.");
            }
        }
        // Only found attributes are cached; a miss leaves the cache untouched.
        if (fileAttribute != null) {
            attributeCache.put(target, fileAttribute);
        }
        return fileAttribute;
    }

    /**
     * List the subfolders and the files under the specified directory.
     * @param sParent parent path of the target
     * @param bGetDirOnly
     * @param bGetFileOnly
     */
    @Override
    public final com.ixdaria.ani.fsutil.FolderIterator<FileAttribute> list(String sParent, boolean bGetDirOnly, boolean bGetFileOnly) {

        if (debug) System.out.println("[" + getClass().getSimpleName() + ".list] " + sParent);
        long statNanos = (profiling ? System.nanoTime() : 0L);

        String sBucketName = getBucketName();

        log("list", "Listing of path: \"" + sParent + "\"");

        String normalizedPath = normalizeName(sParent);

        // The iterator gets the bucket-prefixed path, e.g. bucket "docs" and parent "a/b" give
        // "docs/a/b", plus the folder-only and file-only filters, and is bound to this manager;
        // the timing printed below covers only its creation.
        RestCloudFolderIterator info = RestCloudFolderIterator.create(sBucketName + "/" + normalizedPath, false, false, bGetDirOnly, bGetFileOnly);
        info.setCloudManager(this);
        if (profiling) {
            long duration = System.nanoTime() - statNanos;
            System.out.println("[" + getClass().getSimpleName() + ".list] takes " + (duration/1000000) + "ms to complete.");
        }
        return info;
    }

}
