/*
 * Adapts one Google Cloud Storage bucket to the CloudManager file-system contract, with paths
 * mapped to object keys through a CloudPathResolver. The constructor builds the HTTP and proxy
 * properties and logs in right away. The bucket named by topDir is looked up, or created, on the
 * first operation that calls getBucketName. A folder exists either as a zero-length "_$folder$"
 * marker object or as a prefix that has objects under it, and checkType, getFileAttribute,
 * renameTo and delete probe for both forms. Reads and writes run on background threads that
 * exchange data through a FileAttributeCache, at most 10 per direction. Attribute lookups are
 * memoized in attributeCache under the resolved path.
 */
package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.cloud.AuthenticationException;
import com.ixdaria.afc.cloud.CloudAuthenticationException;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudPathResolver;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.GcsAccessInfo;
import com.ixdaria.afc.cloud.GCSLocation;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.InvalidCredentialException;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import lombok.SneakyThrows;

import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.model.GSBucket;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageObject;

public class GcsStorageManager extends CloudManager {
	
	// Instance variables
	private GcsService gcsService;
	/**
	 * Set once by assureBucketExists and reused afterwards. While it stays null, every
	 * getBucketName call queries the service again.
	 */
	private GcsBucket bucket;
	private GcsAccessInfo accessInfo;
	/**
	 * Set by login and cleared by clearService. A second login uses it to decide whether the
	 * current service must be drained and shut down first.
	 */
	private boolean loggedIn;
	/**
	 * Used as the bucket name in assureBucketExists and passed directly to moveObject in renameTo.
	 */
	private String topDir;
	/**
	 * Location requested when the bucket has to be created. When it is null, "US" is used instead.
	 */
	private String location;
	/**
	 * Maps a resolved path to its FileAttribute. checkType, mkdirs, renameTo and getFileAttribute
	 * fill it, delete and renameTo remove entries, and close clears it and sets it to null.
	 */
	private AttributeCache attributeCache;

	/**
	 * Each of these lists is guarded by its own monitor. Finished entries are pruned only while a
	 * caller waits for a free slot or while clearService drains the list.
	 */
	private List<GcsUploadThread> uploadThreads;
	private List<GcsDownloadThread> downloadThreads;
	/**
	 * Drained by clearService in the same way as the upload and download lists.
	 */
	private List<DeleteFileJob> deleteThreads;
	
	/**
	 * Set up with no prefix, so resolved keys are built only from the parent and name that callers
	 * pass.
	 */
	private CloudPathResolver pathResolver;

	/**
	 * Null when the property set could not be loaded. login then builds the service from the
	 * credentials alone.
	 */
	private Jets3tProperties jets3tProperties;

	/**
	 * Logs in before returning, so a bad credential or unreachable service makes construction fail
	 * through login's exceptions. gcsService starts out null and is replaced by login.
	 */
	public GcsStorageManager(GcsAccessInfo accessInfo, File destDir, FileCacheFactory fcFactory, CloudSettings settings, CloseableSink sink) {
		super(destDir, fcFactory, settings, sink);

		this.accessInfo = accessInfo;
		this.topDir = accessInfo.getTopDir();
		this.location = accessInfo.getLocation();
		this.attributeCache = new ByteBufferImpl(16 * 1024);

		gcsService = null;
		bucket = null;
		loggedIn = false;
		
		this.uploadThreads = new LinkedList<GcsUploadThread>();
		this.downloadThreads = new LinkedList<GcsDownloadThread>();
		this.deleteThreads = new LinkedList<DeleteFileJob>();
		// hasPrefix returns false and getPrefix returns null, so resolve adds nothing in front of
		// the caller's path.
		pathResolver = new CloudPathResolver(this, GcsStorageManager.class.getSimpleName()) {

			@Override
			public final boolean hasPrefix() {
				return false;
			}

			@Override
			public final String getPrefix() {
				return null;
			}
			
		};
		
		try {
			// Start from an empty property set
			jets3tProperties = Jets3tProperties
					.getInstance(new ByteArrayInputStream(new byte[0]), "jets3t.properties.gcs");

			// With a proxy, autodetection is turned off and host and port are set. User, password
			// and domain are added only when they are non-null.
			if (accessInfo.getProxyInfo() != null) {
				Properties props = new Properties();
				props.put("httpclient.proxy-autodetect", "false");
				props.put("httpclient.proxy-host", accessInfo.getProxyInfo().getHost());
				props.put("httpclient.proxy-port", accessInfo.getProxyInfo().getPort());

				if (accessInfo.getProxyInfo().getUser() != null) {
					props.put("httpclient.proxy-user", accessInfo.getProxyInfo().getUser());
					props.put("httpclient.proxy-password", accessInfo.getProxyInfo().getPassword());
				}

				if (accessInfo.getProxyInfo().getDomain() != null) {
					props.put("httpclient.proxy-domain", accessInfo.getProxyInfo().getDomain());
				}

				jets3tProperties.loadAndReplaceProperties(props, "jets3t.properties.gcs");	
			}
			else {
				// Removes every proxy key that the other branch could set, so no proxy settings
				// remain in the property set.
				jets3tProperties.clearProperty("httpclient.proxy-host");
				jets3tProperties.clearProperty("httpclient.proxy-port");
				jets3tProperties.clearProperty("httpclient.proxy-user");
				jets3tProperties.clearProperty("httpclient.proxy-password");
				jets3tProperties.clearProperty("httpclient.proxy-domain");
				jets3tProperties.clearProperty("httpclient.proxy-autodetect");
			}	

		} catch (IOException e) {
			// An IOException while loading the properties is not reported. It only makes login
			// fall back to the constructor that takes credentials only.
			jets3tProperties = null;
		}			
		
		// login.
		String projectId  = accessInfo.getProjectId();
		String credentialFile = accessInfo.getCredentialFile();
		
		// The returned text holds the account owner's id and is printed only when info logging is
		// on.
		String info = this.login(new GcsCredentials(projectId, credentialFile));
		
		if (infoEnabled) {
			System.out.println(info);
		}			
	}
	
	/**
	 * Builds a new service from the credentials and confirms it by reading the account owner.
	 * Exceptions raised inside the ServiceException handler are not caught by the later catch-all,
	 * because Java does not route an exception thrown from one catch clause to a sibling clause.
	 */
	@SneakyThrows
	private String login(GcsCredentials gcsCredentials) {
		if(infoEnabled) System.out.println("[GCSManager.login]");

		String errMsg = "[GCSManager.login] Failed to access Google Cloud Storage";
		try {
			
			// On a re-login the old service is first drained and shut down through clearService.
			// That call blocks until every tracked transfer thread has finished.
			if (loggedIn) {
				if (gcsService != null)
					clearService();
				gcsService = null;
			}

			if (jets3tProperties == null) {
				gcsService = new GcsService(gcsCredentials);
			}
			else {
				gcsService = new GcsService(gcsCredentials, null, null, jets3tProperties);			
			}
			
			loggedIn = true;
			// A failure of the owner lookup counts as a login failure, and loggedIn has already
			// been set to true when that happens.
			return new StringBuilder("Login successfully, Account ID: \n").append(gcsService.getAccountOwner().getId()).toString();
		} catch (ServiceException e) {
			// Only the error codes SignatureDoesNotMatch and InvalidAccessKeyId are treated as bad
			// credentials. Every other ServiceException becomes an AuthenticationException.
			String sec = e.getErrorCode();
			if ("SignatureDoesNotMatch".equals(sec)
			 || "InvalidAccessKeyId".equals(sec)) {
				throw new InvalidCredentialException(accessInfo, e);
			}
			else {
				throw new AuthenticationException(errMsg, e);
			}
		} catch (Exception e) {
			// Any non-service failure, such as an unchecked exception from building the service,
			// is wrapped as CloudAuthenticationException.
			throw new CloudAuthenticationException(errMsg, e);
		}
	}
	
	/**
	 * Waits for all upload, download and delete threads to report done, then shuts down the
	 * service. Each list's monitor is held while waiting, so getInputStream and getOutputStream
	 * cannot start new threads until that list is empty.
	 */
	private void clearService() {
		if(infoEnabled) System.out.println("[GCSManager.clearService]");
		
		// Polls once per second. Finished threads are removed on each pass, and an interrupt is
		// swallowed so the wait simply goes on.
		synchronized (uploadThreads) {
			while (uploadThreads.size() > 0) {
				Iterator<GcsUploadThread> itr = uploadThreads.iterator();
				while (itr.hasNext()) {
					GcsUploadThread th = itr.next();
					if (th.isDone()) {
						itr.remove();
					} // if
				} // while
		
				// The sleep happens while the monitor is still held. This blocks callers that need
				// a new slot, but it does not block the worker threads themselves.
				if (uploadThreads.size() > 0) {
					try {
						logMessage("GCSManager.clearService", "Waiting for upload thread to complete...");
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}				
			} // while
		}
		
		// Same drain loop as for uploads, applied to the download threads.
		synchronized (downloadThreads) {
			while (downloadThreads.size() > 0) {
				Iterator<GcsDownloadThread> itr = downloadThreads.iterator();
				while (itr.hasNext()) {
					GcsDownloadThread th = itr.next();
					if (th.isDone()) {
						itr.remove();
					} // if
				} // while
		
				if (downloadThreads.size() > 0) {
					try {
						logMessage("GCSManager.clearService", "Waiting for download thread to complete...");
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}				
			} // while
		}

		// Same drain loop, applied to the delete jobs.
		synchronized (deleteThreads) {
			while (deleteThreads.size() > 0) {
				Iterator<DeleteFileJob> itr = deleteThreads.iterator();
				while (itr.hasNext()) {
					DeleteFileJob th = itr.next();
					if (th.isDone()) {
						itr.remove();
					} // if
				} // while
		
				if (deleteThreads.size() > 0) {
					try {
						logMessage("GCSManager.clearService", "Waiting for delete thread to complete...");
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}				
			} // while
		}

		// A shutdown failure is only logged, never rethrown.
		try {
			if (gcsService != null) {
				logMessage("GCSManager.clearService", "Calling GCSService.shutdown()... ");
				gcsService.shutdown();
			}
		} catch (ServiceException e) {
			logServiceError("GCSManager.clearService", "shutdown", e, null);
			e.printStackTrace();
		} finally {
			// Runs even when shutdown throws, so the manager always ends up logged out with no
			// service.
			loggedIn = false;
			gcsService = null;
		}
	}
	
	@Override
	public final IAccessInfo getAccessInfo() {
		return accessInfo;
	}
	
	/**
	 * A null attributeCache marks the manager as already closed, which makes repeated calls return
	 * at once. Order matters: super.close runs first, then clearService waits for transfers, then
	 * the cache is cleared.
	 */
	@Override
	public final synchronized void close() {
		// Second and later calls stop here.
		if (attributeCache == null)
			return;
		
		super.close();
		
		// Blocks until every background transfer has finished and the service is shut down.
		clearService();
		
		attributeCache.clear();
		attributeCache = null;
	}
	
	/**
	 * Finds the bucket named topDir and creates it when the lookup returns null. It then makes
	 * sure the bucket's location is known, for logging. The result is cached in the bucket field,
	 * so later calls return true without any request.
	 */
	@SneakyThrows
	private boolean assureBucketExists() {
		if (bucket != null)
			return true;

		if(infoEnabled) System.out.println("[GCSManager.assureBucketExists]");

		// The bucket name is always topDir.
		String bucketName = topDir;

		// Check if the bucket exists.
		try {
			// Absence is signalled by a null return, not by an exception. Any ServiceException
			// here is a real error and is rethrown as CloudException.
			bucket = (GcsBucket) gcsService.getBucket(bucketName);
		}
		catch (ServiceException e) {
			logServiceError("GCSManager.assureBucketExists", "getBucket", e, "Bucket name:" + bucketName);	
			
			// When the service gives no error message, one is built from the cause. If the cause
			// also has no message, the text comes from the next cause in the chain. If there is no
			// cause at all, a fixed text is used.
			if (e.getErrorMessage() == null) {
				Throwable t = e.getCause();
				if (t == null) {
					throw new CloudException("GCSManager.assureBucketExists: Unknown exception from ServiceException without cause", e);
				}
				else if (t.getMessage() == null) {
					// This throw carries the first-level cause, not the ServiceException itself.
					t = t.getCause();
					throw new CloudException("GCSManager.assureBucketExists: " + (t != null ? t.getMessage() : "Unknown exception from ServiceException with cause of null message"), e.getCause());
				}

				// Fills the message in as "ClassName:message" so that the CloudException text
				// below is not "null".
				e.setErrorMessage(t.getClass().getName() + ":" + t.getMessage());
			}				

			throw new CloudException("GCSManager.assureBucketExists: " + e.getErrorMessage(), e);	
		}

		// Bucket does not exist, create the bucket.
		if (bucket == null) {
			// The new bucket gets the configured location, or "US" when none is set. A creation
			// failure is always rethrown as CloudException.
			try {
				bucket = (GcsBucket) gcsService.createBucket(new GcsBucket(bucketName, (location != null ? location : "US")));
			}
			catch (ServiceException e) {
				logServiceError("GCSManager.assureBucketExists", "createBucket", e, "Bucket name:" + bucketName);	

				throw new CloudException("GCSManager.assureBucketExists: " + e.getErrorMessage(), e);	
			}
		} 
		else {
			logMessage("GCSManager.assureBucketExists", "Bucket exists already.");
		}
		
		// The location is fetched only when the bucket object does not know it. A null answer maps
		// to the library's default location.
		if (bucket != null && !bucket.isLocationKnown()) {
			try {
				String bucketLoc = gcsService.fetchBucketLocation(bucket.getName());
				if (bucketLoc != null) {
					bucket.setLocation(bucketLoc);
				}
				else {
					bucket.setLocation(GSBucket.LOCATION_DEFAULT);	
				}
		
				logMessage("GCSManager.assureBucketExists", "Default bucket name: " + bucket.getName() + ", location: " + getBucketLocation());
			} catch (ServiceException e) {
				logServiceError("GCSManager.assureBucketExists", "getBucketLocation", e, "Bucket name:" + bucketName);
			}
		}
		else if (bucket != null) {
			logMessage("GCSManager.assureBucketExists", "Default bucket name: " + bucket.getName() + ", location: " + getBucketLocation());
		}

		// Within this method, a non-null bucket is the only success outcome. Every other failure
		// path throws.
		return (bucket != null);
	}
	
	/**
	 * This is the lazy entry point that most operations use to ensure the bucket. It returns null
	 * only if assureBucketExists returns false.
	 */
	private String getBucketName() {
		if (assureBucketExists()) {
			return bucket.getName();
		}
		return null;		
	}
	
	/**
	 * Returns null before the bucket is resolved.
	 */
	private GCSLocation getBucketLocation() {
		if (bucket != null) {
			return parseLocation(bucket.getLocation());
		}
		return null;
	}
	
	/**
	 * A location string that GCSLocation cannot parse, including null, falls back to LOCATION_US
	 * instead of failing.
	 */
	private static GCSLocation parseLocation(String loc) {
		try {
			return GCSLocation.parse(loc);	
		}
		catch (Exception e) {
			return GCSLocation.LOCATION_US;
		}
	}

	/**
	 * Returns null once close has run.
	 */
	protected final AttributeCache getAttributeCache() {
		return attributeCache;
	}	
	
	/**
	 * Writes only when debugEnabled is on, in the form "timestamp [method] msg".
	 */
	protected static void logMessage(String method, String msg) {
		if (debugEnabled) {
			StringBuilder bd = new StringBuilder(DateTimeUtil.getTimestamp()).append(" [").append(method).append("] ").append(msg);
			System.out.println(bd.toString());
		}
	}
	
	/**
	 * Logs a ServiceException with its response code, error code and error message.
	 */
	protected final void logServiceError(String method, String service, ServiceException e) {
		logServiceError(method, service, e, null);
	}
	
	/**
	 * Only writes when debugEnabled is on. When the error code and error message are both null,
	 * the cause's class and message are printed instead, so the log line is not "null, null".
	 */
	protected static void logServiceError(String method, String service, ServiceException e, String note) {
		if (debugEnabled) {
			StringBuilder bd = new StringBuilder(DateTimeUtil.getTimestamp()).append(" [").append(method).append("] ").append("service:").append(service).append("(), ").append("Response Code = ").append(e.getResponseCode());
			
			if (e.getErrorCode() == null && e.getErrorMessage() == null) {
				Throwable t = e.getCause();
				if (t != null) {
					bd.append(", getCause: ").append(t.getClass().getName());
					if (t.getMessage() != null) {
						bd.append(", error message from cause: ").append(t.getMessage());
					}
				}
				else {
					bd.append(", without any cause provided.");
				}
			}
			else {
				bd.append(", Error Code = ").append(e.getErrorCode()).append(", Error Message = ").append(e.getErrorMessage());
			}
			
			if (note != null)
				bd.append(" (").append(note).append(")");

			System.out.println(bd.toString());
		}
	}

	/**
	 * Starts a background download and returns the stream that the caller reads. The target must
	 * already be a plain file, which checkType confirms, and that check also resolves the bucket.
	 * When encryption is on, the data is decrypted through BufferedStreamAdapter.
	 */
	public final InputStream getInputStream(final String sParent, final String sName) throws CloudException {
		long start = 0L;
		if (performEnabled) {
			start = System.nanoTime();
		}

		// Make sure the target is a file before starting the download
		if (!isFile(sParent, sName)) {
			// Missing targets and folders both land here, because isFile returns false for both.
			String msg = " Target is not a file, sParent=" + sParent + ", sName=" + sName;
			logMessage("GCSManager.getInputStream", msg);
			throw new CloudException("GCSManager.getInputStream" + msg);
		}

		// Retrieve the bucket to use
		String targetBucket = getBucketName();

		// Get target file name
		String targetFileName = pathResolver.resolve(sParent, sName);

		if (infoEnabled) {
			System.out.println("[GCSManager.getInputStream] " + targetFileName);
		}

		// Check validation of the target name
		if (targetFileName == null) {
			String msg = " null target file name";
			logMessage("GCSManager.getInputStream", msg);
			throw new CloudException("GCSManager.getInputStream" + msg);
		}

		if ("".equals(targetFileName)) {
			String msg = " empty target file name";
			logMessage("GCSManager.getInputStream", msg);
			throw new CloudException("GCSManager.getInputStream" + msg);
		}

		// This object is shared: the download thread is given it, and the caller reads from its
		// input stream.
		FileAttributeCache fac = null;

		// Limit number of threads working on background
		synchronized (downloadThreads) {
			// At most 10 downloads may be tracked at once. For example, with 10 unfinished threads
			// an 11th caller waits here, pruning the list once per second, until one thread
			// reports done. Holding the monitor while waiting makes concurrent callers queue
			// behind each other.
			while (downloadThreads.size() >= 10) {
				Iterator<GcsDownloadThread> itr = downloadThreads.iterator();
				while (itr.hasNext()) {
					GcsDownloadThread th = itr.next();
					if (th.isDone()) {
						itr.remove();
					} // if
				} // while
		
				if (downloadThreads.size() >= 10) {
					try {
						logMessage("GCSManager.getInputStream", "Waiting for available thread for Inputstream...");
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
			} // while

			// A new cache object is used for each transfer, so streams never share buffered data.
			fac = new FileAttributeCache(true);

			GcsDownloadThread th = new GcsDownloadThread(this, targetBucket, targetFileName, fac);
			// The thread is named after the object key, which helps when reading thread dumps.
			new Thread(th, targetFileName).start();

			// Tracking the thread lets the slot limit and clearService see it.
			downloadThreads.add(th);
		}

		if (performEnabled) {
			long timeLapsed = System.nanoTime() - start;
			StringBuilder sb = new StringBuilder("[GCSManager.getInputStream] takes ").append((timeLapsed / 1000000L)).append("ms to complete.");
			System.out.println(sb.toString());
		}
		
		if (isEncrypted()) {
			// The decryption adapter is wrapped in a BufferedInputStream of 256 * 1024 = 262144
			// bytes.
			return new BufferedInputStream(new BufferedStreamAdapter(fac.getInputStream(), getEncryptKey()), 256 * 1024);
		}
		else {
			return fac.getInputStream();
		}
	}

	/**
	 * Starts a background upload that reads from the FileAttributeCache while the caller writes
	 * into it. No existence check is made, so an existing object with the same key is simply
	 * written again. The caller must close the returned stream for the data to be complete.
	 */
	@SneakyThrows
	public final OutputStream getOutputStream(final String sParent, final String sName) {
		long start = 0L;
		if (performEnabled) {
			start = System.nanoTime();
		}

		// Retrieve the bucket to use
		String targetBucket = getBucketName();

		// Get target file name
		String targetFileName = pathResolver.resolve(sParent, sName);

		if (infoEnabled) {
			System.out.println("[GCSManager.getOutputStream] " + targetFileName);
		}

		// Check validation of the target name
		if (targetFileName == null) {
			String msg = " null target file name";
			logMessage("GCSManager.getOutputStream", msg);
			throw new CloudException("GCSManager.getOutputStream" + msg);
		}

		if ("".equals(targetFileName)) {
			String msg = " empty target file name";
			logMessage("GCSManager.getOutputStream", msg);
			throw new CloudException("GCSManager.getOutputStream" + msg);
		}

		FileAttributeCache fac = null;

		// Limit number of threads working on background
		synchronized (uploadThreads) {
			// Uses the same 10-slot limit and one-second polling as downloads, but on the uploads
			// list's own monitor.
			while (uploadThreads.size() >= 10) {
				Iterator<GcsUploadThread> itr = uploadThreads.iterator();
				while (itr.hasNext()) {
					GcsUploadThread th = itr.next();
					if (th.isDone()) {
						itr.remove();
					} // if
				} // while
		
				if (uploadThreads.size() >= 10) {
					try {
						logMessage("GCSManager.getOutputStream", "Waiting for available thread for Outputstream...");
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
			} // while
		
			// The caller writes into this object and the upload thread reads from it, so it links
			// the two ends of the pipe.
			fac = new FileAttributeCache(true);

			// Every upload is stored with the generic binary content type, whatever the file's
			// contents are.
			GcsObject gcsObj = new GcsObject(targetFileName);
			gcsObj.setContentType("application/octet-stream");
			// The upload body is read from the cache's input side, which is fed by whatever the
			// caller writes to the returned stream.
			gcsObj.setDataInputStream(fac.getInputStream());

			GcsUploadThread th = new GcsUploadThread(this, targetBucket, gcsObj, fac);
			new Thread(th, targetFileName).start();

			uploadThreads.add(th);
		}

		if (performEnabled) {
			long timeLapsed = System.nanoTime() - start;
			StringBuilder sb = new StringBuilder("[GCSManager.getOutputStream] takes ").append((timeLapsed / 1000000L)).append("ms to complete.");
			System.out.println(sb.toString());
		}
		
		if (isEncrypted()) {
			// Bytes held in the 262144-byte BufferedOutputStream reach the encrypting layer and
			// fac only on flush or close.
			return new BufferedOutputStream(new EncryptedOutputStream(fac, getEncryptKey()), 256 * 1024);
		}
		else {
			// Without encryption the caller writes straight into fac.
			return fac;
		}
	}

	/**
	 * Synchronized, so concurrent folder creations on one manager run one at a time. Only the
	 * single marker for the full normalized path is written; no markers are created for its
	 * ancestors.
	 */
	@SneakyThrows
	public final synchronized boolean mkdirs(final String sParent) {
		if (infoEnabled) {
			System.out.println("[GCSManager.mkdirs] " + sParent);
		}

		long start = 0L;
		if (performEnabled) {
			start = System.nanoTime();
		}

		// Retrieve the bucket to use
		String targetBucket = getBucketName();

		// getBucketName has already run by this point, so even a null argument triggers the bucket
		// lookup or creation before it is rejected.
		if (sParent == null) {
			throw new CloudException("mkdirs(): directory name cannot be null");
		}

		// An empty path is the bucket root, which needs no marker object.
		if ("".equals(sParent)) {
			return true;
		}

		// The normalized path is used both for the marker key and as the cache key.
		String targetName = CloudPathResolver.normalize(sParent);

		// A folder is stored as a zero-length marker object whose key is the normalized path plus
		// "_$folder$", e.g. "docs/a" becomes "docs/a_$folder$". checkType, renameTo, delete and
		// getFileAttribute all look for this suffix.
		GcsObject gcsObj = new GcsObject(targetName + "_$folder$");

		// A failed put leaves the cache untouched and is rethrown as CloudException.
		try {
			gcsService.putObject(targetBucket, gcsObj);

			// The cache holds the folder under its plain name, without the suffix, and with zero
			// time and size.
			FileAttribute fileAttr = new FileAttribute(targetName, FileSystemObjectType.fromIndex(0), 0L, 0L, 0);
			attributeCache.put(targetName, fileAttr);
		} catch (ServiceException e) {
			logServiceError("GCSManager.mkdirs", "putObject", e, "Directory name:" + gcsObj.getName());
			throw new CloudException("GCSManager.mkdirs: failed to create folder " + sParent + " (" + e.getErrorMessage() + ")", e);
		} finally {
			if (performEnabled) {
				long timeLapsed = System.nanoTime() - start;
				StringBuilder sb = new StringBuilder("[GCSManager.mkdirs] takes ").append((timeLapsed / 1000000L)).append("ms to complete.");
				System.out.println(sb.toString());
			}
		}

		return true;
	}

	/**
	 * Type code 0 asks whether the path exists as either a file or a folder.
	 */
	public final boolean exists(final String sParent, final String sName) {
		return checkType(sParent, sName, 0);
	}

	/**
	 * Decides existence or kind for type 0 (exists), 1 (plain file) or 2 (folder). It checks the
	 * cache first, then the object itself, then the "_$folder$" marker, and finally lists children
	 * under "name/". Here isFile really means "exists", and the switch at the end subtracts
	 * folders for type 1.
	 */
	@SneakyThrows
	private boolean checkType(final String sParent, final String sName, final int type) {
		long start = 0L;
		if (performEnabled && type == 0) {
			start = System.nanoTime();
		}

		// Any other type code is rejected before any remote call.
		if (type != 0 && type != 2 && type != 1) {
			String msg = " Unknown file type checking of " + type;
			logMessage("GCSManager.exists", msg);
			throw new CloudException("GCSManager.exists" + msg);
		}

		// Retrieve the bucket to use
		String targetBucket = getBucketName();

		// Get target file name
		String targetFileName = pathResolver.resolve(sParent, sName);

		if (infoEnabled) {
			switch (type) {
			case 0:
				System.out.println("[GCSManager.exists] " + targetFileName);
				break;
			case 1:
				System.out.println("[GCSManager.isFile] " + targetFileName);
				break;
			case 2:
				System.out.println("[GCSManager.isDir] " + targetFileName);
				break;
			}
		}

		if (targetFileName == null) {
			String msg = " null file name.";
			logMessage("GCSManager.exists", msg);
			throw new CloudException("GCSManager.exists" + msg);
		}

		if ("".equals(targetFileName)) {
			// An empty path refers to the root, which is a directory
			if (type == 0) {
				// The root counts as existing and as a folder, but never as a plain file.
				return true;
			} else if (type == 2) {
				return true;
			}
			return false;
		}

		boolean isFile = false;
		boolean isFolder = false;

		// A ServiceException rethrown from the nested probes is caught by the outer handler and
		// becomes CloudException.
		try {
			// Check the attribute cache first
			FileAttribute fileAttr = (FileAttribute) attributeCache.get(targetFileName);

			// A cache hit answers without any request. For example, a cached DIRECTORY entry sets
			// both flags, so type 0 returns true, type 1 false and type 2 true.
			if (fileAttr != null) {
				// Any cached entry, including a folder, marks the path as existing.
				isFile = true;
				isFolder = fileAttr.getFileSystemObjectType().equals(FileSystemObjectType.DIRECTORY);
			} else {
				try {
					// write to attribute cache to save extra query later on
					StorageObject StorageObj = this.gcsService.fetchObjectDetails(targetBucket, targetFileName);
					if (StorageObj != null) {
						isFile = true;
						// When present, the "Last-Modified-Ixdaria" metadata must hold a decimal
						// long, and it replaces the store's last-modified date (milliseconds) as
						// the timestamp.
						String zipSize = (String) StorageObj.getMetadata("Last-Modified-Ixdaria");
						fileAttr = new FileAttribute(targetFileName, FileSystemObjectType.fromIndex(1), zipSize != null ? Long.parseLong(zipSize) : StorageObj.getLastModifiedDate().getTime(),
								StorageObj.getContentLength(), 0);

						attributeCache.put(targetFileName, fileAttr);
					}
				} catch (ServiceException e) {
					// The empty block means "not found": both flags stay unchanged and the folder
					// probe runs next.
					if (404 == e.getResponseCode() || "NoSuchKey".equals(e.getErrorCode()) || "NoSuchBucket".equals(e.getErrorCode())) 
					{
					} 
					else if ("AccessDenied".equals(e.getErrorCode())) { // AccessDenied: Source file may exists, bypass checking
						// Access denial counts as existing but not as a folder. The folder probe
						// still runs after it.
						isFile = true;
					} else {
						throw e;
					} 
				} 

				// This runs even when a plain object was found. If both "a" and "a_$folder$"
				// exist, the result is a folder, and the cached entry is overwritten with the
				// folder attribute.
				try {
					// write to attribute cache to save extra query later on
					StorageObject StorageObj = this.gcsService.fetchObjectDetails(targetBucket, new StringBuilder().append(targetFileName).append("_$folder$").toString());
					// A marker found here always means a folder and is cached with zero time and
					// size.
					if (StorageObj != null) {
						isFile = true;
						isFolder = true;
						StorageObj.getMetadata("Last-Modified-Ixdaria");
						fileAttr = new FileAttribute(targetFileName, FileSystemObjectType.fromIndex(0), 0L, 0L, 0);

						attributeCache.put(targetFileName, fileAttr);
					}
				} catch (ServiceException e) {
					if (404 == e.getResponseCode() || "NoSuchKey".equals(e.getErrorCode()) || "NoSuchBucket".equals(e.getErrorCode())) 
					{
					} 
					else if ("AccessDenied".equals(e.getErrorCode())) { // AccessDenied: Source file may exists, bypass checking
						isFile = true;
					} else {
						throw e;
					} 
				}

				// If the file is neither a file nor folder, check the object
				// list
				if (!isFile) {
					// This runs only when neither probe found anything. A single object under the
					// "name/" prefix, within a chunk of up to 1024, is enough to count the path as
					// a folder.
					try {
						// Check if source file exists by listing its content
						StorageObjectsChunk objects = this.gcsService.listObjectsChunked(targetBucket, new StringBuilder().append(targetFileName).append("/").toString(), null,
								1024L, null);

						// For example, "docs" with only "docs/x.txt" stored has no object or
						// marker of its own, but this listing finds x.txt and reports a folder.
						// Unlike the two probes above, this branch does not put the attribute into
						// the cache.
						if (objects.getObjects().length > 0) {
							isFile = true;
							isFolder = true;
							fileAttr = new FileAttribute(targetFileName, FileSystemObjectType.fromIndex(0), 0L, 0L, 0);
						}
					} catch (ServiceException e) {
						// A failed listing is logged and the path is reported as not existing. It
						// is not rethrown.
						logServiceError("GCSManager.exists", "listObjectsChunked", e, "Target:" + targetFileName);
						e.printStackTrace();
					}
				}
			}
		} catch (ServiceException e) {
			// Reached only by ServiceExceptions rethrown from the probes, meaning error codes
			// other than not-found and access-denied.
			logServiceError("GCSManager.exists", "isObjectInBucket", e, "Target:" + targetFileName);
			throw new CloudException("GCSManager.exists: " + e.getErrorMessage(), e);
		} finally {
			if (performEnabled && type == 0) {
				long timeLapsed = System.nanoTime() - start;
				StringBuilder sb = new StringBuilder("[GCSManager.exists] takes ").append((timeLapsed / 1000000L)).append("ms to complete.");
				System.out.println(sb.toString());
			}
		}

		// Type 1 requires existence and not a folder. Type 2 requires a folder. Type 0 falls
		// through to plain existence.
		switch (type) {
		case 1:
			return isFile && !isFolder;
		case 2:
			return isFolder;
		}

		return isFile;
	}

	/**
	 * Type code 1. It wraps checkType only to add timing output.
	 */
	private boolean isFile(final String sParent, final String sName) {
		long start = 0L;
		if (performEnabled) {
			start = System.nanoTime();
		}

		try {
			return checkType(sParent, sName, 1);
		} finally {
			if (performEnabled) {
				long timeLapsed = System.nanoTime() - start;
				StringBuilder sb = new StringBuilder("[GCSManager.isFile] takes ").append((timeLapsed / 1000000L)).append("ms to complete.");
				System.out.println(sb.toString());
			}
		}
	}

	/**
	 * Type code 2. A folder can be detected from a marker object, from the cache, or from the
	 * presence of child objects.
	 */
	public final boolean isDirectory(final String sParent, final String sName) {
		long start = 0L;
		if (performEnabled) {
			start = System.nanoTime();
		}

		try {
			return checkType(sParent, sName, 2);
		} finally {
			if (performEnabled) {
				long timeLapsed = System.nanoTime() - start;
				StringBuilder sb = new StringBuilder("[GCSManager.isDir] takes ").append((timeLapsed / 1000000L)).append("ms to complete.");
				System.out.println(sb.toString());
			}
		}
	}

	/**
	 * Renames a file or an empty folder with a single moveObject call. The destination name
	 * defaults to the old name when newName is null or empty, which moves the entry to newParent
	 * unchanged. Returns false for a non-empty folder and throws when the source is missing or the
	 * destination exists.
	 */
	@SneakyThrows
	public final boolean renameTo(final String oldParent, final String oldName, String newParent, final String newName) {
		if (infoEnabled) {
			System.out.println("[GCSManager.renameTo] from " + pathResolver.resolve(oldParent, oldName) + " to " + pathResolver.resolve(newParent, newName));
		}

		long start = 0L;
		if (performEnabled) {
			start = System.nanoTime();
		}

		// Retrieve the bucket to use
		String targetBucket = getBucketName();

		// Check existence of file
		FileAttribute fileAttr = getFileAttribute(oldParent, oldName);

		// The source is located through getFileAttribute, which also recognises folders by marker
		// or by children.
		if (fileAttr == null) {
			throw new CloudException("renameTo(): source file or directory not exists [" + oldParent + "/" + oldName + "]");
		}

		// Check file name
		String targetName = "";
		if (newName != null && !"".equals(newName)) {
			targetName = newName;
		} else {
			targetName = oldName;
		}

		// An existing destination is never overwritten.
		if (exists(newParent, targetName)) {
			throw new CloudException("renameTo(): destination file or directory already exists [" + newParent + "/" + targetName + "]");
		}

		// Get target file names
		String srcFile = oldName;
		String descFile = targetName;

		// Only empty directories can be renamed
		if (fileAttr.getFileSystemObjectType().isDirectory()) {
			// A folder with children under "name/" is refused, because only its marker object
			// would be moved.
			String sourceFolder = pathResolver.resolve(oldParent, oldName);

			try {
				boolean isEmpty = false;

				StorageObjectsChunk objects = this.gcsService.listObjectsChunked(targetBucket, new StringBuilder().append(sourceFolder).append("/").toString(), null, 1024L, null);

				if (objects.getObjects().length > 0) {
					isEmpty = false;
				} else {
					isEmpty = true;
				}

				if (!isEmpty) {
					logMessage("GCSManager.renameTo", "Source path is a non-empty directory: " + sourceFolder);
					return false;
				}

				// For an empty folder, the object that gets moved is the marker. For example, "a"
				// becomes "a_$folder$".
				srcFile = srcFile + "_$folder$";
				descFile = descFile + "_$folder$";
			} catch (ServiceException e) {
				logServiceError("GCSManager.renameTo", "listObjectsChunked", e, "Source path: " + sourceFolder);
				throw new CloudException("GCSManager.renameTo: " + e.getErrorMessage(), e);
			}
		}

		srcFile = pathResolver.resolve(oldParent, srcFile);
		// A leading "/" is removed so the source key matches how objects are stored.
		String firstC = srcFile.substring(0, 1);
		if (firstC.equals("/")) {
			srcFile = srcFile.substring(1, srcFile.length());
		}

		GcsObject descObj = null;
		try {
			// A non-empty parent gets a trailing "/". For example, newParent "docs" and descFile
			// "b_$folder$" become "docs/" and then the key "docs/b_$folder$", with any leading "/"
			// removed afterwards.
			if (newParent.length() != 0) {
				if (!newParent.endsWith("/")) {
					newParent = new StringBuilder().append(newParent).append("/").toString();
				}
			}

			String descFullPath = pathResolver.resolve(newParent, descFile);
			if (descFullPath.startsWith("/")) {
				descFullPath = descFullPath.substring(1);
			}

			descObj = new GcsObject(descFullPath);

			// The bucket name passed here is topDir, the same name that getBucketName looked up.
			gcsService.moveObject(this.topDir, srcFile, this.topDir, descObj, false);

			// Update into cache
			if (fileAttr.getFileSystemObjectType().isDirectory()) {
				// The 9 characters removed are the length of "_$folder$", so the cache keys hold
				// plain folder names.
				String oldFileName = srcFile;
				if (oldFileName.endsWith("_$folder$")) {
					oldFileName = oldFileName.substring(0, oldFileName.length() - 9);
				}
				attributeCache.remove(oldFileName);

				String newFileName = descFullPath;
				if (newFileName.endsWith("_$folder$")) {
					newFileName = newFileName.substring(0, newFileName.length() - 9);
				}

				fileAttr = new FileAttribute(newFileName, FileSystemObjectType.fromIndex(0), 0L, 0L, 0);
				attributeCache.put(newFileName, fileAttr);
			} else {
				// For a file, the attribute cached under the old key is preferred, which keeps its
				// time and size. Otherwise the attribute fetched at the start is reused, renamed
				// to the new key.
				FileAttribute cachedAttr = (FileAttribute) attributeCache.remove(srcFile);
				if (cachedAttr != null) {
					fileAttr = cachedAttr;
				}
				fileAttr.setName(descFullPath);
				attributeCache.put(descFullPath, fileAttr);
			}
		} catch (ServiceException e) {
			logServiceError("GCSManager.renameTo", "moveObject", e, "From:" + srcFile + ", To:" + descObj.getName());
			throw new CloudException("GCSManager.renameTo: " + e.getErrorMessage(), e);
		} finally {
			if (performEnabled) {
				long timeLapsed = System.nanoTime() - start;
				StringBuilder sb = new StringBuilder("[GCSManager.renameTo] takes ").append((timeLapsed / 1000000L)).append("ms to complete.");
				System.out.println(sb.toString());
			}
		}

		return true;
	}

	/**
	 * Deletes a single object: the file itself, or the "_$folder$" marker when the path is a
	 * folder. Returns true only when a delete request was sent and succeeded. A missing target
	 * returns false, either from the existence check or from a 404 on delete.
	 */
	@SneakyThrows
	public final boolean delete(final String sParent, final String sName) {
		long start = 0L;
		if (performEnabled) {
			start = System.nanoTime();
		}

		// Retrieve the bucket to use
		String targetBucket = getBucketName();

		// Get target file name
		String targetFileName = pathResolver.resolve(sParent, sName);

		if (infoEnabled) {
			System.out.println("[GCSManager.delete] " + targetFileName);
		}

		// Check validation of the source file name
		if (targetFileName == null) {
			String msg = " null file name";
			logMessage("GCSManager.delete", msg);
			throw new CloudException("GCSManager.delete" + msg);
		}

		// An empty path or "/" is the bucket root, which cannot be deleted.
		if ("".equals(targetFileName) || "/".equals(targetFileName)) {
			String msg = " empty source file name, " + sName;
			logMessage("GCSManager.delete", msg);
			throw new CloudException("GCSManager.delete" + msg);
		}

		// The key gains the marker suffix in the folder branch, so log messages show the key that
		// was actually requested.
		String key = targetFileName;
		try {
			// check existence of target file
			if (exists(sParent, sName)) {
				// The start event is fired before the request. A 404 afterwards returns false
				// without firing a matching failed event.
				closeables.fireDeleteStartEvent(targetFileName);

				// This second checkType call may be answered from the cache, since exists has just
				// filled it.
				if (isFile(sParent, sName)) {
					// Delete normal file
					this.gcsService.deleteObject(targetBucket, key);
				} else {
					// Delete folder
					key = key + "_$folder$";
					// Only the marker is removed. Child objects under "name/" are left in place.
					this.gcsService.deleteObject(targetBucket, key);
				}

				// remove from attribute cache
				attributeCache.remove(targetFileName);
				
				// The cache entry is removed only after a successful delete.
				return true;
			} else {
				// target does not exist
				logMessage("GCSManager.delete", "target path does not exists [" + key + "]");
			}
		} catch (ServiceException e) {
			// A 404 on delete counts as "nothing to delete" rather than as an error.
			if (e.getResponseCode() == 404) {
				logMessage("GCSManager.delete", "target path does not exists [" + key + "]");
				return false;
			}

			// Every other service failure fires the failed event and is rethrown as
			// CloudException.
			closeables.fireDeleteFailedEvent(targetFileName);

			logServiceError("GCSManager.delete", "deleteObject", e, "Target:" + key);
			throw new CloudException("GCSManager.delete: " + e.getErrorMessage(), e);
		} finally {
			if (performEnabled) {
				long timeLapsed = System.nanoTime() - start;
				StringBuilder sb = new StringBuilder("[GCSManager.delete] takes ").append((timeLapsed / 1000000L)).append("ms to complete.");
				System.out.println(sb.toString());
			}
		}

		// Reached when exists reported nothing at the path.
		return false;
	}

	/**
	 * Returns 0 when no attribute can be found, which covers both a missing path and a non-404
	 * lookup error that getFileAttribute turns into null.
	 */
	public final long lastModified(final String sParentDir, final String sName) {
		if (infoEnabled) {
			System.out.println("[GCSManager.lastModified] " + pathResolver.resolve(sParentDir, sName));
		}

		long start = 0L;
		if (performEnabled) {
			start = System.nanoTime();
		}

		try {
			FileAttribute fileAttr = getFileAttribute(sParentDir, sName);

			// 0 is the "unknown" value for callers, so it does not mean the epoch.
			if (fileAttr == null) {
				return 0L;
			} else {
				return fileAttr.getLastModified();
			}
		} finally {
			if (performEnabled) {
				long timeLapsed = System.nanoTime() - start;
				StringBuilder sb = new StringBuilder("[GCSManager.lastModified] takes ").append((timeLapsed / 1000000L)).append("ms to complete.");
				System.out.println(sb.toString());
			}
		}
	}

	/**
	 * Looks up the object's details and writes them back with the new time, as a metadata-only
	 * update. A null lookup result does nothing. The attribute cache is not changed here, so an
	 * entry that is already cached keeps its earlier time.
	 */
	@SneakyThrows
	public final void setLastModified(final String sParent, final String sName, final long lastModified) {
		if (infoEnabled) {
			System.out.println("[GCSManager.setLastModified] " + pathResolver.resolve(sParent, sName));
		}

		long start = 0L;
		if (performEnabled) {
			start = System.nanoTime();
		}

		// Retrieve the bucket to use
		String targetBucket = getBucketName();

		// Get target file name
		String targetFileName = pathResolver.resolve(sParent, sName);

		if (targetFileName == null) {
			throw new CloudException("setLastModified(): null file name");
		}

		try {
			// Retrieve source file from cloud storage
			GcsObject gcsObj = this.gcsService.fetchObjectDetails(targetBucket, targetFileName);

			// Folders are not looked up by their marker here. The key is used exactly as resolved.
			if (gcsObj != null) {
				gcsObj.setLastModifiedTime(lastModified);
				gcsService.updateObjectMetadata(targetBucket, gcsObj);

				logMessage("GCSManager.setLastModified", "object name [" + gcsObj.getName() + "] updateObjectMetadata() success.");
			}
		} catch (ServiceException e) {
			logServiceError("GCSManager.setLastModified", "getObjectDetails", e, "Target:" + targetFileName);

			throw new CloudException("GCSManager.setLastModified: " + e.getErrorMessage(), e);
		} finally {
			if (performEnabled) {
				long timeLapsed = System.nanoTime() - start;
				StringBuilder sb = new StringBuilder("[GCSManager.setLastModified] takes ").append((timeLapsed / 1000000L)).append("ms to complete.");
				System.out.println(sb.toString());
			}
		}
	}

	/**
	 * Resolves one path to a FileAttribute by trying, in order: zip-name parsing (when asked for a
	 * file), the object itself, its "_$folder$" marker, and a listing of children under "name/".
	 * Any result found is cached under the resolved path. Returns null when nothing matches.
	 */
	@Override
	@SneakyThrows
	protected final FileAttribute getFileAttribute(final String sParent, final String sName, final FileSystemObjectType type, final boolean parseZip, final boolean appendSize) {
		try {
			// When parseZip is set for a FILE, the name alone produces the attribute and no
			// request is made.
			if (parseZip && type == FileSystemObjectType.FILE) {
				return parseZipName(sName);
			}
		} catch (CloudException el) {
			// A parse failure is reported as an error event and does not stop the method. It falls
			// through to the normal remote lookup.
			StringBuilder bd = new StringBuilder("[GCSManager.getFileAttribute] Failed to parseZipName, ").append(sName).append(", in ").append(sParent).append(". Treating it file as not gzipped ...");

			closeables.fireErrorEvent(bd.toString());
		}
		
		long start = 0L;
		if (performEnabled) {
			start = System.nanoTime();
		}

		// Retrieve the bucket to use
		String targetBucket = getBucketName();

		// Get target file name
		String targetFileName = pathResolver.resolve(sParent, sName);

		if (infoEnabled) {
			System.out.println("[GCSManager.getFileAttribute] " + targetFileName);
		}

		// Check validation of the source file name
		if (targetFileName == null) {
			String msg = " null file name";
			logMessage("GCSManager.getFileAttribute", msg);
			throw new CloudException("GCSManager.getFileAttribute" + msg);
		}

		// Stays null if every probe misses, and also when the first lookup fails with something
		// other than 404.
		FileAttribute fileAttr = null;

		try {
			// Retrieve source file from cloud storage
			GcsObject gcsObj = this.gcsService.fetchObjectDetails(targetBucket, targetFileName);

			// The suffix is removed from the name, so the attribute for "a_$folder$" is named "a"
			// and marked as a folder.
			if (gcsObj != null) {
				String fileName = gcsObj.getName();
				if (fileName.endsWith("_$folder$")) {
					fileName = fileName.substring(0, fileName.length() - 9);
				}

				// The folder type (index 0) is chosen when the key ends with "_$folder$".
				// Otherwise the plain-object type (index 1) is used.
				fileAttr = new FileAttribute(fileName, gcsObj.getName().endsWith("_$folder$") ? FileSystemObjectType.fromIndex(0) : FileSystemObjectType.fromIndex(1), gcsObj.getLastModifiedTime(),
						gcsObj.getContentLength(), 0);
			}
		} catch (ServiceException se) {
			// Only a 404 leads to the marker and listing fallbacks. Any other first-lookup failure
			// is not rethrown, so the method returns null.
			if (se.getResponseCode() == 404) {
				try {
					// Check if it is empty folder
					GcsObject gcsObj = this.gcsService.fetchObjectDetails(targetBucket, new StringBuilder().append(targetFileName).append("_$folder$").toString());

					// For example, "docs/a" stored only as "docs/a_$folder$" is found here and
					// reported as a folder named "docs/a".
					if (gcsObj != null) {
						String fileName = gcsObj.getName();
						if (fileName.endsWith("_$folder$")) {
							fileName = fileName.substring(0, fileName.length() - 9);
						}
						fileAttr = new FileAttribute(fileName, FileSystemObjectType.fromIndex(0), gcsObj.getLastModifiedTime(), gcsObj.getContentLength(), 0);
					}
				} catch (ServiceException e) {
					logServiceError("GCSManager.getFileAttribute", "getObjectDetails", e, "Target:" + targetFileName);

					// A 404 on the marker moves on to the child listing.
					if (e.getResponseCode() == 404) {
						try {
							// Check if source file exists by listing its content
							StorageObjectsChunk objects = this.gcsService.listObjectsChunked(targetBucket, new StringBuilder().append(targetFileName).append("/").toString(), null,
									1024L, null);

							// A folder that exists only through its children gets zero time and
							// size. For example, "docs/a" with only "docs/a/x.txt" stored: the
							// first two lookups return 404, and this listing finds x.txt.
							if (objects.getObjects().length > 0) {
								fileAttr = new FileAttribute(targetFileName, FileSystemObjectType.fromIndex(0), 0L, 0L, 0);
							}
						} catch (ServiceException el) {
							// A failed listing is rethrown as CloudException, which differs from
							// checkType, where the same failure is only logged.
							logServiceError("GCSManager.getFileAttribute", "listObjectsChunked", el, targetFileName + "/");
							throw new CloudException("GCSManager.getFileAttribute: " + el.getErrorMessage(), el);
						}
					} else {
						// This exception is built from the first lookup's exception, not from the
						// marker lookup's.
						throw new CloudException("GCSManager.getFileAttribute: " + se.getErrorMessage(), se);
					}
				}
			}
		} finally {
			if (performEnabled) {
				long timeLapsed = System.nanoTime() - start;
				StringBuilder sb = new StringBuilder("[GCSManager.getFileAttribute] takes ").append((timeLapsed / 1000000L)).append("ms to complete.");
				System.out.println(sb.toString());
			}
		}

		// Both files and folders are cached, under the resolved path, which is the same key that
		// checkType reads.
		if (fileAttr != null) {
			attributeCache.put(targetFileName, fileAttr);
		}

		return fileAttr;
	}

	/**
	 * Builds an iterator over the normalized path in the bucket. The recurse and includeFolder
	 * flags are passed through unchanged.
	 */
	@Override
	@SneakyThrows
	public final FolderIterator<FileAttribute> list(final String individualPath, final boolean recurse, final boolean includeFolder) {
		if (infoEnabled) {
			System.out.println("[GCSManager.list] " + individualPath);
		}

		long start = 0L;
		if (performEnabled) {
			start = System.nanoTime();
		}

		// Retrieve the bucket to use
		String targetBucket = getBucketName();

		// Get target file name
		String targetFileName = CloudPathResolver.normalize(individualPath);

		// The iterator is given "bucket/path". For example, with topDir "backup" and the path
		// "docs", it receives "backup/docs".
		GCSFolderIterator fi = GCSFolderIterator.create(targetBucket + "/" + targetFileName, false, false, recurse, includeFolder);
		// The iterator is given this manager so it can reach the service.
		fi.setCloudManager(this);

		if (performEnabled) {
			long timeLapsed = System.nanoTime() - start;
			StringBuilder sb = new StringBuilder("[GCSManager.list] takes ").append((timeLapsed / 1000000L)).append("ms to complete.");
			System.out.println(sb.toString());
		}

		return fi;
	}

	/**
	 * Object keys always use "/" as the separator, whatever the local platform uses.
	 */
	public final String getSeparator() {
		return "/";
	}

	/**
	 * Returns null before login finishes and after clearService has run.
	 */
	public final GcsService getService() {
		return gcsService;
	}

	/**
	 * Returns every bucket the account can see, not only the one named by topDir.
	 */
	@Override
	public final StorageBucket[] listBuckets() {
		return gcsService.fetchAllBuckets();
	}
}
