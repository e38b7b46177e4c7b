package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.InvalidPlatformException;
import com.ixdaria.afc.vssdatabase.LibraryPathException;
import com.ixdaria.afc.vssdatabase.VSSDatabaseManager;
import com.ixdaria.afc.vssdatabase.VSSNode;
import com.ixdaria.afc.vssdatabase.VSSNotInstalledException;
import com.ixdaria.ani.util.RegistryEntry;
import com.ixdaria.ani.util.WinRegistryList;
import com.alrero.backupcmd.ArrayUtil;
import com.alrero.backupcmd.BackupUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MSSQLBackupManager extends VSSDatabaseManager {
	/**
	 * Read once at class load; the system property enables debug output when it is "true" in any
	 * letter case.
	 */
	public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.MSSQLBackupManager.debug"));

	private static MSSQLBackupManager instance = null;

	/** The name ending of a restored SQL Server backup file (VssRestorer names them so). */
	public static final String FILE_SUFFIX = ".bak";

	/** The type of a backed-up SQL Server database (see isDatabaseType). */
	public static final String EXT_TYPE = "DATABASE_TYPE";

	/** The name of this computer (default instance name). */
	private static final String computerName = System.getenv("COMPUTERNAME") != null ? System.getenv("COMPUTERNAME") : "";

	private static Comparator instanceNameComparator = new InstanceNameComparator();
	private static ArrayList systemDatabaseNames = new ArrayList() {
		{
			add("master");
			add("model");
			add("msdb");
		}
	};

	private ArrayList sqlInstances = new ArrayList();

	private static RegistryReader registry = null;

	static {
		// The registry reader is only created when the native helper is available. Any Throwable is
		// printed and swallowed, which leaves registry null so the constructor later throws
		// InvalidPlatformException.
		try {
			if (RegistryReader.available) {
				registry = new RegistryReader();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * For Debugging.
	 *
	 * @param o1
	 *          Object to be checked
	 * @param o2
	 *          Object to be checked
	 * @param msg
	 *          Message that will be put into the exception if o1 or o2 is null.
	 */
	public static void checkNull(Object o1, Object o2, String msg) {
		if (o1 == null)
			throw new RuntimeException("[" + msg + "] o1 is null");
		if (o2 == null)
			throw new RuntimeException("[" + msg + "] o2 is null");
	}// end checkNull

	/**
	 * The constructor fails with InvalidPlatformException before any registry read if the static
	 * reader was not created. Instances are loaded before the native library.
	 */
	private MSSQLBackupManager(String sVersion) {
		super("Microsoft SQL Server", sVersion, "sqlserverwriter");

		if (registry == null) {
			throw new InvalidPlatformException("Invalid platform");
		}

		loadSQLInstance();
		loadDLL();
	}// end SQLBackupManager ( String version )

	public boolean isInstalled() {
		return true;
	}

	public void renew() {
		super.renew("Microsoft SQL Server", version, "sqlserverwriter");

		loadSQLInstance();
	}

	/**
	 * Gets the MSSQLBackupManager instance.
	 *
	 * @return an instance of MSSQLBackupManager
	 * @throws SQLServerNotInstalled
	 */
	public static MSSQLBackupManager getInstance(String sVersion) throws SQLServerExpt.SQLServerNotInstalled {
		if (debug)
			System.out.println(LogHelper.getTimestamp()  + " [MSSQLBackupManager.getInstance] Version=" + sVersion);

		if (!"".equals(sVersion) && !isVersionMatched(sVersion))
			throw new SQLServerExpt.VersionMismatch();

		try {
			if (instance == null) {
				instance = new MSSQLBackupManager(SQLServerMgr.getVersion());
			} else {
				instance.renew();
			}
		} catch (VSSNotInstalledException vnie) {
			throw new SQLServerExpt.SQLServerNotInstalled();
		} catch (LibraryPathException lpe) {
			throw new SQLServerExpt.UnableToLoadLibrary();
		}
		return instance;
	}// end getInstance ()

	@Override
	protected synchronized final void loadDLL() {
		// Checked under the method lock, so concurrent callers load the library only once.
		if (dllLoaded) //double checking
			return;

		try {
			super.loadDLL();
		} catch (SecurityException se) {
			String sException = se.getMessage();

			if (debug) {
				System.out.println(LogHelper.getTimestamp()  + " [MSSQLBackupManager.loadDLL][SecurityException] " + sException);
				se.printStackTrace();
			}

			// Both load failures surface as LibraryPathException, which getInstance turns into
			// UnableToLoadLibrary. Only the SecurityException is kept as the cause.
			throw new LibraryPathException(sException, se);
		} catch (UnsatisfiedLinkError ule) {
			String sException = ule.getMessage();

			if (debug) {
				System.out.println(LogHelper.getTimestamp()  + " [MSSQLBackupManager.loadDLL][SecurityException] " + sException);
				ule.printStackTrace();
			}

			throw new LibraryPathException(sException);
		}
	}

	@Override
	public String getUploadType(String sBackupPath, boolean isVirtual) {
		return getMSQLUploadType(sBackupPath, isVirtual);
	}

	/**
	 * The type follows the backslash depth of a virtual path. "A" gives INSTANCE_TYPE, "A\System
	 * Databases" gives the system folder type, and "A\db" or "A\System Databases\model" gives
	 * DATABASE_TYPE. Deeper paths and all non-virtual paths give "".
	 */
	public static String getMSQLUploadType(String sUploadPath, boolean isVirtual) {
		if (!isVirtual)
			return "";

		String[] sToken = StringSplitter.split(sUploadPath, "\\");
		if (sToken.length == -1) {
			return "";
		}

		String sType = "";

		switch (sToken.length) {
			case 1:
				sType = "INSTANCE_TYPE";
				break;
			case 2:
				if (sToken[1].equals("System Databases")) {
					sType = "SQL_SYS_DATABASE_FOLDER_TYPE";
				} else {
					sType = "DATABASE_TYPE";
				}
				break;
			case 3:
				sType = "DATABASE_TYPE";
				break;
			default:
				sType = "";
				break;
		}

		if (debug)
			System.out.println(LogHelper.getTimestamp()  + " [MSSQLBackupManager.getMSQLUploadType] sUploadPath='" + sUploadPath + "' return Type=" + sType);
		return sType;
	}

	@Override
	public Collection list(String sOrigPath) {
		Collection collection = super.list(sOrigPath);
		// The cast assumes the superclass returns a List. Empty and single-element results are
		// left as they are.
		if (collection != null && collection.size() > 1) {
			sortNode((List) collection);
		}
		return collection;
	}

	public void sortNode(List vector) {
		Collections.sort(vector, new SystemNodeComparator(this));
	}

	public static void sortDir(List vector) {
		Collections.sort(vector, new RestoreFileComparator());
	}

	/**
	 * determines the sort priority of the given extension type
	 *
	 * @param sExtType
	 *          given extension type
	 * @return the priority, lower values sort first
	 **/
	public static int getExtTypePriority(String sExtType) {
		if (sExtType.equals("ROOT_TYPE")) {
			return 0;
		} else if (sExtType.equals("SQL_SYS_DATABASE_FOLDER_TYPE")) {
			return 1;
		} else if (sExtType.equals("DATABASE_TYPE")) {
			return 2;
		} else {
			return 3;
		}
	}

	@Override
	public void addShadowBackupNode(String sComponentPath, String sNodePath, String sExtType) {
		if (sComponentPath.startsWith("\\")) {
			sComponentPath = sComponentPath.substring(1);
		}

		if (sNodePath.startsWith("\\")) {
			sNodePath = sNodePath.substring(1);
		}

		if (vssDebug) {
			System.out.println(LogHelper.getTimestamp() + " [VSSBackupManager.addShadowBackupNode] sNodePath='" + sNodePath + "', sComponentPath ='" + sComponentPath + "'");
		}

		Iterator iter = sqlInstances.iterator();
		while (iter.hasNext()) {
			ArrayUtil sqlInstance = (ArrayUtil) iter.next();

			if (sComponentPath.toUpperCase().startsWith(sqlInstance.getName().toUpperCase())) {
				String rootPath = BackupUtil.urlEncode(sqlInstance.getName());
				String rootName = BackupUtil.urlEncode(sqlInstance.getPathVersion());

				//Add sql server as root
				addNode("", new MSSQLNode("INSTANCE_TYPE", rootPath, rootName, ""));

				// This is the remainder after the instance name. For example, component
				// "PC\SQL2\model" under instance "PC\SQL2" leaves "model", which is a system
				// database and goes under "System Databases".
				String sTemp = sComponentPath.substring(sqlInstance.getName().length());
				if (sTemp.startsWith("\\")) {
					sTemp = sTemp.substring(1);
				}

				String rootPath2 = rootPath;
				String rootName2 = rootName;

				boolean isSystemDatabase = isSystemDatabase(sTemp);

				//Add system database folder
				if (isSystemDatabase) {
					rootPath2 = rootPath2 + "\\" + "System Databases";
					rootName2 = rootName2 + "\\" + "System Databases";

					addNode(rootPath, new MSSQLNode("SQL_SYS_DATABASE_FOLDER_TYPE", rootPath2, rootName2, ""));
				}

				String rootPath3 = rootPath2 + "\\" + BackupUtil.urlEncode(sTemp);
				String rootName3 = rootName2 + "\\" + BackupUtil.urlEncode(sTemp);

				//Add sql database
				addNode(rootPath2, new MSSQLNode("DATABASE_TYPE", rootPath3, rootName3, sExtType));
				return;
			} else {
				continue;
			}
		}
	}

	/**
	 * Build VSSBasic.Node from components string
	 *
	 * @param sComponentPath
	 *          The VSS component path to be built
	 * @param sExtType
	 *          Extra information stored in the node
	 * @return VSSBasic.Node, or null if no instance matches
	 */
	public IVSSBasic.Node getMSSQLNode(String sComponentPath, String sExtType) {
		if (sComponentPath.startsWith("\\")) {
			sComponentPath = sComponentPath.substring(1);
		}

		Iterator iter = sqlInstances.iterator();
		while (iter.hasNext()) {
			ArrayUtil sqlInstance = (ArrayUtil) iter.next();

			// Matching follows the same prefix rule and order as addShadowBackupNode, so both
			// build the same paths for a component.
			if (sComponentPath.toUpperCase().startsWith(sqlInstance.getName().toUpperCase())) {
				String rootPath = BackupUtil.urlEncode(sqlInstance.getName());
				String rootName = BackupUtil.urlEncode(sqlInstance.getPathVersion());

				// An exact instance name gives the instance node. A path ending in "System
				// Databases" gives the folder node. Anything else is treated as a database.
				if (sComponentPath.equalsIgnoreCase(sqlInstance.getName())) {
					return new MSSQLNode("INSTANCE_TYPE", rootPath, rootName, sExtType);
				} else if (sComponentPath.endsWith("System Databases")) {
					return new MSSQLNode("SQL_SYS_DATABASE_FOLDER_TYPE", rootPath + "\\" + "System Databases", rootName + "\\" + "System Databases", sExtType);
				}

				String sTemp = sComponentPath.substring(sqlInstance.getName().length());
				if (sTemp.startsWith("\\")) {
					sTemp = sTemp.substring(1);
				}

				String rootPath2 = rootPath;
				String rootName2 = rootName;

				boolean isSystemDatabase = isSystemDatabase(sTemp);

				//Add system database folder
				if (isSystemDatabase) {
					rootPath2 = rootPath2 + "\\" + "System Databases";
					rootName2 = rootName2 + "\\" + "System Databases";
				}

				rootPath2 = rootPath2 + "\\" + BackupUtil.urlEncode(sTemp);
				rootName2 = rootName2 + "\\" + BackupUtil.urlEncode(sTemp);

				//Add sql database
				return new MSSQLNode("DATABASE_TYPE", rootPath2, rootName2, sExtType);
			} else {
				continue;
			}
		}

		return null;// Return null if no match found
	}

	@Override
	public void addBackupComponent(String sComponentPath, String sNodePath, String sExtType) {
		if (vssDebug) {
			System.out.println(LogHelper.getTimestamp() + " [VSSBackupManager.addShadowBackupNode] sNodePath='" + sNodePath + "', sComponentPath ='" + sComponentPath + "'");
		}

		// Components that match no loaded instance are dropped without notice.
		IVSSBasic.Node node = getMSSQLNode(sComponentPath, sExtType);
		if (node != null) {
			backupNodes.put(sComponentPath, node);
		}
	}// end addBackupComponent ( String sComponentPath, String sNodePath, String
	 // sExtType )

	/**
	 * check whether the system db path is like "System Databases \ <db_name>" if
	 * contains, remove it, so it can be the same level as normal database such
	 * as: <inst> \ <db_name> for example: Instance1 \ sharemate or Instance1 \
	 * System Databases \ model will treat as the same
	 *
	 */
	public String reviseBackupPathToVSSComponentPath(String sBackupPath) {
		// For example, "Inst\System Databases\model" becomes "Inst\model". The segment is matched
		// case-insensitively and removed wherever it appears.
		String sReviseBackupPath = "";
		String[] sTempPaths = StringSplitter.split(sBackupPath, "\\");

		for (String sTempPath : sTempPaths) {
			if (sTempPath.equalsIgnoreCase("System Databases")) {
				// special case for system database
				// no necessary to gather the "System Databases' for now
				continue;
			}

			sReviseBackupPath += ("".equals(sReviseBackupPath)) ? sTempPath : "\\" + sTempPath;
		}

		return sReviseBackupPath;
	}

	public String getRootName() {
		return "Microsoft SQL Server";
	}

	@Override
	protected final IVSSBasic.Node resolveNode(IVSSBasic.Node node) {
		return node;
	}

	/**
	 * @return true when version of sqlserver matches the instances
	 */
	public static boolean isVersionMatched(String sVersion) {
		// Exact, case-sensitive comparison with the detected server version.
		boolean isVersionMatched = false;
		String sTemp = SQLServerMgr.getVersion();
		if (sTemp.equals(sVersion)) {
			isVersionMatched = true;
		}

		return isVersionMatched;
	}

	/**
	 * @return true when it is a data base
	 */
	public static boolean isDatabaseType(String sType) {
		return "DATABASE_TYPE".equals(sType);
	}

	/**
	 * @return true when the backup or retore path is a database
	 */
	public static boolean isDataBasePath(String sPath) {
		String sType = getMSQLUploadType(sPath, true);
		return isDatabaseType(sType);
	}

	public static boolean isFullDataBaseFile(String sFile) {
		// Case-sensitive, so ".MDF" returns false.
		if (sFile.endsWith(".mdf")) {
			return true;
		}

		return false;
	}

	@Override
	protected final void onEvent(VSSNode event) {
	}

	public ArrayUtil getSqlInstance(String sPath) {
		// Unlike the prefix matching above, this lookup is exact and case-sensitive.
		if (sPath == null || "".equals(sPath)) {
			return null;
		}

		Iterator iter = sqlInstances.iterator();
		while (iter.hasNext()) {
			ArrayUtil sqlInstance = (ArrayUtil) iter.next();
			if (sPath.equals(sqlInstance.getName())) {
				return sqlInstance;
			}
		}

		return null;
	}

	/*
	 * reload all instance of the sql server
	 */
	public void loadSQLInstance() {
		// Cleared first, then filled from both the native and the Wow6432Node registry views. The
		// second read can therefore find instances from the first.
		sqlInstances.clear();
		sqlInstances.addAll(readInstances("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server"));
		sqlInstances.addAll(readInstances("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server"));
		// Descending order puts "PC\SQL2" before "PC", so prefix matching does not let the default
		// instance claim a named instance's components.
		Collections.sort(sqlInstances, instanceNameComparator);
	}

	/*
	 * read the instance of SQL Server
	 */
	private ArrayList readInstances(String instancesPath) {
		ArrayList result = new ArrayList();

		String instanceName;
		String serverPath;
		String version;

		// Each entry is named after the instance. Its value is the subkey that holds
		// MSSQLServer\CurrentVersion.
		WinRegistryList baseList = registry.getList(instancesPath + "\\Instance Names\\SQL");
		Iterator it = baseList.iterator();

		while (it.hasNext()) {
			// If no CurrentVersion value is found, pathVersion stays "" and instanceName keeps the
			// raw registry name without the computer name.
			String pathVersion = "";
			Object obj = it.next();
			String fullpath;
			String prop;
			if (obj instanceof RegistryEntry) {
				fullpath = ((RegistryEntry) obj).getPath();
				prop = NameDecoder.getName(fullpath);
			} else {
				continue;
			}

			instanceName = prop;
			String dir = ((RegistryEntry) obj).getValue();

			WinRegistryList baseList2 = registry.getList(instancesPath + "\\" + dir + "\\MSSQLServer\\CurrentVersion");
			Iterator it2 = baseList2.iterator();

			while (it2.hasNext()) {
				obj = it2.next();
				if (obj instanceof RegistryEntry) {
					prop = NameDecoder.getName(((RegistryEntry) obj).getPath());
				} else {
					continue;
				}

				if (prop.equals("CurrentVersion")) {
					version = ((RegistryEntry) obj).getValue();

					// MICROSOFT##SSEE is reached through a named pipe, and MSSQLSERVER is the
					// default instance addressed by computer name alone. For example, computer
					// "PC", instance "SQL2" and version "v" give name "PC\SQL2" and "PC\SQL2 (SQL
					// Server v)".
					if (instanceName.equals("MICROSOFT##SSEE")) {
						serverPath = "\\\\.\\pipe\\MSSQL$MICROSOFT##SSEE\\sql\\query";
					} else if (instanceName.equals("MSSQLSERVER")) {
						serverPath = computerName;
						instanceName = "";
					} else {
						serverPath = computerName + "\\" + instanceName;
					}

					if (!"".equals(instanceName)) {
						instanceName = computerName + "\\" + instanceName;
					} else {
						instanceName = computerName;
					}

					pathVersion = MessageFormat.format("{0} ({1} {2})", serverPath, "SQL Server", version);
					break;
				}
			}

			// An instance already present in sqlInstances keeps its existing object and label.
			ArrayUtil sqlInstance = getSqlInstance(instanceName);
			if (sqlInstance == null) {
				sqlInstance = new ArrayUtil(instanceName, pathVersion);
			}

			result.add(sqlInstance);
		}

		return result;
	}

	/*
	 * check if the given database is a system db
	 *
	 * @String dbName: the database's name to check
	 *
	 * @return true: if the database is a system db false: if not a system db
	 */
	public boolean isSystemDatabase(String dbName) {
		// Case-insensitive; only master, model and msdb count.
		return systemDatabaseNames.contains(dbName.toLowerCase());
	}

	public static String getDisplayPath(String sPath) {
		return new String(BackupUtil.urlDecode(sPath));
	}

	/**
	 * Path and name are both stored encoded. The display methods decode them, and the display name
	 * is the last component of the path.
	 */
	public static class MSSQLNode extends VSSNode
	{
		public MSSQLNode(String sType, String sName, String sPath, String sExpInfo)
		{
			super(sType, sName, sPath, sExpInfo);
		}// end MSSQLNode ( String sType, String sName, String sPath, String sExpInfo )

		/**
		 * Get node user display name
		 *
		 * @return decoded name of this node
		 **/
		@Override
		public String getDisplayName()
		{
			String encodePath = NameDecoder.getName(path);
			return new String(BackupUtil.urlDecode(encodePath));
		}// end getDisplayName ()

		/**
		 * Get node user display path
		 *
		 * @return decoded path used for displaying on GUI
		 **/
		@Override
		public String getDisplayPath()
		{
			return new String(BackupUtil.urlDecode(path));
		}// end getDisplayPath ()
	}
}
