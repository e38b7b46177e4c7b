/*
 * Serves as the base for the storage back ends. A static factory picks the concrete manager from
 * the access-info type, and this class then runs directory mirroring, uploads, downloads,
 * recursive deletes and renames on top of a few per-storage primitives such as list, exists,
 * delete and the stream openers. The calling thread plans each bulk operation by walking listings
 * and queues TransferTask or DeleteFileTask jobs on the shared task pool. The caller then waits
 * for the pool and the session, and failures come back through a listener on the listeners context
 * that stores them in the session. Static state holds retry limits read once from system
 * properties, the exception classes that tell fatal errors from retryable ones, and the character
 * maps used to escape file names.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.cloud.obs.ProgressInfo;
import com.ixdaria.afc.cloud.office365.exchange.ExchangeOnlineManager;
import com.ixdaria.afc.io.DiskFullException;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obcs.CtyunManager;
import com.ixdaria.obcs.FtpManager;
import com.ixdaria.obcs.GlobalConfig;
import com.ixdaria.obcs.InterruptEvent;
import com.ixdaria.obcs.LogFormatter;
import com.ixdaria.obcs.RackspaceStorage;
import com.ixdaria.obcs.S3CloudManager;
import com.ixdaria.obcs.ScpManager;
import com.ixdaria.obcs.ServiceLogProvider;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.MalformedChunkCodingException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * <p>Abstract class providing service to manage the contents in a cloud storage.</p>
 *
 * The subclasses must implement the abstract methods according to their physical characteristics.
 */
public abstract class CloudManager<F extends FileAttribute, I extends FileAttributeIterator>
	implements ICloudStorage<F>
{
	/**
	 * Raw values of the system properties, read once when the class loads. The static block parses
	 * them, and only a positive integer replaces the default of 10 in iRetry or iUpperSleepLimit.
	 */
	public static final String retryProperty = System.getProperty("com.ixdaria.afc.cloud.cloudManager.retry");
	public static final String upperSleepLimitProperty = System.getProperty("com.ixdaria.afc.cloud.cloudManager.upperSleepLimit");

	/**
	 * HTTP date format in GMT.
	 */
	public final static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

	/**
	 * True when any one of the per-storage debug flags is set. It gates the stack traces and
	 * values printed by the static initializer, which runs before any instance exists and so
	 * cannot call isDebug().
	 */
	static final boolean debugEnabled = IConstant.DEBUG || IConstant.DEBUG_LOCAL || IConstant.DEBUG_GCS || IConstant.DEBUG_S3
			|| IConstant.DEBUG_CTYUN || IConstant.DEBUG_S3_COMPATIBLE || IConstant.DEBUG_ALIYUN || IConstant.DEBUG_BACKBLAZE
			|| IConstant.DEBUG_WASABI || IConstant.DEBUG_SCP || IConstant.DEBUG_SFTP || IConstant.DEBUG_FTP
			|| IConstant.DEBUG_DROPBOX || IConstant.DEBUG_AZURE || IConstant.DEBUG_GDRIVE || IConstant.DEBUG_ONEDRIVE
			|| IConstant.DEBUG_ONEDRIVE4BIZ || IConstant.DEBUG_RACKSPACE || IConstant.DEBUG_OPENSTACK || IConstant.DEBUG_OBS
			|| IConstant.DEBUG_RPS || IConstant.DEBUG_CLOUDDRIVE || IConstant.DEBUG_EXCHANGE
			|| IConstant.DEBUG_EXCHANGE_ONLINE || IConstant.DEBUG_CACHE;

	/**
	 * Counterparts for resumable operations, parsed the same way into iResumeRetry and
	 * iResumeUpperSleepLimit.
	 */
	private static final String resumeRetryProperty = System.getProperty("com.ixdaria.afc.cloud.cloudManager.resume.retry");
	private static final String resumeUpperSleepLimitProperty = System.getProperty("com.ixdaria.afc.cloud.cloudManager.resume.upperSleepLimit");

	/**
	 * Number of times to retry a cloud operation in case of failure.
	 */
	public static int iRetry = 10;
	/**
	 * Upper sleep limit to wait for another try in case of failure.
	 */
	public static int iUpperSleepLimit = 10;

	/**
	 * Number of times to retry a resumable cloud operation in case of failure.
	 */
	static int iResumeRetry = 10;
	/**
	 * Upper sleep limit to wait for another try of a resumable operation in case of failure.
	 */
	static int iResumeUpperSleepLimit = 10;

	/**
	 * Exceptions that are not recovered from
	 */
	private static final Class[] abortExceptions =
	{
		DiskFullException.class,
		QuotaExceededException.class,
		CloudDetailedException.class
	};

	final static Class[] stopExceptions =
	{
		TaskAbortException.class
	};

	/**
	 * Exceptions that are recovered from by retrying
	 */
	protected final static Class[] retryableExceptions =
	{
		ConnectTimeoutException.class,
		ConnectionClosedException.class,
		MalformedChunkCodingException.class,
		NoHttpResponseException.class,
		SocketException.class,
		SocketTimeoutException.class,
		SSLException.class,
		SSLHandshakeException.class,
		UnknownHostException.class
	};

	/**
	 * Parses the four tuning properties in the same way. Example:
	 * -Dcom.ixdaria.afc.cloud.cloudManager.retry=3 sets iRetry to 3, while a value of 0, -2 or abc
	 * keeps the default 10. The NumberFormatException from abc is swallowed and printed only when
	 * debugEnabled is set.
	 */
	static
	{
		// The shared formatter must emit GMT, as the HTTP date format requires, so the zone is set
		// here once, before any caller can use it.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		if (retryProperty != null)
		{
			try
			{
				int iTmp = Integer.parseInt(retryProperty);
				// Only a positive parsed value is taken; zero and negative counts leave the field
				// as it was.
				if (iTmp > 0)
				{
					iRetry = iTmp;
				}
			}
			catch (NumberFormatException e)
			{
				if (debugEnabled) { e.printStackTrace(); }
			}
		}
		if (debugEnabled) { System.out.println("[CloudManager] iRetry: " + iRetry); }

		if (upperSleepLimitProperty != null)
		{
			try
			{
				int iTmp = Integer.parseInt(upperSleepLimitProperty);
				if (iTmp > 0)
				{
					iUpperSleepLimit = iTmp;
				}
			}
			catch (NumberFormatException e)
			{
				if (debugEnabled) { e.printStackTrace(); }
			}
		}
		if (debugEnabled) { System.out.println("[CloudManager] iUpperSleepLimit: " + iUpperSleepLimit); }

		if (resumeRetryProperty != null)
		{
			try
			{
				int iTmp = Integer.parseInt(resumeRetryProperty);
				if (iTmp > 0)
				{
					iResumeRetry = iTmp;
				}
			}
			catch (NumberFormatException e)
			{
				if (debugEnabled) { e.printStackTrace(); }
			}
		}
		if (debugEnabled) { System.out.println("[CloudManager] iResumeRetry: " + iResumeRetry); }

		if (resumeUpperSleepLimitProperty != null)
		{
			try
			{
				int iTmp = Integer.parseInt(resumeUpperSleepLimitProperty);
				if (iTmp > 0)
				{
					iResumeUpperSleepLimit = iTmp;
				}
			}
			catch (NumberFormatException e)
			{
				if (debugEnabled) { e.printStackTrace(); }
			}
		}
		if (debugEnabled) { System.out.println("[CloudManager] iResumeUpperSleepLimit: " + iResumeUpperSleepLimit); }
	}

	// Root of the local working directory
	protected final File rootDir;

	/** Separate LocalDiskManager object to manage the local file operations, created on demand. */
	protected com.ixdaria.afc.cloud.local.LocalDiskManager localManager;

	/**
	 * Shared pool that runs the TransferTask and DeleteFileTask jobs queued by the mirror, upload,
	 * download and delete methods. waitForTasks blocks on it, and if it is null, waitForTasks
	 * returns at once.
	 */
	public com.ixdaria.afc.util.ConcurrencyManager taskPool;
	/**
	 * Receives debug, info and error events. Long loops poll its isInterrupted() between steps, so
	 * an interruption stops planning and copying at the next check.
	 */
	public CloudContext eventDispatcher;
	/**
	 * Separate event context for task outcomes. Each bulk operation adds a listener that stores
	 * the failed task's UploadResult in its session, and removes it in a finally block so
	 * listeners do not pile up across runs.
	 */
	public final CloudContext listeners = new CloudContext();
	public com.ixdaria.afc.io.IOOptions ioOptions;

	// the temporary database for remote file listings
	protected com.ixdaria.afc.db.tmp.TempStorage tempStorage;
	/**
	 * Path of the listing database inside rootDir. It is set even for local managers, which get no
	 * tempStorage.
	 */
	protected File tempDbFile;

	/**
	 * LinkedHashMap keeps insertion order, and restoreChars depends on that order: it tries the
	 * entries in sequence and takes the first match.
	 */
	protected static final LinkedHashMap<Character, String> fileNameCharRemoveMap = new LinkedHashMap<Character, String>();
	protected static final LinkedHashMap<Character, String> fileNameCharEscapeMap = new LinkedHashMap<Character, String>();

	/**
	 * The remove map replaces the pilcrow and each of / \ : * ? " < > | with an empty string,
	 * deleting them. The escape map lists the same nine characters without the pilcrow, with the
	 * double quote mapped to %22.
	 */
	static
	{
		fileNameCharRemoveMap.put(Character.valueOf('\u00b6'), String.valueOf(new char[] {}));
		fileNameCharRemoveMap.put(Character.valueOf('/'), String.valueOf(new char[] {}));
		fileNameCharRemoveMap.put(Character.valueOf('\\'), String.valueOf(new char[] {}));
		fileNameCharRemoveMap.put(Character.valueOf(':'), String.valueOf(new char[] {}));
		fileNameCharRemoveMap.put(Character.valueOf('*'), String.valueOf(new char[] {}));
		fileNameCharRemoveMap.put(Character.valueOf('?'), String.valueOf(new char[] {}));
		fileNameCharRemoveMap.put(Character.valueOf('"'), String.valueOf(new char[] {}));
		fileNameCharRemoveMap.put(Character.valueOf('<'), String.valueOf(new char[] {}));
		fileNameCharRemoveMap.put(Character.valueOf('>'), String.valueOf(new char[] {}));
		fileNameCharRemoveMap.put(Character.valueOf('|'), String.valueOf(new char[] {}));

		fileNameCharEscapeMap.put(Character.valueOf('/'), "");
		fileNameCharEscapeMap.put(Character.valueOf('\\'), "");
		fileNameCharEscapeMap.put(Character.valueOf(':'), "");
		fileNameCharEscapeMap.put(Character.valueOf('*'), "");
		fileNameCharEscapeMap.put(Character.valueOf('?'), "");
		fileNameCharEscapeMap.put(Character.valueOf('"'), "%22");
		fileNameCharEscapeMap.put(Character.valueOf('<'), "");
		fileNameCharEscapeMap.put(Character.valueOf('>'), "");
		fileNameCharEscapeMap.put(Character.valueOf('|'), "");
	}

	/**
	 * @throws CloudRuntimeException when the temporary storage cannot be initialized
	 */
	protected CloudManager(File rootDir, com.ixdaria.afc.util.ConcurrencyManager taskPool, CloudContext eventDispatcher, com.ixdaria.afc.io.IOOptions ioOptions)
	{
		// Only stores the collaborators. The pool and dispatcher come from create() or
		// getLocalManager(), and nothing here starts work on them.
		this.rootDir = rootDir;
		this.taskPool = taskPool;
		this.eventDispatcher = eventDispatcher;
		this.ioOptions = ioOptions;

		// The file name differs for local managers, so a local manager and a remote one sharing
		// rootDir use different temp file names.
		String dbTmpFilename = this instanceof com.ixdaria.afc.cloud.local.LocalDiskManager ? "LocalDiskManager-" : "CloudManager";
		tempDbFile = new File(rootDir, dbTmpFilename + "sqlite.tmp");

		// Any LocalDiskManager, subclasses included, keeps tempStorage null, which is why
		// shutdown() checks for null before closing it.
		if (this instanceof com.ixdaria.afc.cloud.local.LocalDiskManager)
		{
			tempStorage = null;
		}
		else
		{
			try
			{
				// The SQLException becomes the unchecked CloudRuntimeException, so a failing temp
				// store aborts construction without every subclass constructor having to declare
				// it.
				tempStorage = com.ixdaria.afc.db.tmp.TempStorageFactory.create(tempDbFile);
			}
			catch (SQLException e)
			{
				String msg = "[CloudManager.init] Failed to initialize temporary storage at " + tempDbFile;
				throw new CloudRuntimeException(msg, e);
			}
		}
	}

	/**
	 * Factory method to create a CloudManager with a new default task pool.
	 */
	public static CloudManager create(IAccessInfo accessInfo, File rootDir, CloudContext eventDispatcher, com.ixdaria.afc.io.IOOptions ioOptions, ServiceLogProvider serviceLogProvider, ProgressInfo progressInfo)
	{
		// Each call builds a fresh four-thread pool through newTaskPool(). The returned manager
		// keeps it as taskPool, and nothing here shuts it down.
		return create(accessInfo, rootDir, newTaskPool(), eventDispatcher, ioOptions, serviceLogProvider, progressInfo);
	}

	public static CloudManager create(IAccessInfo accessInfo, File rootDir, CloudContext eventDispatcher, com.ixdaria.afc.io.IOOptions ioOptions, ServiceLogProvider serviceLogProvider, ProgressInfo progressInfo, boolean initialize)
	{
		// Defaults docxVerify and bDocExportVisible to true and autoFlush to false, and passes
		// initialize through.
		return create(accessInfo, rootDir, newTaskPool(), eventDispatcher, ioOptions, serviceLogProvider, progressInfo, true, true, false, initialize);
	}

	public static CloudManager create(IAccessInfo accessInfo, File rootDir, com.ixdaria.afc.util.ConcurrencyManager taskPool, CloudContext eventDispatcher, com.ixdaria.afc.io.IOOptions ioOptions, ServiceLogProvider serviceLogProvider, ProgressInfo progressInfo)
	{
		// Same defaults as above; the next overload then sets initialize to true.
		return create(accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, serviceLogProvider, progressInfo, true, true, false);
	}

	public static CloudManager create(IAccessInfo accessInfo, File rootDir, com.ixdaria.afc.util.ConcurrencyManager taskPool, CloudContext eventDispatcher, com.ixdaria.afc.io.IOOptions ioOptions, ServiceLogProvider serviceLogProvider, ProgressInfo progressInfo, boolean docxVerify, boolean bDocExportVisible, boolean autoFlush)
	{
		// Supplies initialize = true.
		return create(accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, serviceLogProvider, progressInfo, docxVerify, bDocExportVisible, autoFlush, true);
	}

	/**
	 * Factory method to create the CloudManager matching the type of the given access info.
	 *
	 * @throws UnsupportedAccessInfoException if the access info type is not supported
	 */
	public static CloudManager create(IAccessInfo accessInfo, File rootDir, com.ixdaria.afc.util.ConcurrencyManager taskPool, CloudContext eventDispatcher, com.ixdaria.afc.io.IOOptions ioOptions, ServiceLogProvider serviceLogProvider, ProgressInfo progressInfo, boolean docxVerify, boolean bDocExportVisible, boolean autoFlush, boolean initialize)
	{
		// The instanceof checks run in order and the first match wins. So S3AccessInfo,
		// CtyunAccessInfo and the other concrete types are tried before the generic
		// IAccessInfo.S3CompatibleCloud interface, and a type matching none ends in
		// UnsupportedAccessInfoException.
		try
		{
			if (accessInfo instanceof LocalAccessInfo)
			{
				// USE_LOCAL_IO_OPTIONS decides whether the local manager receives ioOptions at
				// all; isIOOptionsEnabled applies the same flag.
				if (IConstant.USE_LOCAL_IO_OPTIONS)
				{
					return new com.ixdaria.afc.cloud.local.LocalDiskManager((LocalAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions);
				}
				return new com.ixdaria.afc.cloud.local.LocalDiskManager((LocalAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher);
			}
			if (accessInfo instanceof GcsAccessInfo)
			{
				return new com.ixdaria.afc.cloud.gcs.GcsManager((GcsAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, docxVerify, initialize);
			}
			if (accessInfo instanceof S3AccessInfo)
			{
				return new S3CloudManager((S3AccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, docxVerify, bDocExportVisible, initialize);
			}
			if (accessInfo instanceof CtyunAccessInfo)
			{
				return new CtyunManager((CtyunAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, docxVerify, bDocExportVisible, initialize);
			}
			if (accessInfo instanceof S3CompatibleAccessInfo)
			{
				return new com.ixdaria.afc.cloud.s3compatible.S3CompatibleManager<>((S3CompatibleAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, docxVerify, bDocExportVisible, initialize);
			}
			if (accessInfo instanceof AliyunAccessInfo)
			{
				return new com.ixdaria.afc.cloud.aliyun.AliyunManager((AliyunAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, docxVerify, initialize);
			}
			if (accessInfo instanceof BackblazeAccessInfo)
			{
				return new com.ixdaria.afc.cloud.backblaze.BackblazeManager((BackblazeAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, docxVerify, initialize);
			}
			if (accessInfo instanceof WasabiAccessInfo)
			{
				return new com.ixdaria.afc.cloud.wasabi.WasabiManager((WasabiAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, docxVerify, bDocExportVisible, initialize);
			}
			if (accessInfo instanceof IAccessInfo.S3CompatibleCloud)
			{
				return new com.ixdaria.afc.cloud.s3compatible.S3CompatibleManager<>((IAccessInfo.S3CompatibleCloud) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, docxVerify, bDocExportVisible, initialize);
			}
			if (accessInfo instanceof ScpAccessInfo)
			{
				return new ScpManager((ScpAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, initialize);
			}
			if (accessInfo instanceof SftpAccessInfo)
			{
				return new com.ixdaria.afc.cloud.sftp.SftpManager<>((SftpAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, initialize);
			}
			if (accessInfo instanceof FtpAccessInfo)
			{
				return new FtpManager((FtpAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, initialize);
			}
			if (accessInfo instanceof DropboxAccessInfo)
			{
				return new com.ixdaria.afc.cloud.dropbox.DropboxStorage((DropboxAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, autoFlush, initialize);
			}
			if (accessInfo instanceof AzureAccessInfo)
			{
				return new com.ixdaria.afc.cloud.azure.AzureManager((AzureAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, docxVerify, initialize);
			}
			if (accessInfo instanceof GoogleDriveAccessInfo)
			{
				return new com.ixdaria.afc.cloud.gdrive.GoogleDriveStorage((GoogleDriveAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, autoFlush, initialize);
			}
			if (accessInfo instanceof OneDriveAccessInfo)
			{
				return new com.ixdaria.afc.cloud.onedrive.OneDriveStorage((OneDriveAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, initialize);
			}
			if (accessInfo instanceof OneDrive4BizAccessInfo)
			{
				return new com.ixdaria.afc.cloud.onedrive4biz.OneDrive4BizAuth((OneDrive4BizAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, initialize);
			}
			if (accessInfo instanceof RackspaceAccessInfo)
			{
				return new RackspaceStorage((RackspaceAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, docxVerify, initialize);
			}
			if (accessInfo instanceof OpenStackAccessInfo)
			{
				return new com.ixdaria.afc.cloud.openstack.OpenStackStorage((OpenStackAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, initialize);
			}
			if (accessInfo instanceof ObsAccessInfo)
			{
				// The only branch that passes serviceLogProvider, and one of two, with RpsManager,
				// that pass progressInfo.
				return new com.ixdaria.afc.cloud.obs.ObsServiceLogUploader((ObsAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, progressInfo, serviceLogProvider, initialize);
			}
			// RpsManager and CloudDriveStorage take no initialize argument, so the flag has no
			// effect for them here.
			if (accessInfo instanceof RpsAccessInfo)
			{
				return new com.ixdaria.afc.cloud.rps.RpsManager((RpsAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, progressInfo);
			}
			if (accessInfo instanceof CloudDriveAccessInfo)
			{
				return new com.ixdaria.afc.cloud.clouddrive.CloudDriveStorage((CloudDriveAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, autoFlush);
			}
			if (accessInfo instanceof ExchangeServerAccessInfo)
			{
				return new com.ixdaria.afc.cloud.office365.exchange.ExchangeServerManager((ExchangeServerAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, initialize);
			}
			if (accessInfo instanceof ExchangeOnlineAccessInfo)
			{
				return new ExchangeOnlineManager((ExchangeOnlineAccessInfo) accessInfo, rootDir, taskPool, eventDispatcher, ioOptions, initialize);
			}
			throw new UnsupportedAccessInfoException(accessInfo);
		}
		catch (Throwable t)
		{
			// rethrow lets checked exceptions from the constructors, and the
			// UnsupportedAccessInfoException above, pass through unchanged even though create
			// declares none.
			throw rethrow(t);
		}
	}

	/**
	 * Create new default task pool of 4 threads.
	 */
	public static com.ixdaria.afc.util.ConcurrencyManager newTaskPool()
	{
		// Four worker threads. Each create call without a pool gets its own pool, and so does
		// getLocalManager.
		return new com.ixdaria.afc.util.ConcurrencyManager(4);
	}

	/**
	 * Base64 text of the certificate's encoded form; decodeCertificate turns such text back into a
	 * certificate.
	 */
	public static String encodeCertificate(X509Certificate cert) throws CertificateEncodingException
	{
		return com.ixdaria.afc.codec.Base64Codec.encode(cert.getEncoded());
	}

	public static X509Certificate decodeCertificate(String fp) throws CertificateException
	{
		CertificateFactory cf = CertificateFactory.getInstance("");
		// Base64 decoding comes first, then the factory parses the bytes as one certificate.
		byte[] cert = com.ixdaria.afc.codec.Base64Codec.decode(fp);
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
	}

	/**
	 * Get the fingerprint of the certificate from its signature, as colon separated hex digits.
	 */
	public static String certificateFingerprint(X509Certificate cert)
	{
		if (cert == null)
		{
			return null;
		}
		// The fingerprint is the hex form of the certificate's signature bytes, not a hash of the
		// whole certificate.
		byte[] sig = cert.getSignature();
		final char[] hexDigits = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		String fingerprint = "";
		// Two lowercase hex digits per byte, joined by colons. Signature bytes 0x0A, 0xFF give
		// 0a:ff, and an empty signature gives an empty string.
		for (int i = 0; i < sig.length; i++)
		{
			if (fingerprint.length() > 0)
			{
				fingerprint += ':';
			}
			// Masking with 0xf0 before the shift keeps the index in 0..15 even for negative bytes:
			// 0xFF & 0xf0 is 0xf0, and shifted right by 4 it gives index 15, 'f'.
			fingerprint += hexDigits[(sig[i] & 0xf0) >> 4];
			fingerprint += hexDigits[sig[i] & 0x0f];
		}
		return fingerprint;
	}

	/**
	 * Builds a one-line message from a text and an exception. Example: msg Upload failed with a
	 * RestException of status 404 and text Not Found gives Upload failed (HTTP code 404 Not Found:
	 * detail), and any other exception gives Upload failed, (IOException: detail). A blank msg is
	 * treated as empty, so no leading text or comma appears. A null exception returns msg alone,
	 * and when both are null the result is null.
	 */
	public static String describeError(String msg, Throwable e)
	{
		if (msg == null && e == null)
		{
			return null;
		}
		if (msg == null || "".equals(msg.trim()))
		{
			msg = "";
		}
		if (e == null)
		{
			return msg;
		}
		if (e instanceof com.ixdaria.afc.cloud.restclient.RestException)
		{
			com.ixdaria.afc.cloud.restclient.RestException re = (com.ixdaria.afc.cloud.restclient.RestException) e;
			// A status of 0 carries no HTTP information, so such a RestException gets the generic
			// class-name form below.
			if (re.getStatusCode() != 0)
			{
				return (!"".equals(msg) ? msg + " " : "") + "(HTTP code " + re.getStatusCode() + " " + re.getStatusText() + ": " + e.getMessage() + ")";
			}
		}
		return (!"".equals(msg) ? msg + ", " : "") + "(" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")";
	}

	/**
	 * List the directories and files of a directory. The returned cursor must be closed by the caller.
	 */
	public abstract com.ixdaria.afc.db.tmp.FileAttributeCursor<F> list(String sParent, boolean bReturnDirOnly, boolean bRecursive, boolean bSort, String sSortDirection, FileNameFilter filter);

	/**
	 * Takes parent and name separately; getFileAttribute(String) calls it with the UNKNOWN type
	 * and both flags false.
	 */
	public abstract FileAttribute getFileAttribute(String sParent, String sName, IConstant.FileSystemObjectType t, boolean bGzip, boolean bEncrypt);

	public abstract IAccessInfo getAccessInfo();

	/**
	 * Per-storage upload of one segment; the base class only declares it, and verifySegment below
	 * checks a segment's offset and length.
	 */
	public abstract SegmentPosition uploadSegment(SegmentInfo segment, int offset, int iSegmentLen, int iConnectionTimeout, boolean bEncrypt, byte[] aesKey, int buffSize, SegmentBuffer buffer, SegmentCache cache) throws IOException;

	/**
	 * Empty hook that storages can override; it does nothing in the base class.
	 */
	public void prepareSegment(SegmentBuffer buffer, SegmentCache cache, int iSegmentLen) throws CloudInterruptedException
	{
	}

	public com.ixdaria.afc.db.tmp.TempStorage getTempStorage()
	{
		return tempStorage;
	}

	public File getTempDbFile()
	{
		return tempDbFile;
	}

	public com.ixdaria.afc.util.ConcurrencyManager getTaskPool()
	{
		return taskPool;
	}

	public com.ixdaria.afc.io.IOOptions getIoOptions()
	{
		return ioOptions;
	}

	/**
	 * @return lazily created local disk manager
	 */
	public com.ixdaria.afc.cloud.local.LocalDiskManager getLocalManager()
	{
		// Created lazily and without locking. It shares rootDir and eventDispatcher, and ioOptions
		// when USE_LOCAL_IO_OPTIONS is set, but gets its own new four-thread pool; shutdown()
		// later shuts it down.
		if (localManager == null)
		{
			if (IConstant.USE_LOCAL_IO_OPTIONS)
			{
				localManager = new com.ixdaria.afc.cloud.local.LocalDiskManager(new LocalAccessInfo(), rootDir, newTaskPool(), eventDispatcher, ioOptions);
			}
			else
			{
				localManager = new com.ixdaria.afc.cloud.local.LocalDiskManager(new LocalAccessInfo(), rootDir, newTaskPool(), eventDispatcher);
			}
		}
		return localManager;
	}

	public CloudContext getEventDispatcher()
	{
		return eventDispatcher;
	}

	/**
	 * Waits for the running tasks, then closes the temporary storage and the local manager.
	 */
	public synchronized void shutdown()
	{
		if (isDebug())
		{
			eventDispatcher.fireDebugEvent("[CloudManager.shutdown] Start to shutdown CloudManager ...");
		}

		try
		{
			// Waiting comes first, so no queued task is still running when the temp store and the
			// local manager are closed.
			waitForTasks();

			if (tempStorage != null)
			{
				// If close throws SQLException, control jumps to the catch and
				// localManager.shutdown() below is skipped. Errors are reported through the
				// dispatcher, not thrown.
				tempStorage.close();
			}

			if (localManager != null)
			{
				localManager.shutdown();
			}
		}
		catch (SQLException e)
		{
			String sMsg = "[CloudManager.shutdown] Failed to close temporary table '" + tempDbFile + "' . Error=" + e.getMessage();
			// Just write to log, do not throw exception here.
			eventDispatcher.fireErrorEvent(sMsg);
		}
		catch (InterruptedException e)
		{
			String sMsg = "[CloudManager.shutdown] Failed to wait for all tasks to be shut down. Error=" + e.getMessage();
			eventDispatcher.fireErrorEvent(sMsg);
		}

		if (isDebug())
		{
			eventDispatcher.fireDebugEvent("[CloudManager.shutdown] All tasks in ConcurrencyManager completed.");
		}
	}

	public synchronized void waitForTasks()
		throws InterruptedException
	{
		// A manager built without a pool has nothing to wait for.
		if (taskPool == null)
		{
			return;
		}

		// Passes this manager to the pool. The method is synchronized on the manager, as shutdown
		// is.
		taskPool.waitForTasks(this);
	}

	/**
	 * Combines the remote parent path with the specified name.
	 */
	public String getRemoteFilePath(String sParent, String sName)
	{
		// Example: with top dir base and separator /, parent docs and name a.txt give
		// base/docs/a.txt, provided the name is stored unchanged.
		return combinePath(getRemotePath(sParent), sName);
	}

	/**
	 * Prefixes the path with the top directory of the access info, if any.
	 */
	public String getRemotePath(String sParent)
	{
		// A missing or empty top dir leaves the path as given. An empty parent yields the top dir
		// itself, so toString's getRemotePath("") shows just the top dir.
		final String sTopDir = getAccessInfo().getTopDir();

		if (sTopDir == null || sTopDir.length() == 0)
		{
			return sParent;
		}
		if (sParent == null || sParent.length() == 0)
		{
			return sTopDir;
		}
		return combinePath(sTopDir, sParent);
	}

	public String combinePath(String sParent, String sName)
	{
		// Wraps the name in a FILE attribute so the join goes through getPath and getStoredName,
		// which subclasses may override.
		return getPath(sParent, new FileAttribute(sName, IConstant.FileSystemObjectType.FILE));
	}

	public String getPath(String sParent, FileAttribute fa)
	{
		// The attribute's size, time and flags feed getStoredName, so a compressed entry gets its
		// encoded stored name.
		return getPath(sParent, fa.getName(), fa.getSize(), fa.getLastModified(), fa.isGzip(), fa.isEncrypt());
	}

	protected String getPath(String sParent, String sName, long lSize, long lLastModified, boolean bGzip, boolean bEncrypt)
	{
		// Uses this manager's getSeparator(), which is / unless overridden.
		return getPath(sParent, sName, lSize, lLastModified, bGzip, bEncrypt, getSeparator());
	}

	protected String getPath(String sParent, String sName, long lSize, long lLastModified, boolean bGzip, boolean bEncrypt, String sPathSeparator)
	{
		StringBuffer buf = new StringBuffer(1024);
		// A null or empty parent yields the stored name alone, with no leading separator.
		if (sParent != null && !"".equals(sParent))
		{
			// Only a trailing / is trimmed: a/b/ plus c gives a/b/c, while a Windows root keeps
			// its backslash.
			buf.append(StringUtil.trimTrailing(sParent, "/"));
			// no separator after a Windows drive root, e.g. "C:\"
			boolean bRoot = sParent.endsWith(":\\") && sParent.length() == 3;
			// A three-character root such as C:\ already ends in a separator, so C:\ plus x gives
			// C:\x. A longer path that ends in :\ still gets a separator appended.
			if (!bRoot)
			{
				buf.append(sPathSeparator);
			}
		}
		buf.append(getStoredName(sName, lSize, lLastModified, bGzip, bEncrypt));
		return buf.toString();
	}

	protected String getStoredName(String sName, long lSize, long lLastModified, boolean bGzip, boolean bEncrypt)
	{
		return buildStoredName(sName, lSize, lLastModified, bGzip, bEncrypt);
	}

	/**
	 * For a compressed file the size and last modified time (in hex) and an extension are appended to the name.
	 */
	public static String buildStoredName(String sName, long lSize, long lLastModified, boolean bGzip, boolean bEncrypt)
	{
		// Example: report.doc with size 1000, time 255 and bGzip becomes report.doc.3e8.ff,
		// followed by a suffix chosen by bEncrypt. Without bGzip the name is returned unchanged
		// and bEncrypt is ignored. parseZipName reads the hex fields back.
		StringBuffer buf = new StringBuffer(1024);
		buf.append(sName);

		if (bGzip)
		{
			buf.append(".");
			buf.append(Long.toHexString(lSize));
			buf.append(".");
			buf.append(Long.toHexString(lLastModified));

			if (bEncrypt)
			{
				buf.append("");
			}
			else
			{
				buf.append("");
			}
		}

		return buf.toString();
	}

	public static CloudTaskState newTaskState()
	{
		return new CloudTaskState();
	}

	public static CloudUploadSession newSession(String description)
	{
		return new CloudUploadSession(description);
	}

	public long mirrorUp(String sSrcPath, String sDestPath, boolean bGzip, boolean bEncrypt, boolean bRecursive, boolean bNewerOnly)
		throws CloudException
	{
		return mirrorUp(sSrcPath, sDestPath, bGzip, bEncrypt, bRecursive, bNewerOnly, false);
	}

	public long mirrorUp(String sSrcPath, String sDestPath, boolean bGzip, boolean bEncrypt, boolean bRecursive, boolean bNewerOnly, boolean bChecksum)
		throws CloudException
	{
		return mirrorUp(sSrcPath, sDestPath, bGzip, bEncrypt, bRecursive, bNewerOnly, null, bChecksum);
	}

	public long mirrorUp(String sSrcPath, String sDestPath, boolean bGzip, boolean bEncrypt, boolean bRecursive, boolean bNewerOnly, String sAESKey, boolean bChecksum)
		throws CloudException
	{
		// Creates a fresh task state and session on each call, so separate calls share no results.
		return mirrorUp(newTaskState(), newSession("MirrorUp from '" + sSrcPath + "" + sDestPath + "'"),
				sSrcPath, sDestPath, bGzip, bEncrypt, bRecursive, bNewerOnly, sAESKey, bChecksum);
	}

	public long mirrorUp(CloudTaskState tasks, String sSrcPath, String sDestPath, boolean bGzip, boolean bEncrypt, boolean bRecursive, boolean bNewerOnly)
		throws CloudException
	{
		return mirrorUp(tasks, sSrcPath, sDestPath, bGzip, bEncrypt, bRecursive, bNewerOnly, (String) null);
	}

	public long mirrorUp(CloudTaskState tasks, CloudUploadSession session, String sSrcPath, String sDestPath, boolean bGzip, boolean bEncrypt, boolean bRecursive, boolean bNewerOnly)
		throws CloudException
	{
		return mirrorUp(tasks, session, sSrcPath, sDestPath, bGzip, bEncrypt, bRecursive, bNewerOnly, (String) null);
	}

	public long mirrorUp(CloudTaskState tasks, String sSrcPath, String sDestPath, boolean bGzip, boolean bEncrypt, boolean bRecursive, boolean bNewerOnly, String sAESKey)
		throws CloudException
	{
		return mirrorUp(tasks, newSession("MirrorUp from '" + sSrcPath + "" + sDestPath + "'"),
				sSrcPath, sDestPath, bGzip, bEncrypt, bRecursive, bNewerOnly, sAESKey, false);
	}

	public long mirrorUp(CloudTaskState tasks, CloudUploadSession session, String sSrcPath, String sDestPath, boolean bGzip, boolean bEncrypt, boolean bRecursive, boolean bNewerOnly, String sAESKey)
		throws CloudException
	{
		return mirrorUp(tasks, session, sSrcPath, sDestPath, bGzip, bEncrypt, bRecursive, bNewerOnly, sAESKey, false);
	}

	/**
	 * Mirrors the local source directory up to the destination of this CloudManager.
	 *
	 * @return total size of files transferred
	 */
	public long mirrorUp(CloudTaskState tasks, final CloudUploadSession session, String sSrcPath, String sDestPath, boolean bGzip, boolean bEncrypt, boolean bRecursive, boolean bNewerOnly, String sAESKey, boolean bChecksum)
		throws CloudException
	{
		// The local manager is the source and this manager the destination. The recursive call
		// below reads the source as plain files (false, false) and applies bGzip and bEncrypt only
		// on the destination side.
		TransferContext context = new TransferContext(getLocalManager(), this, tasks);
		session.reset();
		// Only task failures are recorded. A later failure overwrites an earlier one, so the
		// thrown exception reports the last failure seen.
		final CloudEventAdapter listener = new CloudEventAdapter()
		{
			@Override
			public void onTaskFailed(InterruptEvent event)
			{
				session.error = (UploadResult) event.getData();
			}
		};
		listeners.addListener(listener);

		try
		{
			// Plans the whole tree on this thread and queues copy tasks; when it returns, the
			// copies may still be running.
			mirrorDir(context, sSrcPath, false, false, sDestPath, bGzip, bEncrypt, sAESKey, true, session, bRecursive, bNewerOnly, bChecksum);
			// Both waits must complete before session.error is read; otherwise failures of
			// still-running tasks would be missed.
			context.waitForCompletion(taskPool);
			session.waitForCompletion(context, taskPool);

			if (session.error != null)
			{
				throw new CloudTaskException(LogFormatter.format("CloudManager.mirrorUp",
						"Failed to mirror directory. Reason = \"" + session.error.cause.getMessage() + "\""), session.error.cause);
			}
		}
		finally
		{
			// Removed even on exception, so a stale listener cannot write into this session during
			// a later run.
			listeners.removeListener(listener);
		}

		// Total size as accumulated by the context over the transfers.
		return context.getTotalSize();
	}

	public long mirrorDown(CloudTaskState tasks, CloudUploadSession session, String sSrcPath, boolean bGzip, boolean bEncrypt, String sDestPath, boolean bRecursive, boolean bNewerOnly)
		throws CloudException
	{
		return mirrorDown(tasks, session, sSrcPath, bGzip, bEncrypt, sDestPath, bRecursive, bNewerOnly, null);
	}

	public long mirrorDown(CloudTaskState tasks, CloudUploadSession session, String sSrcPath, boolean bGzip, boolean bEncrypt, String sDestPath, boolean bRecursive, boolean bNewerOnly, String sAESKey)
		throws CloudException
	{
		return mirrorDown(tasks, session, sSrcPath, bGzip, bEncrypt, sDestPath, bRecursive, bNewerOnly, sAESKey, false);
	}

	public long mirrorDown(CloudTaskState tasks, CloudUploadSession session, String sSrcPath, boolean bGzip, boolean bEncrypt, String sDestPath, boolean bRecursive, boolean bNewerOnly, String sAESKey, boolean bChecksum)
		throws CloudException
	{
		return mirrorDown(tasks, session, sSrcPath, bGzip, bEncrypt, sDestPath, bRecursive, bNewerOnly, sAESKey, bChecksum, null);
	}

	/**
	 * Mirrors the source directory of this CloudManager down to the local destination.
	 *
	 * @return total size of files transferred
	 */
	public long mirrorDown(CloudTaskState tasks, final CloudUploadSession session, String sSrcPath, boolean bGzip, boolean bEncrypt, String sDestPath, boolean bRecursive, boolean bNewerOnly, String sAESKey, boolean bChecksum, FileNameFilter filter)
		throws CloudException
	{
		// The direction is reversed: this manager is read with the gzip and encrypt flags, and
		// files are written plain to the local manager, with bUpload false.
		TransferContext context = new TransferContext(this, getLocalManager(), tasks);
		session.reset();
		// Unlike mirrorUp, aborted tasks are recorded too, so an abort also makes the call throw.
		final CloudEventAdapter listener = new CloudEventAdapter()
		{
			@Override
			public void onTaskFailed(InterruptEvent event)
			{
				session.error = (UploadResult) event.getData();
			}

			@Override
			public void onTaskAborted(InterruptEvent event)
			{
				session.error = (UploadResult) event.getData();
			}
		};
		listeners.addListener(listener);

		try
		{
			// The filter applies to the source listing only.
			mirrorDir(context, sSrcPath, bGzip, bEncrypt, sDestPath, false, false, sAESKey, false, session, bRecursive, bNewerOnly, bChecksum, filter);
			context.waitForCompletion(taskPool);
			session.waitForCompletion(context, taskPool);
			if (session.error != null)
			{
				throw new CloudTaskException(LogFormatter.format("CloudManager.mirrorDown",
						"Failed to mirror directory. Reason = \"" + session.error.cause.getMessage() + "\""), session.error.cause);
			}
		}
		finally
		{
			listeners.removeListener(listener);
		}
		return context.getTotalSize();
	}

	public File getRootDir()
	{
		return rootDir;
	}

	/**
	 * @return a copy of the file attribute with the given gzip and encrypt flags
	 */
	private static FileAttribute copyWithFlags(FileAttribute fa, boolean bGzip, boolean bEncrypt)
	{
		// Works on a copy so the caller's source attribute, which the task still uses, keeps its
		// own flags; the setters run only when a flag differs.
		FileAttribute copy = (FileAttribute) fa.copy();
		if (copy.isGzip() != bGzip)
		{
			copy.setGzip(bGzip);
		}
		if (copy.isEncrypt() != bEncrypt)
		{
			copy.setEncrypt(bEncrypt);
		}
		return copy;
	}

	/**
	 * Copies a single file from the source CloudManager to the destination CloudManager.
	 *
	 * @return number of bytes transferred
	 */
	private long transfer(CloudManager cmSrc, String sSrcPath, FileAttribute srcfa, boolean bGzip, boolean bEncrypt,
			CloudManager cmDest, String sDestPath, FileAttribute destfa, boolean bDestGzip, boolean bDestEncrypt,
			String sAESKey, boolean bNewContent, boolean bPutFile, CloudUploadSession session)
		throws IOException
	{
		// Copies one file between two managers: it opens the decoding source stream and the
		// encoding destination stream, pumps the bytes, closes both and returns the count. When
		// bEncrypt or bDestEncrypt is set and sAESKey is null, the key for that side comes from
		// this manager's access info, not from cmSrc or cmDest.
		String sSrcName = srcfa.getName();
		String sDestName = destfa.getName();
		if (isDebug())
		{
			String sMsg = "[CloudManager.transfer] cmSrc=" + cmSrc + ", sSrcParent=" + sSrcPath + ", sSrcName=" + sSrcName
					+ ", cmDest=" + cmDest + ", sDestParent=" + sDestPath + ", sDestName=" + sDestName;
			eventDispatcher.fireDebugEvent(sMsg);
		}
		long lStartTime = System.currentTimeMillis();

		// The source path follows the source manager's naming, while the destination path below
		// uses this manager's getPath.
		String sSrcFullPath = cmSrc.getPath(sSrcPath, srcfa);
		eventDispatcher.setCurrentPath(sSrcFullPath);
		String sSrcAESKey = null;
		if (bEncrypt)
		{
			if (sAESKey == null)
			{
				sSrcAESKey = getAccessInfo().getEncryptionKey();
			}
			else
			{
				sSrcAESKey = sAESKey;
			}
		}
		String sDestAESKey = null;
		if (bDestEncrypt)
		{
			if (sAESKey == null)
			{
				sDestAESKey = getAccessInfo().getEncryptionKey();
			}
			else
			{
				sDestAESKey = sAESKey;
			}
		}

		String sDestFullPath = getPath(sDestPath, destfa);
		// The delta index is looked up by source full path. When present, getInputStream passes
		// the stored bytes through a DeltaInputStream that writes to it.
		com.ixdaria.afc.delta.DeltaIndex deltaIndex = session.getDeltaIndex(sSrcFullPath);
		OutputStreamWrapper wrapper = null;
		IOException error = null;
		// Opened before the try so the outer finally can close it even when opening the
		// destination stream fails.
		InputStream in = cmSrc.getInputStream(sSrcFullPath, bGzip, bEncrypt, sSrcAESKey, session, deltaIndex);
		long lLength;
		try
		{
			OutputStream out = openDestOutputStream(cmDest, sDestFullPath, bDestGzip, bDestEncrypt, sDestAESKey,
					destfa.getSize(), bNewContent, true, true, bPutFile, wrapper);
			try
			{
				// Local-to-local copies get an extra LocalCopyOutputStream wrapper bound to the
				// dispatcher.
				if (cmSrc instanceof com.ixdaria.afc.cloud.local.LocalDiskManager && cmDest instanceof com.ixdaria.afc.cloud.local.LocalDiskManager)
				{
					out = new LocalCopyOutputStream<>(out, eventDispatcher);
				}

				lLength = copy(in, out);
			}
			catch (IOException e)
			{
				// Remembered so the finally block knows the copy failed and can remove the partial
				// local file.
				error = e;
				throw e;
			}
			finally
			{
				// remove the incomplete local file after a failed copy
				if (error != null && cmDest instanceof com.ixdaria.afc.cloud.local.LocalFileSystemManager)
				{
					((com.ixdaria.afc.cloud.local.LocalFileSystemManager) cmDest).deleteIncompleteFile(sDestFullPath);
				}
				out.close();
			}
		}
		finally
		{
			in.close();
		}

		if (isDebug())
		{
			// The rate is in KB per second. 10485760 bytes in 2.0 s gives 10485760 / 1024 = 10240,
			// divided by 2.0 = 5120; zero-length copies print no rate.
			double dTotalTime = (System.currentTimeMillis() - lStartTime) / 1000.0;
			String sMsg = "[CloudManager.transfer] cmSrc=" + cmSrc + ", sSrcParent=" + sSrcPath + ", sSrcName=" + sSrcName
					+ ", cmDest=" + cmDest + ", sDestParent=" + sDestPath + ", sDestName=" + sDestName + " " + lLength
					+ " # of bytes transfer completed in " + dTotalTime + " seconds."
					+ (lLength > 0L ? " (" + NumberFormat.getInstance().format(lLength / 1024L / dTotalTime) + "" : "");
			eventDispatcher.fireDebugEvent(sMsg);
		}
		return lLength;
	}

	/**
	 * Returns the number of bytes copied. Neither stream is closed here, so callers own both.
	 */
	private long copy(InputStream srcIn, OutputStream destOut) throws IOException
	{
		long lTotalLen = 0L;
		// A 262144-byte (256 KiB) buffer is borrowed from the shared pool and returned in finally,
		// even when a write fails or an interrupt is thrown.
		byte[] buf = com.ixdaria.afc.io.ByteArrayPool.SHARED.borrow(262144);
		try
		{
			int iLen;
			while ((iLen = srcIn.read(buf)) != -1)
			{
				// Checked after each read and before the write, so an interrupt drops the chunk
				// just read and ends the copy with CloudInterruptedException.
				if (eventDispatcher.isInterrupted())
				{
					throw new CloudInterruptedException("[CloudManager.transfer] has been interrupted");
				}
				destOut.write(buf, 0, iLen);
				lTotalLen += (long) iLen;
			}
		}
		finally
		{
			com.ixdaria.afc.io.ByteArrayPool.SHARED.release(buf);
		}
		return lTotalLen;
	}

	public boolean isIOOptionsEnabled()
	{
		// Without options nothing is enabled. Local managers also need USE_LOCAL_IO_OPTIONS,
		// matching how create and getLocalManager pass ioOptions.
		if (ioOptions == null)
		{
			return false;
		}
		if (this instanceof com.ixdaria.afc.cloud.local.LocalDiskManager)
		{
			return IConstant.USE_LOCAL_IO_OPTIONS && ioOptions.isEnabled();
		}
		return ioOptions.isEnabled();
	}

	private void mirrorDir(TransferContext context, String sSrcPath, boolean bSrcGzip, boolean bSrcEncrypt,
			String sDestPath, boolean bDestGzip, boolean bDestEncrypt, String sAESKey, boolean bUpload,
			CloudUploadSession session, boolean bRecursive, boolean bNewerOnly, boolean bChecksum) throws CloudException
	{
		// No filter on the source listing.
		mirrorDir(context, sSrcPath, bSrcGzip, bSrcEncrypt, sDestPath, bDestGzip, bDestEncrypt, sAESKey, bUpload,
				session, bRecursive, bNewerOnly, bChecksum, null);
	}

	/**
	 * Recursive worker of mirrorUp and mirrorDown. Both listings are walked in name order; entries only in the
	 * source are copied, changed entries are replaced and entries only in the destination are deleted.
	 */
	private void mirrorDir(TransferContext context, String sSrcPath, boolean bSrcGzip, boolean bSrcEncrypt,
			String sDestPath, boolean bDestGzip, boolean bDestEncrypt, String sAESKey, boolean bUpload,
			CloudUploadSession session, boolean bRecursive, boolean bNewerOnly, boolean bChecksum, FileNameFilter filter) throws CloudException
	{
		// Merge-joins two listings in String.compareTo name order, which both FileListIterators
		// must produce. Example: source a, c against destination b, c. First a < b, so a is copied
		// as new; then c > b, so b is deleted; then c = c, so the two are compared and c is copied
		// only if they differ. The 0xFFF mask shows the progress message at every 4096th entry
		// (4096, 8192, ...).
		final int COMPARE_INTERVAL_SHOW = 0xFFF;
		String sMethodName = "[CloudManager.mirrorDir] ";
		// Interruption is checked on entry and inside each loop, so a stop request is seen before
		// each directory and each entry.
		if (eventDispatcher.isInterrupted())
		{
			throw new CloudInterruptedException(sMethodName + "has been interrupted");
		}
		// A directory the context rejects is neither created nor listed.
		if (!context.accept(sSrcPath, true))
		{
			return;
		}

		if (isDebug())
		{
			String sMsg = MessageFormat.format("[CloudManager.mirrorDir] Mirroring SrcPath={0} to DestPath={1}, bRecursive={2}",
					sSrcPath, sDestPath, Boolean.valueOf(bRecursive));
			eventDispatcher.fireDebugEvent(sMsg);
		}

		CloudManager cmSrc = context.getSource();
		CloudManager cmDest = context.getDestination();
		// The destination is created first so its listing and the queued copies have a target.
		if (!cmDest.exists(sDestPath))
		{
			cmDest.createDirectory(sDestPath);
		}

		int iCount = 0;
		FileAttribute srcfa = null;
		FileAttribute destfa = null;
		FileAttribute srcfaPrev = null;
		// The destination listing is started before the source and closed last, in the outer
		// finally, because the tail loop still reads it after the source loop ends.
		FileListIterator itDest = new FileListIterator(this, cmDest, sDestPath, "dest-listcache-", bDestGzip, bDestEncrypt);
		itDest.run();
		try
		{
			FileListIterator itSrc = new FileListIterator(this, cmSrc, sSrcPath, "src-", bSrcGzip, bSrcEncrypt, filter);
			try
			{
				itSrc.run();
				// The srcfa != null test keeps the loop going for a source entry held back while
				// extra destination entries are deleted.
				while (srcfa != null || itSrc.hasNext())
				{
					if (eventDispatcher.isInterrupted())
					{
						throw new CloudInterruptedException(sMethodName + "has been interrupted");
					}

					// Show total number of files compared in this directory
					iCount++;
					if ((iCount & COMPARE_INTERVAL_SHOW) == 0)
					{
						String sMsg = sMethodName + "Compared " + iCount + " files in '" + sSrcPath + "'";
						eventDispatcher.fireInfoEvent(sMsg);
					}

					// A new source entry is fetched only when none is pending.
					if (srcfa == null)
					{
						srcfa = itSrc.nextAttribute();
					}
					String sName = srcfa.getName();
					String sSrcFullPath = cmSrc.combinePath(sSrcPath, sName);
					IConstant.FileSystemObjectType srcType = srcfa.getFileSystemObjectType();
					// && binds tighter than ||. An entry is skipped if it is not a file in a
					// non-recursive run, if the session rejects it, or if the context rejects its
					// path. Skipping clears srcfa so the next source entry is read.
					if (!bRecursive && !srcfa.getFileSystemObjectType().isFile()
							|| session != null && !session.accept(cmSrc, sSrcPath, srcfa, context)
							|| !context.accept(sSrcFullPath, srcType.isDir()))
					{
						if (isDebug())
						{
							String sMsg = sMethodName + "'" + sSrcFullPath + "' is skipped because it is not to mirror.";
							eventDispatcher.fireDebugEvent(sMsg);
						}
						srcfa = null;
						continue;
					}

					// Advances to the next usable destination entry. In a non-recursive run
					// destination directories are passed over, and destfa stays null if the
					// listing runs out.
					while (destfa == null && itDest.hasNext())
					{
						if (eventDispatcher.isInterrupted())
						{
							throw new CloudInterruptedException(sMethodName + "has been interrupted");
						}
						destfa = itDest.nextAttribute();
						if (bRecursive || destfa.getFileSystemObjectType().isFile())
						{
							break;
						}
						destfa = null;
					}

					// With no destination entry left, the else branch treats the source entry as
					// new.
					String sDestName = destfa == null ? "" : destfa.getName();
					// This branch handles a destination name that sorts at or before the source
					// name. A name sorting after it means the source entry has no counterpart yet.
					if (destfa != null && sName.compareTo(sDestName) >= 0)
					{
						// The destination name sorts first, so it has no source match. Without
						// bNewerOnly it is deleted, a directory only when recursive. With
						// bNewerOnly it is deleted only if the previous source entry is the same
						// file by isSameFile(destfa, true, true).
						if (sName.compareTo(sDestName) > 0)
						{
							// the destination entry no longer exists in the source
							if (!bNewerOnly || srcfaPrev != null && srcfaPrev.isSameFile(destfa, true, true))
							{
								String sDestFullPath = cmDest.combinePath(sDestPath, sDestName);
								IConstant.FileSystemObjectType destType = destfa.getFileSystemObjectType();
								if (destType.isFile())
								{
									if (isDebug())
									{
										String sMsg = sMethodName + "Deleting file '" + sDestFullPath
												+ "' because it no longer exists in source directory.";
										eventDispatcher.fireDebugEvent(sMsg);
									}
									eventDispatcher.fireHideInfoEvent("Delete file='" + cmDest.getPath(sDestPath, destfa) + "'");
									// A DeferredUploadSession is handed the deletion instead of
									// cmDest.delete being called; without one, the destination
									// manager deletes right away.
									if (session instanceof DeferredUploadSession)
									{
										((DeferredUploadSession) session).deleteFile(sDestPath, destfa);
									}
									else
									{
										cmDest.delete(sDestPath, destfa);
									}
								}
								else if (bRecursive && destType.isDir())
								{
									if (isDebug())
									{
										String sMsg = sMethodName + "Deleting directory '" + sDestFullPath
												+ "' because it no longer exists in source directory.";
										eventDispatcher.fireDebugEvent(sMsg);
									}
									eventDispatcher.fireHideInfoEvent("Delete directory='" + sDestFullPath + "'");
									if (session instanceof DeferredUploadSession)
									{
										((DeferredUploadSession) session).deleteDirectory(sDestFullPath);
									}
									else
									{
										cmDest.deleteTree(sDestFullPath);
									}
								}
							}
							// Only destfa is cleared, so the same source entry is compared with
							// the next destination entry.
							destfa = null;
							continue;
						}

						// From here on the names are equal.
						String sDestFullPath = cmDest.combinePath(sDestPath, sName);
						IConstant.FileSystemObjectType destType = destfa.getFileSystemObjectType();
						// Same name but different kinds: the destination path is removed as a tree
						// before the source entry is copied or recursed into. A non-recursive run
						// meeting a destination directory and a source file throws a
						// CloudException instead.
						if (!srcType.equals(destType))
						{
							if (!bRecursive && destType.isDir() && srcType.isFile())
							{
								String sMsg = MessageFormat.format("[CloudManager.mirrorDir] Unsupported non-recursive operation for SrcPath={0} SrcType={1} DestPath={2} DestType={3}",
										sSrcFullPath, srcType.name(), sDestFullPath, destType.name());
								throw new CloudException(sMsg);
							}
							eventDispatcher.fireHideInfoEvent("Delete directory='" + sDestFullPath + "'");
							if (session instanceof DeferredUploadSession)
							{
								((DeferredUploadSession) session).deleteDirectory(sDestFullPath);
							}
							else
							{
								cmDest.deleteTree(sDestFullPath);
							}
						}

						// Matching directories are recursed into only when bRecursive is set.
						if (srcType.isDir())
						{
							if (bRecursive)
							{
								mirrorDir(context, sSrcFullPath, bSrcGzip, bSrcEncrypt, sDestFullPath, bDestGzip, bDestEncrypt,
										sAESKey, bUpload, session, bRecursive, bNewerOnly, bChecksum, filter);
							}
						}
						else
						{
							// Any kind other than directory or file cannot be mirrored.
							if (!srcType.isFile())
							{
								String sMsg = sMethodName + "FileSystemObjectType mis-matched, src=" + srcType.name()
										+ ", dest=" + destType.name();
								throw new CloudException(sMsg);
							}
							// Passed as isSameFile's second argument; it is true when either side
							// is compressed or encrypted.
							boolean bCompareSize = bSrcGzip || bSrcEncrypt || bDestGzip || bDestEncrypt;
							boolean bSrcNewer = srcfa.getLastModified() > destfa.getLastModified();
							// Copied only if the files differ and, with bNewerOnly, the source is
							// strictly newer. Source time 2000 against destination 1000 copies;
							// 1000 against 2000, or equal times, keep the destination.
							if (!srcfa.isSameFile(destfa, bCompareSize, bChecksum) && (!bNewerOnly || bSrcNewer))
							{
								if (isDebug())
								{
									String sMsg = sMethodName + "Mirroring updated file '" + sSrcFullPath + "" + sDestFullPath + "'";
									eventDispatcher.fireDebugEvent(sMsg);
								}

								// A compressed destination's stored name embeds its size and time,
								// so the new copy would land under a different name. The old
								// object is therefore deleted first so it is not left behind;
								// encrypted destinations are deleted first as well.
								if (destfa.isGzip() || bDestEncrypt)
								{
									eventDispatcher.fireHideInfoEvent("Delete file='" + cmDest.getPath(sDestPath, destfa) + "'");
									if (session instanceof DeferredUploadSession)
									{
										((DeferredUploadSession) session).deleteFile(sDestPath, destfa);
									}
									else
									{
										cmDest.delete(sDestPath, destfa);
									}
								}

								// The destination attribute is the source's with the destination
								// flags, and it fixes the new stored name.
								FileAttribute newDestfa = copyWithFlags(srcfa, bDestGzip, bDestEncrypt);
								if (session instanceof DeferredUploadSession)
								{
									((DeferredUploadSession) session).addFile(sDestPath, newDestfa);
								}
								else
								{
									// The copy runs asynchronously on the pool, with bPutFile true
									// for mirroring.
									TransferTask task = new TransferTask(this, context, sSrcPath, srcfa, bSrcGzip, bSrcEncrypt,
											sDestPath, newDestfa, bDestGzip, bDestEncrypt, sAESKey, bUpload, true, session);
									taskPool.execute(task, task.toString());
								}
							}
						}

						// Both listings advance, and the finished source entry becomes srcfaPrev
						// for the bNewerOnly delete rule.
						destfa = null;
						srcfaPrev = srcfa;
						srcfa = null;
					}
					else
					{
						// Source-only entry: either the destination listing is exhausted or its
						// next name sorts after this one. A file is copied as new, and a directory
						// is recursed into when bRecursive is set.
						String sDestFullPath = cmDest.combinePath(sDestPath, sName);
						if (srcType.isDir())
						{
							if (bRecursive)
							{
								mirrorDir(context, sSrcFullPath, bSrcGzip, bSrcEncrypt, sDestFullPath, bDestGzip, bDestEncrypt,
										sAESKey, bUpload, session, bRecursive, bNewerOnly, bChecksum, filter);
							}
						}
						else
						{
							if (!srcType.isFile())
							{
								String sMsg = sMethodName + "Unsupported FileSystemObjectType, " + srcType.name();
								throw new CloudException(sMsg);
							}
							if (isDebug())
							{
								String sMsg = sMethodName + "Mirroring new file '" + sSrcFullPath + "" + sDestFullPath + "'";
								eventDispatcher.fireDebugEvent(sMsg);
							}

							FileAttribute newDestfa = copyWithFlags(srcfa, bDestGzip, bDestEncrypt);
							if (session instanceof DeferredUploadSession)
							{
								((DeferredUploadSession) session).addFile(sDestPath, newDestfa);
							}
							else
							{
								TransferTask task = new TransferTask(this, context, sSrcPath, srcfa, bSrcGzip, bSrcEncrypt,
										sDestPath, newDestfa, bDestGzip, bDestEncrypt, sAESKey, bUpload, true, session);
								taskPool.execute(task, task.toString());
							}
						}

						srcfaPrev = srcfa;
						srcfa = null;
					}
				}
			}
			finally
			{
				// The source listing closes here; the destination listing is still needed for the
				// tail loop.
				itSrc.close();
			}

			// the remaining destination entries no longer exist in the source
			while (destfa != null || itDest.hasNext())
			{
				// Reached after the source side is done. Whatever is left in the destination,
				// including a held destfa, has no source counterpart and goes through the same
				// bNewerOnly rule and deletion as above.
				if (eventDispatcher.isInterrupted())
				{
					throw new CloudInterruptedException(sMethodName + "has been interrupted");
				}

				if (destfa == null)
				{
					destfa = itDest.nextAttribute();
					// In a non-recursive run, destination directories are skipped.
					if (!bRecursive && !destfa.getFileSystemObjectType().isFile())
					{
						destfa = null;
						continue;
					}
				}

				if (!bNewerOnly || srcfaPrev != null && srcfaPrev.isSameFile(destfa, true, true))
				{
					String sDestFullPath = cmDest.combinePath(sDestPath, destfa.getName());
					if (isDebug())
					{
						String sMsg = sMethodName + "Deleting '" + sDestFullPath + "' because it no longer exists in source directory.";
						eventDispatcher.fireDebugEvent(sMsg);
					}

					// Directories are removed only when recursive; files are removed either way.
					if (destfa.getFileSystemObjectType() == IConstant.FileSystemObjectType.DIRECTORY)
					{
						if (bRecursive)
						{
							eventDispatcher.fireHideInfoEvent("Delete directory='" + sDestFullPath + "'");
							if (session instanceof DeferredUploadSession)
							{
								((DeferredUploadSession) session).deleteDirectory(sDestFullPath);
							}
							else
							{
								cmDest.deleteTree(sDestFullPath);
							}
						}
					}
					else
					{
						eventDispatcher.fireHideInfoEvent("Delete file='" + cmDest.getPath(sDestPath, destfa) + "'");
						if (session instanceof DeferredUploadSession)
						{
							((DeferredUploadSession) session).deleteFile(sDestPath, destfa);
						}
						else
						{
							cmDest.delete(sDestPath, destfa);
						}
					}
				}

				destfa = null;
			}
		}
		finally
		{
			itDest.close();
		}
	}

	protected long uploadDir(CloudTaskState tasks, String sSrcPath, String sDestPath, boolean bGzip, boolean bEncrypt, String sAESKey,
			boolean bUpload, boolean bRecursive, boolean bPutFile, long lModifiedAfter) throws CloudException
	{
		return uploadDir(tasks, sSrcPath, sDestPath, bGzip, bEncrypt, sAESKey, bUpload,
				newSession("Upload from '" + sSrcPath + "" + sDestPath + "'"), bRecursive, bPutFile, lModifiedAfter);
	}

	/**
	 * Uploads the files of the local source directory modified after the given time.
	 *
	 * @return total size of files transferred
	 */
	public long uploadDir(CloudTaskState tasks, String sSrcPath, String sDestPath, boolean bGzip, boolean bEncrypt, String sAESKey,
			boolean bUpload, final CloudUploadSession session, boolean bRecursive, boolean bPutFile, long lModifiedAfter) throws CloudException
	{
		// Same setup as mirrorUp, but nothing is read from the destination: nothing here compares
		// or deletes destination entries.
		TransferContext context = new TransferContext(getLocalManager(), this, tasks);
		session.reset();
		final CloudEventAdapter listener = new CloudEventAdapter()
		{
			@Override
			public void onTaskFailed(InterruptEvent event)
			{
				session.error = (UploadResult) event.getData();
			}
		};
		listeners.addListener(listener);

		try
		{
			// The source is read plain (false, false); bPutFile and lModifiedAfter pass through.
			uploadDir(context, sSrcPath, false, false, sDestPath, bGzip, bEncrypt, sAESKey, bUpload, session, bRecursive, bPutFile, lModifiedAfter);
			context.waitForCompletion(taskPool);
			session.waitForCompletion(context, taskPool);
			if (session.error != null)
			{
				throw new CloudTaskException(LogFormatter.format("CloudManager.uploadDir",
						"Failed to upload directory. Reason = \"" + session.error.cause.getMessage() + "\""), session.error.cause);
			}
		}
		finally
		{
			listeners.removeListener(listener);
		}
		return context.getTotalSize();
	}

	private void uploadDir(TransferContext context, String sSrcPath, boolean bSrcGzip, boolean bSrcEncrypt,
			String sDestPath, boolean bDestGzip, boolean bDestEncrypt, String sAESKey, boolean bUpload,
			CloudUploadSession session, boolean bRecursive, boolean bPutFile, long lModifiedAfter)
		throws CloudException
	{
		String sMethodName = "[CloudManager.uploadDir] ";
		if (eventDispatcher.isInterrupted())
		{
			throw new CloudInterruptedException(sMethodName + "has been interrupted");
		}
		if (!context.accept(sSrcPath, true))
		{
			return;
		}

		if (isDebug())
		{
			String sMsg = MessageFormat.format("[CloudManager.uploadDir] Uploading SrcPath={0} to DestPath={1}, bRecursive={2}",
					sSrcPath, sDestPath, Boolean.valueOf(bRecursive));
			eventDispatcher.fireDebugEvent(sMsg);
		}

		CloudManager cmSrc = context.getSource();
		CloudManager cmDest = context.getDestination();
		// An ObsServiceLogUploader destination gets no createDirectory call.
		if (!(cmDest instanceof com.ixdaria.afc.cloud.obs.ObsServiceLogUploader))
		{
			// createDirectory(path, false) falls back to createDirectory(path) unless a subclass
			// overrides it.
			cmDest.createDirectory(sDestPath, false);
		}

		FileAttribute srcfa = null;
		FileListIterator itSrc = new FileListIterator(this, cmSrc, sSrcPath, "src-", bSrcGzip, bSrcEncrypt);
		try
		{
			itSrc.run();
			while (srcfa != null || itSrc.hasNext())
			{
				if (srcfa == null)
				{
					srcfa = itSrc.nextAttribute();
				}
				String sName = srcfa.getName();
				String sSrcFullPath = cmSrc.combinePath(sSrcPath, sName);
				IConstant.FileSystemObjectType srcType = srcfa.getFileSystemObjectType();
				// Same skip rule as in mirrorDir: a non-file in a non-recursive run, or an entry
				// rejected by the session or the context.
				if (!bRecursive && !srcfa.getFileSystemObjectType().isFile()
						|| session != null && !session.accept(cmSrc, sSrcPath, srcfa, context)
						|| !context.accept(sSrcFullPath, srcType.isDir()))
				{
					if (isDebug())
					{
						String sMsg = sMethodName + "'" + sSrcFullPath + "' is skipped because it is not to mirror.";
						eventDispatcher.fireDebugEvent(sMsg);
					}
					srcfa = null;
					continue;
				}

				// no comparison with the destination for an upload
				String sDestFullPath = cmDest.combinePath(sDestPath, sName);
				// Directories are recursed into when bRecursive is set. Files are queued only if
				// lModifiedAfter is zero or more and the file is strictly newer: with
				// lModifiedAfter 1000, a file at 1000 is skipped and one at 1001 is uploaded. A
				// negative value queues no files.
				if (srcType.isDir())
				{
					if (bRecursive)
					{
						uploadDir(context, sSrcFullPath, bSrcGzip, bSrcEncrypt, sDestFullPath, bDestGzip, bDestEncrypt,
								sAESKey, bUpload, session, bRecursive, bPutFile, lModifiedAfter);
					}
				}
				else if (srcType.isFile() && lModifiedAfter >= 0L && srcfa.getLastModified() > lModifiedAfter)
				{
					FileAttribute newDestfa = copyWithFlags(srcfa, bDestGzip, bDestEncrypt);
					TransferTask task = new TransferTask(this, context, sSrcPath, srcfa, bSrcGzip, bSrcEncrypt,
							sDestPath, newDestfa, bDestGzip, bDestEncrypt, sAESKey, bUpload, bPutFile, session);
					taskPool.execute(task, task.toString());
				}

				srcfa = null;
			}
		}
		finally
		{
			itSrc.close();
		}
	}

	public long deleteTree(String sParent, String sName)
		throws CloudException
	{
		return deleteTree(sParent, sName, false);
	}

	public long deleteTree(String sParent, String sName, boolean bTree)
		throws CloudException
	{
		return deleteTree(combinePath(sParent, sName), bTree);
	}

	public long deleteTree(String sFullPath)
		throws CloudException
	{
		return deleteTree(sFullPath, false);
	}

	public long deleteTree(String sFullPath, boolean bTree)
		throws CloudException
	{
		return deleteTree(sFullPath, bTree, null);
	}

	/**
	 * Recursively deletes a directory. Files matching one of the exclude patterns are kept, together with
	 * their parent directories.
	 *
	 * @return total size of files deleted
	 */
	public long deleteTree(String sFullPath, boolean bTree, Pattern[] excludes)
		throws CloudException
	{
		if (isDebug())
		{
			String sMsg = "[CloudManager.deleteTree] " + sFullPath;
			eventDispatcher.fireDebugEvent(sMsg);
		}

		// A missing path counts as nothing deleted.
		if (!exists(sFullPath))
		{
			return 0L;
		}

		// A separate DeltaListener on the dispatcher supplies the interrupt check used in the loop
		// below.
		DeltaListener listener = new DeltaListener();
		eventDispatcher.addListener(listener);

		try
		{
			boolean bDeleteSelf = true;
			String separator = getSeparator();
			long lTotal = 0L;

			String sParent = com.ixdaria.afc.util.PathUtil.getParent(sFullPath);
			String sName = com.ixdaria.afc.util.PathUtil.getName(sFullPath);
			// Depth-first: subdirectories are deleted by recursion on this thread, files by
			// DeleteFileTask on the pool.
			com.ixdaria.afc.db.tmp.FileAttributeCursor<F> it = list(sFullPath);
			if (it != null)
			{
				try
				{
					while (it.hasNext())
					{
						if (listener.isInterrupted())
						{
							throw new CloudInterruptedException("[CloudManager.deleteTree] has been interrupted");
						}

						FileAttribute fa = it.next();
						String sFileName = fa.getName();
						// Avoids a doubled separator when sFullPath already ends with one.
						String sFilePath = sFullPath.endsWith(separator) ? sFullPath + sFileName : sFullPath + separator + sFileName;

						if (fa.getFileSystemObjectType() == IConstant.FileSystemObjectType.DIRECTORY)
						{
							// The recursive call waits for its own tasks, so the exists check
							// afterwards shows whether that subtree kept excluded files.
							lTotal += deleteTree(sFilePath, bTree, excludes);
							// A surviving subdirectory keeps this directory, and so its ancestors.
							if (exists(sFilePath))
							{
								bDeleteSelf = false;
							}
							continue;
						}

						if (excludes != null)
						{
							Pattern matched = null;
							for (Pattern exclude : excludes)
							{
								// A pattern must match the whole file name, not the path. A name
								// that matches any pattern keeps the file and its directory.
								if (exclude.matcher(sFileName).matches())
								{
									matched = exclude;
									break;
								}
							}

							if (matched != null)
							{
								if (isDebug())
								{
									String sMsg = "[CloudManager.deleteTree] Exclude file: " + sFilePath;
									eventDispatcher.fireDebugEvent(sMsg);
								}
								bDeleteSelf = false;
								continue;
							}
						}

						if (isDebug())
						{
							String sMsg = "[CloudManager.deleteTree] Run DeleteFileTask of " + sFilePath;
							eventDispatcher.fireDebugEvent(sMsg);
						}

						DeleteFileTask task = new DeleteFileTask(this, sFullPath, sFileName);
						taskPool.execute(task, sFilePath);
						// Counted when the task is queued, using the listing's size, not after the
						// delete finishes.
						lTotal += fa.getSize();
					}
				}
				finally
				{
					it.close();
				}
			}
			if (bDeleteSelf)
			{
				if (isDebug())
				{
					String sMsg = "[CloudManager.deleteTree] Run DeleteFileTask of " + (sParent == null ? "" : sParent)
							+ (sParent != null && !sParent.equals("") ? separator + sName : sName);
					eventDispatcher.fireDebugEvent(sMsg);
				}

				// The folder is deleted only once the deletions of its files are done.
				waitForTasks();
				// The folder is deleted by parent and name split from sFullPath; the wait just
				// before makes sure its files are gone first.
				DeleteFileTask task = new DeleteFileTask(this, sParent, sName);
				taskPool.execute(task, sFullPath);
			}

			// Waits again so the folder deletion is done before the total is returned.
			waitForTasks();
			return lTotal;
		}
		catch (InterruptedException e)
		{
			// Waiting can be interrupted; that becomes a CloudException.
			throw new CloudException("[CloudManager.deleteTree] InterruptedException", e);
		}
		finally
		{
			eventDispatcher.removeListener(listener);
		}
	}

	public InputStream getInputStream(String sFullPath, long lPosition)
		throws CloudException
	{
		// Splits the path and delegates. The base version ignores lPosition and opens from the
		// start.
		return getInputStream(com.ixdaria.afc.util.PathUtil.getParent(sFullPath), com.ixdaria.afc.util.PathUtil.getName(sFullPath), lPosition);
	}

	public InputStream getInputStream(String sParent, String sName, long lPosition)
		throws CloudException
	{
		return openInputStream(sParent, sName);
	}

	public InputStream getInputStream(String sFullPath)
		throws CloudException
	{
		return openInputStream(com.ixdaria.afc.util.PathUtil.getParent(sFullPath), com.ixdaria.afc.util.PathUtil.getName(sFullPath));
	}

	/**
	 * Opens the file and wraps the stream for delta, decryption and decompression as requested.
	 */
	private InputStream getInputStream(String sFullPath, boolean bGzip, boolean bEncrypt, String sAESKey,
			CloudUploadSession session, com.ixdaria.afc.delta.DeltaIndex deltaIndex)
		throws CloudException
	{
		// Builds the read chain over the raw stream: delta tee first, then decryption, then
		// decompression, then the session's stream filter. This reverses wrapOutputStream, where
		// data is compressed, then encrypted.
		try
		{
			InputStream in = getInputStream(sFullPath);
			try
			{
				if (deltaIndex != null)
				{
					// The delta stream sees the stored bytes, before any decryption.
					DataOutputStream out = deltaIndex.getOutputStream();
					in = new com.ixdaria.afc.delta.DeltaInputStream(in, out, deltaIndex.getBlockSize(), false);
				}

				if (bGzip)
				{
					// Decryption happens only inside the bGzip branch, so with bEncrypt but not
					// bGzip the stored bytes are read as they are.
					if (bEncrypt)
					{
						in = new com.ixdaria.afc.io.DecryptInputStream(in, sAESKey);
					}

					// The path suffix picks the decoder: one case uses DecompressInputStream, the
					// other loads a stream class by reflection, which LEGACY_STREAM_DISABLED
					// refuses with NoSuchElementException. A path matching neither inner test gets
					// no decompressor.
					if (!sFullPath.endsWith("") && !sFullPath.endsWith(""))
					{
						if (sFullPath.endsWith("") || sFullPath.endsWith(""))
						{
							in = new com.ixdaria.afc.io.DecompressInputStream(in);
						}
					}
					else
					{
						if (GlobalConfig.LEGACY_STREAM_DISABLED)
						{
							throw new NoSuchElementException();
						}
						in = (InputStream) Class.forName("").getConstructor(InputStream.class).newInstance(in);
					}
				}

				// The session's filter wraps last, so it sees the fully decoded bytes.
				if (session != null && session.streamFilter != null)
				{
					in = session.streamFilter.wrap(in, sFullPath);
				}
				return in;
			}
			catch (IOException e)
			{
				// On IOException the stream built so far is closed before rethrowing.
				in.close();
				throw e;
			}
		}
		catch (CloudException e)
		{
			// A CloudException passes through. Anything else, reflection failures included,
			// becomes a CloudException naming the path.
			throw e;
		}
		catch (Throwable e)
		{
			String sMsg = "[CloudManager.getInputStream] Fail to open '" + sFullPath + "'. Error='" + e.getMessage() + "'";
			throw new CloudException(sMsg, e);
		}
	}

	public OutputStream getOutputStream(String sFullPath)
		throws CloudException
	{
		return getOutputStream(sFullPath, 0L);
	}

	public OutputStream getOutputStream(String sFullPath, long lLength)
		throws CloudException
	{
		return getOutputStream(com.ixdaria.afc.util.PathUtil.getParent(sFullPath), com.ixdaria.afc.util.PathUtil.getName(sFullPath), lLength);
	}

	public OutputStream getOutputStream(String sFullPath, long lLength, long lPosition)
		throws CloudException
	{
		return getOutputStream(com.ixdaria.afc.util.PathUtil.getParent(sFullPath), com.ixdaria.afc.util.PathUtil.getName(sFullPath), lLength, lPosition);
	}

	public OutputStream getOutputStream(String sFullPath, long lLength, String sKey, long lPosition)
		throws CloudException
	{
		return getOutputStream(com.ixdaria.afc.util.PathUtil.getParent(sFullPath), com.ixdaria.afc.util.PathUtil.getName(sFullPath), lLength, sKey, lPosition);
	}

	public OutputStream getOutputStream(String sParent, String sName, boolean bNewContent)
		throws CloudException
	{
		// The base version ignores bNewContent and opens through openOutputStream.
		return openOutputStream(sParent, sName);
	}

	public OutputStream getOutputStream(String sParent, String sName, long lLength, boolean bNewContent)
		throws CloudException
	{
		return getOutputStream(sParent, sName, lLength);
	}

	public OutputStream getOutputStream(String sParent, String sName, long lLength)
		throws CloudException
	{
		// Length is ignored here; storages that need it override this.
		return openOutputStream(sParent, sName);
	}

	/**
	 * Determine if the cloud manager supports streaming upload.
	 */
	public boolean supportsStreamWrite()
	{
		return false;
	}

	public byte[] computeSha256(byte[] buffer, int offset, int length)
	{
		// SHA-256 over buffer[offset, offset + length).
		return StringUtil.digest(buffer, offset, length, StringUtil.Digest.SHA256);
	}

	public long computeCrc32(byte[] buffer, int offset, int length)
	{
		// The CRC-32 value fits in 32 bits and is returned as a non-negative long from 0 to
		// 4294967295.
		CRC32 crc32 = new CRC32();
		crc32.update(buffer, offset, length);
		return crc32.getValue();
	}

	public OutputStream getOutputStream(String sParent, String sName, long lLength, String sKey)
		throws CloudException
	{
		// sKey is dropped in the base class.
		return getOutputStream(sParent, sName, lLength);
	}

	public OutputStream getOutputStream(String sParent, String sName, long lLength, long lPosition)
		throws CloudException
	{
		// Position 0 proceeds and any positive position throws; a negative value is not rejected
		// here.
		if (lPosition > 0L)
		{
			throw new CloudException("Non-zero initial position is not supported");
		}
		return getOutputStream(sParent, sName, lLength);
	}

	public OutputStream getOutputStream(String sParent, String sName, long lLength, String sKey, long lPosition)
		throws CloudException
	{
		if (lPosition > 0L)
		{
			throw new CloudException("Non-zero initial position is not supported");
		}
		return getOutputStream(sParent, sName, lLength, sKey);
	}

	public OutputStream getOutputStream(String sFullPath, boolean bGzip, boolean bEncrypt, String sAESKey, boolean bNewContent)
		throws CloudException
	{
		// Defaults: bIO and bAESEncryptPadding false, bPutFile true, no wrapper.
		return getOutputStream(sFullPath, bGzip, bEncrypt, sAESKey, bNewContent, false, false, true, null);
	}

	public OutputStream getOutputStream(String sFullPath, boolean bGzip, boolean bEncrypt, String sAESKey,
			boolean bNewContent, boolean bIO, boolean bAESEncryptPadding, boolean bPutFile, OutputStreamWrapper wrapper)
		throws CloudException
	{
		// Opens the raw stream, then wrapOutputStream layers the encoders on top.
		OutputStream out = getOutputStream(com.ixdaria.afc.util.PathUtil.getParent(sFullPath), com.ixdaria.afc.util.PathUtil.getName(sFullPath), bNewContent);
		return wrapOutputStream(out, sFullPath, bGzip, bEncrypt, sAESKey, wrapper);
	}

	public OutputStream getOutputStream(String sFullPath, boolean bGzip, boolean bEncrypt, String sAESKey, long lLength,
			boolean bNewContent, boolean bIO, boolean bAESEncryptPadding, boolean bPutFile, OutputStreamWrapper wrapper)
		throws CloudException
	{
		// Length-aware variant of the overload above.
		OutputStream out = getOutputStream(com.ixdaria.afc.util.PathUtil.getParent(sFullPath), com.ixdaria.afc.util.PathUtil.getName(sFullPath), lLength, bNewContent);
		return wrapOutputStream(out, sFullPath, bGzip, bEncrypt, sAESKey, wrapper);
	}

	public OutputStream getOutputStream(String sParent, String sName, long lLength, boolean bNewContent, long lPosition)
		throws CloudException
	{
		return getOutputStream(sParent, sName, lLength);
	}

	/**
	 * Wraps the stream for encryption and compression as requested.
	 */
	protected OutputStream wrapOutputStream(OutputStream out, String sFullPath, boolean bGzip, boolean bEncrypt, String sAESKey, OutputStreamWrapper wrapper)
		throws CloudException
	{
		try
		{
			// Layering order: the wrapper sits next to the raw stream, encryption goes over it and
			// compression is outermost. Written data is therefore compressed, then encrypted, then
			// passed to the wrapper; the encoders are added only for bGzip.
			if (wrapper != null)
			{
				out = wrapper.wrap(out);
			}

			try
			{
				if (bGzip)
				{
					if (bEncrypt)
					{
						out = new com.ixdaria.afc.io.EncryptOutputStream(out, sAESKey);
					}

					// CompressOutputStream is told by extension whether the file type is already
					// compressed.
					boolean bCompressed = isCompressedFile(sFullPath);
					out = new com.ixdaria.afc.io.CompressOutputStream(out, bCompressed);
				}
				return out;
			}
			catch (Throwable e)
			{
				// A failure while building the encoders closes what was opened and is rethrown as
				// an IOException.
				out.close();
				throw new IOException(e.getMessage(), e);
			}
		}
		catch (QuotaExceededException e)
		{
			// rethrow it so that the caller will know there is no more space
			throw e;
		}
		catch (IOException e)
		{
			// Other I/O failures become a CloudException naming the path.
			String sMsg = "[CloudManager.getOutputStream] Fail to open '" + sFullPath + "'. Error='" + e.getMessage() + "'";
			throw new CloudException(sMsg, e);
		}
	}

	protected OutputStream openDestOutputStream(CloudManager cmDest, String sDestPath, boolean bGzip, boolean bEncrypt, String sAESKey,
			long lLength, boolean bNewContent, boolean bIO, boolean bAESEncryptPadding, boolean bPutFile, OutputStreamWrapper wrapper)
		throws CloudException
	{
		// Only a stream-writing destination with no encoding gets the length-taking overload;
		// every other case uses the variant without length.
		if (cmDest.supportsStreamWrite())
		{
			if (!bGzip && !bEncrypt)
			{
				return cmDest.getOutputStream(sDestPath, false, false, sAESKey, lLength, bNewContent, bIO, bAESEncryptPadding, bPutFile, wrapper);
			}
			return cmDest.getOutputStream(sDestPath, bGzip, bEncrypt, sAESKey, bNewContent, bIO, bAESEncryptPadding, bPutFile, wrapper);
		}
		return cmDest.getOutputStream(sDestPath, bGzip, bEncrypt, sAESKey, bNewContent, bIO, bAESEncryptPadding, bPutFile, wrapper);
	}

	protected final boolean exists(String sParent, FileAttribute fa) throws com.ixdaria.afc.cloud.office365.Office365Exception, CloudAccessException
	{
		// Existence is checked under the stored name, so a compressed attribute is looked up by
		// its encoded name.
		return exists(getPath(sParent, fa));
	}

	public boolean exists(String sFullPath) throws com.ixdaria.afc.cloud.office365.Office365Exception, CloudAccessException
	{
		return exists(com.ixdaria.afc.util.PathUtil.getParent(sFullPath), com.ixdaria.afc.util.PathUtil.getName(sFullPath));
	}

	public boolean isFile(String sFullPath) throws CloudException
	{
		return isFile(com.ixdaria.afc.util.PathUtil.getParent(sFullPath), com.ixdaria.afc.util.PathUtil.getName(sFullPath));
	}

	public boolean isDirectory(String sFullPath) throws CloudException
	{
		return isDirectory(com.ixdaria.afc.util.PathUtil.getParent(sFullPath), com.ixdaria.afc.util.PathUtil.getName(sFullPath));
	}

	/**
	 * Renames a file, or a directory entry by entry.
	 */
	public final boolean renameTo(String sFromFullPath, String sToFullPath)
		throws CloudException
	{
		// A missing source is an error, not a false result.
		if (!exists(sFromFullPath))
		{
			String sMsg = "[CloudManager.renameTo] sFromFullPath='" + sFromFullPath + "' does not exist";
			throw new CloudException(sMsg);
		}
		// A file is renamed in one call, after any existing target, file or directory tree, is
		// removed.
		if (isFile(sFromFullPath))
		{
			// An existing target is replaced.
			if (exists(sToFullPath))
			{
				if (isFile(sToFullPath))
				{
					delete(sToFullPath);
				}
				else
				{
					deleteTree(sToFullPath);
				}
			}
			return renameTo(
					com.ixdaria.afc.util.PathUtil.getParent(sFromFullPath),
					com.ixdaria.afc.util.PathUtil.getName(sFromFullPath),
					com.ixdaria.afc.util.PathUtil.getParent(sToFullPath),
					com.ixdaria.afc.util.PathUtil.getName(sToFullPath));
		}

		// A directory is moved entry by entry: the target is created, each child is renamed
		// recursively, then the source folder is deleted.
		createDirectory(sToFullPath);

		boolean bSuccess = true;
		com.ixdaria.afc.db.tmp.FileAttributeCursor<F> it = list(sFromFullPath);
		if (it != null)
		{
			try
			{
				String separator = getSeparator();
				while (it.hasNext())
				{
					String sName = it.next().getName();
					// &= keeps bSuccess false once any child rename returns false, while the loop
					// still tries the rest.
					bSuccess &= renameTo(sFromFullPath + separator + sName, sToFullPath + separator + sName);
				}
			}
			finally
			{
				it.close();
			}
		}

		// The source folder is deleted whatever bSuccess is.
		delete(sFromFullPath);
		return bSuccess;
	}

	public final boolean delete(String sFullPath)
	{
		// Splits the path into parent and name for the per-storage delete.
		return delete(com.ixdaria.afc.util.PathUtil.getParent(sFullPath), com.ixdaria.afc.util.PathUtil.getName(sFullPath));
	}

	public final boolean delete(String sParent, FileAttribute fa)
	{
		return delete(getPath(sParent, fa));
	}

	/**
	 * Deletes a file or a folder; storages that need to tell them apart override this.
	 */
	public boolean delete(String sFullPath, IConstant.FileSystemObjectType fileSystemObjectType)
	{
		// The base class drops the type.
		return delete(sFullPath);
	}

	public boolean createDirectory(String sFullPath, boolean bSingleRecursive) throws CloudException
	{
		// The base class ignores bSingleRecursive.
		return createDirectory(sFullPath);
	}

	public long getLastModified(String sFullPath) throws CloudException
	{
		return getLastModified(com.ixdaria.afc.util.PathUtil.getParent(sFullPath), com.ixdaria.afc.util.PathUtil.getName(sFullPath));
	}

	/**
	 * @return the last modified time of the attribute, or of the stored file if the attribute has none (-1)
	 */
	protected final long getLastModified(String sParentPath, FileAttribute fa) throws CloudException
	{
		long lLastModified = fa.getLastModified();
		// -1 marks an unknown time, which is then read from storage under the attribute's stored
		// name.
		if (lLastModified != -1L)
		{
			return lLastModified;
		}
		return getLastModified(getPath(sParentPath, fa));
	}

	public boolean supportsCache()
	{
		return false;
	}

	public final void setLastModified(String sFullPath, long lModifyTime)
		throws CloudException
	{
		setLastModified(com.ixdaria.afc.util.PathUtil.getParent(sFullPath), com.ixdaria.afc.util.PathUtil.getName(sFullPath), lModifyTime);
	}

	protected final void setLastModified(String sParentPath, FileAttribute fa, long lModifyTime)
		throws CloudException
	{
		// The attribute is updated before getPath, so for a compressed entry the path passed on
		// already embeds the new time in its stored name.
		fa.setLastModified(lModifyTime);
		setLastModified(getPath(sParentPath, fa), lModifyTime);
	}

	public FileAttribute getFileAttribute(String sFullPath) throws CloudFileException
	{
		String sParentPath = com.ixdaria.afc.util.PathUtil.getParent(sFullPath);
		// A path with no parent is used whole as the name.
		String sName = sParentPath != null ? com.ixdaria.afc.util.PathUtil.getName(sFullPath) : sFullPath;
		return getFileAttribute(sParentPath, sName, IConstant.FileSystemObjectType.UNKNOWN, false, false);
	}

	public FileAttribute getFileAttribute(String sParentPath, String sName)
	{
		return getFileAttribute(sParentPath, sName, IConstant.FileSystemObjectType.UNKNOWN, false, false);
	}

	protected boolean hasChildren(String sParent)
	{
		com.ixdaria.afc.db.tmp.FileAttributeCursor<F> it = list(sParent);
		if (it != null)
		{
			try
			{
				// Only the first entry is probed, and the cursor is closed either way.
				return it.hasNext();
			}
			finally
			{
				it.close();
			}
		}
		return false;
	}

	public com.ixdaria.afc.db.tmp.FileAttributeCursor<F> list(String sParent)
	{
		return list(sParent, false);
	}

	public com.ixdaria.afc.db.tmp.FileAttributeCursor<F> list(String sParent, boolean bSort)
	{
		// Not directories only, not recursive, no filter.
		return list(sParent, false, false, bSort, "", null);
	}

	/**
	 * Parses a compressed file name into its original name, size and last modified time.
	 */
	public FileAttribute parseZipName(String sName) throws CloudException
	{
		// On macOS a .DS_Store entry is returned as a plain zero-size file instead of failing the
		// parse.
		if (GlobalConfig.IS_MAC_OS && ".DS_Store".equals(sName))
		{
			return new FileAttribute<>(".DS_Store", IConstant.FileSystemObjectType.FILE, 0L, 0L, -1, false, false);
		}

		IConstant.FileSystemObjectType type = IConstant.FileSystemObjectType.FILE;
		// An encrypted name counts as compressed too.
		boolean bEncrypt = sName.endsWith("") || sName.endsWith("");
		boolean bGzip = bEncrypt || sName.endsWith("") || sName.endsWith("");
		if (!bGzip)
		{
			throw new CloudException("[CloudManager.parseZipName] sName '" + sName + "' is not zipped.");
		}

		// The name needs three dots: the original name comes before the third-last dot, the hex
		// size between the third- and second-last, the hex time between the second-last and the
		// last. For report.doc.3e8.ff.X, X being whatever follows the last dot, this gives
		// report.doc, size 1000 and time 255.
		int iLastDotIdx = sName.lastIndexOf(".");
		if (iLastDotIdx == -1)
		{
			String sMsg = "[CloudManager.parseZipName] sName '" + sName + "' is not in correct format. (iLastDotIdx==-1)";
			throw new CloudException(sMsg);
		}
		// Searching from iLastDotIdx - 1 starts just before the previous dot; when that dot is at
		// index 0 the start is -1 and the result is -1.
		int i2ndLastDotIdx = sName.lastIndexOf(".", iLastDotIdx - 1);
		if (i2ndLastDotIdx == -1)
		{
			String sMsg = "[CloudManager.parseZipName] sName '" + sName + "' is not in correct format. (i2ndLastDotIdx==-1)";
			throw new CloudException(sMsg);
		}
		int i3rdLastDotIdx = sName.lastIndexOf(".", i2ndLastDotIdx - 1);
		if (i3rdLastDotIdx == -1)
		{
			String sMsg = "[CloudManager.parseZipName] sName '" + sName + "' is not in correct format. (i3rdLastDotIdx==-1)";
			throw new CloudException(sMsg);
		}
		String sLastModified = sName.substring(i2ndLastDotIdx + 1, iLastDotIdx);
		long lLastModified;
		try
		{
			// Parsed as hex. A non-hex field is reported with its text instead of the raw
			// NumberFormatException.
			lLastModified = Long.parseLong(sLastModified, 16);
		}
		catch (NumberFormatException e)
		{
			String sMsg = "[CloudManager.parseZipName] sName '" + sName
					+ "' is not in correct format. (NumberFormatException for sLastModified=" + sLastModified + ")";
			throw new CloudException(sMsg);
		}

		String sFileSize = sName.substring(i3rdLastDotIdx + 1, i2ndLastDotIdx);
		long lFileSize;
		try
		{
			lFileSize = Long.parseLong(sFileSize, 16);
		}
		catch (NumberFormatException e)
		{
			String sMsg = "[CloudManager.parseZipName] sName '" + sName
					+ "' is not in correct format. (NumberFormatException for sFileSize=" + sFileSize + ")";
			throw new CloudException(sMsg);
		}

		String sOriginalName = sName.substring(0, i3rdLastDotIdx);
		return new FileAttribute<>(sOriginalName, type, lLastModified, lFileSize, -1, bGzip, bEncrypt);
	}

	/**
	 * @return true if the path has an extension of an already compressed file type
	 */
	protected boolean isCompressedFile(String sFullPath)
	{
		// A null or empty path counts as not compressed.
		if (sFullPath == null || sFullPath.length() == 0)
		{
			return false;
		}

		// Lowercased with Locale.US so the test ignores case without locale rules such as the
		// Turkish dotless i; the extension list is compared as given.
		String sLowerCaseFullPath = sFullPath.toLowerCase(Locale.US);
		for (String sFileExtension : IConstant.COMPRESSED_FILE_EXTENSIONS)
		{
			if (sLowerCaseFullPath.endsWith(sFileExtension))
			{
				return true;
			}
		}
		return false;
	}

	public void debugPrint(String sSource, String sMessage)
	{
		if (isDebug())
		{
			// Printed to standard output, not through eventDispatcher.
			System.out.println(LogFormatter.formatDebug(sSource, sMessage));
		}
	}

	/**
	 * Prints to standard output only when debug is on.
	 */
	public void debugPrint(String sSource, String sError, Throwable e)
	{
		if (isDebug())
		{
			// The message is built by describeError, and the stack trace follows when an exception
			// is given.
			debugPrint(sSource, describeError(sError, e));
			if (e != null)
			{
				e.printStackTrace();
			}
		}
	}

	protected abstract boolean isDebug();

	public abstract boolean isTestMode();

	public final String getSimpleName2()
	{
		// Runtime class name, so subclasses report their own name.
		return getClass().getSimpleName();
	}

	/**
	 * Format in "CloudType(/remote/path)"
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// Example: display name S3 and top dir bucket/base give S3(bucket/base); with no top dir
		// the result is S3().
		buf.append(getAccessInfo().getDisplayName());
		buf.append("(");
		buf.append(getRemotePath(""));
		buf.append(")");
		return buf.toString();
	}

	public com.ixdaria.afc.cloud.cache.FileCache getCache()
	{
		// No cache in the base class; supportsCache also answers false.
		return null;
	}

	public long getMaxFileSize() throws CloudException
	{
		// No size limit unless a storage overrides this.
		return Long.MAX_VALUE;
	}

	/**
	 * Writes a small random file to the directory, reads it back and deletes it.
	 *
	 * @return true if the content read back equals the content written
	 */
	public boolean checkDirectoryWritable(String sParent, String sFileName)
		throws IOException
	{
		// The directory is created if missing. False here means it could not be, and nothing is
		// written.
		if (!ensureDirExistence(sParent))
		{
			return false;
		}

		// A random name is used unless a non-empty one is given.
		String sCheckFileName = sFileName != null && sFileName.length() > 0 ? sFileName : randomCheckFileName();

		// Ten random bytes are written and must read back identically.
		byte[] input = new byte[10];
		new Random().nextBytes(input);
		byte[] output = null;
		try
		{
			OutputStream out;
			// Stream-writing storages are given the length, 10, up front.
			if (supportsStreamWrite())
			{
				out = getOutputStream(sParent, sCheckFileName, input.length, false);
			}
			else
			{
				out = getOutputStream(sParent, sCheckFileName, false);
			}
			try
			{
				out.write(input);
			}
			finally
			{
				out.close();
			}

			// Waits one second before the first read.
			new com.ixdaria.afc.util.Sleeper().sleep(1000L);

			int iAttempt = 0;
			while (true)
			{
				InputStream in;
				// Opening is retried while iAttempt is 0 to 5, sleeping one second each time. Up
				// to seven opens are tried, and the seventh CloudException is rethrown.
				try
				{
					in = openInputStream(sParent, sCheckFileName);
				}
				catch (CloudException e)
				{
					// the content may not be readable yet, retry a few times
					if (iAttempt <= 5)
					{
						new com.ixdaria.afc.util.Sleeper().sleep(1000L);
						iAttempt++;
						continue;
					}
					throw e;
				}

				try
				{
					byte[] buffer = new byte[10];
					int len;
					while ((len = in.read(buffer)) != -1)
					{
						// Bytes are appended as they are read. An empty file leaves output null,
						// which Arrays.equals treats as different from the input.
						output = com.ixdaria.afc.util.ByteArrayUtil.append(output, output != null ? output.length : 0, buffer, len);
					}
				}
				finally
				{
					in.close();
				}

				// compare local and downloaded content
				if (!Arrays.equals(input, output))
				{
					return false;
				}
				return true;
			}
		}
		finally
		{
			// The check file is deleted on every exit from the try. A failed delete throws
			// IOException, which replaces any result or earlier exception.
			if (!delete(sParent, sCheckFileName))
			{
				throw new IOException("[CloudManager.checkDirectoryWritable] Fail to delete file in: " + sParent);
			}
		}
	}

	/**
	 * @return true if the path exists or is successfully created, otherwise false
	 * @throws CloudException if the path already exists and it is not a directory
	 */
	public boolean ensureDirExistence(String sCheckingPath) throws CloudException
	{
		// Null is not a directory; the empty path is taken as the existing root.
		if (sCheckingPath == null)
		{
			return false;
		}

		if ("".equals(sCheckingPath))
		{
			return true;
		}

		boolean bExistOrCreateFlag = exists(sCheckingPath);
		if (bExistOrCreateFlag)
		{
			// An existing path must be a directory; a null attribute is accepted.
			FileAttribute faTarget = getFileAttribute(sCheckingPath);
			if (faTarget != null && !faTarget.getFileSystemObjectType().isDir())
			{
				throw new CloudException("[CloudManager.ensureDirExistence] The existing path is not a directory: " + sCheckingPath);
			}
		}
		else
		{
			// Otherwise the result of createDirectory decides.
			bExistOrCreateFlag = createDirectory(sCheckingPath);
		}

		return bExistOrCreateFlag;
	}

	private String randomCheckFileName()
	{
		long lRandom = new SecureRandom().nextLong();
		long lValue;
		// Math.abs(Long.MIN_VALUE) stays negative, so that one value maps to 0. The name then
		// holds only digits, e.g. CheckWritable42.tmp.
		if (lRandom == Long.MIN_VALUE)
		{
			lValue = 0L;
		}
		else
		{
			lValue = Math.abs(lRandom);
		}
		return "CheckWritable" + Long.toString(lValue) + ".tmp";
	}

	public FileListIterator newFileListIterator(CloudManager cmSrc, String sSrcPath, String sTempStorePrefix, boolean bGzip, boolean bEncrypt, boolean bDebug)
	{
		// This manager owns the iterator, and cmSrc is the manager whose path is listed.
		return new FileListIterator(this, cmSrc, sSrcPath, sTempStorePrefix, bGzip, bEncrypt);
	}

	public String getSeparator()
	{
		// getPath, deleteTree and renameTo join names with this; subclasses may return another
		// separator.
		return "/";
	}

	/**
	 * Validates the offset and length of a segment.
	 */
	public static void verifySegment(SegmentInfo seg) throws CloudException
	{
		// A null segment passes. Offset 0 is allowed, and the length must be at least 1.
		if (seg == null)
		{
			return;
		}

		String sParentMsg = "Verify segment information failed.";
		if (seg.getOffset() < 0)
		{
			String sMsg = sParentMsg + " Offset must not be less than zero. Actual offset=" + seg.getOffset();
			throw new CloudException(sMsg);
		}
		if (seg.getLength() <= 0)
		{
			String sMsg = sParentMsg + " Length must be greater than zero. Actual length=" + seg.getLength();
			throw new CloudException(sMsg);
		}
	}

	public static boolean isAbortException(Throwable e)
	{
		// True when the exception, or a cause within ten levels, is an instance of one of the
		// abortExceptions classes.
		return hasCause(e, abortExceptions);
	}

	public static Throwable findAbortException(Throwable e)
	{
		return findCause(e, abortExceptions);
	}

	public static boolean isRetryableException(Throwable e)
	{
		// Example: an IOException whose cause is a SocketTimeoutException is retryable; a plain
		// IOException is not.
		return hasCause(e, retryableExceptions);
	}

	public static boolean hasCause(Throwable e, Class clsException)
	{
		return hasCause(e, new Class[] { clsException });
	}

	public static boolean hasCause(Throwable e, Class[] clsaException)
	{
		return findCause(e, clsaException) != null;
	}

	/**
	 * Finds the first exception in the cause chain (up to 10 levels) that is an instance of one of the classes.
	 *
	 * @return the matching exception, or null if none is found
	 */
	public static Throwable findCause(Throwable e, Class[] clsaException)
	{
		final int MAX_EXCEPTION_CHAIN_LEVEL = 10;

		// Walks the chain starting from e itself as level 0, so at most ten throwables are checked
		// and a match at the eleventh is not found. The first class in the array that matches a
		// throwable wins, and that throwable is returned.
		Throwable be = e;
		int iExLevel = 0;
		while (iExLevel < MAX_EXCEPTION_CHAIN_LEVEL && be != null)
		{
			for (Class clsException : clsaException)
			{
				if (clsException.isInstance(be))
				{
					return be;
				}
			}

			// A throwable that is its own cause would loop forever; longer cycles end at the level
			// limit.
			if (be == be.getCause())
			{
				break;
			}

			be = be.getCause();
			iExLevel++;
		}

		return null;
	}

	public static String escapeFileName(String sName)
	{
		// Uses the remove map, so escaped names lose the listed characters.
		return replaceChars(fileNameCharRemoveMap, sName);
	}

	/**
	 * Escape all file name characters in a file path
	 */
	public static String escapePath(String sPath)
	{
		if (sPath == null)
		{
			return null;
		}

		// Splits on / so the path separators survive while each segment is cleaned; a null path
		// returns null.
		String[] saPath = StringUtil.split(sPath, "/");
		int iLength = saPath.length;
		String[] saEscapePath = new String[iLength];
		for (int i = 0; i < iLength; i++)
		{
			saEscapePath[i] = replaceChars(fileNameCharRemoveMap, saPath[i]);
		}
		return StringUtil.join((Object[]) saEscapePath, "/");
	}

	protected static String replaceChars(LinkedHashMap<Character, String> charMap, String sName)
	{
		if (sName == null)
		{
			return null;
		}

		// One map lookup per character; characters not in the map are copied as they are.
		StringWriter writer = new StringWriter();
		for (char charSrc : sName.toCharArray())
		{
			String sCharTarget = charMap.get(Character.valueOf(charSrc));
			if (sCharTarget == null)
			{
				writer.write(charSrc);
			}
			else
			{
				writer.write(sCharTarget);
			}
		}

		return writer.toString();
	}

	public static String unescapeFileName(String sName)
	{
		// Reverses the escaping through restoreChars with the same remove map.
		return restoreChars(fileNameCharRemoveMap, sName);
	}

	/**
	 * Encodes a name in the way required by the given cloud type.
	 */
	public static String encodeName(String cloudType, String sName)
	{
		// Per-cloud encoders are chosen by the enum name string; an unknown or null type returns
		// the name unchanged.
		if (IConstant.Cloud.Aliyun.name().equals(cloudType))
		{
			return com.ixdaria.afc.cloud.aliyun.AliyunManager.encodeName(sName);
		}
		if (IConstant.Cloud.CTYun.name().equals(cloudType))
		{
			return CtyunManager.encodeName(sName);
		}
		if (IConstant.Cloud.Wasabi.name().equals(cloudType))
		{
			return com.ixdaria.afc.cloud.wasabi.WasabiManager.encodeName(sName);
		}
		// Exchange and ExchangeServer share ExchangePathEncoder, reached by the final return.
		if (!IConstant.Cloud.Exchange.name().equals(cloudType) && !IConstant.Cloud.ExchangeServer.name().equals(cloudType))
		{
			if (IConstant.Cloud.GDrive.name().equals(cloudType))
			{
				return com.ixdaria.afc.cloud.gdrive.GoogleDriveStorage.encodeName(sName);
			}
			if (IConstant.Cloud.GCS.name().equals(cloudType))
			{
				return com.ixdaria.afc.cloud.gcs.GcsManager.encodeName(sName);
			}
			return sName;
		}
		return com.ixdaria.afc.cloud.office365.exchange.ExchangePathEncoder.encode(sName);
	}

	/**
	 * Replaces each replacement string found in the name back by its map key.
	 */
	protected static String restoreChars(LinkedHashMap<Character, String> charMap, String sName)
	{
		if (sName == null)
		{
			return null;
		}

		StringWriter writer = new StringWriter();

		char[] charaEscapeName = sName.toCharArray();
		// At each position the map entries are tried in insertion order. The first replacement
		// string that matches the text there is replaced by its key, and the scan skips past it;
		// otherwise the character is copied. With a map holding only " -> %22, a%22b becomes a"b.
		for (int i = 0; i < charaEscapeName.length; i++)
		{
			boolean bEscapeMatched = false;
			for (Map.Entry<Character, String> entry : charMap.entrySet())
			{
				boolean bEscapeMatch = true;
				char charToRestore = entry.getKey();
				String charOut = entry.getValue();

				for (int x = i, y = 0; x < charaEscapeName.length && y < charOut.length(); x++, y++)
				{
					if (charaEscapeName[x] != charOut.charAt(y))
					{
						bEscapeMatch = false;
						break;
					}
				}

				if (bEscapeMatch)
				{
					// After a match of length n, i moves by n - 1 here and by one more in the loop
					// header.
					writer.write(charToRestore);
					// -1 as the loop counter is incremented
					i += charOut.length() - 1;
					bEscapeMatched = true;
					break;
				}
			}

			if (!bEscapeMatched)
			{
				writer.write(charaEscapeName[i]);
			}
		}

		return writer.toString();
	}

	/**
	 * Encodes and escapes each part of a path for the given cloud type.
	 */
	public static String escapeCloudPath(String cloudType, String sPath)
	{
		if (sPath == null || "".equals(sPath))
		{
			return sPath;
		}

		// String.split drops trailing empty parts, so a/b/ comes back as a/b, while a leading /
		// survives as an empty first part.
		String[] array = sPath.split("/");
		for (int i = 0; i < array.length; i++)
		{
			String escapedToken = encodeName(cloudType, array[i]);
			// Each part is cloud-encoded first, then the escape map is applied to the encoded
			// text.
			array[i] = replaceChars(fileNameCharEscapeMap, escapedToken);
		}

		return StringUtil.join((Object[]) array, "/");
	}

	public static String getFileNameOfPath(String sFullPath)
	{
		if (sFullPath == null || "".equals(sFullPath))
		{
			return sFullPath;
		}

		// A trailing / is trimmed first: a/b/ gives b, and a name without / is returned whole.
		String sPath = StringUtil.trimTrailing(sFullPath, "/");
		int slash = sPath.lastIndexOf("/");
		return slash != -1 ? sPath.substring(slash + 1) : sPath;
	}

	public static String getParentPath(String sFullPath)
	{
		if (sFullPath == null || "".equals(sFullPath))
		{
			return sFullPath;
		}

		// Same trimming: a/b/c gives a/b, and a single name gives the empty parent.
		String sPath = StringUtil.trimTrailing(sFullPath, "/");
		int slash = sPath.lastIndexOf("/");
		return slash != -1 ? sPath.substring(0, slash) : "";
	}

	public void transferIndex(CloudManager cmSrc, String sSrcPath, FileAttribute srcfa, boolean bGzip, boolean bEncrypt, OutputStream out, String sAESKey)
		throws IOException
	{
		if (isDebug())
		{
			String sMsg = MessageFormat.format("[CloudManager.transferIndex] Get index from SrcDir={0}, SrcName={1} ", sSrcPath,
					srcfa.getName());
			eventDispatcher.fireDebugEvent(sMsg);
		}
		// The path is built with this manager's getPath. No session or delta index takes part, and
		// out stays open for the caller.
		InputStream in = cmSrc.getInputStream(getPath(sSrcPath, srcfa), bGzip, bEncrypt, sAESKey, null, null);
		try
		{
			copy(in, out);
		}
		finally
		{
			in.close();
		}
	}

	public void uploadStream(CloudManager cmDest, String sDestFullPath, boolean bGzip, boolean bEncrypt, String sAESKey, InputStream in, long lLength)
		throws IOException
	{
		// All flags for new content, I/O, encryption padding and put are false. in is left open
		// for the caller, while out is closed here.
		OutputStream out = openDestOutputStream(cmDest, sDestFullPath, bGzip, bEncrypt, sAESKey, lLength, false, false, false, false, null);
		try
		{
			copy(in, out);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Downloads the listed files of the source directory of this CloudManager to the local destination.
	 * Failures are collected in the map if one is given.
	 */
	public void downloadFiles(CloudTaskState tasks, String sSrcPath, List<FileAttribute> files, boolean bGzip, boolean bEncrypt,
			String sDestPath, boolean bDestGzip, boolean bDestEncrypt, String sAESKey, boolean bUpload,
			final CloudUploadSession session, boolean bSkipOlder, final Map<String, Throwable> errors)
	{
		// Downloads from this manager to the local manager. When errors is given, task failures
		// are collected into it, and the method throws only when errors is null.
		try
		{
			String sMethodName = "[CloudManager.downloadDir] ";
			if (eventDispatcher.isInterrupted())
			{
				throw new CloudInterruptedException(sMethodName + "has been interrupted");
			}
			TransferContext context = new TransferContext(this, getLocalManager(), tasks);
			CloudManager cmSrc = context.getSource();
			CloudManager cmDest = context.getDestination();
			// The destination folder is made when missing, except for an ObsServiceLogUploader
			// destination.
			if (!(cmDest instanceof com.ixdaria.afc.cloud.obs.ObsServiceLogUploader) && !cmDest.exists(sDestPath))
			{
				cmDest.createDirectory(sDestPath);
			}
			session.reset();
			final CloudEventAdapter listener = new CloudEventAdapter()
			{
				// Both failures and aborts are recorded. With a map, each failed path is kept with
				// its cause, while session.error holds the last one.
				@Override
				public void onTaskFailed(InterruptEvent event)
				{
					session.error = (UploadResult) event.getData();
					if (errors != null)
					{
						errors.put(session.error.path, session.error.cause);
					}
				}

				@Override
				public void onTaskAborted(InterruptEvent event)
				{
					session.error = (UploadResult) event.getData();
					if (errors != null)
					{
						errors.put(session.error.path, session.error.cause);
					}
				}
			};
			listeners.addListener(listener);
			try
			{
				for (FileAttribute srcfa : files)
				{
					String sName = srcfa.getName();
					String sSrcFullPath = cmSrc.combinePath(sSrcPath, sName);
					IConstant.FileSystemObjectType srcType = srcfa.getFileSystemObjectType();
					// Only files pass; any other entry falls to the debug message below.
					if (srcfa.getFileSystemObjectType().isFile() && (session == null || session.accept(cmSrc, sSrcPath, srcfa, context))
							&& context.accept(sSrcFullPath, srcType.isDir()))
					{
						cmDest.combinePath(sDestPath, sName);
						if (srcType.isDir())
						{
							return;
						}
						if (srcType.isFile())
						{
							FileAttribute newDestfa = copyWithFlags(srcfa, bDestGzip, bDestEncrypt);
							FileAttribute existingfa = cmDest.getFileAttribute(cmDest.getPath(sDestPath, newDestfa));
							// && binds before ||. The file is skipped when bSkipOlder is set and
							// the local copy is newer, or when time and size already match.
							// Example: existing 2000 against incoming 1000 is skipped only with
							// bSkipOlder, while equal times of 1000 with equal sizes of 10 are
							// skipped either way.
							if (bSkipOlder && existingfa.getLastModified() > newDestfa.getLastModified()
									|| existingfa.getLastModified() == newDestfa.getLastModified()
									&& existingfa.getSize() == newDestfa.getSize())
							{
								continue;
							}
							TransferTask task = new TransferTask(this, context, sSrcPath, srcfa, bGzip, bEncrypt,
									sDestPath, newDestfa, bDestGzip, bDestEncrypt, sAESKey, bUpload, true, session);
							taskPool.execute(task, task.toString());
						}
					}
					else if (isDebug())
					{
						String sMsg = sMethodName + "'" + sSrcFullPath + "' is skipped because it is not to mirror.";
						eventDispatcher.fireDebugEvent(sMsg);
					}
				}
				context.waitForCompletion(taskPool);
				session.waitForCompletion(context, taskPool);
				// With a map, failures are left to the caller.
				if (errors == null && session.error != null)
				{
					throw new CloudTaskException(LogFormatter.format("CloudManager.downloadDir",
							"Failed to download directory. Reason = \"" + session.error.cause.getMessage() + "\""), session.error.cause);
				}
			}
			finally
			{
				listeners.removeListener(listener);
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * No-op hook in the base class; storages may override it.
	 */
	public void log(String sPath, String sDescription, String sDetail) throws CloudException
	{
	}

	/**
	 * Uploads a single local file to the destination of this CloudManager.
	 */
	public void uploadFile(CloudTaskState tasks, String sSrcPath, FileAttribute srcfa, String sDestPath, FileAttribute destfa,
			boolean bDestGzip, boolean bDestEncrypt, String sAESKey, boolean bUpload, final CloudUploadSession session, boolean bPutFile)
	{
		try
		{
			// Single-file upload: the local manager is the source, read plain, and one
			// TransferTask is queued and then awaited through the context and the session.
			TransferContext context = new TransferContext(getLocalManager(), this, tasks);
			final CloudEventAdapter listener = new CloudEventAdapter()
			{
				@Override
				public void onTaskFailed(InterruptEvent event)
				{
					session.error = (UploadResult) event.getData();
				}
			};
			listeners.addListener(listener);
			try
			{
				TransferTask task = new TransferTask(this, context, sSrcPath, srcfa, false, false, sDestPath, destfa,
						bDestGzip, bDestEncrypt, sAESKey, bUpload, bPutFile, session);
				taskPool.execute(task, task.toString());
				context.waitForCompletion(taskPool);
				session.waitForCompletion(context, taskPool);
				if (session.error != null)
				{
					throw new CloudTaskException(LogFormatter.format("CloudManager.uploadDir",
							"Failed to upload directory. Reason = \"" + session.error.cause.getMessage() + "\""), session.error.cause);
				}
			}
			finally
			{
				listeners.removeListener(listener);
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public void copyTo(CloudManager cmSrc, String sSrcPath, FileAttribute srcfa, boolean bGzip, boolean bEncrypt, OutputStream out, String sAESKey,
			TransferHook hook) throws IOException
	{
		// The hook may wrap the decoded source stream. onComplete runs only after the copy has
		// finished without an exception, and out is left open for the caller.
		InputStream in = openSourceInputStream(cmSrc, sSrcPath, srcfa, bGzip, bEncrypt, sAESKey);
		String sSrcFullPath = cmSrc.getPath(sSrcPath, srcfa);
		if (hook != null)
		{
			in = hook.wrap(in, sSrcFullPath);
		}
		try
		{
			copy(in, out);
		}
		finally
		{
			in.close();
		}
		if (hook != null)
		{
			hook.onComplete(sSrcFullPath, srcfa);
		}
	}

	public InputStream openSourceInputStream(CloudManager cmSrc, String sSrcPath, FileAttribute srcfa, boolean bGzip, boolean bEncrypt, String sAESKey)
		throws CloudException
	{
		// The path comes from this manager's getPath, as in transferIndex.
		return cmSrc.getInputStream(getPath(sSrcPath, srcfa), bGzip, bEncrypt, sAESKey, null, null);
	}

	public String encodePath(String sPath)
	{
		// Percent encoding by default.
		return encodePath(sPath, true);
	}

	/**
	 * Encodes each non-empty part of a "/" separated path.
	 */
	public String encodePath(String sPath, boolean bPercentEncode)
	{
		if (sPath == null)
		{
			return null;
		}
		String separator = "/";
		StringBuilder builder = new StringBuilder();
		int iCount = 0;
		// Empty parts are dropped and each remaining part is encoded, so //x//y/ gives x/y/: a
		// leading / is lost and a trailing one is kept.
		for (String sPart : sPath.split(separator))
		{
			if (!sPart.equals(""))
			{
				if (iCount > 0)
				{
					builder.append(separator);
				}
				// Uses PercentEncoder when bPercentEncode is set, otherwise RestUtil's
				// path-segment encoding.
				if (bPercentEncode)
				{
					builder.append(com.ixdaria.afc.codec.PercentEncoder.encode(sPart));
				}
				else
				{
					builder.append(com.ixdaria.afc.cloud.restclient.RestUtil.encodePathSegment(sPart));
				}
				iCount++;
			}
		}
		if (sPath.endsWith(separator))
		{
			builder.append(separator);
		}
		return builder.toString();
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at each call, so the compiler lets a checked exception
		// through here. The RuntimeException return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
