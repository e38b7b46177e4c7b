/*
 * Maps file operations onto objects in one bucket of an S3 compatible store, through a JetS3t REST
 * service. These operations are opening files for reading or writing, making folders, existence
 * and type checks, rename, delete, timestamps and listing. The constructor builds the library
 * properties (endpoint, port, HTTPS, DNS bucket style, proxy) and logs in, and most operations
 * then resolve the bucket lazily through getBucketName, which keeps it in a field. Reads and
 * writes run on background threads whose tasks sit in two lists, each capped at ten live tasks,
 * while the caller streams through a FileAttributeCache that may be wrapped for encryption. A
 * shared attribute cache, keyed by object key, is filled and updated by mkdirs, checkType,
 * renameTo, delete and getFileAttribute, so repeated checks can skip a request. clearService waits
 * for all transfer tasks before shutting the service down, and close runs it only on its first
 * call.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.io.BufferedStreamAdapter;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.io.EncryptedOutputStream;
import com.ixdaria.afc.io.FileAttributeCache;
import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.afc.cloud.gcs.GcsService;
import com.ixdaria.afc.cloud.s3.MultipartPart;
import com.ixdaria.afc.cloud.s3.S3Credentials;
import com.ixdaria.afc.bfs.cloud.CloudException;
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
 * Cloud manager for S3 compatible storage, built on the JetS3t library. All objects are kept in
 * one bucket, named by the top directory of the access info, which is created when missing.
 * A folder is stored as an empty object whose key ends with the path separator, and a rename is
 * done by moving the object.
 */
public class RestCloudManager extends CloudManager
{	
	/**
	 * Set by login as soon as a new service is built, even before the account request succeeds,
	 * and cleared by clearService; login reads it to decide whether an earlier service must be
	 * shut down first.
	 */
	protected boolean loggedIn = false;
	/**
	 * Replaced on every login and null after clearService, so calls made after close have no
	 * service to use.
	 */
	protected RestStorageService restService;
	/**
	 * Null until assureBucketExists finds or creates the bucket; once set, later bucket lookups
	 * return at once without a request.
	 */
	private StorageBucket bucket;
	private String bucketName;
	protected S3CompatibleAccessInfo accessInfo;
	protected Jets3tProperties jets3tProperties;
	/**
	 * Upload tasks started by getOutputStream; the list is also the lock for them, and finished
	 * tasks are only pruned when the list is full or in clearService.
	 */
	private List<TransferTask> uploadThreads = new LinkedList<TransferTask>();
	/**
	 * Read tasks started by getInputStream, guarded and pruned the same way as the upload list.
	 */
	private List<TransferTask> inputStreamThreads = new LinkedList<TransferTask>();
	/**
	 * Keyed by object key, with folder entries stored without the trailing separator; cleared and
	 * dropped on close, which also marks the manager as closed.
	 */
	private AttributeCache attributeCache;
	/**
	 * Either 268435456 (256 MiB) or 33554432 (32 MiB); getOutputStream only tests whether it is
	 * above 32 MiB to decide on the multipart input wrapper.
	 */
	int multipartThreshold;
	private CloudPathResolver pathResolver;

	protected String getPropertiesFileName()
	{
		// Identifier for this instance's JetS3t properties, one per cloud name in lower case; for
		// example a cloud name "MyCloud" gives "jet3t.properties.mycloud".
		return "jet3t.properties." + accessInfo.getCloudName().toLowerCase();
	}

	/**
	 * The form CloudManager.createCloudManager builds for S3-compatible destinations.
	 */
	public RestCloudManager(S3CompatibleAccessInfo accessInfo, File cacheDir, FileCacheFactory fileCacheFactory, CloudSettings cs, CloseableSink sink)
	{
		// The cast selects the protected constructor instead of calling this one again.
		this((IAccessInfo) accessInfo, cacheDir, fileCacheFactory, cs, sink);
	}

	/**
	 * Shared by subclasses; any access info that is not S3 compatible is rejected with
	 * IllegalArgumentException before anything else is set up.
	 */
	protected RestCloudManager(IAccessInfo accessInfo, File cacheDir, FileCacheFactory fileCacheFactory, CloudSettings cs, CloseableSink sink)
	{
		super(cacheDir, fileCacheFactory, cs, sink);
		if (accessInfo instanceof S3CompatibleAccessInfo)
		{
			this.accessInfo = (S3CompatibleAccessInfo) accessInfo;
			this.bucketName = accessInfo.getTopDir();
			accessInfo.getLocation();
			this.attributeCache = new ByteBufferImpl(16384);
			// The resolver reports no root prefix, so it adds no extra prefix in front of the keys
			// it builds.
			this.pathResolver = new CloudPathResolver(this, RestCloudManager.class.getSimpleName())
			{
				@Override
				public final boolean hasRootPrefix()
				{
					return false;
				}

				@Override
				public final String getRootPrefix()
				{
					return null;
				}
			};
			// Virtual hosted access gives 256 * 1024 * 1024 = 268435456 bytes, unless the host is
			// the one excluded by name; every other case gives 32 * 1024 * 1024 = 33554432 bytes.
			// The same condition decides the DNS bucket setting below.
			multipartThreshold = this.accessInfo.isVirtualHosted() && !this.accessInfo.getHost().equals("str.cloudn-service.com") ? 256 * 1024 * 1024 : 32 * 1024 * 1024;
			try
			{
				// Built from an empty stream so no file contents are loaded; every needed setting
				// is put in explicitly by the loadAndReplaceProperties calls that follow.
				jets3tProperties = Jets3tProperties.getInstance(new ByteArrayInputStream(new byte[] {}), getPropertiesFileName());
				Properties prop = new Properties();
				prop.put("s3service.s3-endpoint", this.accessInfo.getHost());
				prop.put("s3service.https-only", this.accessInfo.isSecure() ? "true" : "false");
				// Only the port entry matching the scheme is set; for example a secure connection
				// on port 443 sets the HTTPS port to "443" and leaves the HTTP port unset here.
				if (this.accessInfo.isSecure())
					prop.put("s3service.s3-endpoint-https-port", String.valueOf(this.accessInfo.getPort()));
				else
					prop.put("s3service.s3-endpoint-http-port", String.valueOf(this.accessInfo.getPort()));

				if (this.accessInfo.isVirtualHosted() && !this.accessInfo.getHost().equals("str.cloudn-service.com"))
					prop.put("s3service.disable-dns-buckets", "true");

				// The endpoint settings are applied before the proxy block, which reuses the same
				// Properties object.
				jets3tProperties.loadAndReplaceProperties(prop, getPropertiesFileName());

				if (accessInfo.getProxyInfo() != null)
				{
					// Emptied so the endpoint entries are not loaded a second time with the proxy
					// settings.
					prop.clear();
					prop.put("httpclient.proxy-autodetect", "false");
					prop.put("httpclient.proxy-host", accessInfo.getProxyInfo().getHost());
					prop.put("httpclient.proxy-port", accessInfo.getProxyInfo().getPort());
					// Credentials are added only when a user name is present, and the domain only
					// when one is given.
					if (accessInfo.getProxyInfo().getUsername() != null)
					{
						prop.put("httpclient.proxy-user", accessInfo.getProxyInfo().getUsername());
						prop.put("httpclient.proxy-password", accessInfo.getProxyInfo().getPassword());
					}
					if (accessInfo.getProxyInfo().getDomain() != null)
					{
						prop.put("httpclient.proxy-domain", accessInfo.getProxyInfo().getDomain());
					}
					jets3tProperties.loadAndReplaceProperties(prop, getPropertiesFileName());
				}
				else
				{
					// Without proxy info, every proxy key, including autodetect, is removed, so no
					// proxy setting left in this properties object takes effect.
					jets3tProperties.clearProperty("httpclient.proxy-host");
					jets3tProperties.clearProperty("httpclient.proxy-port");
					jets3tProperties.clearProperty("httpclient.proxy-user");
					jets3tProperties.clearProperty("httpclient.proxy-password");
					jets3tProperties.clearProperty("httpclient.proxy-domain");
					jets3tProperties.clearProperty("httpclient.proxy-autodetect");
				}

				// Logging in here means a constructed manager already has a service; a login
				// failure leaves the constructor through login's exception.
				String message = loginWithKeys(this.accessInfo.getAccessKeyId(), this.accessInfo.getSecretKey());
				if (infoEnabled)
					System.out.println(message);
			}
			catch (IOException e1)
			{
				// Dropping the properties makes login build the service from the library's default
				// configuration rather than this instance's settings.
				jets3tProperties = null;
			}
		}
		else
			throw new IllegalArgumentException("[RestCloudManager.<init>] " + "IAccessInfo is not S3CompatibleCloud instance");
	}

	/**
	 * Attempts to login to S3 with access key ID and secret access key.
	 * 
	 * @param key the access key id for your S3 account.
	 * @param secret the secret access key for your S3 account.
	 * @return String containing the authenticated user's account ID.
	 */
	public String loginWithKeys(String key, String secret) throws CloudException
	{
		// Wraps the key pair in S3Credentials and hands it to login, which returns the account
		// message or throws.
		return login(new S3Credentials(key, secret));
	}

	/**
	 * Attempts to login to S3 with given ProviderCredentials.
	 * 
	 * @param credentials ProviderCredentials for the target S3 account.
	 * @return String containing the authenticated user's account ID.
	 */
	public String login(ProviderCredentials credentials) throws CloudException
	{
		// The outer catch rethrows whatever escapes unchanged, so the checked exceptions built
		// below reach the caller as they are.
		try
		{
			String errMsg = "[RestCloudManager.login] Failed to access " + accessInfo.getCloudName();
			try
			{
				// A repeated login first runs clearService, which waits for running transfers
				// before the old service is shut down.
				if (loggedIn)
				{
					if (restService != null)
						clearService();
					restService = null;
				}

				if (jets3tProperties == null)
					restService = new RestS3Service(credentials);
				else
					restService = new RestS3Service(credentials, null, null, jets3tProperties);

				// Marked before the account request, so a failed request still leaves a service
				// that the next login or close will shut down.
				loggedIn = true;

				// The first request made with the new credentials, so wrong keys usually surface
				// here as a ServiceException.
				StorageOwner owner = restService.getAccountOwner();
				if (owner == null)
					return "Login successfully\n";

				return "Login successfully, Account ID: \n" + owner.getId();
			}
			catch (ServiceException e)
			{
				// Signature and access key errors become InvalidCredentialException, other service
				// errors AuthenticationException, and any other exception
				// CloudAuthenticationException.
				String errCode = e.getErrorCode();
				if ("SignatureDoesNotMatch".equals(errCode) || "InvalidAccessKeyId".equals(errCode))
				{
					InvalidCredentialException ice = new InvalidCredentialException(accessInfo, e);
					throw ice;
				}
				throw new AuthenticationException(errMsg, e);
			}
			catch (Exception e)
			{
				throw new CloudAuthenticationException(errMsg, e);
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	public String getPathSeparator()
	{
		return "/";
	}


	protected final AttributeCache getCache()
	{
		return attributeCache;
	}

	/**
	 * Normalizes a path with the resolver's static rule; mkdirs and list use it where no
	 * parent/name pair is involved.
	 */
	private String toObjectKey(String path)
	{
		return CloudPathResolver.normalizePath(path);
	}
	
	/**
	 * Resolves or creates the bucket on first use; when no bucket can be had, callers get null and
	 * pass it on to the service call.
	 */
	private String getBucketName()
	{
		if(assureBucketExists())
		   return bucket.getName();
		else
		   return null;
	}

	/*
	List all the Buckets in the storage account
	*/
	@Override
	public final StorageBucket[] listBuckets() throws ServiceException
	{
		try
		{
			// Lists every bucket visible to the logged-in account, not only the one this manager
			// works in.
			return restService.listAllBuckets();
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	} 

	/**
	 * Assures that the target bucket exists, creates it if such bucket not exist. The operation
	 * succeeds when the bucket already exists, or when the bucket does not exist but it has
	 * successfully created one. The bucket location is looked up when it is not known yet.
	 * 
	 * @return true if the bucket exists or has been created successfully.
	 */
	protected boolean assureBucketExists()
	{
		try
		{
			// Fast path: after the first successful lookup, no further request is made.
			if (bucket != null) // Bucket exists already
				return true;

			if (infoEnabled)
				System.out.println("[RestCloudManager.assureBucketExists]");

			// Search bucket by name
			final String bktName = bucketName;
			try
			{
				// A null result is treated as a missing bucket, while an error response ends the
				// method with a CloudException.
				bucket = restService.getBucket(bktName);
			}
			catch (ServiceException e)
			{
				logServiceErrorWithDetail("assureBucketExists", "getBucket", e, "Bucket name:" + bktName);
				String message = "[RestCloudManager.assureBucketExists] " + e.getErrorCode() + ": " + e.getErrorMessage();
				throw new CloudException(message, e);
			}
		
			if (bucket == null) // create if non-exists yet
			{
				// createBucket either stores the new bucket in the field or throws, so the check
				// below sees the created bucket.
				createBucket();
			}
			else {
			   if(debugEnabled) logDebug("assureBucketExists", "Bucket exists already.");
		   }
	       
			//Finally: To check the bucket location
			if (bucket != null)
		    {
				// The location is asked only of S3Service or GcsService instances; any other
				// service type leaves the location empty and unchanged.
				if(!bucket.isLocationKnown())
				{
					try
					{
						String location = "";
						if(this.restService instanceof S3Service)   				
			                location = ((S3Service) restService).getBucketLocation(bucket.getName());
						else if(this.restService instanceof GcsService)
							location = ((GcsService) restService).getBucketLocation(bucket.getName());
						// An empty location leaves the bucket as it is, null is stored as null,
						// and any other value is stored.
						if(location == null || location.equals(""))
						{
							if(location == null)						   
							   bucket.setLocation(null);
						}
						else 
						     bucket.setLocation(location);
						if(debugEnabled) logDebug("assureBucketExists", "Default bucket name: " + bucket.getName() + ", location: " + bucket.getLocation());
					}
					catch (ServiceException e1)
					{
						// A failed location lookup is only logged; the bucket still counts as
						// existing.
						logServiceErrorWithDetail("assureBucketExists", "getBucketLocation", e1, "Bucket name:" + bktName);
					}
				}
				else
				{
					if(debugEnabled) logDebug("assureBucketExists", "Default bucket name: " + bucket.getName() + ", location: " + bucket.getLocation());   
			    }
			}
			
			return (bucket == null) ? false : true;
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Creates the target bucket (assureBucketExists calls it when the bucket is not there); true
	 * when a bucket was created.
	 */
	protected boolean createBucket() throws BucketCreationException
	{
		// Creates the bucket with no location given; on success the field holds the bucket the
		// service returned.
		final String bktName = bucketName;
			   try
			   {
					bucket = restService.createBucket(new StorageBucket(bktName, null));
			   }
			   catch (ServiceException e)
			   {
			   		// Logged under the assureBucketExists name so the entry reads as part of the
			   		// caller's bucket check.
			   		logServiceErrorWithDetail("assureBucketExists", "createBucket", e, "Bucket name:" + bktName);
			   		String accessInfoMsg = e.getErrorCode();
					String errMsg =  e.getErrorMessage();
					String errMessage = accessInfoMsg;

					// Builds "code: message" when both parts are present, otherwise whichever part
					// is non-empty; for example code "BucketAlreadyExists" with message "taken"
					// gives "BucketAlreadyExists: taken".
					if (errMsg != null && !"".equals(errMsg))
					{
						if (errMessage != null && !"".equals(errMessage))
							errMessage += ": " + errMsg;
						else
							errMessage = errMsg;
					}

					// When both code and message are empty, the exception's own message is used
					// instead.
					if (errMessage == null || "".equals(errMessage)) // if both fields are empty, use the exception message instead
						errMessage = e.getMessage();

					throw new BucketCreationException("[RestCloudManager.assureBucketExists] " + errMessage, e);

			   }
		return bucket != null;
	}

	/**
	 * Prints "<timestamp> [Class.method] msg" to standard output, only while debug output is
	 * enabled.
	 */
	protected final void logDebug(String methodName, String msg)
	{
        if (debugEnabled)
        {
      	  StringBuilder info = new StringBuilder(DateTimeUtil.getTimestamp())
   			   		.append(" [")
			   		.append(this.getClass().getSimpleName())
			   		.append(".")
			   		.append(methodName)
			   		.append("] ")
			   		.append(msg);

            System.out.println(info.toString());
        }
	}
	
	protected final void logServiceError(String methodName, String service, ServiceException e)
	{
		logServiceErrorWithDetail(methodName, service, e, null);
	}
	
	/**
	 * Prints the response code, then the error code and message when either is set; otherwise it
	 * prints the cause's class and message, or notes that there is no cause, and appends the
	 * detail in brackets when given.
	 */
	protected final void logServiceErrorWithDetail(String methodName, String service, ServiceException e, String detail)
	{
        if (debugEnabled)
        {        	
           StringBuilder info = new StringBuilder(DateTimeUtil.getTimestamp())
           		   .append(" [")
   			   		.append(this.getClass().getSimpleName())
			   		.append(".")
			   		.append(methodName)			   		
			   		.append("] service:")
			   		.append(service)
			   		.append("(), Response Code = ")
			   		.append(e.getResponseCode());
           
           if(e.getErrorCode() != null || e.getErrorMessage() != null)
           {        	   
        	  info.append(", Error Code = ")
				  .append(e.getErrorCode())
				  .append(", Error Message = ")
				  .append(e.getErrorMessage());
           }
           else
           {
        	   Throwable cause = e.getCause();
        	   if(cause != null)
        	   {
        		  info.append(", getCause: " ).append( cause.getClass().getName()); 
        		  if(cause.getMessage() != null)
        		  {
        			info.append(", error message from cause: ")
	          			.append(cause.getMessage()); 
        		  }        		  
        	   } 
        	   else
        	   {
        		  info.append(", without any cause provided.");
        	   }
           }
           
           if(detail != null)
        	   info.append(" (").append(detail).append(")");           
            
           System.out.println(info.toString());
        }
	}

	/**
	 * Exposes the current service, which is null before login and after clearService.
	 */
	public final RestStorageService getService()
	{
		return restService;
	}

	/*
	 * Clean-up resources and this object serves as a consistent logout.
	 */
	protected final void clearService()
	{
		if (infoEnabled)
			System.out.println("[" + this.getClass().getSimpleName() + ".clearService]");

		// Holding the upload lock while waiting also blocks getOutputStream from starting new
		// uploads; done tasks are pruned and the loop sleeps one second per round until the list
		// is empty, ignoring interrupts.
		synchronized (uploadThreads)
		{
			while (uploadThreads.size() > 0)
			{
				Iterator<TransferTask> i = uploadThreads.iterator();
				while (i.hasNext())
				{
					TransferTask task = i.next();
					if (task.isDone())
					{
						i.remove();
					}
				}
				if (uploadThreads.size() > 0)
				{
					try
					{
						logDebug("clearService", "Waiting for upload thread to complete...");
						Thread.sleep(1000L);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}

		// Repeats until every read task reports done and the list is empty.
		synchronized (inputStreamThreads)
		{
			while (inputStreamThreads.size() > 0)
			{
				Iterator<TransferTask> i = inputStreamThreads.iterator();
				while (i.hasNext())
				{
					TransferTask task = i.next();
					if (task.isDone())
					{
						i.remove();
					}
				}
			}
		}
		// shut down the RestStorageService
		try
		{
			// The service is shut down only after all transfer tasks have finished.
			if (restService != null)
			{
				logDebug("clearService", "Calling " + this.getClass().getSimpleName() + ".shutdown()...");
				restService.shutdown();
			}
		}
		catch (ServiceException e)
		{
			logServiceError("clearService", "shutdown", e);
			e.printStackTrace();
		}
		finally
		{
			// Runs even when shutdown fails, so the manager always counts as logged out
			// afterwards.
			loggedIn = false;
			restService = null;
		}
	}
	
	@Override
    public final IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}

	@Override
	public final synchronized void close()
	{
		// A null cache marks a closed manager, so a second close returns without doing anything.
		if (attributeCache == null)
			return;
		// The base class closes first, then clearService waits for transfers and shuts down the
		// service, and only then is the attribute cache cleared.
		super.close();
		clearService();

		attributeCache.clear();
		attributeCache = null;
	}

	/**
	 * Opens a stream that reads the target file from the cloud.
	 */
	public final InputStream getInputStream(String sParent, String sName) throws CloudException
	{
		long t1 = 0;
		if (performEnabled)
			t1 = System.nanoTime();

		// Goes through checkType with type 1, so a folder or a missing key is refused before any
		// thread is started.
		if (!isFile(sParent, sName))
		{
			String message = " Target is not a file, sParent=" + sParent + ", sName=" + sName;
			logDebug("getInputStream", message);
			throw new CloudException(this.getClass().getSimpleName() + ".getInputStream" + message);
		}

		final String bktName = getBucketName();
		String sObjectKey = pathResolver.getObjectKey(sParent, sName);

		if (infoEnabled)
			System.out.println("[" + this.getClass().getSimpleName() + ".getInputStream] " + sObjectKey);

		if (sObjectKey == null)
		{
			String message = " null target file name";
			logDebug("getInputStream", message);
			throw new CloudException(this.getClass().getSimpleName() + ".getInputStream" + message);
		}

		if ("".equals(sObjectKey))
		{
			String message = " empty target file name";
			logDebug("getInputStream", message);
			throw new CloudException(this.getClass().getSimpleName() + ".getInputStream" + message);
		}

		FileAttributeCache cache = null;
		// At most ten read tasks may be registered; a caller finding ten waits, pruning done tasks
		// and sleeping one second per round until a slot frees. For example, with ten tasks of
		// which one has finished, one pass removes it and the read starts.
		synchronized (inputStreamThreads)
		{
			while (inputStreamThreads.size() >= 10)
			{
				Iterator<TransferTask> i = inputStreamThreads.iterator();
				while (i.hasNext())
				{
					TransferTask task = i.next();
					if (task.isDone())
					{
						i.remove();
					}
				}

				if (inputStreamThreads.size() >= 10)
				{
					try
					{
						logDebug("getInputStream", "Waiting for available thread for Inputstream...");
						Thread.sleep(1000L);
					}
					catch (InterruptedException e)
					{
					}
				}
			}

			// Each read gets its own cache; the task receives the bucket, key and cache, and the
			// caller reads from the cache's input stream.
			cache = new FileAttributeCache(true);
			InputStreamTask task = new InputStreamTask(this, bktName, sObjectKey, cache);
			(new Thread(task, sObjectKey)).start();
			// Registered inside the lock right after its thread starts, so the count that the next
			// caller checks includes it.
			inputStreamThreads.add(task);
		}

		if (performEnabled)
		{
			long elapsedTime = System.nanoTime() - t1;

			System.out.println("[" + this.getClass().getSimpleName() + ".getInputStream] takes " + elapsedTime / 1000000 + "ms to complete.");
		}

		// For encrypted destinations, the stream is wrapped so the caller gets decrypted data
		// through a 262144-byte (256 KiB) buffer.
		if (isEncrypted())
			return new BufferedInputStream(new BufferedStreamAdapter(cache.getInputStream(), getEncryptKey()), 262144);

		return cache.getInputStream();
	}

	/**
	 * A syntax sugar that makes code cleaner on creating target file on S3
	 * 
	 */
	public final OutputStream getOutputStream(String sParent, String sName)
	{
		try
		{
			long t1 = 0;
			if (performEnabled)
				t1 = System.nanoTime();

			// Errors from the bucket lookup and the checks below leave through rethrow unchanged,
			// even though the method declares no checked exception.
			final String bktName = getBucketName();

			String sObjectKey = pathResolver.getObjectKey(sParent, sName);

			if (infoEnabled)
				System.out.println("[" + this.getClass().getSimpleName() + ".getOutputStream] " + sObjectKey);

			if (sObjectKey == null)
			{
				String message = " null target file name";
				logDebug("getOutputStream", message);
				throw new CloudException(this.getClass().getSimpleName() + ".getOutputStream" + message);
			}

			if ("".equals(sObjectKey))
			{
				String message = " empty target file name";
				logDebug("getOutputStream", message);
				throw new CloudException(this.getClass().getSimpleName() + ".getOutputStream" + message);
			}

			FileAttributeCache cache = null;
			synchronized (uploadThreads)
			{
				// Uploads share the same ten-task cap and one-second polling as reads.
				while (uploadThreads.size() >= 10)
				{
					Iterator<TransferTask> i = uploadThreads.iterator();
					while (i.hasNext())
					{
						TransferTask task = i.next();
						if (task.isDone())
						{
							i.remove();
						}
					}
					if (uploadThreads.size() >= 10)
					{
						try
						{
							logDebug("getOutputStream", "Waiting for available thread for Outputstream...");
							Thread.sleep(1000L);
						}
						catch (InterruptedException e)
						{
						}
					}

				}

				// The caller writes into the cache, and the cache's input stream is the data
				// source that UploadTask sends under this key as an octet-stream object.
				cache = new FileAttributeCache(true);
				MultipartPart target = new MultipartPart(sObjectKey);
				target.setContentType("application/octet-stream");
				// Only the 256 MiB threshold case, above 32 MiB, wraps the data source in
				// MultipartInputStream; otherwise the cache's stream is used as it is.
				if (multipartThreshold > 32 * 1024 * 1024)
					target.setDataInputStream(new MultipartInputStream(this, cache.getInputStream()));
				else
					target.setDataInputStream(cache.getInputStream());
				UploadTask task = new UploadTask(this, bktName, target, cache);
				(new Thread(task, sObjectKey)).start();
				uploadThreads.add(task);
			}

			if (performEnabled)
			{
				long elapsedTime = System.nanoTime() - t1;

				System.out.println("[" + this.getClass().getSimpleName() + ".getOutputStream] takes " + elapsedTime / 1000000 + "ms to complete.");
			}

			// The encrypted writer wraps the cache behind a 262144-byte buffer, so bytes reach the
			// upload only when the buffer fills, is flushed or is closed.
			if (isEncrypted())
				return new BufferedOutputStream(new EncryptedOutputStream(cache, getEncryptKey()), 262144);

			// The cache itself is the returned stream, so the upload's data comes from whatever
			// the caller writes and closes here.
			return cache;
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	/**
	 * Creates a folder object on S3, retrying when the request is throttled or gets no response.
	 */
	public final synchronized boolean mkdirs(String sFoldername)
	{
		try
		{
			if (infoEnabled)
				System.out.println("[" + this.getClass().getSimpleName() + ".mkdirs] " + sFoldername);

			long t1 = 0;
			if (performEnabled)
				t1 = System.nanoTime();

			final String bktName = getBucketName();

			if (sFoldername == null)
				throw new CloudException(this.getClass().getSimpleName() + ".mkdirs: directory name cannot be null");

			// The empty path stands for the bucket root and is accepted without a request.
			if ("".equals(sFoldername))
				return true; // root folder is always valid

			String sObjectKey = toObjectKey(sFoldername);

			// A folder is stored as an object whose key ends with the separator; for example a key
			// "a/b" becomes "a/b/".
			if (!sObjectKey.endsWith(getPathSeparator()))
				sObjectKey += getPathSeparator();

			StorageObject so = new StorageObject(sObjectKey);

			boolean success = false;
			// Up to three attempts: a 429 response or a missing HTTP response decrements the count
			// and sleeps one second, and the third such failure throws. Any other service error
			// throws on the first try.
			int retry = 3;
			do
			{
				try
				{
					StorageObject result = restService.putObject(bktName, so);
					retry = 0;
					success = true;
					// The cache entry drops the trailing separator to match how folder keys are
					// looked up elsewhere, with zero time and size.
					String folderName = result.getName();
					if (folderName.endsWith(getPathSeparator()))
						folderName = result.getName().substring(0, result.getName().length() - 1);
					FileAttribute fa = new FileAttribute(folderName, FileSystemObjectType.fromIndex(0), 0, 0, 0);
					attributeCache.put(folderName, fa);
				}
				catch (ServiceException e)
				{
					logServiceErrorWithDetail("mkdirs", "putObject", e, "Directory name:" + so.getName());
					Throwable cause = e.getCause();
					if (e.getResponseCode() == 429 || (cause != null && cause instanceof NoHttpResponseException))
					{
						logDebug("mkdirs", "Retry on response code: " + e.getResponseCode());
						if (cause != null && cause instanceof NoHttpResponseException)
							logDebug("mkdirs", "NoHttpResponseException is caught: " + cause.getMessage());
						else if (cause != null)
							logDebug("mkdirs", "Other Exception is caught: " + cause.getMessage());

						if (--retry <= 0)
						{
							throw new CloudException(this.getClass().getSimpleName() + ".mkdirs: failed to create folder " + sFoldername, e);
						}
						else
						{
							try
							{
								Thread.sleep(1000L);
							}
							catch (InterruptedException e1)
							{
							}
						}
					}
					else
					{
						retry = 0;
						throw new CloudException(this.getClass().getSimpleName() + ".mkdirs: failed to create folder " + sFoldername, e);
					}
				}
				finally
				{
					// Retry is zero only when the loop is about to end, so the timing is printed
					// once per call, whether it succeeds or fails.
					if (retry == 0)
					{
						if (performEnabled)
						{
							long elapsedTime = System.nanoTime() - t1;

							System.out.println("[" + this.getClass().getSimpleName() + ".mkdirs] takes " + elapsedTime / 1000000 + "ms to complete.");
						}
					}
				}
			}
			while (retry > 0);

			return success;
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	public final boolean exists(String sParentPath, String sFileOrDirName)
	{
		// Type 0 means any object: a file, a folder marker or a prefix shared by other keys.
		return checkType(sParentPath, sFileOrDirName, 0);
	}

	/**
	 * @param fileType 0 checks for any object, 1 for a file and 2 for a directory
	 */
	private boolean checkType(String sParentPath, String sFileOrDirName, int fileType)
	{
		try
		{
			long t1 = 0;
			if (performEnabled && fileType == 0)
				t1 = System.nanoTime();

			boolean returnResult = false;

			// Any type other than 0, 1 or 2 is refused before a request is made.
			if(fileType != 0 && fileType != 2 && fileType != 1)
			{
				String message = " Unknown file type checking of " + fileType;
				logDebug("exists", message);
				throw new CloudException(this.getClass().getSimpleName() + ".exists" + message);
			}

			final String bktName = getBucketName();
			String sObjectKey = pathResolver.getObjectKey(sParentPath, sFileOrDirName);

			if (infoEnabled)
			{
				switch (fileType)
				{
					case 0:
					{
						System.out.println("[" + this.getClass().getSimpleName() + ".exists] " + sObjectKey);
						break;
					}
					case 1:
					{
						System.out.println("[" + this.getClass().getSimpleName() + ".isFile] " + sObjectKey);
						break;
					}
					case 2:
					{
						System.out.println("[" + this.getClass().getSimpleName() + ".isDir] " + sObjectKey);
						break;
					}
				}
			}

			if (sObjectKey == null)
			{
				String message = " null file name.";
				logDebug("exists", message);
				throw new CloudException(this.getClass().getSimpleName() + ".exists" + message);
			}

			// The root exists and is a directory, but never a file.
			if ("".equals(sObjectKey)) // root folder is always true
			{
				if (fileType == 0)
				{
					return true;
				}
				else if (fileType == 2)
				{
					return true;
				}
				else
				{
					return false;
				}
			}

			boolean isCheckedFile = false;
			boolean isCheckedDir = false;
			try
			{
				// A cached entry counts as found; here isCheckedFile means "something exists", and
				// the folder flag comes from the entry's type.
				FileAttribute fa = (FileAttribute) attributeCache.get(sObjectKey);
				if (fa != null)
				{
					isCheckedFile = true;
					isCheckedDir = fa.getFileSystemObjectType().equals(FileSystemObjectType.DIRECTORY);
				}

				else
				{
					try
					{
						// On a cache miss, the object's details are fetched; its time comes from
						// the custom last-modified metadata, parsed as epoch milliseconds, or else
						// from the object's Last-Modified date, and it is cached as a file.
						StorageObject so = restService.getObjectDetails(bktName, sObjectKey);
						if (so != null)
						{
							isCheckedFile = true;
							String lastModifiedEpoc = (String) so.getMetadata("Last-Modified-Ixdaria");
							fa = new FileAttribute(sObjectKey, FileSystemObjectType.fromIndex(1), lastModifiedEpoc != null ? Long.parseLong(lastModifiedEpoc) : so.getLastModifiedDate().getTime(), so.getContentLength(), 0);
							attributeCache.put(sObjectKey, fa);
						}
					}
					catch (ServiceException e)
					{
						// A 404, NoSuchKey or NoSuchBucket result means not found and falls
						// through to the folder check; AccessDenied counts as existing, and any
						// other error is rethrown and becomes a CloudException below.
						if (e.getResponseCode() != 404 && !"NoSuchKey".equals(e.getErrorCode()) && !"NoSuchBucket".equals(e.getErrorCode()))
						{
							if ("AccessDenied".equals(e.getErrorCode()))
								isCheckedFile = true;
							else
								throw e;
						}
					}
					if (!isCheckedFile)
					{
						// A folder is found by listing its parent with the separator as delimiter
						// and looking for the key plus separator among the common prefixes. For
						// example "docs/reports" lists "docs/" and looks for "docs/reports/",
						// while a key with no separator lists from "" at the bucket root.
						String basePath = "";
						int lastSlash = -1;
						if ((lastSlash = sObjectKey.lastIndexOf(getPathSeparator())) > 0)
							basePath = sObjectKey.substring(0, lastSlash + 1).toString();

						String plen = sObjectKey.endsWith(getPathSeparator()) ? sObjectKey : sObjectKey + getPathSeparator();

						// Pages of up to 1000 entries are read, each continuing from the prior
						// page's last key, until the prefix is found or the listing is complete.
						StorageObjectsChunk chunk = restService.listObjectsChunked(bktName, basePath, getPathSeparator(), 1000, null);
						while (true)
						{
							String[] cps = chunk.getCommonPrefixes();
							if (cps.length > 0)
							{
								if (Arrays.asList(cps).contains(plen))
								{
									isCheckedFile = true;
									isCheckedDir = true;
									fa = new FileAttribute(sObjectKey, FileSystemObjectType.fromIndex(0), 0, 0, 0);
									attributeCache.put(sObjectKey, fa);
									break;
								}
							}
							if (chunk.isListingComplete())
								break;

							chunk = restService.listObjectsChunked(bktName, basePath, getPathSeparator(), 1000, chunk.getPriorLastKey());
						}
					}
				}

				// Type 0 returns found, type 1 returns found and not a folder, and type 2 returns
				// folder.
				switch (fileType)
				{
					case 0:
					{
						returnResult = isCheckedFile | isCheckedDir;
						break;
					}
					case 1:
					{
						returnResult = isCheckedFile & !isCheckedDir;
						break;
					}
					case 2:
					{
						returnResult = isCheckedDir;
						break;
					}
				}
			}
			catch (ServiceException e)
			{
				logServiceErrorWithDetail("exists", "isObjectInBucket", e, "Target:" + sObjectKey);
				throw new CloudException(this.getClass().getSimpleName() + ".exists: ", e);
			}
			finally
			{
				// Timing is printed here only for exists, because isFile and isDirectory time
				// themselves.
				if (performEnabled && fileType == 0)
				{
					long elapsedTime = System.nanoTime() - t1;

					System.out.println("[" + this.getClass().getSimpleName() + ".exists] takes " + elapsedTime / 1000000 + "ms to complete.");
				}
			}

			return returnResult;
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	private boolean isFile(String parent, String name)
	{
		long t1 = 0;
		if (performEnabled)
			t1 = System.nanoTime();
		try
		{
			// Returns true only for an existing key that is not a folder, so folders and missing
			// keys both give false.
			return checkType(parent, name, 1);
		}
		finally
		{
			if (performEnabled)
			{
				long elapsedTime = System.nanoTime() - t1;

				System.out.println("[" + this.getClass().getSimpleName() + ".isFile] takes " + elapsedTime / 1000000 + "ms to complete.");
			}
		}
	}

	public final boolean isDirectory(String parent, String name)
	{
		long t1 = 0;
		if (performEnabled)
			t1 = System.nanoTime();
		try
		{
			// Returns true for the root, a folder marker or a prefix shared by stored keys.
			return checkType(parent, name, 2);
		}
		finally
		{
			if (performEnabled)
			{
				long elapsedTime = System.nanoTime() - t1;

				System.out.println("[" + this.getClass().getSimpleName() + ".isDir] takes " + elapsedTime / 1000000 + "ms to complete.");
			}
		}
	}

	/**
	 * Rename an object on S3 which includes files and folders.
	 * 
	 */
	public final boolean renameTo(String sSourceParent, String sSourceName, String sDestParent, String sDestName)
	{
		try
		{
			if (infoEnabled)
				System.out.println("[" + this.getClass().getSimpleName() + ".renameTo] from " + getFullPath(sSourceParent, sSourceName) + " to " + getFullPath(sDestParent, sDestName));
			long t1 = 0;
			if (performEnabled)
				t1 = System.nanoTime();

			final String bktName = getBucketName();
			// The source must exist and the destination must not, checked with two separate
			// requests if the cache misses; an empty destination name keeps the source name.
			if (!exists(sSourceParent, sSourceName))
			{
				throw new CloudException(this.getClass().getSimpleName() + ".renameTo: source file or directory not exists [" + sSourceParent + getPathSeparator() + sSourceName + "]");
			}

			if (sDestName == null || "".equals(sDestName))
				sDestName = sSourceName;

			if (exists(sDestParent, sDestName))
			{
				throw new CloudException(this.getClass().getSimpleName() + ".renameTo: destination file or directory already exists [" + sDestParent + getPathSeparator() + sDestName + "]");
			}

			StorageObject dest = null;
			boolean isDirectory = false;
			// Folder keys carry a trailing separator, so both names get one before the keys are
			// built.
			if (isDirectory(sSourceParent, sSourceName))
			{
				isDirectory = true;
				sSourceName = sSourceName + getPathSeparator();
				sDestName = sDestName + getPathSeparator();
			}

			String sourcePath = getFullPath(sSourceParent, sSourceName);
			// A leading separator is dropped from the joined path; for example "/a/b/" becomes
			// "a/b/".
			if (sourcePath.substring(0, 1).equals(getPathSeparator()))
				sourcePath = sourcePath.substring(1, sourcePath.length());

			if (isDirectory)
			{
				try
				{
					// Only an empty folder may be renamed: listing under its key returns at most
					// its own marker object, so a second object or any sub-prefix on the first
					// page refuses the move.
					StorageObjectsChunk chunk = restService.listObjectsChunked(bktName, sourcePath, this.getPathSeparator(), 1000, null);
					StorageObject[] list = chunk.getObjects();
					String[] toplevels = chunk.getCommonPrefixes();

					if (list.length > 1 || toplevels.length > 0)
					{
						throw new CloudException(this.getClass().getSimpleName() + ".renameTo: source path is a non-empty directory [" + sourcePath + "]");
					}
				}
				catch (ServiceException e)
				{
					logServiceErrorWithDetail("renameTo", "listObjectsChunked", e, "Source path: " + sourcePath);
					e.printStackTrace();
					throw new CloudException(this.getClass().getSimpleName() + ".renameTo", e);
				}
			}
		

			try
			{
				// An empty parent gives the bare name, a parent ending in the separator is joined
				// as it is, and any other parent is joined with one separator.
				if(sDestParent.length() == 0 || sDestParent.endsWith(getPathSeparator()))
				    dest = new StorageObject(sDestParent + sDestName);
				else
					dest = new StorageObject(sDestParent + getPathSeparator() + sDestName);

				// Moves within the same bucket; false keeps the source metadata, so timestamps
				// held in metadata travel with the object.
				restService.moveObject(bktName, sourcePath, bktName, dest, false);

				// Folder entries are cached without the trailing separator, so the old key is
				// removed and the new folder is cached with zero time and size.
				if (isDirectory)
				{
					String tmpSrcRemoveKey = sourcePath;
					if (sourcePath.endsWith(getPathSeparator()))
						tmpSrcRemoveKey = sourcePath.substring(0, sourcePath.length() - 1);
					attributeCache.remove(tmpSrcRemoveKey);

					String movedName = dest.getName();
					if (movedName.endsWith(getPathSeparator()))
						movedName = dest.getName().substring(0, dest.getName().length() - 1);
					FileAttribute fa = new FileAttribute(movedName, FileSystemObjectType.fromIndex(0), 0, 0, 0);
					attributeCache.put(movedName, fa);
				}
				else
				{
					// For a file, its cached attribute moves to the new key and takes the new
					// name.
					FileAttribute fa = (FileAttribute) attributeCache.remove(sourcePath);
					fa.setName(dest.getName());
					attributeCache.put(dest.getName(), fa);
				}
			}
			catch (ServiceException e)
			{
				logServiceErrorWithDetail("renameTo", "moveObject", e, "From:" + sourcePath + ", To:" + dest.getName());
				throw new CloudException(this.getClass().getSimpleName() + ".renameTo: ", e);
			}
			finally
			{
				if (performEnabled)
				{
					long elapsedTime = System.nanoTime() - t1;

					System.out.println("[" + this.getClass().getSimpleName() + ".renameTo] takes " + elapsedTime / 1000000 + "ms to complete.");
				}
			}
			return true;
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	public final boolean delete(String sParentPath, String sFileOrDirName)
	{
		try
		{
			long t1 = 0;
			if (performEnabled)
				t1 = System.nanoTime();
			final String bktName = getBucketName();
			String objectKey = pathResolver.getObjectKey(sParentPath, sFileOrDirName);
			if (infoEnabled)
				System.out.println("[" + this.getClass().getSimpleName() + ".delete] " + objectKey);

			if (objectKey == null)
			{
				String message = " null file name";
				logDebug("delete", message);
				throw new CloudException(this.getClass().getSimpleName() + ".delete" + message);
			}

			// Deleting the root, whether given as "" or "/", is refused.
			if ("".equals(objectKey) || getPathSeparator().equals(objectKey))
			{
				String message = " empty source file name, " + sFileOrDirName;
				logDebug("delete", message);
				throw new CloudException(this.getClass().getSimpleName() + ".delete" + message);
			}

			try
			{
				// The closeables are told before the delete starts, and told again if a service
				// error makes it fail.
				closeables.onDeleteStart(objectKey);
				// A file is deleted directly; anything else is handled as a folder by listing
				// everything under its key plus separator.
				if (isFile(sParentPath, sFileOrDirName)) 
				{
					logDebug("delete", "Delete object: " + objectKey);
					restService.deleteObject(bktName, objectKey);
					attributeCache.remove(objectKey);
				}
				else
				{
					StorageObjectsChunk chunk = restService.listObjectsChunked(bktName, objectKey + getPathSeparator(), this.getPathSeparator(), 1000, null);
					StorageObject[] list = chunk.getObjects();
					String[] toplevels = chunk.getCommonPrefixes();

					// More than one object or any sub-prefix means the folder has contents, and an
					// empty listing means no folder exists; both return false without deleting.
					if (list.length > 1 || toplevels.length > 0)
					{
						logDebug("delete", "target path is a non-empty directory [" + objectKey + "]");
						return false;
					}
					else if (list.length == 0 && toplevels.length == 0)
					{
						logDebug("delete", "target path does not exists [" + objectKey + "]");
						return false;
					}
					logDebug("delete", "Delete object: " + objectKey);
					// Deleting proceeds only when the listing holds one object and no prefixes;
					// the marker is removed, and the cache entry goes under the key without the
					// separator.
					restService.deleteObject(bktName, objectKey + getPathSeparator());
					attributeCache.remove(objectKey);
				}
			}
			catch (ServiceException e)
			{
				closeables.onDeleteFailed(objectKey);
				logServiceErrorWithDetail("delete", "deleteObject", e, "Target:" + objectKey);
				throw new CloudException(this.getClass().getSimpleName() + ".delete: " + e.getErrorMessage(), e);
			}
			finally
			{
				if (performEnabled)
				{
					long elapsedTime = System.nanoTime() - t1;

					System.out.println("[" + this.getClass().getSimpleName() + ".delete] takes " + elapsedTime / 1000000 + "ms to complete.");
				}
			}
			return true;
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	/**
	 * Returns 0 when no attribute is found; otherwise it returns the time taken from the attribute
	 * lookup.
	 */
	public final long lastModified(String sParentPath, String sFileOrDirName)
	{
		if (infoEnabled)
			System.out.println("[" + this.getClass().getSimpleName() + ".lastModified] " + getFullPath(sParentPath, sFileOrDirName));

		long t1 = 0;
		if (performEnabled)
			t1 = System.nanoTime();
		try
		{
			FileAttribute sa = getFileAttribute(sParentPath, sFileOrDirName);

			if (sa == null)
				return 0;

			return sa.getLastModified();
		}
		finally
		{
			if (performEnabled)
			{
				long elapsedTime = System.nanoTime() - t1;
				System.out.println("[" + this.getClass().getSimpleName() + ".lastModified] takes " + elapsedTime / 1000000 + "ms to complete.");
			}
		}
	}

	public final void setLastModified(String sParentPath, String sFileOrDirName, long newTime)
	{
		try
		{
			if (infoEnabled)
				System.out.println("[" + this.getClass().getSimpleName() + ".setLastModified] " + getFullPath(sParentPath, sFileOrDirName));

			long t1 = 0;
			if (performEnabled)
				t1 = System.nanoTime();

			final String bktName = getBucketName();
			String sObjectKey = pathResolver.getObjectKey(sParentPath, sFileOrDirName);

			if (sObjectKey == null)
				throw new CloudException(this.getClass().getSimpleName() + ".setLastsModified: null file name");

			StorageObject so = null;
			try
			{
				// Reads the current details, copies them into a MultipartPart carrying the new
				// time, and writes the metadata back; the attribute cache is left as it is.
				so = restService.getObjectDetails(bktName, sObjectKey);
				if (so != null)
				{
					MultipartPart mpu = MultipartPart.of(so);
					mpu.setLastModified(newTime);
					restService.updateObjectMetadata(bktName, mpu);
				}

				logDebug("setLastModified", "object name [" + so.getName() + "] updateObjectMetadata() success.");
			}
			catch (ServiceException e)
			{
				logServiceErrorWithDetail("setLastModified", "getObjectDetails", e, "Target:" + sObjectKey);
				throw new CloudException(this.getClass().getSimpleName() + ".setLastModified: ", e);
			}
			finally
			{
				if (performEnabled)
				{
					long elapsedTime = System.nanoTime() - t1;
					System.out.println("[" + this.getClass().getSimpleName() + ".setLastModified] takes " + elapsedTime / 1000000 + "ms to complete.");
				}
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	@Override
	protected final FileAttribute getFileAttribute(String sParent, String sName, FileSystemObjectType iType, boolean checkUnzipName, boolean checkContinuationFolder)
	{
		try
		{
			FileAttribute fa = null;
			// For files whose zip name is to be checked, the attribute parsed from the name is
			// returned without any request; a parse failure is reported as an error event and the
			// normal lookup follows.
			if (checkUnzipName && iType == FileSystemObjectType.FILE)
			{
				try
				{
					return fa = parseZipName(sName);
				}
				catch (CloudException ce)
				{
					closeables.fireErrorEvent("[" + this.getClass().getSimpleName() + ".getFileAttribute] Failed to parseZipName, " + sName + ", in " + sParent + ". Treating it file as not gzipped ...");
				}
			}

			long t1 = 0;
			if (performEnabled)
				t1 = System.nanoTime();

			final String bktName = getBucketName();
			String sObjectKey = pathResolver.getObjectKey(sParent, sName);

			if (infoEnabled)
				System.out.println("[" + this.getClass().getSimpleName() + ".getFileAttribute] " + sObjectKey);

			if (sObjectKey == null)
			{
				String message = " null file name";
				logDebug("getFileAttribute", message);
				throw new CloudException(this.getClass().getSimpleName() + ".getFileAttribute" + message);
			}

			StorageObject so = null;
			try
			{
				// A file's time and length come from its details through MultipartPart.
				so = restService.getObjectDetails(bktName, sObjectKey);
				if (so != null)
				{
					String targetName = so.getName();
					MultipartPart mpu = MultipartPart.of(so);
					fa = new FileAttribute(targetName, FileSystemObjectType.fromIndex(1), mpu.getLastModifiedTime(), mpu.getContentLength(), 0);
				}
			}
			catch (ServiceException e)
			{
				// A 404 means the key is not a file, so the folder check lists everything under
				// the key plus separator; any other error is wrapped in a CloudException.
				if (e.getResponseCode() == 404) // not found as a file, check whether it is a folder
				{
					try
					{
						boolean goThroughList = true;
						StorageObjectsChunk chunk = restService.listObjectsChunked(bktName, sObjectKey + getPathSeparator(), this.getPathSeparator(), 1000, null);
						while (true)
						{
							StorageObject[] list = chunk.getObjects();
							// The folder marker is matched only as the first object of the first
							// page, and it supplies the time and length. Otherwise, on any page,
							// an object or sub-prefix makes the key a folder with zero time and
							// size and ends the scan.
							if (goThroughList && (list.length > 0) && list[0].getName().equals(sObjectKey + getPathSeparator()))
							{
								MultipartPart mpu = MultipartPart.of(list[0]);

								fa = new FileAttribute(sObjectKey, FileSystemObjectType.fromIndex(0), mpu.getLastModifiedTime(), mpu.getContentLength(), 0);
							}
							else
							{
								String[] toplevels = chunk.getCommonPrefixes();
								if (list.length > 0 || toplevels.length > 0)
								{
									fa = new FileAttribute(sObjectKey, FileSystemObjectType.fromIndex(0), 0, 0, 0);
									break;
								}
							}
							goThroughList = false;
							if (chunk.isListingComplete())
								break;

							chunk = restService.listObjectsChunked(bktName, sObjectKey + getPathSeparator(), getPathSeparator(), 1000, chunk.getPriorLastKey());
						}
					}
					catch (ServiceException e1)
					{
						throw new CloudException(this.getClass().getSimpleName() + ".getFileAttribute", e1);
					}
				}
				else
					throw new CloudException(this.getClass().getSimpleName() + ".getFileAttribute", e);
			}
			finally
			{
				if (performEnabled)
				{
					long elapsedTime = System.nanoTime() - t1;

					System.out.println("[" + this.getClass().getSimpleName() + ".getFileAttribute] takes " + elapsedTime / 1000000 + "ms to complete.");
				}
			}

			// Only found attributes are cached; a missing key returns null and leaves the cache as
			// it is.
			if (fa != null)
				attributeCache.put(sObjectKey, fa);

			return fa;
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	@Override
	public final FolderIterator<FileAttribute> list(String sPath, boolean bChildrenOnly, boolean usePrefix)
	{
		if (infoEnabled)
			System.out.println("[" + this.getClass().getSimpleName() + ".list] " + sPath);
		long t1 = 0;
		if (performEnabled)
			t1 = System.nanoTime();

		final String bktName = getBucketName();
		logDebug("list", "Listing of path: \"" + sPath + "\"");
		sPath = toObjectKey(sPath);
		// The iterator receives the bucket name joined to the normalized path and gets this
		// manager for its requests; the timing covers only building the iterator.
		RestCloudFolderIterator fi = RestCloudFolderIterator.create(bktName + "/" + sPath, false, false, bChildrenOnly, usePrefix);
		fi.setCloudManager(this);

		if (performEnabled)
		{
			long elapsedTime = System.nanoTime() - t1;

			System.out.println("[" + this.getClass().getSimpleName() + ".list] takes " + elapsedTime / 1000000 + "ms to complete.");
		}
		return fi;

	}

	/**
	 * Throws the given exception unchanged, also a checked one that is not declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The type parameter is inferred as RuntimeException at each call site and the cast is
		// erased, so the original throwable leaves unchanged. The return type lets callers write
		// "throw rethrow(thrown)", so the compiler sees that path end.
		throw (T) thrown;
	}
}
