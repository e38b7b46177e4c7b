/*
 * Implements the cloud-manager operations on an S3 bucket through the JetS3t REST client. The
 * constructor builds HTTP and proxy properties and logs in; the bucket named by the top directory
 * is looked up or created on the first operation that needs its name. Reads and writes run on
 * background DownloadTask and UploadTask threads joined to the caller by a FileAttributeCache
 * pipe, with at most ten tracked tasks of each kind, and clearService waits for both lists to
 * drain before shutting the client down. Existence, type and timestamp queries go through an
 * attribute cache keyed by resolved object key, which S3 lookups fill and mkdirs, renameTo and
 * delete keep in step. Folders are zero-length objects whose key ends in a slash, or common
 * prefixes in slash-delimited listings.
 */
package com.ixdaria.afc.cloud.s3;

import com.ixdaria.afc.cloud.AuthenticationException;
import com.ixdaria.afc.cloud.CloudAuthenticationException;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudPathResolver;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.InvalidCredentialException;
import com.ixdaria.afc.cloud.S3AccessInfo;
import com.ixdaria.afc.cloud.S3Location;
import com.ixdaria.afc.io.BufferedStreamAdapter;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.io.EncryptedOutputStream;
import com.ixdaria.afc.io.FileAttributeCache;
import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.AttributeCache;
import com.alrero.backup.ByteBufferImpl;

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
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.NoHttpResponseException;
import org.apache.http.params.HttpParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.AWSCredentials;

/**
 * An instance is logged in once its constructor returns; after close the cache is null and the
 * client has been shut down and cleared.
 */
public class S3Manager extends CloudManager {
	/**
	 * Null until login builds a client and again after clearService; every S3 request goes through
	 * it.
	 */
	private S3Service           service           = null;
	private final String        topDir;
	/**
	 * Once set, a later login first drains and shuts down the current client through clearService.
	 */
	private boolean             loggedIn          = false;
	/**
	 * Cached by assureBucketExists so the lookup or creation happens once; a non-null value skips
	 * all further checks.
	 */
	private S3Bucket            bucket            = null;
	private String              location;
	/**
	 * Both task lists also serve as their own locks: they are pruned and appended to only while
	 * synchronized on themselves, which caps concurrent transfers and lets clearService wait for
	 * them.
	 */
	private List<UploadTask>    uploadTasks       = new LinkedList<UploadTask>();
	private List<DownloadTask>  downloadTasks     = new LinkedList<DownloadTask>();
	/**
	 * Attribute cache keyed by resolved object key, with folder keys stored without a trailing
	 * slash; close sets it to null, which also marks the manager as closed.
	 */
	private AttributeCache      buffer;
	private S3AccessInfo        accessInfo;
	private Jets3tProperties    jets3tProperties;
	private CloudPathResolver   pathResolver;
	
	/**
	 * Copies the top directory and location from the access info, sets up the cache and resolver,
	 * prepares the HTTP properties and logs in; the bucket itself is not touched until first use.
	 */
	public S3Manager(S3AccessInfo accessInfo, File tempDir, FileCacheFactory bufferFactory, CloudSettings settings, final CloseableSink syncSink)	
	{
		super(tempDir, bufferFactory, settings, syncSink);
		this.accessInfo = accessInfo;
		this.topDir = accessInfo.getTopDir();
		this.location = accessInfo.getLocation();
		this.buffer = new ByteBufferImpl(16384);
		
		// Resolver for this manager that reports no compression and no compressed name, so
		// resolved keys are used exactly as given.
		this.pathResolver = new CloudPathResolver(S3Manager.this,S3Manager.class.getSimpleName())
		{
			@Override
			public final boolean isCompressed()
			{
				return false;
			}
			
			@Override
			public final String getCompressedName()
			{
				return null;
			}
		};


		try {
            // Starts from an empty property set under the S3 identifier, then either applies the
            // configured proxy or removes every proxy key, so no proxy setting stays in force when
            // none is configured.
            jets3tProperties = Jets3tProperties.getInstance(new ByteArrayInputStream(new byte[0]), "jets3t.properties.s3");

            if (accessInfo.getProxyInfo() != null) {
                Properties props = new Properties();
                props.put("httpclient.proxy-autodetect", "false");
                props.put("httpclient.proxy-host", accessInfo.getProxyInfo().getHost());
                props.put("httpclient.proxy-port", accessInfo.getProxyInfo().getPort());
                // The user, password and domain keys are added only when those values are present.
                if (accessInfo.getProxyInfo().getUser() != null) {
                    props.put("httpclient.proxy-user", accessInfo.getProxyInfo().getUser());
                    props.put("httpclient.proxy-password", accessInfo.getProxyInfo().getPassword());
                }
                if (accessInfo.getProxyInfo().getDomain() != null) {
                    props.put("httpclient.proxy-domain", accessInfo.getProxyInfo().getDomain());
                }

                jets3tProperties.loadAndReplaceProperties(props, "jets3t.properties.s3");
            }
            else {
                jets3tProperties.clearProperty("httpclient.proxy-host");
                jets3tProperties.clearProperty("httpclient.proxy-port");
                jets3tProperties.clearProperty("httpclient.proxy-user");
                jets3tProperties.clearProperty("httpclient.proxy-password");
                jets3tProperties.clearProperty("httpclient.proxy-domain");
                jets3tProperties.clearProperty("httpclient.proxy-autodetect");
            }
		} catch (IOException ioe) {
			// A null property set makes login use the client constructor that takes credentials
			// alone.
			jets3tProperties = null;
		}

		String id = accessInfo.getAccessKeyId();
		String password = accessInfo.getSecretKey();

		// Login runs here, so a wrong key pair surfaces from the constructor as
		// InvalidCredentialException, thrown unchecked.
		String msg = login(new AWSCredentials(id, password));
		if (infoEnabled) {
			System.out.println(msg);
		}
	}
	
    @Override
    public final IAccessInfo getAccessInfo() {return accessInfo;}

	/**
	 * Builds a new REST client from the credentials and checks them by fetching the account owner.
	 * Signature-mismatch and unknown-key error codes become InvalidCredentialException, other
	 * service errors AuthenticationException, and any other failure CloudAuthenticationException,
	 * all thrown unchecked through sneakyThrow.
	 */
	private String login(final AWSCredentials credentials)
	{
		if (infoEnabled){System.out.println("[S3Manager.login]");}
		String pre = "[S3Manager.login]";
		String msg = pre + " Failed to access S3";
		
		try
		{
			// On a second login the old client is drained of transfers and shut down before it is
			// replaced.
			if (loggedIn) {
				if (service != null) {clearService();}
				service = null;
			}

			if (jets3tProperties == null)
			{
				service = new RestS3Service(credentials);
			}
			else
			{
				service = new RestS3Service(credentials, null, null, jets3tProperties);
			}


			if (debugEnabled) {
				// Show Jets3tProperties
				Jets3tProperties props = service.getJetS3tProperties();
				System.out.println("Listing Jets3tProperties:");
				for (Map.Entry<Object, Object> entry : props.getProperties().entrySet()) {
					// never print the proxy password
					Object value = "httpclient.proxy-password".equals(entry.getKey()) ? "****" : entry.getValue();
					System.out.println(entry.getKey() + ":" + value);
				}
				
				HttpParams params = service.getHttpClient().getParams();
				params.getParameter("http.route.default-proxy");
				
				System.out.println("Listing of HttpParams:");
				// Parameter names can only be listed on this concrete type; with any other type
				// just the heading is printed.
				if (params instanceof SyncBasicHttpParams) {
					Set<String> names = ((SyncBasicHttpParams) params).getNames();
					for (String name : names) {
						System.out.println(name + ":" + params.getParameter(name).toString());
					}
				}
			}

			loggedIn = true;
			msg = "Login successfully, Account ID: \n" + service.getAccountOwner().getId();
		}

		catch (org.jets3t.service.ServiceException esc)
		{
			String code = esc.getErrorCode();
			
			if("SignatureDoesNotMatch".equals(code) || "InvalidAccessKeyId".equals(code))
			{
				throw sneakyThrow(new InvalidCredentialException(accessInfo,esc));
				
			}		
			else
			{
				throw sneakyThrow(new AuthenticationException(msg,esc));
			}

		}

		catch (Exception e)
		{
			throw sneakyThrow(new CloudAuthenticationException(msg,e));
		}

		return msg;
	}
	
    /**
     * Prints a timestamped line tagged with the caller's name, only when debug logging is on.
     */
    protected static void debugLog(String pre, String msg)
	{
		if(debugEnabled){
			StringBuilder sb = new StringBuilder(DateTimeUtil.getTimestamp()).append(" [").append(pre).append("] ").append(msg);
			System.out.println(sb.toString());
		}
	}
	
    protected final void logServiceException(String pre, String funcName, ServiceException se)
	{
		logServiceExceptionDetail(pre, funcName, se, null);
	}
	
    /**
     * Builds one debug line from the HTTP response code plus either the S3 error code and message
     * or, when both are null, the class and message of the underlying cause, followed by the
     * optional extra text in parentheses.
     */
    protected static void logServiceExceptionDetail(String pre, String funcName, ServiceException se, String message)
	{
		if (debugEnabled)
		{
			StringBuilder sb = new StringBuilder(DateTimeUtil.getTimestamp()).append(" [").append(pre).append("] service:").append(funcName).append("(), Response Code = ").append(se.getResponseCode());
			if (se.getErrorCode() != null || se.getErrorMessage() != null)
			{
				sb.append(", Error Code = ").append(se.getErrorCode()).append(", Error Message = ").append(se.getErrorMessage());
			} else {
				Throwable cause = se.getCause();
				if (cause != null) {
					sb.append(", getCause: ").append(cause.getClass().getName());
					if (cause.getMessage() != null) {
						sb.append(", error message from cause: ").append(cause.getMessage());
					}
				} else {
					sb.append(", without any cause provided.");
				}
			}
			if (message != null) {sb.append(" (").append(message).append(")");}
			System.out.println(sb.toString());
		}
	}
	
	/**
	 * Blocks until every tracked upload task, and then every download task, reports finished, then
	 * shuts the client down. The finally block resets the login flag and the client even when
	 * shutdown fails, so the next login starts fresh.
	 */
	private void clearService()
	{
		if (infoEnabled){System.out.println("[S3Manager.clearService]");}
		final String fn ="S3Manager.clearService";
		
		// Wait for all upload tasks to complete.
		synchronized(uploadTasks)
		{
			while(uploadTasks.size() > 0)
			{
				for (final Iterator<UploadTask> it = uploadTasks.iterator(); it.hasNext();)
				{
					UploadTask tsk = it.next();
					if(tsk.isFinished()) {it.remove();}
				}

				if(uploadTasks.size() > 0)
				{
					try
					{
						debugLog(fn, "Waiting for upload thread to complete...");
						// Polls once a second; interrupts are swallowed, so the wait ends only
						// when the tasks finish.
						Thread.sleep(1000);
					}
					catch(InterruptedException ie){}
				}
			}
		}
		
		
		synchronized (downloadTasks)
		{
			while(downloadTasks.size() > 0)
			{
				for(final Iterator<DownloadTask> it = downloadTasks.iterator(); it.hasNext();)
				{
					DownloadTask tsk = it.next();
					if(tsk.isFinished()) {it.remove();}
				}
	
				if(downloadTasks.size() > 0)
				{
					try
					{
						debugLog(fn, "Waiting for download thread to complete...");
						Thread.sleep(1000);
					}
					catch(InterruptedException ie){}
				}
			}
		}
		
		try
		{
			// Shutdown errors are logged and printed but not thrown, so close still goes on to
			// clear the cache.
			if (service != null)
			{
				debugLog(fn,"Calling S3Service.shutdown()... ");
				service.shutdown();
			}
		}

		catch(ServiceException e)
		{
			logServiceExceptionDetail(fn, "shutdown", e, null);
			e.printStackTrace();
		}

		finally
		{
			loggedIn = false;
			service = null;
		}
	}
	
	/**
	 * Returns at once when the bucket is cached. Otherwise it looks the bucket up by the top
	 * directory name, creates it when the lookup returns null and fills in an unknown location.
	 * Lookup and creation failures are thrown as CloudException; a failed location lookup is only
	 * logged and the bucket is still used.
	 */
	private boolean assureBucketExists()
	{
		String fn = "S3Manager.assureBucketExists";
		if (bucket != null) {return true;}
		if (infoEnabled) {System.out.println("[S3Manager.assureBucketExists]");}
		
		String bucketName = topDir;

		try
		{
			this.bucket = service.getBucket(bucketName);
		}
	    catch (ServiceException e)
        {
            logServiceExceptionDetail(fn, "getBucket", e, "Bucket name:"+bucketName);
            // When S3 gave no error message, the cause's class and message are copied into the
            // exception so the thrown text says what failed; a cause without a message uses its
            // own cause's message instead.
            if (e.getErrorMessage() == null) {
            	Throwable cause = e.getCause();
            	if (cause == null) {
    				throw sneakyThrow(new CloudException(fn + ": Unknown exception from ServiceException without cause", e));
            	} else { // not null
            		if (cause.getMessage() == null) {
            			throw sneakyThrow(new CloudException(fn + ": " + (cause.getCause() != null? cause.getCause().getMessage(): "Unknown exception from ServiceException with cause of null message"), cause));
            		} else { // cause.getMessage() is not null
            			e.setErrorMessage(cause.getClass().getName() + ":" + cause.getMessage());
            		}
            	}
            }
            throw sneakyThrow(new CloudException(fn+": " + e.getErrorMessage(), e));
        }

        if (this.bucket == null)
        {
	    	try
	    	{
                // A configured location is passed on creation; without one the bucket is created
                // with the US Standard constant.
                if (location != null) {this.bucket = service.createBucket(bucketName, location);}
                else {
					// No location configured: create bucket in US Standard
					S3Bucket _bucket = new S3Bucket(bucketName, S3Bucket.LOCATION_US_STANDARD);
					this.bucket = service.createBucket(_bucket);
                }		
	    	}
	    	catch(ServiceException e)
	    	{
	    		logServiceExceptionDetail(fn, "createBucket", e, "Bucket name:"+bucketName);
	    		throw sneakyThrow(new CloudException(fn+": " + e.getErrorMessage(), e));
	    	}
        }
        else {debugLog(fn, "Bucket exists already.");}
        
        if (this.bucket != null) {
			if (!this.bucket.isLocationKnown()) {
				// Look up the bucket location and set it
				try {
					String _location = service.getBucketLocation(this.bucket.getName());
					if (_location != null) {
						this.bucket.setLocation(_location);
					} else {
						// null location is treated as US Standard
						this.bucket.setLocation(S3Bucket.LOCATION_US_STANDARD);
					}

					debugLog(fn, "Default bucket name: " + this.bucket.getName() + ", location: " + getBucketRegion());
				} catch (org.jets3t.service.ServiceException se) {
					logServiceExceptionDetail(fn, "getBucketLocation", se, "Bucket name:"+bucketName);
				} 
			} else {
				debugLog(fn, "Default bucket name: " + this.bucket.getName() + ", location: " + getBucketRegion());
			}
		}

        return this.bucket != null;
	}
	
    /**
     * The public operations call this first, so the first call triggers the bucket lookup or
     * creation; null comes back only if no bucket could be set.
     */
    private String getBucketName()
	{
		return assureBucketExists() ? this.bucket.getName() : null;
	}

    /**
     * Null until the bucket is cached; used only in debug output.
     */
    private S3Location getBucketRegion()
	{
    	S3Location location = null;
    	if (bucket != null) {
    		location = parseRegion(bucket.getLocation());
    	}

		return location;
	}

    /**
	 * Parse the bucket location returned by S3; falls back to US Standard if it cannot be parsed.
	 */
	private static S3Location parseRegion(String response)
	{
		S3Location location;
		try
		{
			location = S3Location.parse(response);
		}
		catch(final Exception e){
			location = S3Location.LOCATION_US_STANDARD;
		}
		return location;
	}

    protected final AttributeCache getBuffer(){return buffer;}

	/**
	 * Synchronized and idempotent, since a null cache means it has already run. The superclass
	 * closes first, then clearService waits for running transfers and shuts the client down, and
	 * only then is the cache cleared and dropped.
	 */
	@Override
	public final synchronized void close()
	{
		if (buffer == null) {return;}
		super.close();
		clearService();
		buffer.clear();
		buffer = null;
	}
	
	/**
	 * Streams an object by starting a DownloadTask that writes into a pipe whose read end is
	 * returned, decrypted on the fly when encryption is on. The isFile check up front queries the
	 * cache or S3, so a missing object or a folder fails before any thread starts.
	 */
	public final InputStream getInputStream(String sParent, String sName) throws CloudException
	{
		long ts = 0;
		if(performEnabled){ts = System.nanoTime();}

		if(!isFile(sParent, sName))
		{
			String msg = " Target is not a file, sParent=" + sParent + ", sName=" + sName;
			debugLog("S3Manager.getInputStream", msg);
			throw new CloudException("S3Manager.getInputStream" + msg);
		}

		String bucketName = getBucketName();

		String targetFileName = pathResolver.resolve(sParent, sName);

		if (infoEnabled) {System.out.println("[S3Manager.getInputStream] " + targetFileName);}
        
		if(targetFileName == null)
		{
			String msg = " null target file name";
			debugLog("S3Manager.getInputStream", msg);
			throw new CloudException("S3Manager.getInputStream" + msg);
		}

		if("".equals(targetFileName))
		{
			String msg = " empty target file name";
			debugLog("S3Manager.getInputStream", msg);
			throw new CloudException("S3Manager.getInputStream" + msg);
		}

		
		FileAttributeCache pipe;
		synchronized(downloadTasks)
		{
			// While ten downloads are tracked, finished ones are pruned and the caller sleeps a
			// second; the lock is held throughout, so other readers queue behind it. Example: with
			// ten tracked and one finished, the next pass removes it, the count drops to nine and
			// this caller proceeds.
			while(downloadTasks.size() >= 10)
			{

				for (final Iterator<DownloadTask> it = downloadTasks.iterator(); it.hasNext();)
				{
					DownloadTask tsk = it.next();
					if(tsk.isFinished()) {it.remove();}
				}

				if(downloadTasks.size() >= 10)
				{
					try
					{
						debugLog("S3Manager.getInputStream", "Waiting for available thread for " + "Inputstream" + "...");
						Thread.sleep(1000);
					}
					catch(InterruptedException ie){}
				}
			}
			
			pipe = new FileAttributeCache(true);

			// The thread is named after the object key, and the task is recorded only after its
			// thread has started.
			DownloadTask task = new DownloadTask(S3Manager.this, bucketName, targetFileName, pipe);
			new Thread(task, targetFileName).start();
			downloadTasks.add(task);
		}
		
		// The timing covers only the setup; the transfer itself goes on in the task thread.
		if (performEnabled) {
			long te = System.nanoTime();
			long x = (te - ts) / 1000000;
			System.out.println("[S3Manager.getInputStream] takes " + x + "ms to complete.");
		}
		
		if(isEncrypted())
		{
			// The pipe's read end is decrypted with the manager's key behind a 256 KiB buffer.
			return new BufferedInputStream(new BufferedStreamAdapter(pipe.getInputStream(), getEncryptKey()), 262144);

		}
		else
		{
			return pipe.getInputStream();
		}
		
	}
	
	/**
	 * Mirrors getInputStream for writes: the caller writes into the returned pipe while an
	 * UploadTask thread reads the pipe's other end as the body of a multipart upload. No existence
	 * check is made on the target key first.
	 */
	public final OutputStream getOutputStream(String sParent, String sName)
	{
		final String fn ="S3Manager.getOutputStream";
		long ts = 0;
		if(performEnabled){ts = System.nanoTime();}

		String bucketName = getBucketName();

		String targetFileName = pathResolver.resolve(sParent, sName);

		if (infoEnabled) {System.out.println("[S3Manager.getOutputStream] " + targetFileName);}

		if(targetFileName == null)
		{
			String msg = " null target file name";
			debugLog(fn, msg);
			throw sneakyThrow(new CloudException(fn + msg));
		}

		if("".equals(targetFileName))
		{
			String msg = " empty target file name";
			debugLog(fn, msg);
			throw sneakyThrow(new CloudException(fn + msg));
		}

		
		FileAttributeCache pipe;

		
		synchronized(uploadTasks)
		{
			// The same ten-task cap as for downloads, enforced under the upload list lock.
			while(uploadTasks.size() >= 10)
			{
				for(final Iterator<UploadTask> it = uploadTasks.iterator(); it.hasNext();)
				{
					UploadTask tsk = it.next();
					if(tsk.isFinished()) {it.remove();}
				}

				if(uploadTasks.size() >= 10)
				{
					try
					{
						debugLog(fn, "Waiting for available thread for " + "Outputstream" + "...");
						Thread.sleep(1000);
					}
					catch(InterruptedException ie){}
				}
			}

			pipe = new FileAttributeCache(true);

			MultipartPart multi = new MultipartPart(targetFileName);
			// Every upload is typed as generic binary, whatever its content.
			multi.setContentType("application/octet-stream");
			multi.setDataInputStream(pipe.getInputStream());
			UploadTask task = new UploadTask(S3Manager.this, bucketName, multi, pipe);
			new Thread(task, targetFileName).start();
			uploadTasks.add(task);
		}
		
		if (performEnabled) {
			long te = System.nanoTime();
			long x = (te - ts) / 1000000;
			System.out.println("[S3Manager.getOutputStream] takes " + x + "ms to complete.");
		}

		if(isEncrypted())
		{
			// Encryption is applied before the pipe, behind a 256 KiB buffer, so only encrypted
			// bytes reach the upload task.
			return new BufferedOutputStream(new EncryptedOutputStream(pipe, getEncryptKey()), 262144);
		}
		else
		{
			return pipe;
		}

	}
	
	/**
	 * Creates a folder by putting an empty object whose key ends in a slash, then caches a folder
	 * entry under the key without the slash. Throttling (response 429) and dropped-connection
	 * errors are retried; any other error fails at once.
	 */
	public final synchronized boolean mkdirs(final String dir)
	{
		if (infoEnabled) System.out.println("[S3Manager.mkdirs] " + dir);

		long ts = 0;
		if(performEnabled){ts = System.nanoTime();}
		final String fn ="S3Manager.mkdirs";
		
		String bucketName = getBucketName();

		if(dir == null)
		{
			String msg = "S3Manager.mkdirs: directory name cannot be null";
			throw sneakyThrow(new CloudException(msg));
		}

		// An empty name is the bucket root, which always exists, so no request is sent.
		if("".equals(dir))
		{
			return true;
		}

		String targetDirName = CloudPathResolver.normalize(dir);
		if (!targetDirName.endsWith("/")) {targetDirName += "/";} // a trailing slash marks a folder in S3

		MultipartPart multi = new MultipartPart(targetDirName);

		// Allows up to three attempts: each retryable failure decrements the count and sleeps a
		// second, and the failure that brings it to zero throws. Trace: fail 3→2 and sleep, fail
		// 2→1 and sleep, fail 1→0 and throw. Success sets the count to zero to end the loop.
		int retry = 3;
		StorageObject object;

		do
		{
			try
			{
				object = service.putObject(bucketName, multi);
				
				// Set up attribute cache for the new folder
				retry = 0;

				String name = object.getName();

				if(name.endsWith("/"))
				{
					// The slash is removed so the cache key matches the form existsOfType
					// resolves; for example "a/b/" is cached as "a/b".
					name = object.getName().substring(0, object.getName().length() -1);
				}

				FileAttribute lpfAttribute = new FileAttribute(name, FileSystemObjectType.fromIndex(0),0l, 0l, 0);
				buffer.put(name, lpfAttribute);
			}

			catch (final ServiceException e)
			{
				retry--;
				logServiceExceptionDetail(fn, "putObject", e, "Directory name:"+multi.getName()); //log the exception caught from S3

				final Throwable t = e.getCause();
				if ((e.getResponseCode() == 429) || ((t != null) && (t instanceof NoHttpResponseException)))	{
					debugLog(fn, "Retry on response code: "+e.getResponseCode());
					if ((t != null) && (t instanceof NoHttpResponseException)) {
						debugLog(fn, "NoHttpResponseException is caught: " + t.getMessage());
					} else if(t != null) {
						debugLog(fn, "Other Exception is caught: " + t.getMessage());
					}
					if(retry > 0) //wait 1s before retry
					{
						try
						{
							Thread.sleep(1000);
						}
						catch(InterruptedException ie){}
					} else {
						retry = 0;
						final String msg = "failed to create folder " + dir + " (" + e.getErrorMessage() + ")";
						throw sneakyThrow(new CloudException(fn + ": " + msg, e));
					}
				} else {
					retry = 0;
					final String msg = "failed to create folder " + dir + " (" + e.getErrorMessage() + ")";
					throw sneakyThrow(new CloudException(fn + ": " + msg, e));
				}

			}
			finally
			{
				// Timing is printed once, on the attempt that ends the loop.
				if(retry == 0 && performEnabled)
				{
					long te = System.nanoTime();
					long x = (te - ts) / 1000000;
					System.out.println("[S3Manager.mkdirs] takes " + x + "ms to complete.");
				}
			}
		}while(retry > 0);
		
		return true;
	}
	
	public final boolean exists(String sParent, String sName)
	{
		return existsOfType(sParent, sName, 0);
	}
	
	/**
	 * @param fileCheckingType 0 = exists, 1 = is file, 2 = is directory
	 */
	private boolean existsOfType(String sParent, String sName, int fileCheckingType)
	{
		long ts = 0;
		if(performEnabled && fileCheckingType == 0) {ts = System.nanoTime();}

		// Codes other than 0, 1 and 2 are rejected before any lookup.
		if( fileCheckingType != 0 &&
			fileCheckingType != 2 &&
			fileCheckingType != 1
		  )
		{
			String msg = " Unknown file type checking of " + fileCheckingType;
			debugLog("S3Manager.exists", msg);
			throw sneakyThrow(new CloudException("S3Manager.exists" + msg));
		}

		String bucketName = getBucketName();

		String targetFileName = pathResolver.resolve(sParent, sName);
		
		if (infoEnabled) {
			switch(fileCheckingType)
			{
			case 0:
				System.out.println("[S3Manager.exists] " + targetFileName); break;
			case 1:
				System.out.println("[S3Manager.isFile] " + targetFileName); break;
			case 2:
				System.out.println("[S3Manager.isDir] " + targetFileName); break;
			}
		}

		if(targetFileName == null)
		{
			String msg = " null file name.";
			debugLog("S3Manager.exists", msg);
			throw sneakyThrow(new CloudException("S3Manager.exists" + msg));
		}

		// An empty key is the bucket root: it exists and is a folder, never a file.
		if("".equals(targetFileName))
		{
			switch(fileCheckingType)
			{
				case 0 : return true;
				case 2 : return true;
				case 1 : return false;
			}
		}

		boolean fileExists    = false;
		boolean isDirectory   = false;

		try
		{
			// A cache hit answers without any request, with the type taken from the cached entry.
			FileAttribute lpfObject = (FileAttribute) buffer.get(targetFileName);

			if (lpfObject != null)
			{
				fileExists = true;
				isDirectory = lpfObject.getFileSystemObjectType().equals(FileSystemObjectType.DIRECTORY);
			}
			else
			{
				try
				{
					StorageObject obj = service.getObjectDetails(bucketName, targetFileName);
					
					if (obj != null)
					{
						fileExists = true;
						// The Last-Modified-Ixdaria metadata value takes precedence over the S3
						// Last-Modified date when present.
						String dateStr = (String) obj.getMetadata("Last-Modified-Ixdaria");
						
						// The object is cached as a file with type index 1; the custom metadata
						// value is parsed as a long, so a non-numeric value throws
						// NumberFormatException.
						FileAttribute lpf = new FileAttribute(targetFileName, FileSystemObjectType.fromIndex(1),dateStr!=null? Long.parseLong(dateStr) :obj.getLastModifiedDate().getTime(),obj.getContentLength(), 0);
						buffer.put(targetFileName, lpf);
					}
				}
				catch (final ServiceException e)
				{ // object not found: check whether it is a folder, else rethrow
					// Not-found codes fall through to the folder search. AccessDenied counts as
					// existing, with no cache entry, and because the folder search is then skipped
					// the path reads as a file. Any other error is rethrown to the outer handler.
					if (404 != e.getResponseCode() && !"NoSuchKey".equals(e.getErrorCode()) && !"NoSuchBucket".equals(e.getErrorCode())) {
						if ("AccessDenied".equals(e.getErrorCode())) {
							fileExists = true;
						} else {
							throw e;
						}
					}
				}
				if (!fileExists)
				{
					// The folder search lists the parent level with a slash delimiter and looks
					// for the target plus a slash among the common prefixes. Example: "a/b/c"
					// lists prefix "a/b/" and looks for "a/b/c/"; "c" or "/c" lists from the root
					// with an empty prefix.
					String prefix = "";
					int pos = targetFileName.lastIndexOf("/");
					if (pos >0) {prefix = targetFileName.substring(0, pos+1).toString();}
					String directory =  targetFileName.endsWith("/") ? targetFileName : targetFileName + "/";
					
					String delimiter = "/";
					int maxObject = 1024;
					// Pages hold up to 1024 entries; the loop follows the prior last key until a
					// match is found or the listing is complete.
					StorageObjectsChunk chunk = service.listObjectsChunked(bucketName, prefix, delimiter, maxObject, null);
					do
					{
						String[] prefixes = chunk.getCommonPrefixes();
						if (prefixes.length >0)
						{
							if (Arrays.asList(prefixes).contains(directory))
							{
								fileExists = true;
								isDirectory = true;
								FileAttribute lpf = new FileAttribute(targetFileName, FileSystemObjectType.fromIndex(0),0l, 0l, 0);
								buffer.put(targetFileName, lpf);
								break;
							}
						}
						if (chunk.isListingComplete()){ break;} 
						chunk = service.listObjectsChunked(bucketName, prefix, delimiter, maxObject, chunk.getPriorLastKey());
					} while(true);
				}
			}
		}
		catch(ServiceException e)
		{
			logServiceExceptionDetail("S3Manager.exists", "isObjectInBucket", e, "Target:" + targetFileName);
			throw sneakyThrow(new CloudException("S3Manager.exists" + ": ", e));
		}
		finally
		{
			if(performEnabled && fileCheckingType == 0)
			{
				long te = System.nanoTime();
				long x = (te - ts) / 1000000;
				System.out.println("[S3Manager.exists] takes " + x + "ms to complete.");
			}
		}

		// A file result needs existence and not being a folder; the default branch cannot be
		// reached after the code check above.
		switch(fileCheckingType)
		{
		 case 0 : return fileExists;
		 case 2 : return isDirectory;
		 case 1 : return (fileExists & !isDirectory);
		 default : return fileExists;
		}
	}
	
	/**
	 * A timed wrapper around the file check; existsOfType times only plain existence queries, so
	 * each wrapper times itself.
	 */
	private boolean isFile(String sParent, String sName)
	{
		long ts = 0;
		if(performEnabled){ts = System.nanoTime();}

		try
		{
			return existsOfType(sParent, sName, 1);
		}
		finally
		{
			if (performEnabled) {
				long te = System.nanoTime();
				long x = (te - ts) / 1000000;
				System.out.println("[S3Manager.isFile] takes " + x + "ms to complete.");
			}
		}
	}
	
	public final boolean isDirectory(String sParent, String sName)
	{
		long ts = 0;
		if(performEnabled){ts = System.nanoTime();}

		try
		{
			return existsOfType(sParent, sName, 2);
		}
		finally
		{
			if (performEnabled) {
				long te = System.nanoTime();
				long x = (te - ts) / 1000000;
				System.out.println("[S3Manager.isDir] takes " + x + "ms to complete.");
			}
		}
	}
	
	/**
	 * Moves an object, or an empty folder's marker object, to a new key and updates the cache,
	 * since S3 has no rename. The source must exist and the destination must not; a null or empty
	 * new name keeps the old name, so only the folder changes.
	 */
	public final boolean renameTo(String path, String fileName, String newPath, String newFileName)
	{
		if(infoEnabled){System.out.println("[S3Manager.renameTo]" + " from " + pathResolver.resolve(path,fileName) + " to " + pathResolver.resolve(newPath,newFileName));}
		
		
		long ts = 0;
		if(performEnabled){ts = System.nanoTime();}

		String bucketName = getBucketName();
		String srcObj, firstChar;
		boolean dir = false;
		MultipartPart newMultipartObject=null;

		String sName = fileName;
		
		if (!exists(path, fileName))
		{
			throw sneakyThrow(new CloudException("S3Manager.renameTo: source file or directory not exists ["+ path + "/" + fileName + "]"));
		}
		
		if (newFileName == null || "".equals(newFileName) ) {newFileName = sName;}

		if (exists(newPath, newFileName))
		{
			throw sneakyThrow(new CloudException("S3Manager.renameTo(): destination file or directory already exists ["+ newPath + "/" + newFileName+ "]"));
		}

		// Folder names get a trailing slash on both sides so that the marker object is what gets
		// moved.
		if (isDirectory(path, fileName))
		{
			dir = true;
			fileName = fileName + "/";
			newFileName = newFileName + "/";
		}
		
		srcObj = pathResolver.resolve(path, fileName);

		//To handle /<bucket> file
		S3Service storeService = service;

		firstChar = srcObj.substring(0, 1);
		// A leading slash is stripped from the source key before it is listed or moved.
		if (firstChar.equals("/"))
		{
			srcObj = srcObj.substring(1, srcObj.length());
		}

		//To check before rename
		StorageObject[] objectsReturned;
		String[] commonReturned;
		if (dir)
		{
			try
			{
				String prefix = srcObj + "/";
				String delimiter = "/";
				int maxObject = 1024;
				StorageObjectsChunk chunk = storeService.listObjectsChunked(bucketName, prefix, delimiter, maxObject, null);
				objectsReturned = chunk.getObjects();
				commonReturned = chunk.getCommonPrefixes();

				// Only empty folders are moved: the listing may hold at most one object and no
				// subfolder, otherwise the rename is refused.
				if (objectsReturned.length > 1 || commonReturned.length > 0 ) {
					throw sneakyThrow(new CloudException("S3Manager.renameTo: source path is a non-empty directory [" + srcObj + "]"));
				}
			}
			catch (ServiceException e)
			{
				logServiceExceptionDetail("S3Manager.renameTo", "listObjectsChunked", e, "Source path: " + srcObj);
				e.printStackTrace();
				throw sneakyThrow(new CloudException("S3Manager.renameTo",e));
			}
		}


		try
		{
			// A non-empty destination path gets a trailing slash so it joins the name as a folder;
			// an empty one places the object at the bucket root.
			if (newPath.length() != 0)
			{
				if (!newPath.endsWith("/")) {newPath += "/";}
			}

			newMultipartObject = new MultipartPart(newPath+newFileName);
			
			// The move keeps the source metadata (replaceMetadata is false), including any
			// Last-Modified-Ixdaria value.
			storeService.moveObject(bucketName, srcObj, bucketName, newMultipartObject, false);

			// S3 has no rename: the object is moved, then the attribute cache is updated
			if(dir)
			{
				// Folder entries are cached without the trailing slash, so both keys are trimmed
				// before the old entry is removed and a new folder entry is added.
				String compareSrc = srcObj.endsWith("/") ? srcObj.substring(0, srcObj.length() - 1) : srcObj;
				buffer.remove(compareSrc);

				String compareDest = newMultipartObject.getName();
				compareDest = compareDest.endsWith("/") ? newMultipartObject.getName().substring(0, newMultipartObject.getName().length()-1) : newMultipartObject.getName();

				FileAttribute lpf = new FileAttribute(compareDest, FileSystemObjectType.fromIndex(0),0l, 0l, 0);
				buffer.put(compareDest, lpf);
			}
			else
			{
				// A file's cached entry is moved to the new key with its name updated, keeping its
				// timestamp and size.
				FileAttribute lpf = (FileAttribute) buffer.remove(srcObj);
				lpf.setName(newMultipartObject.getName());
				buffer.put(newMultipartObject.getName(), lpf);
			}
		}
		catch (ServiceException e)
		{
			logServiceExceptionDetail("S3Manager.renameTo", "moveObject", e, "From:"+srcObj+", To:"+newMultipartObject.getName());
			throw sneakyThrow(new CloudException("S3Manager.renameTo: ", e));
		}
		finally
		{
			if (performEnabled) {
				long te = System.nanoTime();
				long x = (te - ts) / 1000000;
				System.out.println("[S3Manager.renameTo] takes " + x + "ms to complete.");
			}
		}

		return true;
	}
	
	/**
	 * Deletes a file object, or an empty folder through its slash-terminated marker, and drops the
	 * cache entry. It returns false without an error when the folder is non-empty or missing.
	 */
	public final boolean delete(String sParent, String sName)
	{
		long ts = 0;
		if(performEnabled){ts = System.nanoTime();}

		String bucketName = getBucketName();

		String targetFileName = pathResolver.resolve(sParent, sName);
		
		if (infoEnabled)System.out.println("[S3Manager.delete] " + targetFileName);

		if(targetFileName == null)
		{
			String msg = " null file name";
			debugLog("S3Manager.delete", msg);
			throw sneakyThrow(new CloudException("S3Manager.delete" + msg));
		}

		// The bucket root can never be deleted.
		if("".equals(targetFileName) || "/".equals(targetFileName))
		{
			String msg = " empty source file name, " + sName;
			debugLog("S3Manager.delete", msg);
			throw sneakyThrow(new CloudException("S3Manager.delete" + msg));
		}

		boolean successful = false;

		try
		{
			// The work is bracketed by start and end calls on the shared closeables, with the end
			// call in finally so it runs on every path.
			closeables.startOperation(targetFileName);
			boolean isFile = isFile(sParent, sName);
			if (isFile)
			{
				debugLog("S3Manager.delete", "Delete object: " + targetFileName);

				service.deleteObject(bucketName, targetFileName);
				buffer.remove(targetFileName);
				successful = true;
			}
			else
			{
				// In the folder case one listing of the folder prefix decides the outcome.
				// Example: "a/b" lists "a/b/"; only the marker "a/b/" means the folder is empty,
				// and that marker is deleted; more entries mean non-empty, and none means missing.
				String prefix = targetFileName + "/";
				String delimiter= "/";
				int max = 1024;
				StorageObject[] objectsReturned;
				String[] commonReturned;
				StorageObjectsChunk chunk = service.listObjectsChunked(bucketName, prefix, delimiter, max, null);
				objectsReturned = chunk.getObjects();
				commonReturned = chunk.getCommonPrefixes();

				if (objectsReturned.length > 1 || commonReturned.length > 0) 
				{
					String msg = "target path is a non-empty directory [" + targetFileName + "]";
					debugLog("S3Manager.delete", msg);
				}
				else if (objectsReturned.length == 0 && commonReturned.length == 0)
				{
					String msg = "target path does not exists [" + targetFileName + "]";
					debugLog("S3Manager.delete", msg);
				}
				else
				{
					debugLog("S3Manager.delete", "Delete object: " + targetFileName);
					service.deleteObject(bucketName, targetFileName + "/");
					buffer.remove(targetFileName);
					successful = true;
				}

			}
		}
		catch(ServiceException e)
		{
			logServiceExceptionDetail("S3Manager.delete","deleteObject", e, "Target:"+targetFileName );
			final String msg = e.getErrorMessage();
			throw sneakyThrow(new CloudException("S3Manager.delete" + ": " + msg, e));
		}
		finally
		{
			closeables.endOperation(targetFileName);
			if (performEnabled) {
				long te = System.nanoTime();
				long x = (te - ts) / 1000000;
				System.out.println("[S3Manager.delete] takes " + x + "ms to complete.");
			}
		}

		return successful;
	}
	
	/**
	 * Returns 0 when no attribute can be found for the path.
	 */
	public final long lastModified(String sParent, String sName)
	{
		if(infoEnabled){System.out.println("[S3Manager.lastModified] "  + pathResolver.resolve(sParent, sName));}

		long ts = 0;
		if(performEnabled){ts = System.nanoTime();}

		try
		{
			FileAttribute lpf = getFileAttribute(sParent, sName);

			if (lpf == null)
			{
				return 0l;
			}

			return lpf.getLastModified();
		}
		finally
		{
			if (performEnabled) {
				long te = System.nanoTime();
				long x = (te - ts) / 1000000;
				System.out.println("[S3Manager.lastModified] takes " + x + "ms to complete.");
			}
		}
	}
	
	/**
	 * Sets the new time on a MultipartPart built from the current object details and sends it as a
	 * metadata update.
	 */
	public final void setLastModified(String sParent, String sName, long time)
	{
		if (infoEnabled) System.out.println("[S3Manager.setLastModified]" + " " + pathResolver.resolve(sParent, sName));

		long ts = 0;
		if(performEnabled){ts = System.nanoTime();}

		String bucketName = getBucketName();
		String targetFileName = pathResolver.resolve(sParent, sName);
		
		if(targetFileName == null)
		{
			throw sneakyThrow(new CloudException("S3Manager.setLastsModified: null file name"));
		}


		try
		{
			StorageObject obj = service.getObjectDetails(bucketName, targetFileName);

			if (obj != null)
			{
				MultipartPart multi = MultipartPart.of(obj);
				multi.setLastModified(time);
				service.updateObjectMetadata(bucketName, multi);
			}
			debugLog("S3Manager.setLastModified","object name ["+obj.getName()+"] updateObjectMetadata() success.");
		}
		catch(ServiceException e)
		{
			logServiceExceptionDetail("S3Manager.setLastModified", "getObjectDetails", e, "Target:"+targetFileName);
			throw sneakyThrow(new CloudException("S3Manager.setLastModified" + ": ", e));
		}
		finally
		{
			if (performEnabled) {
				long te = System.nanoTime();
				long x = (te - ts) / 1000000;
				System.out.println("[S3Manager.setLastModified] takes " + x + "ms to complete.");
			}
		}
	}
	
    /**
     * Resolves a path to a file or folder attribute and caches any result; returns null when
     * neither an object nor a folder exists. A compressed file is first described from its name
     * alone; if that parse fails, an error event is fired and the S3 lookup runs as for any other
     * file.
     */
    @Override
    protected final FileAttribute getFileAttribute(final String sParent, final String sName, final FileSystemObjectType type, final boolean compressed, final boolean encrypted)
	{
    	if (compressed && type == FileSystemObjectType.FILE) {
    		try {
    			return parseZipName(sName);
    		} catch (CloudException e) {
    			String msg = new StringBuilder().append("[LocalDiskManager.getFileAttribute] ")
						.append("Failed to parseZipName, ").append(sName).append(", in ").append(sParent)
						.append(". Treating it file as not gzipped ...").toString();
    			closeables.fireErrorEvent(msg);
    		}
    	}
    	
		long ts = 0;
		if(performEnabled){ts = System.nanoTime();}
		
		String bucketName = getBucketName();
		String targetFileName = pathResolver.resolve(sParent, sName);
		if(infoEnabled){System.out.println("[S3Manager.getFileAttribute]" + " " + targetFileName);}
		if(targetFileName == null)
		{
			String msg = " null file name";
			debugLog("S3Manager.getFileAttribute", msg);
			throw sneakyThrow(new CloudException("S3Manager.getFileAttribute" + msg));
		}
		
		FileAttribute fileAttrib = null;
		try
		{
			// The plain object lookup comes first; a folder key without a slash normally has no
			// object of its own, so it lands in the 404 branch.
			StorageObject obj = service.getObjectDetails(bucketName, targetFileName);
			if (obj !=null)
			{
				String name = obj.getName();
				MultipartPart multi = MultipartPart.of(obj);
				
				fileAttrib = new FileAttribute(name, FileSystemObjectType.fromIndex(1),multi.getLastModified(), multi.getContentLength(), 0);
			}
		}
		catch (ServiceException e)
		{
			final String dirPrefix = targetFileName + "/";
			// A 404 triggers the folder search; any other error is thrown as CloudException.
			if (e.getResponseCode() == 404)
			{
				try
				{
					StorageObjectsChunk chunk;
					StorageObject[] objectsReturned;

					boolean isFirst = true;
					String prefix = dirPrefix;
					String delimiter= "/";
					int max = 1024;

					chunk = service.listObjectsChunked(bucketName, prefix, delimiter, max, null);

					do
					{
						objectsReturned = chunk.getObjects();
						// On the first page, a marker object equal to the folder prefix supplies
						// the folder's timestamp and size; otherwise any object or subfolder under
						// the prefix makes the path a folder with zero timestamp and size.
						if ((isFirst)&&(objectsReturned.length > 0) && objectsReturned[0].getName().equals(dirPrefix))
						{
							MultipartPart multi = MultipartPart.of(objectsReturned[0]);
							fileAttrib = new FileAttribute(targetFileName, FileSystemObjectType.fromIndex(0),multi.getLastModified(), multi.getContentLength(), 0);
						}
						else
						{
							String[] commonReturned = chunk.getCommonPrefixes();
							if ((objectsReturned.length > 0) || (commonReturned.length > 0))
							{
								fileAttrib = new FileAttribute(targetFileName, FileSystemObjectType.fromIndex(0), 0l, 0l,0);
								break;
							}
						}
						if (chunk.isListingComplete()) break;
						isFirst = false;
						chunk = service.listObjectsChunked(bucketName, dirPrefix, delimiter, max, chunk.getPriorLastKey());
						
					} while (true);
					
					
				}
			
				catch(ServiceException se)
				{
					final String msg = se.getErrorMessage();
					throw sneakyThrow(new CloudException("S3Manager.getFileAttribute: " + msg, se));
				}
			}
			else
			{
				final String msg = e.getErrorMessage();
				throw sneakyThrow(new CloudException("S3Manager.getFileAttribute: " + msg, e));
				
			}
		}
		finally
		{
			if (performEnabled) {
				long te = System.nanoTime();
				long x = (te - ts) / 1000000;
				System.out.println("[S3Manager.getFileAttribute] takes " + x + "ms to complete.");
			}
		}
		
		// Only non-null results are cached, so a missing path is looked up again on the next call.
		if (fileAttrib != null) {buffer.put(targetFileName, fileAttrib);}
		return fileAttrib;
	}

    @Override
	public final FolderIterator<FileAttribute> list(final String sPath,final boolean useSubFolder, final boolean compress)
	{
    	String sParent = sPath;
    	boolean useSubDirectory = useSubFolder;

    	if (infoEnabled) {System.out.println("[S3Manager.list] "+ sParent);}

		long ts = 0;
		if(performEnabled){ts = System.nanoTime();}

		String bucketName = getBucketName();
		debugLog("S3Manager.list", "Listing of path: \""+sParent+"\"");
		
		String targetFileName = CloudPathResolver.normalize(sParent);

		// The iterator is given the bucket name joined to the normalized path, plus this manager;
		// the timing covers only its creation.
		S3FolderIterator iterator = S3FolderIterator.create(bucketName+"/"+targetFileName, false, false,useSubDirectory,compress);
		iterator.setCloudManager(S3Manager.this);
		
		if (performEnabled) {
			long te = System.nanoTime();
			long x = (te - ts) / 1000000;
			System.out.println("[S3Manager.list] takes " + x + "ms to complete.");
		}

		
		return iterator;
	}
	
    public final String getPathSeparator()	{return "/";}
	
	/**
	 * Exposes the live client, which is null before a login succeeds and after close.
	 */
	public final S3Service getService() {return service;}
    
    @Override
    public final StorageBucket[] listBuckets()	{
    	try
    	{
    		return service.listAllBuckets();
    	}
    	catch(final ServiceException e)
    	{
    		// Service errors are rethrown unchanged but unchecked.
    		throw sneakyThrow(e);
    	}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is unchecked and erased, so the original exception, checked or not, is thrown
		// as it is. The declared RuntimeException return lets callers write throw sneakyThrow(...)
		// so the compiler sees the path end; the method never returns normally.
		throw (T) thrown;
	}
}
