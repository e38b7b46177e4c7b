package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.bfs.cloud.CloudSession;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.RestServiceException;
import com.alrero.backupcmd.CommandUtilBase;
import com.ixdaria.afc.io.DecompressInputStream;
import com.ixdaria.afc.io.CompressOutputStream;
import com.ixdaria.afc.io.DecryptInputStream;
import com.ixdaria.afc.io.EncryptOutputStream;
import com.alrero.backupcmd.BandwidthConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FilterOutputStream;
import java.lang.reflect.Constructor;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.NumberFormat;

import lombok.SneakyThrows;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageBucket;

public abstract class CloudManager implements CloudStorage
{
	protected static final ThreadGroup threadGroup = new ThreadGroup("afc-cloud");
	private static final String poolName = "afc-cloud";
	protected static final boolean debug = debugEnabled;
	/**
	 * Set with -Dcom.ixdaria.afc.cloud.CloudManager.localBandwidth=true to apply the bandwidth
	 * settings to local destinations as well.
	 */
	protected static final boolean hasSettings = Boolean.getBoolean("com.ixdaria.afc.cloud.CloudManager.localBandwidth");
	protected final File rootDir;
	private CloudManager delegate;
	private ConcurrencyManager concurrencyManager;
	public CloudSettings logger;
	protected final CloudSettings settings;
	protected BandwidthConfig bandwidth;
	protected final FileCacheFactory fileCacheFactory;
	protected final CloseableSink closeables;
	/** The same flag under the names the cached managers read; trace and timing log each call. */
	protected static final boolean debugMode = debug;
	protected static final boolean traceMode = Boolean.getBoolean("com.ixdaria.afc.cloud.CloudManager.trace");
	protected static final boolean timingMode = Boolean.getBoolean("com.ixdaria.afc.cloud.CloudManager.timing");
	protected static final java.security.SecureRandom secureRandom = new java.security.SecureRandom();
	/** The settings under the name the cached managers use: events and the interrupt request. */
	protected final CloudSettings eventDispatcher;
	/** The temporary storage of cached source data, made on first use under the root folder. */
	private com.ixdaria.afc.db.tmp.TempStorage tempStorage;
	
	/**
	 * The storage operations each manager provides, on a parent folder and a name inside it.
	 */
	public abstract IAccessInfo getAccessInfo();
	protected abstract FileAttribute getFileAttribute(String path, String name, FileSystemObjectType fileSystemObjectType, boolean compressed, boolean encrypted) throws CloudException;

	protected CloudManager(File rootDir, ConcurrencyManager concurrencyManager, CloudSettings logger, BandwidthConfig settings)
	{
		this.rootDir = rootDir;
		this.concurrencyManager = concurrencyManager;
		this.logger = logger == null ? new CloudSettings() : logger;
		this.settings = this.logger;
		this.bandwidth = settings;
		this.fileCacheFactory = null;
		this.closeables = null;
		this.eventDispatcher = this.settings;
	}

	/**
	 * The form the cached managers call: a data folder, its options, the event dispatcher and the
	 * local I/O handler (neither of the last two is needed by this base).
	 */
	protected CloudManager(File dataPathRoot, com.ixdaria.afc.util.Options options, CloudSettings eventDispatcher, com.ixdaria.afc.io.IOHandler ioHandler)
	{
		this(dataPathRoot, (FileCacheFactory) null, eventDispatcher, (CloseableSink) null);
	}
	
	/**
	 * The form the storage managers call: a temporary folder, the cache factory for staged
	 * transfers, the event sink and the sink that closes their streams on shutdown.
	 */
	protected CloudManager(File tempDir, FileCacheFactory fileCacheFactory, CloudSettings settings, CloseableSink closeables)
	{
		this.rootDir = tempDir;
		this.concurrencyManager = newConcurrencyManager();
		this.logger = settings == null ? new CloudSettings() : settings;
		this.settings = this.logger;
		this.fileCacheFactory = fileCacheFactory;
		this.closeables = closeables;
		this.eventDispatcher = this.settings;
	}

	public final CloudSettings getEventDispatcher()
	{
		return eventDispatcher;
	}

	public final synchronized com.ixdaria.afc.db.tmp.TempStorage getTempStorage()
	{
		if (tempStorage == null)
		{
			tempStorage = new com.ixdaria.afc.db.tmp.TempStorage(new File(rootDir, "CloudManager-tmp"));
		}
		return tempStorage;
	}

	/**
	 * The access info is this manager's configuration (base path, encryption key, name).
	 */
	public IAccessInfo getConfig()
	{
		return getAccessInfo();
	}

	/**
	 * Same as getConfig: the access info names the storage (getCloudName) this manager serves.
	 */
	public IAccessInfo getDescriptor()
	{
		return getAccessInfo();
	}

	public final CloudSettings getSettings()
	{
		return settings;
	}

	public final CloudSettings getCloudSettings()
	{
		return settings;
	}

	public final FileCacheFactory getFileCacheFactory()
	{
		return fileCacheFactory;
	}

	public final CloseableSink getCloseableSink()
	{
		return closeables;
	}

	public final File getTempDir()
	{
		return rootDir;
	}

	/*
	 * The operations of one storage, on a parent folder and a name in it. The managers are written
	 * in two vocabularies (exists/isDirectory/delete/renameTo/lastModified/list and
	 * deleteFile/deleteFolder/move/getModifiedTime/openIterator); each default below is written
	 * in terms of its twin, so a manager overrides one of each pair.
	 */

	public InputStream getInputStream(String parent, String name) throws CloudException
	{
		return openInputStream(parent, name);
	}

	public InputStream openInputStream(String parent, String name) throws CloudException
	{
		return getInputStream(parent, name);
	}

	public OutputStream getOutputStream(String parent, String name) throws CloudException
	{
		return openOutputStream(parent, name);
	}

	public OutputStream openOutputStream(String parent, String name) throws CloudException
	{
		return getOutputStream(parent, name);
	}

	/**
	 * A stream whose entry gets the given modified time (when not 0) once the stream is closed.
	 */
	public OutputStream openOutputStream(final String parent, final String name, final long mtime) throws CloudException
	{
		OutputStream os = getOutputStream(parent, name);
		if (mtime == 0L) {
			return os;
		}
		return new FilterOutputStream(os) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}
			public void close() throws IOException {
				super.close();
				setLastModified(parent, name, mtime);
			}
		};
	}

	public boolean mkdirs(String path) throws CloudException
	{
		return createFolder(NameDecoder.getParent(path), NameDecoder.getName(path));
	}

	/** The name CloudFileIndex uses for mkdirs: creates the folder and its missing parents. */
	public boolean createDirectory(String path) throws CloudException
	{
		return mkdirs(path);
	}

	public boolean createFolder(String parent, String name) throws CloudException
	{
		return mkdirs(joinPath(parent, name));
	}

	/**
	 * Looks the name up in the listing of its parent folder.
	 */
	public boolean exists(String parent, String name) throws CloudException
	{
		FolderIterator<FileAttribute> it = list(parent, false, false);
		if (it == null) {
			return false;
		}
		while (it.hasNext()) {
			FileAttribute attr = it.next();
			if (attr != null && name.equals(attr.getName())) {
				return true;
			}
		}
		return false;
	}

	public boolean isDirectory(String parent, String name) throws CloudException
	{
		FileAttribute attr = getFileAttribute(parent, name, FileSystemObjectType.UNKNOWN, false, false);
		return attr != null && attr.getFileSystemObjectType() == FileSystemObjectType.DIRECTORY;
	}

	public boolean delete(String parent, String name) throws CloudException
	{
		return isDirectory(parent, name) ? deleteFolder(parent, name) : deleteFile(parent, name);
	}

	public boolean delete(String path) throws CloudException
	{
		return delete(NameDecoder.getParent(path), NameDecoder.getName(path));
	}

	public boolean deleteFile(String parent, String name) throws CloudException
	{
		return delete(parent, name);
	}

	public boolean deleteFolder(String parent, String name) throws CloudException
	{
		return delete(parent, name);
	}

	public boolean renameTo(String parent, String name, String newParent, String newName) throws CloudException
	{
		return move(parent, name, newParent, newName);
	}

	public boolean move(String parent, String name, String newParent, String newName) throws CloudException
	{
		return renameTo(parent, name, newParent, newName);
	}

	public long lastModified(String parent, String name) throws CloudException
	{
		return getModifiedTime(parent, name);
	}

	public long getModifiedTime(String parent, String name) throws CloudException
	{
		return lastModified(parent, name);
	}

	public void setLastModified(String parent, String name, long time) throws CloudException
	{
		setModifiedTime(parent, name, time);
	}

	public void setModifiedTime(String parent, String name, long time) throws CloudException
	{
		setLastModified(parent, name, time);
	}

	public FolderIterator<FileAttribute> list(String parent, boolean compressed, boolean encrypted) throws CloudException
	{
		return openIterator(parent, compressed, encrypted);
	}

	protected FolderIterator<FileAttribute> openIterator(String parent, boolean compressed, boolean encrypted) throws CloudException
	{
		return list(parent, compressed, encrypted);
	}

	public FolderIterator<FileAttribute> list(String parent) throws CloudException
	{
		return list(parent, false, false);
	}

	/**
	 * Total size of the files of a folder (and of its sub-folders when recursive). A listing
	 * failure reaches the caller as the CloudException, undeclared.
	 */
	public long getSize(String folder, boolean recursive)
	{
		long total = 0L;
		FolderIterator<FileAttribute> it;
		try {
			it = list(folder, false, false);
		} catch (CloudException e) {
			throw sneakyThrow(e);
		}
		while (it != null && it.hasNext()) {
			FileAttribute attr = it.next();
			if (attr.getFileSystemObjectType() == FileSystemObjectType.DIRECTORY) {
				if (recursive) {
					total += getSize(joinPath(folder, attr.getName()), true);
				}
			} else {
				total += attr.getSize();
			}
		}
		return total;
	}

	/**
	 * Free space left on the storage; a storage that cannot tell reports Long.MAX_VALUE.
	 */
	public long getFreeSpace() throws CloudException
	{
		String root = resolveFolder("");
		if (getAccessInfo() instanceof LocalAccessInfo && root != null && root.length() > 0) {
			return new File(root).getUsableSpace();
		}
		return Long.MAX_VALUE;
	}

	public StorageBucket[] listBuckets() throws ServiceException
	{
		return getBuckets();
	}

	public String getSeparator()
	{
		return "/";
	}

	/**
	 * Makes sure the folder exists on the storage.
	 */
	public boolean ensureDir(String path) throws CloudException
	{
		if (path == null || path.length() == 0 || exists(path)) {
			return true;
		}
		return mkdirs(path);
	}

	public String joinPath(String parent, String name)
	{
		if (parent == null || parent.length() == 0) {
			return name;
		}
		if (name == null || name.length() == 0) {
			return parent;
		}
		String sep = getSeparator();
		return parent.endsWith(sep) ? parent + name : parent + sep + name;
	}

	/**
	 * The path on the storage: the access info's top folder joined with parent and name.
	 */
	public String getFullPath(String parent, String name)
	{
		return resolveFolder(joinPath(parent, name));
	}

	public String getFullPath(String path)
	{
		return resolveFolder(path);
	}

	/**
	 * The attribute of an entry whose type is not known; failures reach the caller undeclared.
	 */
	protected FileAttribute getFileAttribute(String parent, String name)
	{
		try {
			return getFileAttribute(parent, name, FileSystemObjectType.UNKNOWN, false, false);
		} catch (CloudException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * True when the access info carries an encryption key: data is then written encrypted.
	 */
	protected boolean isEncrypted()
	{
		String key = getEncryptKey();
		return key != null && key.length() > 0;
	}

	protected String getEncryptKey()
	{
		IAccessInfo info = getAccessInfo();
		return info == null ? null : info.getEncryptKey();
	}

	/**
	 * The folder of this storage that a path names: the access info's top folder joined with it.
	 */
	public final String resolveFolder(String folder)
	{
		return resolveBasePath(folder);
	}

	/**
	 * Releases what the manager holds; waits for its queued tasks.
	 */
	public void close()
	{
		shutdown();
	}

	// CloudStorage

	public boolean moveFile(String from, String to) throws CloudException
	{
		return renameTo(NameDecoder.getParent(from), NameDecoder.getName(from), NameDecoder.getParent(to), NameDecoder.getName(to));
	}

	/** Copies parent1/name1 to parent2/name2 on this storage. */
	public boolean copyFile(String parent1, String name1, String parent2, String name2) throws CloudException
	{
		return copyFile(joinPath(parent1, name1), joinPath(parent2, name2));
	}

	public boolean copyFile(String from, String to) throws CloudException
	{
		try {
			InputStream is = openInputStream(from);
			try {
				OutputStream os = createOutputStream(to);
				try {
					byte[] buffer = new byte[64 * 1024];
					for (int n; (n = is.read(buffer)) != -1; ) {
						os.write(buffer, 0, n);
					}
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
			return true;
		} catch (IOException e) {
			throw new CloudException("[CloudManager.copyFile] Fail to copy '" + from + "' to '" + to + "'. Error='" + e.getMessage() + "'", e);
		}
	}

	/**
	 * Stores a local file as parent/name, compressed and encrypted with key when a key is given.
	 */
	public boolean upload(String localPath, String parent, String name, String key) throws CloudException
	{
		boolean bEncrypted = key != null && key.length() > 0;
		try {
			InputStream is = new java.io.FileInputStream(localPath);
			try {
				OutputStream os = openWrappedOutput(joinPath(parent, name), bEncrypted, bEncrypted, key);
				try {
					byte[] buffer = new byte[64 * 1024];
					for (int n; (n = is.read(buffer)) != -1; ) {
						os.write(buffer, 0, n);
					}
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
			return true;
		} catch (IOException e) {
			throw new CloudException("[CloudManager.upload] Fail to upload '" + localPath + "'. Error='" + e.getMessage() + "'", e);
		}
	}

	@SneakyThrows
	public long getLastModified(String parent, String name)
	{
		return lastModified(parent, name);
	}

	public String getRootPath()
	{
		IAccessInfo info = getAccessInfo();
		return info == null ? null : info.getTopDir();
	}

	// the operations under the names this class uses

	protected boolean existsIn(String parent, String name) throws CloudException
	{
		return exists(parent, name);
	}

	protected boolean isDirectoryIn(String parent, String name) throws CloudException
	{
		return isDirectory(parent, name);
	}

	protected boolean isFileIn(String parent, String name) throws CloudException
	{
		return exists(parent, name) && !isDirectory(parent, name);
	}

	protected InputStream openInputStreamIn(String parent, String name) throws CloudException
	{
		return getInputStream(parent, name);
	}

	protected OutputStream openOutput(String parent, String name) throws CloudException
	{
		return getOutputStream(parent, name);
	}

	protected boolean renameEntry(String parent, String name, String newParent, String newName) throws CloudException
	{
		return renameTo(parent, name, newParent, newName);
	}

	protected boolean removeFileIn(String parent, String name) throws CloudException
	{
		return delete(parent, name);
	}

	protected long getLastModifiedIn(String parent, String name) throws CloudException
	{
		return lastModified(parent, name);
	}

	protected void setLastModifiedIn(String parent, String name, long time) throws CloudException
	{
		setLastModified(parent, name, time);
	}

	protected boolean makeFolder(String path) throws CloudException
	{
		return mkdirs(path);
	}

	protected FolderIterator<FileAttribute> openFolderIterator(String path, boolean compressed, boolean encrypted) throws CloudException
	{
		return list(path, compressed, encrypted);
	}
	
	/**
	 * Created lazily on first use over rootDir, with a separate ConcurrencyManager from this
	 * instance.
	 */
	private CloudManager getDelegate() throws CloudException
	{
		if (delegate == null) {
			delegate = newManager(LOCAL_MANAGER, LocalAccessInfo.class, new LocalAccessInfo(null, rootDir.getPath()), rootDir, fileCacheFactory, settings, closeables);
			if (hasSettings) {
				delegate.bandwidth = bandwidth;
			}
		}
		return delegate;
	}

	/**
	 * The manager class of each kind of access info; they are loaded by name, so a manager whose
	 * class is not there only fails when that kind of destination is used.
	 */
	private static final String LOCAL_MANAGER = "com.alrero.backup.LocalDiskManager";
	private static final String[][] MANAGERS = {
		{ "LocalAccessInfo", LOCAL_MANAGER },
		{ "S3AccessInfo", "com.ixdaria.afc.cloud.s3.S3Manager" },
		{ "S3CompatibleAccessInfo", "com.ixdaria.afc.cloud.RestCloudManager" },
		{ "CtyunAccessInfo", "com.alrero.backupcmd.CtYunManager" },
		{ "NttAccessInfo", "com.ixdaria.afc.cloud.RestCloudManager" },
		{ "GcsAccessInfo", "com.ixdaria.afc.cloud.gcs.GcsStorageManager" },
		{ "SftpAccessInfo", "com.ixdaria.afc.cloud.sftp.SftpManager" },
		{ "FtpAccessInfo", "com.alrero.backup.FtpManager" },
		{ "OpenStackAccessInfo", "com.ixdaria.afc.cloud.openstack.OpenStackStorage" },
		{ "RackspaceAccessInfo", "com.alrero.backup.RackspaceManager" },
		{ "ScpAccessInfo", "com.alrero.backupcmd.ScpManager" },
		{ "DropboxAccessInfo", "com.ixdaria.afc.cloud.dropbox.DropboxCloudManager" },
		{ "GDriveAccessInfo", "com.ixdaria.afc.cloud.gdrive.GDriveCloudManager" },
		{ "OneDriveAccessInfo", "com.ixdaria.afc.cloud.onedrive.OneDriveCloudManager" },
		{ "AzureAccessInfo", "com.ixdaria.afc.cloud.azure.AzureCloudManager" },
		{ "OneDrive4BizAccessInfo", "com.ixdaria.afc.cloud.office365.Office365Manager" },
		{ "ObsAccessInfo", "com.ixdaria.afc.cloud.obs.ObsServiceLogUploader" },
	};
	
	/**
	 * Picks the implementation by the access info type (its class or the nearest superclass in the
	 * table). A null or unrecognised access info reaches UnsupportedCloudException. Each manager
	 * gets its own new ConcurrencyManager.
	 */
	public static CloudManager createCloudManager(IAccessInfo config, File rootDir, CloudSettings logger, BandwidthConfig settings) throws CloudException
	{
		CloudManager manager = create(config, rootDir, logger, CloseableSink.getDefault());
		manager.bandwidth = settings;
		return manager;
	}

	public static CloudManager create(IAccessInfo config, File rootDir, CloudSettings settings, CloseableSink closeables) throws CloudException
	{
		final IAccessInfo configCopy = config;
		if (configCopy != null) {
			for (Class c = configCopy.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (String[] entry : MANAGERS) {
					if (entry[0].equals(c.getSimpleName())) {
						return newManager(entry[1], c, configCopy, rootDir, new FileCacheFactory(threadGroup, 4), settings, closeables);
					}
				}
			}
		}
		throw new UnsupportedCloudException(configCopy);
	}

	private static CloudManager newManager(String className, Class accessInfoClass, IAccessInfo accessInfo, File rootDir, FileCacheFactory cacheFactory, CloudSettings settings, CloseableSink closeables) throws CloudException
	{
		Class managerClass;
		try {
			managerClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new UnsupportedCloudException(accessInfo);
		}
		try {
			Constructor ctor = null;
			// the public (XAccessInfo, File, FileCacheFactory, CloudSettings, CloseableSink) form
			// whose access info type this access info is
			for (Constructor c : managerClass.getConstructors()) {
				Class[] p = c.getParameterTypes();
				if (p.length == 5 && p[0].isAssignableFrom(accessInfoClass) && p[1] == File.class && p[2] == FileCacheFactory.class
						&& p[3] == CloudSettings.class && p[4] == CloseableSink.class) {
					ctor = c;
					break;
				}
			}
			if (ctor == null) {
				throw new NoSuchMethodException(className + "(" + accessInfoClass.getSimpleName() + ", File, FileCacheFactory, CloudSettings, CloseableSink)");
			}
			return (CloudManager) ctor.newInstance(accessInfo, rootDir, cacheFactory, settings, closeables == null ? CloseableSink.getDefault() : closeables);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof CloudException) {
				throw (CloudException) t;
			}
			throw new CloudException("[CloudManager.create] " + className + ": " + t, t);
		} catch (ReflectiveOperationException e) {
			throw new CloudException("[CloudManager.create] Cannot create " + className + ": " + e, e);
		}
	}

	/**
	 * Returns a fresh instance on every call; nothing is pooled or shared between managers.
	 */
	private static ConcurrencyManager newConcurrencyManager()
	{
		return new ConcurrencyManager(poolName, 4);
	}
	
	/**
	 * Encodes the certificate's DER bytes; decodeCertificate is the matching inverse.
	 */
	public static String encodeCertificate(X509Certificate certificate) throws CertificateEncodingException
	{
		byte certificateBytes[] = certificate.getEncoded();
		return CommandUtilBase.encode(certificateBytes);
	}

	public static X509Certificate decodeCertificate(String cert) throws CertificateException
	{
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		byte[] bytes = CommandUtilBase.decode(cert);
		// The cast assumes the decoded bytes hold an X.509 certificate, which is what the "X509"
		// factory produces.
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
	}
	
	public final CloudSettings getLogger()
	{
		return logger;
	}
		
	/**
	 * Only waits for queued tasks; it does not stop concurrencyManager or refuse new work.
	 */
	public synchronized void shutdown()
	{
		if (debug) {
			logger.fireDebugEvent("[CloudManager.shutdown] Start to shutdown CloudManager ...");
		}

		waitForTasks();
		if (tempStorage != null) {
			tempStorage.close();
			tempStorage = null;
		}
		
		if (debug) {
			logger.fireDebugEvent("[CloudManager.shutdown] All tasks in ConcurrencyManager completed.");
		}
	}
	
	/**
	 * Polls once a second; wait releases this monitor meanwhile. Interrupts are swallowed, so the
	 * loop only ends when the task count reaches zero.
	 */
	private synchronized void waitForTasks()
	{
		while (concurrencyManager.getTaskCount() > 0) {
			try {
				wait(1000);
			} catch (InterruptedException e) { }
		}		
	}
	
	public final String resolvePath(String destinationName, String path)
	{
		String sResolvedDestination = resolveBasePath(destinationName);
		String sResolvedPath = resolveFilePath(sResolvedDestination, path);
		return sResolvedPath;
	}

	/**
	 * A missing base path returns destinationName unchanged, even if null; an empty destination
	 * returns the base. Example: base "backup", destination "pc1" gives "backup/pc1".
	 */
	public final String resolveBasePath(String destinationName)
	{
		IAccessInfo config = getConfig();
		String sPath = config.getTopDir();
		if (sPath == null || sPath.length() == 0) {
			return destinationName;
		}
		if (destinationName == null || destinationName.length() == 0) {
			return sPath;
		}
		
		return resolveFilePath(sPath, destinationName);
	}
	
	public final String resolveFilePath(String path, String fileName)
	{
		return buildEntryPath(path, new FileAttribute(fileName, FileSystemObjectType.FILE), false, false);
	}

	/**
	 * Builds parent + "/" + name. When the first flag is set, it appends hex size, hex
	 * last-modified and ".gz", or ".cgz" when the second flag is also set. Example: parent "a/b/",
	 * name "x", size 500, lastModified 396 gives "a/b/x.1f4.18c.gz".
	 */
	private String buildEntryPath(String parent, FileAttribute attrib, boolean bEncrypted, boolean bCompressed)
	{
		String sName = attrib.getName();
		String pathSeparator = getPathSeparator();
		StringBuffer pathName = new StringBuffer(1024);
		
		// A null or empty parent yields the bare name with no leading separator.
		if (parent != null && !"".equals(parent)) {
			pathName.append(StringSplitter.removeTrailing(parent, pathSeparator));
			
			// in the format of "Y:\"
			boolean bParentIsRoot = parent.endsWith(":\\") && parent.length() == 3;
			
			// A drive root such as "Y:\" already ends in a separator, so none is added: "Y:\x".
			if (!bParentIsRoot) {
				pathName.append(pathSeparator);
			}
		}
		
		pathName.append(sName);
		if (bEncrypted) {
			pathName.append(".");
			pathName.append(Long.toHexString(attrib.getSize()));
	
			pathName.append(".");
			pathName.append(Long.toHexString(attrib.getLastModified()));
			
			if (bCompressed) {
				pathName.append(".cgz");
			} else {
				pathName.append(".gz");
			}
		}
		return pathName.toString();
	}

	public final long mirrorTree(String source, String destination, boolean bZipped, boolean bEncrypted, boolean bRecursive) throws CloudException, InterruptedException
	{
		long iTotalBytes = 0L;
		MirrorSession session = new MirrorSession(getDelegate(), this);
		mirrorDir(session, source, false, false, destination, bZipped, bEncrypted, bRecursive, false);
		session.waitForCompletion(concurrencyManager); 
		iTotalBytes = session.getBytes();
		return iTotalBytes;
	}
	public final long mirror(String source, boolean sourceZipped, boolean sourceEncrypted, String destination, boolean bIgnoreIdentical) throws CloudException, InterruptedException
	{
		return mirrorDirectory(source, sourceZipped, sourceEncrypted, destination, false, bIgnoreIdentical);
	}
	
	public final long mirrorDirectory(String source, boolean sourceZipped, boolean sourceEncrypted, String destination, boolean bRecursive, boolean bIgnoreIdentical) throws CloudException, InterruptedException
	{
		long iTotalBytes = 0L;
		MirrorSession session = new MirrorSession(this, getDelegate());
		mirrorDir(session, source, sourceZipped, sourceEncrypted, destination, false, false, bRecursive, bIgnoreIdentical);
		session.waitForCompletion(concurrencyManager); 
		iTotalBytes = session.getBytes();
		return iTotalBytes;
	}

	public final File getRootDir()
	{
		return rootDir;
	}
	
	/**
	 * Copies in 256 KiB chunks and returns the count of bytes read from the wrapped source stream,
	 * that is, after any decryption or decompression. Both streams are closed in finally blocks,
	 * output before input.
	 */
	final long transferFile(CloudManager cmSrc, String sSrcParent, FileAttribute srcAttr, boolean sourceZipped, boolean sourceEncrypted, CloudManager cmDest, String sDestParent, FileAttribute destAttr, boolean bZipped, boolean bEncrypted) throws IOException
	{
		String sSrcName = srcAttr.getName();
		String sDestName = destAttr.getName();
		if (debug) {
			String sMessage = "[CloudManager.transfer] cmSrc=" + cmSrc + ", sSrcParent=" + sSrcParent + ", sSrcName=" + sSrcName + ", cmDest=" + cmDest + ", sDestParent=" + sDestParent + ", sDestName=" + sDestName;
			logger.fireDebugEvent(sMessage);
		}

		long iStartTime = System.currentTimeMillis();
			
		long iCounter = 0L;				
		byte[] buffer = new byte[256 * 1024];
		String sSrcKey = null;
		
		String sSrcPath = cmSrc.buildEntryPath(sSrcParent, srcAttr, sourceZipped, sourceEncrypted);
		
		if (sourceEncrypted) {
			IAccessInfo srcConfig = cmSrc.getConfig();
			sSrcKey = srcConfig.getEncryptKey();
		}
		
		InputStream is = cmSrc.openStream(sSrcPath, sourceZipped, sourceEncrypted, sSrcKey);
		try {
			String sDestKey = null;
			
			String sDestPath = cmDest.buildEntryPath(sDestParent, destAttr, bZipped, bEncrypted);
			
			if (bEncrypted) {
				IAccessInfo destConfig = cmDest.getConfig();
				sDestKey = destConfig.getEncryptKey();
			}
			
			OutputStream os = cmDest.openWrappedOutput(sDestPath, bZipped, bEncrypted, sDestKey);
			try {
				int iBytesRead = 0;
				// Interruption is checked once per chunk, so a cancel takes effect within one 256
				// KiB read.
				while ((iBytesRead = is.read(buffer)) != -1) {
					// check we need to stop this thread
					if (logger.isInterrupted()) {
						throw new OperationInterruptedException("[CloudManager.transfer] has been interrupted");
					}
					
					os.write(buffer, 0, iBytesRead);
					iCounter += iBytesRead;
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
		
		// copy lastModified date from source to dest if the destination is not zipped
		if (!bZipped) {
			long iLastModified = srcAttr.getLastModified();
			
			// -1 marks an unknown timestamp; the value is then fetched from the source entry
			// itself.
			if (iLastModified == -1L) {
				String sPath = cmSrc.buildEntryPath(sSrcParent, srcAttr, sourceZipped, sourceEncrypted);
				iLastModified = cmSrc.getLastModifiedIn(NameDecoder.getParent(sPath), NameDecoder.getName(sPath));
			}
			
			destAttr.setLastModified(iLastModified);
			String sPath = cmDest.buildEntryPath(sDestParent, destAttr, bZipped, bEncrypted);
			cmDest.setLastModifiedIn(NameDecoder.getParent(sPath), NameDecoder.getName(sPath), iLastModified);
		}
		
		if (debug) {
			long iEndTime = System.currentTimeMillis();
			double dSeconds = (iEndTime - iStartTime)/1000.0;
			String sMessage = "[CloudManager.transfer] cmSrc=" + cmSrc + ", sSrcParent=" + sSrcParent + ", sSrcName=" + sSrcName + ", cmDest=" + cmDest + ", sDestParent=" + sDestParent + ", sDestName=" + sDestName + " " + iCounter + " # of bytes transfer completed in " + dSeconds + " seconds." + (iCounter > 0 ? (" (" + NumberFormat.getInstance().format((iCounter / 1024)/dSeconds) + " kB/s)") : "");
			logger.fireDebugEvent(sMessage);
		}
		
		return iCounter;		
	}

	/**
	 * A null bandwidth object always means no compression. A local destination additionally
	 * needs hasSettings.
	 */
	protected final boolean useCompression()
	{
		if (bandwidth == null) {
			return false;
		}

		if (getAccessInfo() instanceof LocalAccessInfo) {
			// a local destination only applies the settings if hasSettings is set
			return hasSettings ? bandwidth.isEnabled() : false;
		} else {
			return bandwidth.isEnabled();
		}
	}

	/**
	 * Merge-walks two listings, source and destination, holding at most one pending entry from
	 * each side between passes. This only works if both DirectoryListers yield names in the same
	 * ascending order that String.compareTo uses. If they don't, matching entries are seen as
	 * missing on one side, then deleted and copied again.
	 */
	private void mirrorDir(MirrorSession session, String sSource, boolean sourceZipped, boolean sourceEncrypted, String sDest, boolean bZipped, boolean bEncrypted, boolean bRecursive, boolean bCopyNewerFileOnly) throws CloudException
	{
		// check we need to stop this thread
		if (logger.isInterrupted()) {
			throw new OperationInterruptedException("[CloudManager.mirrorDir] has been interrupted");
		}
		
		// A folder the session excludes is skipped whole, without listing either side.
		if (!session.shouldMirror(sSource)) {
			// source folder not required to be mirrored, skip immediately
			return;
		}

		if (debug) {
			String sMessage = MessageFormat.format("[CloudManager.mirrorDir] Mirroring SrcPath={0} to DestPath={1}, bRecursive={2}", new Object[] { sSource, sDest, bRecursive });
			logger.fireDebugEvent(sMessage);
		}

		CloudManager cmSrc = session.getSource();
		CloudManager cmDest = session.getDestination();
		
		// The destination folder must exist before it is listed and before file tasks write into
		// it.
		if (!cmDest.existsIn(NameDecoder.getParent(sDest), NameDecoder.getName(sDest))) {
			cmDest.makeFolder(sDest);
		}
		
		int fileCount = 0;
				
		FileAttribute srcAttr = null;
		FileAttribute destAttr = null;
		
		DirectoryLister destLister = new DirectoryLister(cmDest, sDest, "dest-", bZipped, bEncrypted);
		try {
			// Both listers run as tasks on concurrencyManager, so listing proceeds in the
			// background while this thread consumes entries. Each lister is closed in a finally
			// block, even when the loop throws.
			concurrencyManager.execute(destLister, destLister.toString());
			DirectoryLister srcLister = new DirectoryLister(cmSrc, sSource, "src-", sourceZipped, sourceEncrypted);
			try {
				concurrencyManager.execute(srcLister, srcLister.toString());

				while (srcAttr != null || srcLister.hasNext()) {
					// check we need to stop this thread
					if (logger.isInterrupted()) {
						throw new OperationInterruptedException("[CloudManager.mirrorDir] has been interrupted");
					}

					fileCount++;
					// The mask keeps the low 12 bits, so an info event fires every 4096 entries
					// compared (4096, 8192, ...).
					if ((fileCount & 0x0FFF) == 0) {
						String sMessage = "[CloudManager.mirrorDir] Compared " + fileCount + " files in '" + sSource + "'";
						logger.fireInfoEvent(sMessage);
					}
				
					// get the next folder entry
					if (srcAttr == null) {
						srcAttr = srcLister.nextAttribute();
					}
					String sSrcFileName = srcAttr.getName();
					String sSrcFullPathName = cmSrc.resolveFilePath(sSource, sSrcFileName);

					FileSystemObjectType srcType = srcAttr.getFileSystemObjectType();
		
					if (!session.shouldMirror(sSrcFullPathName)) {
						// skip it as the file should not be mirrored
						if (debug) {
							String sMessage = "[CloudManager.mirrorDir] '" + sSrcFullPathName + "' is skipped because it is not to mirror.";
							logger.fireDebugEvent(sMessage);
						}
						
						// reset srcAttr to null so we will retrieve the next file from dirlisters
						srcAttr = null;
						continue;
					}
					
					// retrieve next file/folder from copy destination
					if (destAttr == null && destLister.hasNext()) {
						destAttr = destLister.nextAttribute();
					}
					// An empty name is only a placeholder here; the destAttr == null test below is
					// checked before any comparison uses it.
					String sDestFileName = destAttr == null ? "" : destAttr.getName();
		
					// The destination is exhausted, or the source name sorts before the current
					// destination name, so the entry exists only in source. destAttr is kept for
					// the next comparison. Example: source "a","c" and destination "b","c" give:
					// copy "a", delete "b", then compare "c" with "c".
					if (destAttr == null || sSrcFileName.compareTo(sDestFileName) < 0) {
						String sDestFullPathName = cmDest.resolveFilePath(sDest, sSrcFileName);
						if (srcType.isDirectory()) {
							if (bRecursive) {
								// This is the first time we encounter this folder, simply mirror files in this entire folder.
								mirrorDir(session, sSrcFullPathName, sourceZipped, sourceEncrypted, sDestFullPathName, bZipped, bEncrypted, bRecursive,bCopyNewerFileOnly);	
							}
						} else if (srcType.isFile()) {
							if (debug) {
								String sMessage = "[CloudManager.mirrorDir] Mirroring new file '" + sSrcFullPathName + "' to '" + sDestFullPathName + "'";
								logger.fireDebugEvent(sMessage);
							}
							MirrorFileTask task = new MirrorFileTask(this, session, sSource, srcAttr, sourceZipped, sourceEncrypted, sDest, srcAttr, bZipped, bEncrypted);
							concurrencyManager.execute(task, task.toString());						
						} else {
							String sMessage = "[CloudManager.mirrorDir] Unsupported FileSystemObjectType, " + srcType.name();
							throw new CloudException(sMessage);
						}
					
						// reset srcAttr to null if mirror or create this new folder completed 
						srcAttr = null;
					} else if (sSrcFileName.compareTo(sDestFileName) > 0) {
						if (!bCopyNewerFileOnly) {
							// delete the file/folder as it no longer exists in source
							String sDestFullPathName = cmDest.resolveFilePath(sDest, sDestFileName);
							FileSystemObjectType destType = destAttr.getFileSystemObjectType();
							if (destType.isFile()) {
								if (debug) {
									String sMessage = "[CloudManager.mirrorDir] Deleting file '" + sDestFullPathName + "' because it no longer exists in source directory.";
									logger.fireDebugEvent(sMessage);
								}
								cmDest.deleteEntry(sDest, destAttr, bZipped, bEncrypted);
							} else if (bRecursive && destType.isDirectory()) {
								if (debug) {
									String sMessage = "[CloudManager.mirrorDir] Deleting directory '" + sDestFullPathName + "' because it no longer exists in source directory.";
									logger.fireDebugEvent(sMessage);
								}
								cmDest.deleteTree(sDestFullPathName, false);
							}
						}

						// reset destAttr to null so we will retrieve the dest dirlister
						destAttr = null;
					} else {
						// sSrcFileName is the same as sDestFileName (same folder/file in source and destination)
							
						String sDestFullPathName = cmDest.resolveFilePath(sDest, sSrcFileName);
						FileSystemObjectType destType = destAttr.getFileSystemObjectType();
						// When the types differ, the destination entry is removed before it is
						// re-created. The one exception is a non-recursive run where a file would
						// replace a directory: that case throws instead of deleting the tree.
						if (!srcType.equals(destType)) {
							if (!bRecursive && destType.isDirectory() && srcType.isFile()) {
								String sMessage = MessageFormat.format("[CloudManager.mirrorDir] Unsupported non-recursive operation for SrcPath={0} SrcType={1} DestPath={2} DestType={3}", new Object[] { sSrcFullPathName, srcType.name(), sDestFullPathName, destType.name() });
								throw new CloudException(sMessage);
							} else {
								cmDest.deleteTree(sDestFullPathName, false);
							}
						}
						
						if (srcType.isDirectory()) {
							if (bRecursive) {
								mirrorDir(session, sSrcFullPathName, sourceZipped, sourceEncrypted, sDestFullPathName, bZipped, bEncrypted, bRecursive,bCopyNewerFileOnly);	
							}
						} else if (srcType.isFile()) {
							// The second argument is true whenever either side is zipped or
							// encrypted. With bCopyNewerFileOnly set, an older or equal source
							// timestamp never overwrites.
							if (!srcAttr.isSameFile(destAttr, sourceZipped || sourceEncrypted || bZipped || bEncrypted) &&
								(!bCopyNewerFileOnly || srcAttr.getLastModified() > destAttr.getLastModified())) {
								// copy the file as it is not identical to the one in destination
								if (debug) {
									String sMessage = "[CloudManager.mirrorDir] Mirroring updated file '" + sSrcFullPathName + "' to '" + sDestFullPathName + "'";
									logger.fireDebugEvent(sMessage);
								}
								// A zipped destination name embeds size and last-modified, so the
								// updated copy gets a new name. The old entry is deleted first;
								// otherwise both names would remain.
								if (bZipped) {
									cmDest.deleteEntry(sDest, destAttr, bZipped, bEncrypted);
								}
		
								MirrorFileTask task = new MirrorFileTask(this, session, sSource, srcAttr, sourceZipped, sourceEncrypted, sDest, srcAttr, bZipped, bEncrypted);
								concurrencyManager.execute(task, task.toString());
							}
						} else {
							String sMessage = "[CloudManager.mirrorDir] FileSystemObjectType mis-matched, src=" + srcType.name() + ", dest=" + destType.name();
							throw new CloudException(sMessage);
						}
					
						// reset destAttr to null so we will retrieve the dest dirlister
						destAttr = null;
						
						// reset srcAttr to null so we will retrieve the next source file/folder
						srcAttr = null;
					}
				}
			} finally {
				srcLister.close();
			}
			
			// remove files that exist in destination but not source, only if copy newer file only is not on			
			if (!bCopyNewerFileOnly) {
				// Once the source is exhausted, every remaining destination entry is an extra,
				// including a held destAttr. Directories are removed only when recursive.
				while (destAttr != null || destLister.hasNext()) {
					// retrieve the entry from the dirlister if there is any
					if (destAttr == null) {
						destAttr = destLister.nextAttribute();
					}
					
					String sDestFileName = destAttr.getName();
					String sDestFullPathName = cmDest.resolveFilePath(sDest, sDestFileName);
					if (debug) {
						String sMessage = "[CloudManager.mirrorDir] Deleting '" + sDestFullPathName + "' because it no longer exists in source directory.";
						logger.fireDebugEvent(sMessage);
					}

					if (destAttr.getFileSystemObjectType() == FileSystemObjectType.DIRECTORY) {
						// recursively delete sub-folder if bRecursive is true; otherwise ignore it
						if (bRecursive) {
							cmDest.deleteTree(sDestFullPathName, false);
						}
					} else {
						// delete the file in the destination as it no longer exists in source
						cmDest.deleteEntry(sDest, destAttr, bZipped, bEncrypted);					
					}
					
					// reset destAttr to null so we will retrieve the next destination file/folder
					destAttr = null;
				}
			}
		} finally {
			destLister.close();
		}	
	}

	/** The name the integrity check uses for deleteFolder: removes the folder tree, returns the bytes removed. */
	public final long deleteDirectory(String sPath) throws CloudException
	{
		return deleteTree(sPath, false);
	}

	public final long deleteFolder(String sPath) throws CloudException
	{
		return deleteTree(sPath, false);
	}
	
	/**
	 * Goes through deleteTree, so a folder name given here is removed recursively as well.
	 */
	public final long deleteFileIn(String path, String fileName) throws CloudException
	{
		boolean bDecode = false;
		return deleteTree(resolveFilePath(path, fileName), bDecode);
	}
	
	/**
	 * Deletes depth-first. Files are removed by DeleteFileTasks on concurrencyManager, and the
	 * folder itself is queued once its children are deleted. The result is the sum of listed file sizes, not
	 * of confirmed deletions.
	 */
	public long deleteTree(String path, boolean bDecode) throws CloudException
	{
		if (debug) {
			String sMessage = "[CloudManager.deleteTree] " +  path;
			logger.fireDebugEvent(sMessage);
		}
		
		// Listen for cancellation so that the deletion can be interrupted
		CancelListener cancelListener = new CancelListener();
		// The listener is attached per call and removed in finally, so nested calls each hold
		// their own.
		logger.addListener(cancelListener);
		
		// delete folder             
		try {
			String pathSeparator = getPathSeparator();
			long total = 0;
			
			String pathName = path;
			String parent = NameDecoder.getParent(pathName);
			String name = NameDecoder.getName(pathName);
			FolderIterator iterator = iterateFolder(path);
			while (iterator.hasNext()) {
				// check we need to stop this thread
				if (cancelListener.isCancelled()) {
					throw new OperationInterruptedException("[CloudManager.deleteTree] has been interrupted");
				}
				
				FileAttribute fileAttrib = (FileAttribute) iterator.next();
				String childName = fileAttrib.getName();

				// Avoids a doubled separator when the path already ends in "/".
				String childPath = 
					pathName.endsWith(pathSeparator) ? (pathName + childName) : (pathName + pathSeparator + childName);
				
				if (fileAttrib.getFileSystemObjectType() == FileSystemObjectType.DIRECTORY) {
					// The nested call waits for the whole task count to drain, so earlier queued
					// tasks finish before the walk continues here.
					total += deleteTree(childPath, false);
				} else {
					// Task threads that actually delete the files   
					if (debug) {
						String sMessage = "[CloudManager.deleteTree] Run DeleteFileTask of " + childPath;
						logger.fireDebugEvent(sMessage);
					}

					DeleteFileTask task = new DeleteFileTask(this, this, pathName, childName);
					concurrencyManager.execute(task, childPath);

					total += fileAttrib.getSize();
				}
			}
			
			if (debug) {
				String sMessage = "[CloudManager.deleteTree] Run DeleteFileTask of " + (parent == null ? "" : parent) + ((parent == null || parent.equals("")) ? name : ("/" + name));
				logger.fireDebugEvent(sMessage);
			}
			// The folder is deleted only once the deletions of its files are done.
			waitForTasks();
			DeleteFileTask task = new DeleteFileTask(this, this, parent, name);
			concurrencyManager.execute(task, pathName);
			
			// Blocks until every task on concurrencyManager is done, including tasks queued by
			// other callers.
			waitForTasks();	
			return total;
		} finally {
			logger.removeListener(cancelListener);		
		}
	}

	public final InputStream openInputStream(String fullPathName) throws CloudException
	{
		return openInputStreamIn(NameDecoder.getParent(fullPathName), NameDecoder.getName(fullPathName));
	}
	
	/**
	 * Decryption is only applied together with decompression, so bEncrypted has no effect without
	 * bZipped. The wrapping order (decrypt inside decompress) mirrors openWrappedOutput, which
	 * compresses before encrypting.
	 */
	private InputStream openStream(String path, boolean bZipped, boolean bEncrypted, String key) throws CloudException
	{
		try {
			InputStream is = openInputStream(path);
			if (bZipped) {
				if (bEncrypted) {
					is = new DecryptInputStream(is, key);
				}
				is = new DecompressInputStream(is);
			}
			return is;
		} catch (IOException e) {
			String sMessage = "[CloudManager.getInputStream] Fail to open '" + path + "'. Error='" + e.getMessage() + "'";
			throw new CloudException(sMessage, e);
		}
	}
	
	public final OutputStream createOutputStream(String fullPathName) throws CloudException
	{
		String pathName = fullPathName;
		return createOutput(NameDecoder.getParent(pathName), NameDecoder.getName(pathName), 0L);
	}

	/** The name the chunk flush and the 004 callers use for createOutputStream. */
	public OutputStream getOutputStream(String fullPathName) throws CloudException
	{
		return createOutputStream(fullPathName);
	}
	
	public OutputStream createOutput(String path, String fileName, long length) throws CloudException
	{
		return openOutput(path, fileName);
	}

	@SneakyThrows
	public final OutputStream openWrappedOutput(String path, boolean bZipped, boolean bEncrypted, String key)
	{
		try {
			OutputStream os = createOutputStream(path);
			try {
				if (bZipped) {
					if (bEncrypted) {
						os = new EncryptOutputStream(os, key);
					}
					
					// The name decides whether CompressOutputStream actually compresses; suffix
					// matching is done by isCompressible.
					boolean bCompress = isCompressible(path);
					os = new CompressOutputStream(os, bCompress);
				}
				return os;
			} catch (Exception e) {
				// If wrapping fails, the raw stream is closed so the opened destination is not
				// leaked.
				os.close();
				throw new IOException(e);
			}
		} catch (CloudAbortException e) {
			throw e;
		} catch (IOException e) {
			String sMessage = "[CloudManager.getOutputStream] Fail to open '" + path + "'. Error='" + e.getMessage() + "'";
			throw new CloudException(sMessage, e);
		}
	}

	public final boolean exists(String sPathName) throws CloudException
	{
		return existsIn(NameDecoder.getParent(sPathName), NameDecoder.getName(sPathName));
	}

	private boolean isDirectory(String fullPathName) throws CloudException
	{
		return isDirectoryIn(NameDecoder.getParent(fullPathName), NameDecoder.getName(fullPathName));
	}
	
	public final boolean isFile(String fullPathName) throws CloudException
	{
		return isFileIn(NameDecoder.getParent(fullPathName), NameDecoder.getName(fullPathName));
	}

	public final boolean renameTo(String oldFullPathName, String newFullPathName) throws CloudException
	{
		if (!exists(oldFullPathName)) {
			String sMessage = "[CloudManager.renameTo] sFromFullPath='" + oldFullPathName + "' does not exist";
			throw new CloudException(sMessage);
		}
		
		// A file (or an empty name) is moved in one step; a folder is re-created and its children
		// are moved one by one.
		if (!isDirectory(oldFullPathName)) {
			// An existing target is replaced.
			if (exists(newFullPathName)) {
				if (isDirectory(newFullPathName)) {
					deleteTree(newFullPathName, false);
				} else {
					deleteFile(newFullPathName);
				}
			}
			return renameEntry(NameDecoder.getParent(oldFullPathName), NameDecoder.getName(oldFullPathName), NameDecoder.getParent(newFullPathName), NameDecoder.getName(newFullPathName));
		} else {
			makeFolder(newFullPathName);
			boolean b = true;
			FolderIterator iterator = iterateFolder(oldFullPathName);
			while (iterator.hasNext()) {
				FileAttribute fileAttrib = (FileAttribute) iterator.next();
				String fileName = fileAttrib.getName();
				String oldChild = oldFullPathName + "/" + fileName;
				String newChild = newFullPathName + "/" + fileName;
				b = b & renameTo(oldChild, newChild);
			}
			deleteFile(oldFullPathName);
			return b;
		}
	}
	
	public final boolean deleteFile(String fullPathName) throws CloudException
	{
		return removeFileIn(NameDecoder.getParent(fullPathName), NameDecoder.getName(fullPathName));
	}
	
	/**
	 * Callers pass the plain attribute; the stored name is rebuilt with the same flags that were
	 * used when writing.
	 */
	protected final boolean deleteEntry(String parent, FileAttribute attrib, boolean bZipped, boolean bEncrypted) throws CloudException
	{
		String fullPathName = buildEntryPath(parent, attrib, bZipped, bEncrypted);
		return deleteFile(fullPathName);
	}
	
	public final FileAttribute getAttribute(String fullPathName) throws CloudException
	{
		return getFileAttribute(NameDecoder.getParent(fullPathName), NameDecoder.getName(fullPathName), FileSystemObjectType.UNKNOWN, false, false);
	}

	public final FileAttribute getAttributeIn(String path, String fileName) throws CloudException
	{
		return getFileAttribute(path, fileName, FileSystemObjectType.UNKNOWN, false, false);
	}
	
	public FolderIterator<FileAttribute> iterateFolder(String sPath) throws CloudException
	{
		return openFolderIterator(sPath, false, false);
	}
	
	/**
	 * The default implementation has no buckets and returns an empty array, never null.
	 */
	public StorageBucket[] getBuckets()
	{
		return new StorageBucket[0];
	}
	
	/**
	 * The attribute encoded in a stored name (name.size.lastModified.gz or .cgz).
	 */
	public static FileAttribute parseZipName(String name) throws CloudException
	{
		return parseFileAttribute(name);
	}

	// parse filename in different format and return FileAttribute
	public static final FileAttribute parseFileAttribute(String name) throws CloudException
	{
		// On macOS the Finder metadata file is not in the encoded form, so it is returned as a
		// plain file instead of failing the parse.
		if (AppConfig.IS_MAC && ".DS_Store".equals(name)) {
			return new FileAttribute(".DS_Store", FileSystemObjectType.FILE, 0, 0, -1, false, false);
		}

		FileSystemObjectType objectType = FileSystemObjectType.FILE;
		
		// Only the ".cgz" suffix marks compression; any other final extension is accepted without
		// checking.
		boolean compressed = name.endsWith(".cgz");
		
		int lastDotIdx = name.lastIndexOf(".");
		if (lastDotIdx == -1) {
			String sMessage = "[CloudManager.parseZipName] sName '" + name + "' is not in correct format. (iLastDotIdx==-1)";
			throw new CloudException(sMessage);
		}
		
		// Split file name and file attributes, e.g. name.<size>.<lastModified>.gz
		int _2ndLastDotIndex = name.lastIndexOf(".", lastDotIdx - 1);
		if (_2ndLastDotIndex == -1) {
			String sMessage = "[CloudManager.parseZipName] sName '" + name + "' is not in correct format. (i2ndLastDotIdx==-1)";
			throw new CloudException(sMessage);
		}
		
		int _3rdLastDotIndex = name.lastIndexOf(".", _2ndLastDotIndex - 1);
		if (_3rdLastDotIndex == -1) {
			String sMessage = "[CloudManager.parseZipName] sName '" + name + "' is not in correct format. (i3rdLastDotIdx==-1)";
			throw new CloudException(sMessage);
		}

		// Get last modified date as a file attribute (hex) 
		long lastModified;
		try {
			String hexLastModified = name.substring(_2ndLastDotIndex + 1, lastDotIdx);
			lastModified = Long.parseLong(hexLastModified, 16);
		} catch (java.lang.NumberFormatException e) {
			String sMessage = "[CloudManager.parseZipName] sName '" + name + "' is not in correct format. (NumberFormatException for sLastModified=" + name.substring(_2ndLastDotIndex + 1, lastDotIdx) + ")";
			throw new CloudException(sMessage);
		}
		
		// Get file size as a file attribute (hex)
		long size;
		try {
			String hexSize = name.substring(_3rdLastDotIndex + 1, _2ndLastDotIndex);
			size = Long.parseLong(hexSize, 16);
		} catch (java.lang.NumberFormatException e) {
			String sMessage = "[CloudManager.parseZipName] sName '" + name + "' is not in correct format. (NumberFormatException for sFileSize=" + name.substring(_3rdLastDotIndex + 1, _2ndLastDotIndex) + ")";
			throw new CloudException(sMessage);
		}
		
		String sEntryName = name.substring(0, _3rdLastDotIndex);
		return new FileAttribute(sEntryName, objectType, lastModified, size, -1, true, compressed);
	}

	/**
	 * Lowercasing uses Locale.US so the match does not depend on the default locale. Null or empty
	 * names are never compressible; names of archives (archiveSuffixes) are already compressed.
	 */
	protected static boolean isCompressible(String sName)
	{
		String name = sName;
		if (name == null || name.length() == 0) {
			return false;
		}
		
		name = name.toLowerCase(java.util.Locale.US);
		for (String sCompName : archiveSuffixes) {
			if (name.endsWith(sCompName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The manager's separator; "/" unless the manager says otherwise.
	 */
	public String getPathSeparator()
	{
		return getSeparator();
	}
	
	public static void logDebugMessage(String sModule, String sMessage)
	{
		if (debug) {
			StringBuilder logMessage = new StringBuilder(LogHelper.getTimestamp()).append(" [").append(sModule).append("] ").append(sMessage);
			System.out.println(logMessage.toString());
		}
	}
	
    /** Writes the message only when debug is set (as logDebugMessage). */
    public static void logError(String module, String message)
    {
    	logDebugMessage(module, message);
    }

    /**
     * Writes only when debug is set. A RestServiceException with status code 0 gets no HTTP code
     * prefix.
     */
    public static void logError(String module, String message, Exception e)
    {
    	if (debug) {
    		StringBuilder logMessage = new StringBuilder(LogHelper.getTimestamp()).append(" [").append(module).append("] ");
    		if (message != null) {
    			logMessage.append(message).append(" ");
    		}
    		if (e instanceof RestServiceException) {
    			RestServiceException hbe = (RestServiceException) e;
    			if (hbe.getStatusCode() != 0) {
    				logMessage.append("(HTTP code ").append(hbe.getStatusCode()).append(" ").append(hbe.getErrorCode()).append(": ");
    			}
    		}
    		logMessage.append(e.getMessage());
    		System.out.println(logMessage.toString());
    
    		e.printStackTrace();
    	}
    }

	protected void logServiceError(String subModul, String service, ServiceException ex)
	{
		logServiceErrorDetail(subModul, service, ex, null);
	}
	
	public void logServiceErrorDetail(String subModul, String service, ServiceException ex,
		String sDetail)
	{
		if (debug) {
			StringBuilder logMessage = 
				(new StringBuilder(LogHelper.getTimestamp())).append(" [").append(getClass().getSimpleName()).append(".")
				.append(subModul).append("] service:").append(service).append("(), ");

			logMessage.append("Response Code = ").append(ex.getResponseCode());
			
			// With neither code nor message set, the cause is the only diagnostic left to print.
			if (ex.getErrorCode() == null && ex.getErrorMessage() == null) {
				Throwable cause = ex.getCause();
				if (cause != null) {
					logMessage.append(", getCause: ").append(cause.getClass().getName());
					if (cause.getMessage() != null) {
						logMessage.append(", error message from cause: ").append(cause.getMessage());
					}
				} else {
					logMessage.append(", without any cause provided.");
				}
			} else {
				logMessage.append(", Error Code = ").append(ex.getErrorCode()).append(", Error Message = ").append(ex.getErrorMessage());
			}
			if (sDetail != null) {
				logMessage.append(" (").append(sDetail).append(")");
			}
			
			System.out.println(logMessage.toString());
		}
	}

	@Override
	public String toString()
	{
		// An empty destination makes this the configured base path alone, or "" when none is set.
		String sBasePath = resolveBasePath("");
		String sCloudType = getConfig().getCloudName();
		return sCloudType + "(" + sBasePath + ")";
	}
	
	/**
	 * Returns null unless a subclass provides a session.
	 */
	public CloudSession getSession() {
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}

	/** Failures of the connection that may pass when the call is made again (searched along the causes, 10 deep). */
	private static final Class[] retryableExceptions =
	{
		org.apache.http.conn.ConnectTimeoutException.class,
		org.apache.http.ConnectionClosedException.class,
		org.apache.http.MalformedChunkCodingException.class,
		org.apache.http.NoHttpResponseException.class,
		java.net.SocketException.class,
		java.net.SocketTimeoutException.class,
		javax.net.ssl.SSLException.class,
		java.net.UnknownHostException.class
	};

	public static boolean isRetryable(Throwable e)
	{
		for (int level = 0; e != null && level < 10; level++, e = e.getCause() == e ? null : e.getCause())
			for (Class c : retryableExceptions)
				if (c.isInstance(e)) return true;
		return false;
	}

	/** The SHA-1 fingerprint of a certificate, as colon-separated hex pairs, for the user to compare. */
	public static String getFingerprint(X509Certificate certificate) throws java.security.GeneralSecurityException
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) {
			sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	// --- the vocabulary of the cloud index (003 obx.core.backup.file.RemoteBDB$Cloud): retries,
	// causes and paths, and the transfers of index files between a destination and this machine.
	// A file stored compressed ("gzip") is kept under name.size.lastModified.gz, or .cgz when it is
	// also encrypted (as the mirror of a folder stores it); other files under their names.

	/** The most retries of a failed index transfer (setting com.ixdaria.afc.cloud.CloudManager.maxRetry). */
	public static int maxRetry = Integer.getInteger("com.ixdaria.afc.cloud.CloudManager.maxRetry", 3).intValue();
	/** Minutes between retries (setting com.ixdaria.afc.cloud.CloudManager.retryIntervalMinutes). */
	public static int retryIntervalMinutes = Integer.getInteger("com.ixdaria.afc.cloud.CloudManager.retryIntervalMinutes", 1).intValue();

	/** The first exception in the cause chain of t (t included) that is one of the types; null when none is. */
	public static Throwable findCause(Throwable t, Class[] types)
	{
		for (int depth = 0; t != null && depth < 100; t = t.getCause(), depth++) {
			for (Class type : types) {
				if (type.isInstance(t)) {
					return t;
				}
			}
		}
		return null;
	}

	public static boolean isCausedBy(Throwable t, Class type)
	{
		return findCause(t, new Class[] { type }) != null;
	}

	public static boolean isCausedByAny(Throwable t, Class[] types)
	{
		return findCause(t, types) != null;
	}

	/** A failure that a retry cannot mend: an abort, a refused access, a missing file, an interrupt. */
	public static boolean isNonRetryable(Throwable t)
	{
		return isCausedByAny(t, new Class[] { CloudAbortException.class, com.ixdaria.afc.cloud.CloudAccessException.class, CloudFileNotFoundException.class,
			OperationInterruptedException.class, InterruptedException.class });
	}

	/** The last element of a path ("a/b/c" gives "c"), trailing separators ignored. */
	public static String lastSegment(String path)
	{
		String p = trimSeparators(path);
		int i = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
		return p.substring(i + 1);
	}

	/** The path without its last element ("a/b/c" gives "a/b", "c" gives ""). */
	public static String parentPath(String path)
	{
		String p = trimSeparators(path);
		int i = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
		return i < 0 ? "" : p.substring(0, i);
	}

	private static String trimSeparators(String path)
	{
		String p = path == null ? "" : path;
		while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	/** The name a file is stored under (compressed: with its size, time and .gz or .cgz). */
	public static String toFileKey(String name, long size, long lastModified, boolean gzip, boolean encrypt)
	{
		return gzip ? name + "." + Long.toHexString(size) + "." + Long.toHexString(lastModified) + (encrypt ? ".cgz" : ".gz") : name;
	}

	/** Runs each transfer in the thread that asks for it. */
	public static java.util.concurrent.Executor getDefaultExecutor()
	{
		return new java.util.concurrent.Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		};
	}

	/** The name the cloud index uses for getAccessInfo: the destination's settings (its key, its cloud name). */
	public IAccessInfo getDestinationSettings()
	{
		return getAccessInfo();
	}

	/** The name the cloud index uses for getLogger. */
	public final CloudSettings getEventSource()
	{
		return getLogger();
	}

	public FileLocator getFileLocator()
	{
		return new FileLocator();
	}

	/** The path the file of the attribute is stored at in the folder. */
	public final String getFilePath(String folder, FileAttribute fa)
	{
		return buildEntryPath(folder, fa, fa.isGzip(), fa.isEncrypt());
	}

	/** The entries of the folder, null when there is no such folder; listing failures reach the caller undeclared. */
	public final FolderIterator<FileAttribute> listFolder(String path)
	{
		try {
			return exists(path) ? list(path) : null;
		} catch (CloudException e) {
			throw sneakyThrow(e);
		}
	}

	/** Releases what the manager holds (as close). */
	public void release()
	{
		close();
	}

	public boolean removeFile(String path) throws CloudException
	{
		return deleteFile(path);
	}

	/** The attribute of a stored entry: its encoded attribute, or the listed one for a plain name. */
	private static FileAttribute storedAttribute(FileAttribute listed)
	{
		String name = listed.getName();
		if (name.endsWith(".gz") || name.endsWith(".cgz")) {
			try {
				return parseFileAttribute(name);
			} catch (CloudException e) {
				// not in the encoded form: a plain name ending like one
			}
		}
		FileAttribute fa = new FileAttribute(listed);
		fa.setGzip(false);
		fa.setEncrypt(false);
		return fa;
	}

	/**
	 * Opens the file of the attribute in the folder, decompressed when the attribute or the flag
	 * says it is compressed, decrypted (with the key) when either says it is encrypted.
	 */
	public InputStream openInputStream(CloudManager cm, String folder, FileAttribute fa, boolean compressed, boolean encrypted, String key) throws CloudException
	{
		String path = cm.buildEntryPath(folder, fa, fa.isGzip(), fa.isEncrypt());
		if (!cm.exists(path)) {
			throw new CloudFileNotFoundException("[CloudManager.openInputStream] '" + path + "' does not exist");
		}
		boolean zipped = fa.isGzip() || compressed;
		return cm.openStream(path, zipped, zipped && (fa.isEncrypt() || encrypted), key);
	}

	/** Copies the file of the attribute in the folder to out (see openInputStream). */
	public void download(CloudManager cm, String folder, FileAttribute fa, boolean compressed, boolean encrypted, OutputStream out, String key) throws IOException
	{
		downloadWithTracker(cm, folder, fa, compressed, encrypted, out, key, null);
	}

	/** As download; the CRC32 of the data is recorded in the tracker under the stored path. */
	public void downloadWithTracker(CloudManager cm, String folder, FileAttribute fa, boolean compressed, boolean encrypted, OutputStream out, String key,
		com.ixdaria.obx.core.backup.file.ChecksumTracker tracker) throws IOException
	{
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		InputStream in = openInputStream(cm, folder, fa, compressed, encrypted, key);
		try {
			byte[] buffer = new byte[64 * 1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				crc.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		if (tracker != null) {
			tracker.record(cm.getFilePath(folder, fa), crc);
		}
	}

	/** A stream writing path, compressed and encrypted with key when asked; with overwrite false an existing file is refused. */
	public OutputStream openOutputStream(String path, boolean compressed, boolean encrypted, String key, boolean overwrite) throws CloudException
	{
		if (!overwrite && exists(path)) {
			throw new CloudException("[CloudManager.openOutputStream] '" + path + "' exists");
		}
		return openWrappedOutput(path, compressed, encrypted, key);
	}

	/** Writes the stream to path, compressed and encrypted with key when asked. */
	public void uploadStream(CloudManager cm, String path, boolean compressed, boolean encrypted, String key, InputStream in, long size) throws IOException
	{
		OutputStream out = cm.openWrappedOutput(path, compressed, encrypted, key);
		try {
			byte[] buffer = new byte[64 * 1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Stores the local file (folder, source attribute) in the destination folder as the upload
	 * attribute names it, through the monitor (which gets the stored attribute under the file's
	 * name); with overwrite false an existing stored file is kept, with deleteLocal the local file
	 * is removed once stored.
	 */
	public void uploadFile(java.util.concurrent.Executor executor, final String localFolder, final FileAttribute sourceFa, final String destPath,
		final FileAttribute uploadFa, final boolean compress, final boolean encrypt, final String key, final boolean overwrite, final TransferMonitor monitor,
		final boolean deleteLocal) throws IOException
	{
		java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<Void>(new java.util.concurrent.Callable<Void>() {
			public Void call() throws IOException {
				File local = new File(localFolder, sourceFa.getName());
				FileAttribute stored = new FileAttribute(uploadFa);
				stored.setSize(local.length());
				stored.setLastModified(local.lastModified());
				String path = buildEntryPath(destPath, stored, stored.isGzip(), stored.isEncrypt());
				if (!overwrite && exists(path)) {
					monitor.fileTransferred(uploadFa.getName(), stored);
					return null;
				}
				if (!exists(destPath)) {
					mkdirs(destPath);
				}
				InputStream in = monitor.watch(local.getPath(), new java.io.FileInputStream(local));
				try {
					uploadStream(CloudManager.this, path, compress, encrypt, key, in, local.length());
				} finally {
					in.close();
				}
				monitor.fileTransferred(uploadFa.getName(), stored);
				if (deleteLocal) {
					local.delete();
				}
				return null;
			}
		});
		executor.execute(task);
		try {
			task.get();
		} catch (InterruptedException e) {
			throw new OperationInterruptedException("[CloudManager.uploadFile] has been interrupted");
		} catch (java.util.concurrent.ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			throw new CloudException("[CloudManager.uploadFile] " + cause, cause);
		}
	}

	/** Stores the files of the local folder (below it too when recursive) changed after the time. */
	public void uploadFolder(java.util.concurrent.Executor executor, String localFolder, String destPath, boolean compress, boolean encrypt, String key,
		boolean overwrite, TransferMonitor monitor, boolean recursive, boolean deleteLocal, long modifiedAfter) throws IOException
	{
		File[] files = new File(localFolder).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory()) {
				if (recursive) {
					uploadFolder(executor, f.getPath(), joinPath(destPath, f.getName()), compress, encrypt, key, overwrite, monitor, true, deleteLocal, modifiedAfter);
				}
			} else if (f.lastModified() > modifiedAfter) {
				FileAttribute fa = new FileAttribute(f.getName(), FileSystemObjectType.FILE, f.lastModified(), f.length(), -1, compress, encrypt);
				uploadFile(executor, localFolder, fa, destPath, fa, compress, encrypt, key, overwrite, monitor, deleteLocal);
			}
		}
	}

	public void mirrorUp(java.io.FileFilter filter, TransferMonitor monitor, String localFolder, String destPath, boolean compress, boolean encrypt,
		boolean recursive, boolean deleteExtra) throws IOException
	{
		mirrorUpWithKey(filter, monitor, localFolder, destPath, compress, encrypt, recursive, deleteExtra, getEncryptKey());
	}

	/**
	 * Makes the destination folder hold the local folder's files that the filter takes (a file
	 * already stored with the same size and time is kept; an uncompressed one, stored under its
	 * plain name, is stored again); with deleteExtra the stored files of no such local file are
	 * removed.
	 */
	public void mirrorUpWithKey(java.io.FileFilter filter, TransferMonitor monitor, String localFolder, String destPath, boolean compress, boolean encrypt,
		boolean recursive, boolean deleteExtra, String key) throws IOException
	{
		java.util.Set<String> kept = new java.util.HashSet<String>();
		File[] files = new File(localFolder).listFiles();
		if (!exists(destPath)) {
			mkdirs(destPath);
		}
		for (int i = 0; files != null && i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory()) {
				if (recursive) {
					kept.add(f.getName());
					mirrorUpWithKey(filter, monitor, f.getPath(), joinPath(destPath, f.getName()), compress, encrypt, true, deleteExtra, key);
				}
				continue;
			}
			if (filter != null && !filter.accept(f)) {
				continue;
			}
			FileAttribute fa = new FileAttribute(f.getName(), FileSystemObjectType.FILE, f.lastModified(), f.length(), -1, compress, encrypt);
			kept.add(toFileKey(f.getName(), f.length(), f.lastModified(), compress, encrypt));
			uploadFile(getDefaultExecutor(), localFolder, fa, destPath, fa, compress, encrypt, key, !compress, monitor, false);
		}
		if (deleteExtra) {
			FolderIterator<FileAttribute> it = list(destPath);
			java.util.List<String> extra = new java.util.ArrayList<String>();
			while (it != null && it.hasNext()) {
				FileAttribute entry = it.next();
				if (!kept.contains(entry.getName()) && (recursive || entry.getFileSystemObjectType() != FileSystemObjectType.DIRECTORY)) {
					extra.add(entry.getName());
				}
			}
			for (String name : extra) {
				delete(joinPath(destPath, name));
			}
		}
	}

	public void mirrorDown(LocalController localController, TransferMonitor monitor, String remotePath, boolean resetLocal, boolean force, String localFolder,
		boolean recursive, boolean mirrorDestinations) throws MirrorException
	{
		mirrorDownWithKey(localController, monitor, remotePath, resetLocal, force, localFolder, recursive, mirrorDestinations, getEncryptKey());
	}

	/**
	 * Makes the local folder hold the files of the destination folder: a file whose local copy the
	 * controller finds current is kept, the others are fetched (decompressed and decrypted with
	 * the key as stored); with resetLocal the local files the destination no longer holds are
	 * removed. A missing destination folder, or any failure, is a MirrorException.
	 */
	public void mirrorDownWithKey(LocalController localController, TransferMonitor monitor, String remotePath, boolean resetLocal, boolean force,
		String localFolder, boolean recursive, boolean mirrorDestinations, String key) throws MirrorException
	{
		try {
			if (!exists(remotePath)) {
				throw new CloudFileNotFoundException("[CloudManager.mirrorDown] '" + remotePath + "' does not exist");
			}
			File local = new File(localFolder);
			local.mkdirs();
			java.util.Set<String> names = new java.util.HashSet<String>();
			java.util.List<FileAttribute> entries = new java.util.ArrayList<FileAttribute>();
			FolderIterator<FileAttribute> it = list(remotePath);
			while (it != null && it.hasNext()) {
				entries.add(it.next());
			}
			for (FileAttribute entry : entries) {
				if (entry.getFileSystemObjectType() == FileSystemObjectType.DIRECTORY) {
					if (recursive) {
						names.add(entry.getName());
						mirrorDownWithKey(localController, monitor, joinPath(remotePath, entry.getName()), resetLocal, force, new File(local, entry.getName()).getPath(),
							true, mirrorDestinations, key);
					}
					continue;
				}
				FileAttribute stored = storedAttribute(entry);
				names.add(stored.getName());
				fetch(localController, monitor, remotePath, stored, force, local, key);
			}
			if (resetLocal) {
				File[] files = local.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					if (files[i].isFile() && !names.contains(files[i].getName())) {
						files[i].delete();
					}
				}
			}
		} catch (MirrorException e) {
			throw e;
		} catch (IOException e) {
			throw new MirrorException("[CloudManager.mirrorDown] Failed to mirror '" + remotePath + "' to '" + localFolder + "'. Error='" + e.getMessage() + "'", e);
		}
	}

	/** Fetches one stored file into the local folder unless the controller finds its local copy current. */
	private void fetch(LocalController localController, TransferMonitor monitor, String remoteFolder, FileAttribute stored, boolean force, File localFolder,
		String key) throws IOException
	{
		File target = new File(localFolder, stored.getName());
		if (localController == null || localController.needsDownload(target, stored, force)) {
			File temp = new File(localFolder, stored.getName() + ".part");
			OutputStream out = new java.io.FileOutputStream(temp);
			try {
				download(this, remoteFolder, stored, false, false, out, key);
			} finally {
				out.close();
			}
			target.delete();
			if (!temp.renameTo(target)) {
				temp.delete();
				throw new IOException("Failed to rename '" + temp + "' to '" + target + "'");
			}
			if (localController != null) {
				localController.downloaded(target, stored);
			}
		}
		if (monitor != null) {
			monitor.fileTransferred(stored.getName(), stored);
		}
	}

	/**
	 * Fetches the given files of the destination folder into the local folder (see mirrorDown).
	 * Each file that fails is left out with its failure in errors, under the local path of its
	 * stored name.
	 */
	public void downloadFiles(LocalController localController, String remoteFolder, java.util.List<FileAttribute> files, boolean resetLocal, boolean force,
		String localFolder, boolean recursive, boolean mirrorDestinations, String key, boolean overwrite, TransferMonitor monitor, boolean anyDestination,
		java.util.Map<String, Throwable> errors)
	{
		File local = new File(localFolder);
		local.mkdirs();
		for (FileAttribute fa : files) {
			try {
				fetch(localController, monitor, remoteFolder, fa, force || overwrite, local, key);
			} catch (Throwable e) {
				errors.put(new File(local, toFileKey(fa.getName(), fa.getSize(), fa.getLastModified(), fa.isGzip(), fa.isEncrypt())).getPath(), e);
			}
		}
	}

	/** The files below the folder (at any depth) that the filter takes, as stored. */
	public java.util.Iterator<FileAttribute> listFilesRecursive(String remotePath, boolean resetLocal, boolean force, boolean includeFolders, String relativePath,
		ListingFilter filter) throws CloudException
	{
		java.util.List<FileAttribute> found = new java.util.ArrayList<FileAttribute>();
		collectFiles(remotePath, includeFolders, filter, found);
		return found.iterator();
	}

	private void collectFiles(String folder, boolean includeFolders, ListingFilter filter, java.util.List<FileAttribute> found) throws CloudException
	{
		java.util.List<FileAttribute> entries = new java.util.ArrayList<FileAttribute>();
		FolderIterator<FileAttribute> it = list(folder);
		while (it != null && it.hasNext()) {
			entries.add(it.next());
		}
		for (FileAttribute entry : entries) {
			if (entry.getFileSystemObjectType() == FileSystemObjectType.DIRECTORY) {
				if (includeFolders && (filter == null || filter.accept(entry))) {
					found.add(entry);
				}
				collectFiles(joinPath(folder, entry.getName()), includeFolders, filter, found);
			} else {
				FileAttribute stored = storedAttribute(entry);
				if (filter == null || filter.accept(stored)) {
					found.add(stored);
				}
			}
		}
	}

	/**
	 * Copies the local folder's files (below it too when recursive) that the destination folder
	 * does not hold with the same size, with their times.
	 */
	public void syncFolder(String localFolder, String remoteFolder, boolean recursive, boolean createFolders, boolean keepTimes, boolean overwrite) throws IOException
	{
		File[] files = new File(localFolder).listFiles();
		if (files == null) {
			return;
		}
		if (createFolders && !exists(remoteFolder)) {
			mkdirs(remoteFolder);
		}
		for (File f : files) {
			String path = joinPath(remoteFolder, f.getName());
			if (f.isDirectory()) {
				if (recursive) {
					syncFolder(f.getPath(), path, true, createFolders, keepTimes, overwrite);
				}
				continue;
			}
			FileAttribute remote = exists(path) ? getAttribute(path) : null;
			if (remote != null && (!overwrite || (remote.getSize() == f.length() && (!keepTimes || remote.getLastModified() == f.lastModified())))) {
				continue;
			}
			InputStream in = new java.io.FileInputStream(f);
			try {
				uploadStream(this, path, false, false, null, in, f.length());
			} finally {
				in.close();
			}
			if (keepTimes) {
				setLastModified(NameDecoder.getParent(path), NameDecoder.getName(path), f.lastModified());
			}
		}
	}
}
