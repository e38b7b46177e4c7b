/*
 * Wraps a native JNI library that works with a Notes client or Domino server installation,
 * exposing file listing, database backup and copy, restore, recovery, transaction-log spooling and
 * notes.ini environment access through an abstract manager. The nested Notes and Domino subclasses
 * implement each abstract operation by forwarding it to the matching native function, usually with
 * the ini path fetched from the native getNotesIniPath. Callers get a manager from getNotesManager
 * or getDominoManager. These build the instance, which loads the JNI library once per JVM and, on
 * a 64-bit JVM, checks for the wrapper COM server and registers it if needed. They then run
 * check() before returning it. The listing methods turn the flat string arrays from native code
 * into LotusFile objects through buildLotusFiles. Static helpers launch external tools through
 * executeCmd or ProcessExecutor, and the static libraryLoaded and comServerRegistered flags are
 * shared by every instance.
 */
package com.ixdaria.afc.lotus;

import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.RegistryUtil;
import com.alrero.backup.BackupOptions;
import com.alrero.backup.ProcessExecutor;
import com.alrero.backup.ExecResult;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract public class LotusBackupManager
{
	/**
	 * Set by the system property com.ixdaria.afc.lotus.debug with the value "true" in any case. It
	 * only controls debugLog output.
	 */
	public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.lotus.debug"));
	
    /**
     * Read once when the manager is built from the default calendar and added to database
     * timestamps in buildLotusFiles; the DST part is the one in force at construction, so a zone
     * at UTC+8 without DST gives 28,800,000 + 0 ms.
     */
    private final int zoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
    private final int dstOffset = Calendar.getInstance().get(Calendar.DST_OFFSET);

    /**
     * Shared by all instances; set only after System.loadLibrary succeeds, so later constructions
     * skip loading and a failed load is retried on the next construction.
     */
    private static boolean libraryLoaded = false;
    
    /**
     * 5 * 1000 gives 5,000 ms.
     */
    static int shortTimeoutMs = 5 * 1000;

    /**
     * 5 * 1000 * 120 gives 600,000 ms, which is ten minutes.
     */
    static int longTimeoutMs = 5 * 1000 * 120;
    
    /**
     * Pattern for getTimeString and getTimeStringInGMT; the date and time parts are separated by a
     * single space, which recoverBackupFileByCmd depends on when it splits the formatted string
     * into two tool arguments.
     */
    private static String dateFormat = "MM/dd/yyyy HH:mm:ss";
    
    /**
     * Image names that isDominoServiceStarted passes to a TASKLIST filter one at a time.
     */
    private static final String[] dominoServiceExes = new String[] { "nservice.exe" };
    
    static final String[] notesServerExes = new String[] { "nserver.exe" };
    
    static final String[] notesExes = new String[] { "notes.exe", "nlnotes.exe", "notes2.exe" };

    /**
     * Substrings that recoverBackupFileByCmd looks for in each stdout line of a successful run; a
     * line that contains one is treated as an error report.
     */
    private static final String[] errorMarkers = new String[] {"error"};
    
    static final String[] corruptionMarkers = new String[] {"**** DbMarkCorrupt", "Error", "Unable to fixup"};
    
    /**
     * Run with "/regserver" by the constructor when the server version string on a 64-bit JVM
     * lacks the COM server marker.
     */
    private static String wrapperExe = "LotusNotesWrapper.exe";
    
    /**
     * Base names handed to System.loadLibrary, which maps them to the platform file name, for
     * example LotusJNI64.dll on Windows; the 64 variant is used on a 64-bit JVM.
     */
    private static String jniLibName = "LotusJNI";
    
    private static String jni64LibName = "LotusJNI64";
    
    /**
     * check() requires this file to exist directly inside the application directory.
     */
    private static String notesDllName = "nnotes.dll";
    
    public static String fixupExe = "nfixup.exe";

    /**
     * Holds the third constructor argument; both subclasses pass their b64 flag here.
     */
    private boolean registerComServer = true;

    /**
     * Static, so a successful registration check covers every later instance in the JVM; it stays
     * false if the constructor returns early on a malformed version string.
     */
    private static boolean comServerRegistered = false;
    	
    /**
     * The ini path given to the constructor; check() and the subclass check methods use this
     * field, while the other operations ask the native getNotesIniPath instead.
     */
    protected String notesIniPath = "";
    // file extensions that need to be processed as database
    private static String[] databaseExtensions = { "box", "nsf", "ntf" }; 
    // transaction log file extensions
    private static String[] transLogExtensions = { "txn" , "lfh"};
    /**
     * Fixed list view of the lowercase extensions; isDatabase lowercases its argument first, so
     * "NSF" matches too.
     */
    private static java.util.List databaseExtensionList = java.util.Arrays.asList(databaseExtensions); 

    protected String configDir;

    public abstract String getNotesIniPath();
    
    public abstract String getAppDir();

    public abstract String getDataDir();
    
    public abstract String getVersion();    
    
    /**
     * In both subclasses, sDBDir is handed to the native list call as the mount point and file
     * supplies the logical path of the directory to list.
     */
    public abstract LotusFile[] listFiles(String sDBDir, LotusFile file);

    /**
     * Builds the Lotus files from the flat attribute array returned by the JNI list functions,
     * six entries per file. The file path is always resolved to its canonical path.
     */
    protected final LotusFile[] buildLotusFiles(LotusFile dbDir, String[] sFullPath, boolean bUseCanonicalPath)
    {
        // A null directory or a null native result gives an empty array, so callers never have to
        // test for null.
        if (dbDir == null || sFullPath == null)
        {
            return new LotusFile[0];
        }
        
    	File dbFile = null;

    	java.util.List vFiles = new java.util.ArrayList();
        
    	// The native array holds six strings per file: name, type, the third value given to
    	// LotusFile, path, date and time. Integer division drops a trailing partial record, so 13
    	// strings give two files.
    	for (int i = 0; i < sFullPath.length / 6; i++)
        {
        	String sAbsPath = null;
        	String fileName = sFullPath[6 * i];
        	String fileType = sFullPath[6 * i + 1];
        	String sFile = sFullPath[6 * i + 2];
        	String filePath = sFullPath[6 * i + 3];
        	File file = new File(filePath);
        	// Resolves "." , ".." and links; if canonicalization throws, the absolute path is used
        	// instead.
        	try
        	{
        		sAbsPath = file.getCanonicalPath();
        	}
        	catch ( Exception e )
        	{
        		sAbsPath = file.getAbsolutePath();
        	}

        	String extName = "";
        	// The extension is the last dot-separated part of the name, so if "mail.nsf" splits
        	// into "mail" and "nsf" the extension is "nsf"; a split with fewer than two parts
        	// leaves it empty.
        	String[] sTemp = (fileName != null) ? PathUtil.split(fileName, ".") : null;
			if ( sTemp != null && sTemp.length >= 2 )
        	{
        		extName = sTemp[sTemp.length - 1];
            }
        	long lastModifiedTime = -1;
            // Only database-extension entries that native code marks as "$NOTEFILE" take their
            // time from the date and time strings; all others use the file system, where
            // File.lastModified returns 0 for a missing file.
            if ( isDatabase(extName) && "$NOTEFILE".equals(fileType) )
            {
            	String dateStr = sFullPath[6 * i + 4];
            	String timeStr = sFullPath[6 * i + 5];
            	// A null date or time string becomes "", which Long.parseLong rejects with
            	// NumberFormatException, ending the whole listing call.
            	lastModifiedTime = Long.parseLong((dateStr == null) ? "" : dateStr);
            	long time = Long.parseLong((timeStr == null) ? "" : timeStr);
            	// The parsed date is converted by DateTimeUtil.toDate into epoch milliseconds,
            	// then the parsed time value and both zone offsets are added to that.
            	lastModifiedTime = DateTimeUtil.toDate(lastModifiedTime).getTime();
            	lastModifiedTime += time + zoneOffset + dstOffset;            	
            } 
            else
            {
            	dbFile = new File(sAbsPath);
            	lastModifiedTime = dbFile.lastModified();
            }
            
            LotusFile lotusFile = new LotusFile(fileName, fileType, sFile, lastModifiedTime, sAbsPath, getDataDir(), dbDir, bUseCanonicalPath);
            // skip linked files and database files that are not note files
            boolean isSkipped = (lotusFile.isDirLink() && lotusFile.isLinkedFile()) || (isDatabase(lotusFile) && !lotusFile.isNoteFile());
            if ( isSkipped )
            {
        		debugLog("[LotusBackupManager.isSkipFile] Lotus File '" + lotusFile.getLogicalPath() + "' is skipped.");
            }
            if ( !isSkipped )
            {
            	vFiles.add(lotusFile);
            }
        }
        return (LotusFile[])vFiles.toArray(new LotusFile[0]);
    }
    
    public abstract LotusFile[] listDBFiles(String sDBDir, LotusFile file);
    
    public abstract LotusFile[] listLogFiles();
    
    public abstract String backupDB(String sDBDir, String sFilePath, String dbrecordPath, long versionDate);

    public abstract String copyDataFile(String sDBDir, String sFilePath, String dbrecordpath, long versionDate);
    
	public abstract String copyFileAbsolute(String sSrcPath, String sDestPath);

	/**
	 * Uses "" as the current transaction log path.
	 */
	public String spoolArchiveLogs(String sDestFilePath)
	{
		return spoolArchiveLogs(sDestFilePath, "");
	}
	
	public abstract String spoolArchiveLogs(String sDestFilePath, String sCurrentXactionLogPath);
	
	public abstract String getEnvironmentString(String sKeyName);

	public abstract String checkBackupFile(String sFilePath);
	
	/**
	 * Recover the corrupted backup file.
	 */
	public abstract String recoverBackupFile(String sFilePath, long versionDate, boolean bMarkCorruptedFile, boolean bNewDBIID, boolean bNewRepID);

	public abstract String restoreDB(String sSourceDBPath, String sRestoreTo, String processID);

	public abstract String getTransLogStyle();
	
	public abstract boolean setEnvironmentInt(String sKeyName, int value);
	
	public abstract boolean setEnvironmentVariable(String sKeyName, String value);

	public abstract void startup() throws LotusExpt.DominoStartupError;

	public abstract void shutdown() throws LotusExpt.DominoShutdownError;
	
	public abstract boolean isRunning();

	public abstract void initRestore() throws Exception;

	public abstract void endRestore();
	
	public abstract String getLogTime();

	public abstract String getServerVersion();
	
	public abstract void checkIntegrity(String sLogBkPath) throws LotusExpt, IOException, InterruptedException;
	
	public abstract LotusBackupManager.LotusDBInfo getDBInfo(String sDBFullPath);
	
	public abstract void checkInstalled() throws LotusExpt.DominoNotInstalled, LotusExpt.NotesNotInstalled;
	
	public abstract void checkIsSupportedVersion() throws LotusExpt.InvalidDominoVersion, LotusExpt.InvalidNotesVersion;

	public abstract void checkAPICallSuccess() throws LotusExpt;

	public abstract void checkAPICrash() throws LotusExpt;

	public abstract void checkInstallType() throws LotusExpt;
	
	//
	//~ =========> JNI native methods ==============================================================
	//

	public native boolean chownNotes(String sNotesIni);
	
	public native boolean mkdirs(String sLogDir) throws LotusExpt;
	
	protected native String getDominoServerVersion();

	protected native String getNotesServerVersion();

	protected native String getNotesAppDir(String sNotesIni);
	
	protected native String getNotesDataDir(String sNotesIni);

	protected native String getDominoAppDir(String sNotesIni);

	protected native String getDominoDataDir(String sNotesIni);

	protected native String getNotesVersion(String sNotesIni);

	protected native String getDominoVersion(String sNotesIni);
	
	protected native String[] listNotesFiles(String sNotesIni, String mountPoint, String dbDir);

	protected native String[] listNotesDBFiles(String sNotesIni, String mountPoint, String dbDir);

	protected native String[] listDominoFiles(String sNotesIni, String mountPoint, String dbDir);

	protected native String[] listDominoDBFiles(String sNotesIni, String mountPoint, String dbDir);

	protected native String backupNotesDB(String sNotesIni, String sFilePath, String dbrecordpath);

	protected native String backupDominoDB(String sNotesIni, String sFilePath, String dbrecordpath);

	protected native String copyNotesFile(String sSrcFile, String sDestFile);

	protected native String copyDominoFile(String sSrcFile, String sDestFile);

	protected native String spoolNotesArchiveLogs(String sNotesIni, String sLogDir, String sDestFilePath, String sCurrentXactionLogDir);

	protected native String spoolDominoArchiveLogs(String sNotesIni, String sLogDir, String sDestFilePath, String sCurrentXactionLogDir);

	protected native String getNotesEnvironmentString(String sNotesIni, String sKeyName);
	
	protected native String getDominoEnvironmentString(String sNotesIni, String sKeyName);
	
	protected native String checkNotesBackupFile(String sNotesIni, String sFilePath);
	
	protected native String checkDominoBackupFile(String sNotesIni, String sFilePath);
	
	protected native String recoverNotesBackupFile(String sNotesIni, String sFilePath, boolean bMarkCorruptedFile, boolean bNewDBIID, boolean bNewRepID, String sLibPath);
	
	protected native String recoverDominoBackupFile(String sNotesIni, String sFilePath, boolean bMarkCorruptedFile, boolean bNewDBIID, boolean bNewRepID, String sLibPath);

	protected native String restoreNotesDB(String sNotesIni, String sSourceDBPath, String sRestoreTo, String sProcessID);

	protected native String restoreDominoDB(String sNotesIni, String sSourceDBPath, String sRestoreTo, String sProcessID);

	protected native String getNotesTransLogStyle(String sNotesIni);
	
	protected native String getDominoTransLogStyle(String sNotesIni);

	protected native boolean setDominoEnvironmentInt(String sNotesIni, int value, String variable);

	protected native boolean setNotesEnvironmentInt(String sNotesIni, int value, String variable);
	
	protected native boolean setDominoEnvironmentVariable(String sNotesIni, String sKeyName, String sValue);
	
	protected native boolean setNotesEnvironmentVariable(String sNotesIni, String sKeyName, String sValue);
	
	protected native boolean isNotesInstalled(String sNotesIni);
	
	protected native boolean isDominoInstalled(String sNotesIni);
	
	protected native void appendJavaLibraryPath(String newPath);
	
	protected native String shutdownDominoServer(String sNotesIni);
	
	protected native String checkInitNotes(String sNotesIni);
	
	protected native String checkInitDomino(String sNotesIni);
	
	protected native String getNotesDBInfo(String sNotesIni, String dbMountPoint, String dbNSFPath);

	protected native String getDominoDBInfo(String sNotesIni, String dbMountPoint, String dbNSFPath);
	
	
    //
    //~ =========> Static methods ==============================================================
    //
	static ExecResult executeCmd(String[] cmd, String[] env, File dir, boolean bCaptureOutput) throws IOException, InterruptedException
	{
		// Rewrites each bare .exe or .bat argument to a full path found on java.library.path, logs
		// the command line, runs it through ProcessExecutor and logs the elapsed time.
		StringBuffer sCmdLine = new StringBuffer();

		// execute command with full path
		// do not execute command from Lotus home directory
		String sLibPath = System.getProperty("java.library.path");
		// Entries of java.library.path are separated by ';' on Windows and ':' elsewhere.
		String pathSeparator = ":";
		if ( BackupOptions.IS_WINDOWS )
		{
			pathSeparator = ";";
		}
		String[] sPath = StringUtil.split(sLibPath, pathSeparator);
		// If the split gives null, no argument is rewritten and the command runs as given.
		if ( sPath != null )
		{
			for ( int i = 0; i < cmd.length; i++ )
			{
				// quick check on input string before the case conversion
				String sFile = cmd[i];
				// Arguments whose second character is ':' are left alone, so a drive-letter path
				// such as "C:\x.exe" is never rewritten; one-character strings pass this test.
				if ( sFile != null && (sFile.length() <= 1 || ':' != sFile.charAt(1)) )
				{
					// The suffix test is case-insensitive, so "LotusBM.EXE" also qualifies.
					if ( (sFile.toLowerCase().endsWith(".exe") || sFile.toLowerCase().endsWith(".bat"))	)
					{
						// Every directory is tried and each existing match overwrites cmd[i]. The
						// lookup keeps using the original name, so with "A;B" both holding the
						// file, B's path wins.
						for ( int j = 0; j < sPath.length; j++ )
						{
							String sDir = sPath[j];
							File fullPathFile = new File ( sDir + File.separator + sFile );
							String sFullPath = null;
				        	try
				        	{
				        		sFullPath = fullPathFile.getCanonicalPath();
				        	}
				        	catch ( Exception e )
				        	{
				        		sFullPath = fullPathFile.getAbsolutePath();
				        	}
				        	debugLog("sFullPath=" + sFullPath);
							// Only an existing file replaces the argument; otherwise the bare name
							// is left for the process launcher to find.
							if (PathUtil.exists(fullPathFile))
							{
								cmd[i] = sFullPath;
							}
						}
					}
				}
			}
		}
		
		// The joined string is used only for the debug messages, not for execution.
		for ( int i = 0; i < cmd.length; i++ )
		{
			sCmdLine.append(cmd[i]);
			sCmdLine.append(" ");
		}
		long startTime = System.currentTimeMillis();
		debugLog("[LotusBackupManager.executeCmd] execute \"" + sCmdLine.toString() + "\"");
		
		ExecResult execResult = ProcessExecutor.execute(cmd, env, dir, bCaptureOutput);

		long endTime = System.currentTimeMillis();
		// Elapsed time is logged in whole seconds, truncated, so 1,999 ms prints "0s" plus...
		// rather 1s for 1,999 ms since 1999 / 1000 is 1.
		long millis = endTime - startTime;
		debugLog("[LotusBackupManager.executeCmd] execute \"" + sCmdLine.toString() + "\" ends, time elasped = " + (millis / 1000) + "s");
		
		return execResult;
	}
	/**
	 * Returns true if the first line of the file is the Notes.ini signature, otherwise false
	 */
	private static boolean isNotesIniFile( String sFile )
	{
		// Only the first line decides: the loop returns on its first pass, and the match is exact
		// and case-sensitive, so a leading byte-order mark or trailing space gives false. An empty
		// file or an IOException also gives false.
		java.io.BufferedReader reader = null;
		try
		{
			reader = new java.io.BufferedReader( new java.io.FileReader( sFile ) );
			String   sLine = null;
			while ( ( sLine = reader.readLine() ) != null )
			{
				if ( "[Notes]".equals( sLine ) )
					return true;
				else
					return false;
			}
		}
		catch ( java.io.IOException e )
		{ /* fall through */
		}
		finally
		{
			// The reader is closed whether or not a line was read, and a close failure is ignored.
			if ( reader != null ) try{ reader.close(); } catch ( java.io.IOException x ) { }
		}
		return false;
	}

	private static boolean hasNotesIni( String sDir )
	{
		// File.listFiles returns null when the path is not a readable directory, which gives
		// false; the name match ignores case.
		File dir = new File( sDir );
		File files[] = dir.listFiles();
		for ( int i = 0; files != null  && i < files.length; i++ )
			if ( "notes.ini".equalsIgnoreCase(files[i].getName()) )
				return true;
		return false;
	}
	
    /**
     * Locates the default notes.ini of a Notes installation.
     * Returns "" if it cannot be found.
     */
    public static String getNotesDefaultNotesIniPath(boolean b64)
    {
    	// On Windows the lookup order is the application directory, then the data directory, then
    	// the per-user data folder; elsewhere it checks one fixed path.
    	if ( BackupOptions.IS_WINDOWS )
    	{
    		// A throwaway Notes manager with an empty ini path is built only to ask native code
    		// for the directories; if the library cannot load, its constructor throws LotusExpt.
    		LotusBackupManager manager = new LotusBackupManager.Notes( "", b64);
        	String path = null;
    		path = manager.getAppDir();
        	if ( hasNotesIni( path ) )
    			return new File( path, "notes.ini" ).getAbsolutePath();
    
    		path = manager.getDataDir();
        	if ( hasNotesIni( path ) )
    			return new File( path, "notes.ini" ).getAbsolutePath();
    		
    		// Per-user data folder under the user's home: AppData\Local\Lotus\Notes\Data.
    		String sUserHome = System.getProperty( "user.home" );
    		String sBasePath = sUserHome + File.separator + "AppData" + File.separator
    				+ "Local" + File.separator + "Lotus" + File.separator + "Notes" + File.separator + "Data";
    		File dataDir = new File(sBasePath, "notes.ini");
    		if ( PathUtil.exists(dataDir))
    			return dataDir.getAbsolutePath();
    		
    		// notes.ini not found
    		return "";
    	}
    	else
    	{
    		File unixStyle   = new File( "/local/notesdata/notes.ini" );
    		if ( unixStyle.exists() )
    			return unixStyle.getAbsolutePath();
    		return "";
    	}
    }
    	
    /**
     * Locates the default notes.ini of a Domino installation.
     * Returns "" if it cannot be found.
     */
    public static String getDominoDefaultNotesIniPath(boolean b64)
    {
    	if ( BackupOptions.IS_WINDOWS )
    	{
    		// Same search as the Notes variant but through a Domino manager and without the
    		// per-user fallback.
    		LotusBackupManager manager = new LotusBackupManager.Domino( "", b64);
        	String path = null;
    		path = manager.getAppDir();
        	if ( hasNotesIni( path ) )
    			return new File( path, "notes.ini" ).getAbsolutePath();
    
    		path = manager.getDataDir();
        	if ( hasNotesIni( path ) )
    			return new File( path, "notes.ini" ).getAbsolutePath();
    		
    		// notes.ini not found
    		return "";
    	}
    	else
    	{
    		File unixStyle   = new File( "/local/notesdata/notes.ini" );
    		if ( unixStyle.exists() )
    			return unixStyle.getAbsolutePath();
    		return "";
    	}
    }

	/**
	 * Runs the Lotus backup tool in test mode and checks that it echoes the test token.
	 * sSupplyPath, if given, is prepended to the PATH of the tool's process.
	 */
	protected static void checkAPICrash(String sSupplyPath) throws LotusExpt
	{
		// A custom environment is built only when sSupplyPath is non-empty; otherwise sEnvp stays
		// null and goes to executeCmd as is.
		String[] sEnvp = null;
		if ( sSupplyPath != null && !"".equals(sSupplyPath) )
		{
			List envList = new ArrayList();
			Map envMap = System.getenv();
			if ( envMap != null )
			{
				Set entrySet = envMap.entrySet();
				Iterator it = entrySet.iterator();
				while ( it.hasNext() )
				{
					Map.Entry entry = (Map.Entry) it.next();
					String sValue = (String)entry.getValue();
					// The key is matched ignoring case, so Windows' "Path" qualifies; its original
					// spelling is kept, so "Path=C:\W" with sSupplyPath "C:\N" becomes
					// "Path=C:\N;C:\W".
					if ( sSupplyPath != null && !"".equals(sSupplyPath) && 
						((String)entry.getKey()).equalsIgnoreCase("PATH") )
					{
						sValue = sSupplyPath + ";" + sValue;
					}
		            envList.add((String)entry.getKey() + "=" + sValue);
				}
			}
			sEnvp = (String[])envList.toArray(new String[0]);
		}

		String[] cmd = null;
		String sResult = "";
		try
		{
			// The tool is chosen by JVM bitness here, whereas recoverBackupFileByCmd chooses by OS
			// bitness.
			String toolName = "LotusBM.exe";
			if ( BackupOptions.IS_64BIT_JVM )
			{
				toolName = "LotusBM64.exe";
			}
			// The current time in milliseconds is the token the tool must echo back for the test
			// to pass.
			String sCmd = Long.toString(System.currentTimeMillis());
			cmd = new String[] { toolName, "TEST=" + sCmd };
			
	        // Going through executeCmd lets the tool name be resolved to a full path on
	        // java.library.path.
	        ExecResult execResult = executeCmd(cmd, sEnvp, null, true);
			Collection out = execResult.getOutput();
			if ( out != null )
			{
				Iterator it = out.iterator();
				String sMsg = "";
				// Returns as soon as any output line contains the token; if none does, the last
				// line becomes the failure reason.
				while ( it.hasNext() )
				{
					sMsg = it.next().toString();
					if ( sMsg.contains( sCmd ) )
					{
						return;
					}
					if ( !it.hasNext() )
					{
						sResult = sMsg;
					}
				}
			}
		}
		catch (Exception e)
		{
			// A thrown exception's message becomes the reason, with null turned into "".
			sResult = e.getMessage();
			if ( sResult == null )
			{
				sResult = "";
			}
		}
		// The reason is appended only if non-empty, giving "... api crash test fails,
		// Reason:<text>"; an empty reason leaves the bare message.
		throw new LotusExpt("[LotusBackupManager.checkAPICrash] api crash test fails" + (("".equals(sResult)) ? sResult : (", Reason:" + sResult)));
	}


    //
    //~ =========> Object life cycle =======================================================
    //
    
	public boolean isSupportedVersion(String sVersion)
	{
		// The whole-number part must be 8 or 9, so "8.5" and "9.0" pass and "7.0" and "10.0" fail;
		// null or non-numeric input makes parseDouble throw, which is caught and gives false.
		try
		{
			double ver = Double.parseDouble(sVersion);
			if ( (long)ver >=8 && (long)ver <=9 )
			{
				return true;
			}
		}
		catch ( Exception ex )
		{
		}
		return false;
	}
    
    @SneakyThrows
    public void check()
    {
    	// The checks run in order and the first failure ends check() with its exception;
    	// @SneakyThrows lets the checked LotusExpt escape without a throws clause. Install
    	// presence comes first, then the nnotes.dll file, then the notes.ini signature.
    	checkInstalled();
    	String sAppDir = getAppDir();
    	if (sAppDir != null && !"".equals(sAppDir)) // check available of Notes
    	{
        	File nnotesDir = new File(sAppDir, notesDllName); 
        	if (! PathUtil.exists(nnotesDir) )
        	{
        		sAppDir = null;
        	}
    	}
    	// A null or empty application directory, or one without nnotes.dll, ends with "Fail to
    	// locate nnotes.dll".
    	if (sAppDir == null || "".equals(sAppDir))
    	{
    		String sErr = "Fail to locate " + notesDllName;
    		throw new LotusExpt(sErr);
    	}
    	
    	// Tested against the constructor's notesIniPath, not the native getNotesIniPath.
    	if (! isNotesIniFile(notesIniPath))
    	{
    		throw new LotusExpt.InvalidNotesIni(notesIniPath);
    	}

    	// The external crash test runs before the in-process init test, then the registry-based
    	// install type, then the version range.
    	checkAPICrash();
    	checkAPICallSuccess();
    	checkInstallType();
    	checkIsSupportedVersion();
    }
    
	static private boolean isComServerVersion(String sVersion)
	{
		// True only for a non-null version string containing the COM server marker text.
		if ( sVersion == null )
		{
			return false;
		}
		else if (!sVersion.contains("Lotus Com Server EXE x86--1.0") )
		{
			return false;
		}
		return true;
	}
	
    @SneakyThrows
    public LotusBackupManager(String notesIni, String configDir, boolean registerComServer )
    {
    	// Any OS other than Windows fails here, before notesIniPath is stored or the library is
    	// loaded, unless the setting names the Notes C API's stand-in.
    	if ( ! BackupOptions.IS_WINDOWS && ! NotesCApi.isSet() )
    		throw new LotusExpt(BackupOptions.OS_NAME + " not supported");
    	
   		this.notesIniPath = notesIni;

    	this.registerComServer = registerComServer;
    	// the stand-in has no library to load and no COM server to register
    	if ( NotesCApi.isSet() )
    		return;

        // Checked and set without locking, so it relies on the static flag alone to avoid loading
        // twice.
        if ( !libraryLoaded )
        {
        	String jniLib = jniLibName;
        	if ( BackupOptions.IS_64BIT_JVM )
        	{
    			jniLib = jni64LibName;
        	}
	        try
	        {
	            System.loadLibrary(jniLib);
	            libraryLoaded = true;
	            // Runs only after a successful load, handing the current java.library.path to
	            // native code.
	            appendJavaLibraryPath(System.getProperty("java.library.path"));
	        }
	        catch (SecurityException e)
	        {
	            String sErrMsg = "[SecurityException] Unable to load " + jniLib + ". Error=" + e.getMessage();
	            throw new LotusExpt(sErrMsg);
	        }
	        catch (UnsatisfiedLinkError ule)
	        {
	            String sErrMsg = "[UnsatisfiedLinkError] Unable to load " + jniLib + ". Error=" + ule.getMessage();
	            throw new LotusExpt(sErrMsg);
	        }
        }
        
        // Runs once per JVM after success; a 32-bit JVM never enters this block.
        if (  BackupOptions.IS_64BIT_JVM && ! comServerRegistered )
        {
        	try
        	{
        		// getServerVersion is abstract and runs here in the subclass while the base
        		// constructor is still executing.
        		String sVersionString = getServerVersion();
        		if (sVersionString == null || "".equals( sVersionString ) )
        		{
        			throw new Exception("Version string from " + jniLibName + " is invalid");
        		}
        		// The version string must contain at least one "-->" separator; "abc" has one
        		// part, so the constructor returns without setting comServerRegistered and the
        		// next construction checks again.
        		String[] sTmp = sVersionString.trim().split( "-->" );
	    		if (sTmp == null || sTmp.length < 2 )
	    		{
	    			return;
	    		}
				if (isComServerVersion(sVersionString))
					comServerRegistered = true;
				else
				{
					// register the wrapper as COM server, then check the version again
					executeCmd(new String[] { wrapperExe, "/regserver" }, null, null, false);
					// Waits five seconds after running the wrapper with "/regserver", then asks
					// for the version again; a second miss throws.
					Thread.sleep(5000);
					sVersionString = getServerVersion();

					if (isComServerVersion(sVersionString))
					{
						comServerRegistered = true;
					}
					else
					{
						throw new Exception("fail to locate com instance, try \"" + wrapperExe + " /regserver\"");
					}
				}
        	}
        	catch (Exception e)
        	{
        		// Every failure here, including an exception from launching the wrapper, becomes a
        		// LotusExpt with this prefix.
        		throw new LotusExpt("[LotusBackupManager.regLotusBMComServer] " + e.getMessage());
        	}
        }
    }
        

    //
    //~ =========> Public methods ======================================================
    //

    public LotusFile[] listFiles()
    {
    	// Lists the data directory through the LotusFile built by getLotusFileDataDir.
    	return listFiles(getLotusFileDataDir());
    }
    
    public LotusFile[] listFiles(LotusFile dbDir)
    {
    	// do not pass a null string to the JNI
    	return listFiles("\"\"", dbDir);
	}

    public LotusFile[] listDBFiles()
    {
    	return listDBFiles(getLotusFileDataDir());
	}
    
    public LotusFile[] listDBFiles(LotusFile dbDir)
    {
    	return listDBFiles("\"\"", dbDir);
	}
	
    /**
     * Like the listing and backupDB overloads, this passes "\"\"" as sDBDir; the Notes and Domino
     * copy and backup implementations do not forward sDBDir or versionDate to native code.
     */
    public String copyDataFile(String sFilePath, String dbrecordpath, long versionDate)
    {
    	return copyDataFile("\"\"", sFilePath, dbrecordpath, versionDate);
	}
	
    public String getTransactionLogDir()
    {
    	// Returns null or "" unchanged when the ini has no usable TRANSLOG_Path value.
    	String transLogPath = getEnvironmentString("TRANSLOG_Path");
    	if (transLogPath != null && !transLogPath.equals(""))
    	{
			// a relative path is resolved against the data directory
	        if ( BackupOptions.IS_WINDOWS )
	        {
	        	// On Windows a value counts as absolute if it contains ':' anywhere or starts with
	        	// a UNC "\\"; "logdir" with data dir "D:\data\" becomes "D:\data\logdir".
	        	if (! transLogPath.contains(":") && ! transLogPath.startsWith("\\\\"))        	
	        	{
	        		transLogPath = StringUtil.removeTrailing(getDataDir(), File.separator) + File.separator + transLogPath;
	        	}
	        }
	        else 
	        {
	        	if (! transLogPath.startsWith("/"))
	        	{
	        		transLogPath = StringUtil.removeTrailing(getDataDir(), File.separator) + File.separator + transLogPath;
	        	}
	        }
        	// The resolved path is canonicalized, with the absolute path as a fallback if that
        	// throws.
        	File transDir = new File(transLogPath);
        	try
        	{
        		transLogPath = transDir.getCanonicalPath();
        	}
        	catch ( Exception e )
        	{
        		transLogPath = transDir.getAbsolutePath();
        	}
    	}
        return transLogPath;
	}
	
    public String backupDB(String sFilePath, String dbrecordpath, long versionDate)
    {
    	return backupDB("\"\"", sFilePath, dbrecordpath, versionDate);
	}
	
    /**
     * Writes both keys with the same value; the boolean results of the setters are ignored.
     */
    public void setTransLogDir(String path)
    {
        setEnvironmentVariable("TRANSLOG_Path", path);
        setEnvironmentVariable("Previous_TRANSLOG_Path", path);
    }
    
    public void setDataDir(String path)
    {
        setEnvironmentVariable("Directory", path);
    }

    /**
     * Get install architecture from Registry.
     */
	public static int getLotusArchitecture(String sProductName) throws LotusExpt.DominoNotInstalled, LotusExpt.NotesNotInstalled
	{
		// Looks up the install path key with flag 0 first, then with 512 on a 64-bit JVM or 256
		// otherwise. The first lookup giving a value returns 1 on a 64-bit JVM and 0 otherwise;
		// the second returns 0 on a 64-bit JVM and 1 otherwise. Any name other than exactly
		// "Domino" uses the Notes key and throws NotesNotInstalled.
		RegistryUtil registry = new RegistryUtil();
		String sInstallPath = "HKEY_LOCAL_MACHINE\\Software\\Lotus\\Notes\\Path";
		if ( "Domino".equals(sProductName) )
		{
			sInstallPath = "HKEY_LOCAL_MACHINE\\Software\\Lotus\\Domino\\Path";
		}
		if ( "".equals(registry.getRegistryValue(sInstallPath, 0, 1)) )
		{
			if ( BackupOptions.IS_64BIT_JVM )
			{
				if ( "".equals(registry.getRegistryValue(sInstallPath, 512, 1)) )
				{
					if ( "Domino".equals(sProductName) )
					{
						throw new LotusExpt.DominoNotInstalled();
					}
					throw new LotusExpt.NotesNotInstalled();
				}
				return 0;
			}
			if ( "".equals(registry.getRegistryValue(sInstallPath, 256, 1)) )
			{
				if ( "Domino".equals(sProductName) )
				{
					throw new LotusExpt.DominoNotInstalled();
				}
				throw new LotusExpt.NotesNotInstalled();
			}
			return 1;
		}
		else
		{
			if ( BackupOptions.IS_64BIT_JVM )
			{
				return 1;
			}
			return 0;
		}
	}
	
	public static boolean isDatabase(LotusFile file)
	{
		return isDatabase(file.getFileExtension());
	}
	
	
    public static boolean isDatabase( String sExt )
    {
    	// The extension is lowercased before the lookup, so a null extension throws
    	// NullPointerException.
    	return databaseExtensionList.contains(sExt.toLowerCase());
    }

    public static boolean isTransLogFile(LotusFile mFile)
    {
        // The extension is taken from the file's backup path.
        String sRelativePath = mFile.getBackupPath();
        return isTransLogFile(sRelativePath);
    }
    
    public static boolean isTransLogFile(String relativePath)
    {
        // "S0000001.TXN" gives "TXN", which is lowercased and matches "txn".
        String sExt = getExtention(relativePath);
        return java.util.Arrays.asList(transLogExtensions).contains(sExt.toLowerCase());
    }
    
    public boolean isTransLogEnabled()
    {
    	// Enabled when the log directory is non-empty and the native style is anything but the
    	// not-logged constant, including null.
    	String sPath = getTransactionLogDir();
    	if ( sPath != null && sPath.length() > 0 )
    	{
            String sStyle = getTransLogStyle();
	        if ( ! "AFC_LOTUS_TRANSLOG_STYLE_NOT_LOGGED".equals(sStyle) )
	        {
	        	return true;
	        }
    	}
        return false;
    }    
    
    public static String getExtention(String sFileName) 
	{
    	if ( sFileName == null )
    		return "";
    		
		// With no dot, lastIndexOf gives -1 and the whole name is returned, so "README" yields
		// "README"; "a." yields "", and a dot only in a directory name yields the rest of the
		// path, as "dir.v2/file" gives "v2/file".
		int idx = sFileName.lastIndexOf('.');
		if (idx == sFileName.length())
		{
			return "";
		}
		else
		{
			return sFileName.substring(idx + 1, sFileName.length());
		}
	}  
    
    // Checks whether a Domino service process is running
    public static boolean isDominoServiceStarted()
    {
    	String cmd = null;
    	// Runs TASKLIST filtered by each image name; any output line containing the name returns
    	// true.
    	for(int j = 0; j < dominoServiceExes.length; j++)
		{
	    	String serviceExe = dominoServiceExes[j];
			cmd = "TASKLIST /FI \"imagename eq "+ serviceExe + "\"";
			try 
			{
		        // A failed launch or read is swallowed and that image name counts as not running.
		        ExecResult execResult = ProcessExecutor.executeCommandLine(cmd, null, null, true);
		        Collection cOutput = execResult.getOutput();
				Iterator iterator = cOutput.iterator();
				while(iterator.hasNext())
				{
					String output = iterator.next().toString();
					if ( output.contains( serviceExe ) )
					{
						return true;
					}
				}
			}
			catch (Throwable thr) 
			{
			}
		}
			
        return false;
    }

    public boolean startDominoService()
    {
    	// The service name comes from the ini's ServiceName key; a missing or empty value gives
    	// false before anything runs.
    	String serviceName = getEnvironmentString("ServiceName");

    	if ( serviceName == null || "".equals(serviceName) )
    	{
    		return false;
    	}
    	
    	String cmd = "net start " + serviceName;
    	
    	try 
		{
	        ExecResult execResult = ProcessExecutor.executeCommandLine(cmd, null, null, true);
	        // Only exit code 0 from "net start" counts as started; any thrown error also gives
	        // false.
	        return (0 == execResult.getExitCode());
		}
    	catch (Throwable thr) 
    	{
    	}
		
		return false;
    }
    
    public static String recoverBackupFileByCmd(String path, long versionDate, boolean bProhibitReplicate, boolean bMarkCorruptedFile)
	{
		// The tool is LotusBM64.exe on a 64-bit OS, otherwise LotusBM.exe, whatever the JVM
		// bitness.
		String cmdSuffix = BackupOptions.IS_64BIT_OS?"64":"";
		String cmd = "LotusBM" + cmdSuffix + ".exe";
		
    	String sRecoverMode = "NONE";
    	// bMarkCorruptedFile takes precedence: with both flags true the mode is NEW_REPID, with
    	// only bProhibitReplicate it is NEW_DBIID, and with neither it is NONE.
    	if ( bMarkCorruptedFile )
    	{
    		sRecoverMode = "NEW_REPID";
    	}
    	else if ( bProhibitReplicate )
    	{
    		sRecoverMode = "NEW_DBIID";
    	}
    	String dateString = "";
		String timeString = "";
    	// A non-positive versionDate means now; the GMT string is split on its one space into
    	// separate date and time arguments, which stay "" if the split gives fewer than two parts.
    	String sTimeString = getTimeStringInGMT(versionDate <= 0 ? System.currentTimeMillis() : versionDate);
    	if ( sTimeString != null )
    	{
    		String[] dateTimeString = sTimeString.split(" ");
    		if ( dateTimeString != null && dateTimeString.length > 1 )
    		{
    			dateString = dateTimeString[0];
    			timeString = dateTimeString[1];
    		}
    	}
    	
    	// A path that is not a regular file returns "" without running anything, which differs
    	// from the success value.
    	if ( ! new File(path).isFile() )
    	{
    		return "";
    	}
    	else
    	{
    		String[] sCmdLine = null; 
    		// The same path is passed as both source and destination, so the file is recovered in
    		// place.
    		sCmdLine = new String[] {cmd, "RECOVER", sRecoverMode, path, path, dateString, timeString};
    		String sOutput = "";
    		String cmdOutput = "";
    		for ( String cmdStr : sCmdLine )
    		{
    			cmdOutput += cmdStr + " ";
    		}
    		debugLog("[LotusBackupManager.recoverBackupFileByCmd] sCmdLine='" + cmdOutput + "' ");
			try 
			{
		        // A non-zero exit collects the non-empty stderr lines; a zero exit collects only
		        // stdout lines containing an error marker. Nothing collected means success.
		        ExecResult execResult = executeCmd(sCmdLine, null, null, true);
		        if ( execResult.getExitCode() != 0 )
		        {
		        	for ( Object error : execResult.getErrorOutput() )
		        	{
		        		String sErrorMsg = error.toString();
		        		if ( ! "".equals(sErrorMsg) )
		        		{
		        			sOutput += sErrorMsg;
		        			debugLog("[LotusBackupManager.recoverBackupFileByCmd] " + sErrorMsg);
		        		}
		        	}
		        }
		        else
		        {
			        Collection cOutput = execResult.getOutput();
					Iterator iterator = cOutput.iterator();
					while(iterator.hasNext())
					{
						String output = iterator.next().toString();
						int nErrorMarkerIdx = StringUtil.indexOfContained(errorMarkers, output, true);
						if ( nErrorMarkerIdx >= 0 )
						{
		        			sOutput += output;
		        			debugLog("[LotusBackupManager.recoverBackupFileByCmd] " + output);
						}
					}
		        }
		        // return success if no error occurred
		        if ( "".equals(sOutput) )
		        {
		        	sOutput = "AFC_LOTUS_SUCCESS";
		        }
			}
			catch (Throwable thr) 
			{
				// Any thrown error's message becomes the result, which is null if the error had no
				// message.
				sOutput = thr.getMessage();
			}
			return sOutput;
    	}
	}
    
    static void debugLog(String sMessage)
    {
    	// Printed to standard output only when the debug property was "true" when the class
    	// loaded.
    	if (DEBUG)
    	{
    		System.out.println(sMessage);
    	}
    	
    }

	public static String getTimeString(long time)
	{
		// Non-positive times give null; others are formatted in the default time zone.
		if ( time <= 0)
		{
			return null;
		}
		return DateTimeUtil.format(new java.util.Date(time), dateFormat);
	}

	public static String getTimeStringInGMT(long time)
	{
		if ( time <= 0 )
		{
			return null;
		}
		// Same pattern as getTimeString but rendered in GMT with the default locale.
		return DateTimeUtil.formatInTimeZone(new java.util.Date(time), dateFormat, 
				java.util.Locale.getDefault(), java.util.TimeZone.getTimeZone("GMT"));

	}

	public LotusFile getLotusFileDataDir()
	{
		// A "$DIR" entry rooted at the data directory; its last argument is true only when this
		// manager is a LotusBackupManager.Domino.
		return new LotusFile("", "$DIR", "", 0, getDataDir(), null, null, (this instanceof LotusBackupManager.Domino));
	}
	
	/**
	 * Install type of DOMINO is from 3 to 5
	 */
	static public boolean isDominoInstallType(int iInstallType)
	{
		if (iInstallType >= 3 && iInstallType <= 5)
			return true;
		return false;
	}
	
	public static boolean isInstallType(int iInstallType)
	{
		// Accepts 0 through 9 inclusive.
		if (iInstallType >= 0 && iInstallType <= 9)
			return true;
		return false;
	}
	
	public static String getDominoDataDir(String sNotesIniPath, boolean b64)
	{
		// Only builds the manager without running check(); any exception, including the
		// constructor's undeclared LotusExpt, gives "". Not the one-argument native method of the
		// same name.
		try
		{
			LotusBackupManager dominoManager = newDomino(sNotesIniPath, b64);
			return dominoManager.getDataDir();
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	/**
	 * Return notes data directory path by providing notes.ini path.
	 * <br>
	 * Return "" if any exception is thrown.
	 * <p>
	 * @param sNotesIniPath
	 * @param b64
	 * @return
	 */
	public static String getNotesDataDir(String sNotesIniPath, boolean b64)
	{
		try
		{
			// Same as getDominoDataDir but through a Notes manager.
			LotusBackupManager manager = newNotes(sNotesIniPath, b64);
			return manager.getDataDir();
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	public static void testATLFunction(String sNotesIniPath, boolean bIsDomino)
	{
		String src = "C:\\Program Files (x86)\\IBM\\Lotus\\Notes\\Data\\administDBLink.nsf";
		String dest = "D:\\Temp3\\1385717321535\\SpoolArea\\C_\\Program Files (x86)\\IBM\\Lotus\\Notes\\Data\\administDBLink.nsf.2013-12-05-09-29-35-000.ADD";
		LotusBackupManager manager = null;
		String notesiniPath = sNotesIniPath;
		System.out.println("Call getNotesDefaultNotesIniPath():");
		if ( notesiniPath == null || "".equals(notesiniPath) )
		{
			// An empty or null ini path is replaced by the default lookup for the chosen product.
			notesiniPath = (bIsDomino)?LotusBackupManager.getDominoDefaultNotesIniPath(true):LotusBackupManager.getNotesDefaultNotesIniPath(true);
		}
		System.out.println("Result=" + notesiniPath);
		
		// Uses the checked factory methods, so a failed check() ends the run with an exception.
		manager = (bIsDomino)?LotusBackupManager.getDominoManager(notesiniPath, true):LotusBackupManager.getNotesManager(notesiniPath, true);
		System.out.println("Call getAppDir():");
		String appDir = manager.getAppDir();
		System.out.println("Result=" + appDir);
		System.out.println("Call getDataDir():");
		String dataDir = manager.getDataDir();
		System.out.println("Result=" + dataDir);
		System.out.println("Call getTransactionLogDir():");
		String transDir = manager.getTransactionLogDir();
		System.out.println("Result=" + transDir);
		System.out.println("Call listFiles():");
		// Lists a directory link entry named "dirLink.dir" rather than the data directory itself;
		// each relative path is printed to standard error.
		LotusFile[] files = manager.listFiles(new LotusFile("dirLink.dir", "$DIR", "", 0, "dirLink.dir", null, null, bIsDomino));
		System.out.println("Result:size=" + files.length);
		for (int i=0; i<files.length; i++)
		{
			System.err.println(files[i].getRelativeFilePath());
		}
		
		String retStr = manager.copyFileAbsolute(src, dest);
		System.out.println("copyFileAbsolute(" +src+ "," +dest+ ")=" + retStr);
	}

	public boolean isJVM64()
	{
		return BackupOptions.IS_64BIT_JVM;
	}
	
	
	//
	//===========> Test usage =======================================================================
	//
	 
	public static void main(String[] args)
	{
		String path = "C:\\Program Files\\lotus\\notes\\notes.ini";
		// Runs the manual exercise against a Notes client ini path.
		LotusBackupManager.testATLFunction("C:\\Program Files\\lotus\\notes\\notes.ini", false);
	}


	//
	//~ ===========> Inner classes ===================================================================
	//
	
	/**
	 * Lotus Domino server installation.
	 */
	static class Domino extends LotusBackupManager
	{
		Domino(String notesIni, boolean b64)
		{
			// b64 goes to the base constructor as registerComServer, with an empty configDir.
			super(notesIni, "", b64);
		}

	    /**
	     * Implemented in the native library; most operations below fetch the ini path through it
	     * instead of the notesIniPath field.
	     */
	    public native String getNotesIniPath();
		
		public String getVersion()
		{
	        return getDominoVersion(getNotesIniPath());
		}
				
		public String getDataDir()
		{
	        return getDominoDataDir(getNotesIniPath());
		}
		
		public String getAppDir()
		{
	        return getDominoAppDir(getNotesIniPath());
		}
		
		public LotusFile[] listFiles(String sDBDir, LotusFile dbDir)
		{
	        // With a null dbDir the native call still runs, but buildLotusFiles discards its
	        // result and returns an empty array.
	        return buildLotusFiles(dbDir, listDominoFiles(getNotesIniPath(), sDBDir, (dbDir == null) ? "" : dbDir.getLogicalPath()), true);
		}

	    public LotusFile[] listDBFiles(String sDBDir, LotusFile dbDir)
		{
	        return buildLotusFiles(dbDir, listDominoDBFiles(getNotesIniPath(), sDBDir, (dbDir == null) ? "" : dbDir.getLogicalPath()), true);
		}

	    /**
	     * Domino managers report no log files.
	     */
	    public LotusFile[] listLogFiles()
	    {
	    	return new LotusFile[0];
	    }

	    public String backupDB(String sDBDir, String sFilePath, String dbrecordpath, long versionDate)
	    {
	        return backupDominoDB(getNotesIniPath(), sFilePath, dbrecordpath);
	    }

	    public String copyDataFile(String sDBDir, String sFilePath, String dbrecordpath, long versionDate)
	    {
	        return copyDominoFile(sFilePath, dbrecordpath);
	    }

	    public String copyFileAbsolute(String sSrcPath, String sDestPath)
	    {
	        return copyDominoFile(sSrcPath, sDestPath);
	    }
	    	
		public String spoolArchiveLogs(String sDestFilePath, String sCurrentXactionLogPath)
		{
			// The log directory comes from getTransactionLogDir, so it is null or "" when
			// TRANSLOG_Path is unset.
			return spoolDominoArchiveLogs(getNotesIniPath(), getTransactionLogDir(), sDestFilePath, sCurrentXactionLogPath);
		}
		
	    public String getEnvironmentString(String sKeyName)
	    {
	        return getDominoEnvironmentString(getNotesIniPath(), sKeyName);
	    }

	    public String checkBackupFile(String sFilePath)
	    {
	        return checkDominoBackupFile(getNotesIniPath(), sFilePath);
	    }

	    public String recoverBackupFile(String sFilePath, long versionDate, boolean bMarkCorruptedFile, boolean bNewDBIID, boolean bNewRepID)
	    {
	        // The application directory is passed as the native library-path argument; versionDate
	        // is not forwarded.
	        return recoverDominoBackupFile(getNotesIniPath(), sFilePath, bMarkCorruptedFile, bNewDBIID, bNewRepID, getAppDir());
	    }

	    public String restoreDB(String sSourceDBPath, String sRestoreTo, String processID)
	    {
	        return restoreDominoDB(getNotesIniPath(), sSourceDBPath, sRestoreTo, processID);
	    }

	    public String getTransLogStyle()
	    {
	        return getDominoTransLogStyle(getNotesIniPath());
	    }

		public boolean setEnvironmentInt(String sKeyName, int value)
		{
	        // The native setter takes the value before the key name.
	        return setDominoEnvironmentInt(getNotesIniPath(), value, sKeyName);
	    }
		
		public boolean setEnvironmentVariable(String sKeyName, String sValue)
		{
	        return setDominoEnvironmentVariable(getNotesIniPath(), sKeyName, sValue);
	    }

		public String getLogTime()
		{
			return getTimeString(System.currentTimeMillis());
		}

		public String getServerVersion()
		{
			return getDominoServerVersion();
		}

		public void checkIntegrity(String sLogBkPath) throws LotusExpt
		{
			// Any result other than "AFC_LOTUS_SUCCESS" is thrown with that result as the message.
			String sResult = checkBackupFile(sLogBkPath);
			if ( ! "AFC_LOTUS_SUCCESS".equals(sResult) )
			{
				throw new LotusExpt(sResult);
			}
		}

		public LotusBackupManager.LotusDBInfo getDBInfo(String sDBFullPath)
		{
			// Always null for Domino; callers must handle a null LotusDBInfo.
			return null;
		}

		public void checkInstalled() throws LotusExpt.DominoNotInstalled, LotusExpt.NotesNotInstalled
		{
			// Tested against the constructor's notesIniPath field.
			if ( ! isDominoInstalled(notesIniPath) )
			{
				throw new LotusExpt.DominoNotInstalled();
			}
		}

		public void checkIsSupportedVersion() throws LotusExpt.InvalidDominoVersion, LotusExpt.InvalidNotesVersion
		{
			String sVersion = getDominoVersion(notesIniPath);
			if ( ! isSupportedVersion(sVersion) ) // version not supported
			{
				throw new LotusExpt.InvalidDominoVersion(sVersion);
			}
		}

		public void checkAPICallSuccess() throws LotusExpt
		{
			String sResult = checkInitDomino(notesIniPath);
			if ( ! "AFC_LOTUS_SUCCESS".equals(sResult) )
			{
				throw new LotusExpt(sResult + ", api call test failed");
			}
		}

		public void checkAPICrash() throws LotusExpt
		{
			// The application directory is put in front of PATH for the test tool's process.
			checkAPICrash(getAppDir());
		}

		public void checkInstallType() throws LotusExpt
		{
			// getLotusArchitecture returns only 0 or 1, both inside the accepted range, so this
			// passes whenever the registry lookup does not throw.
			if ( ! isInstallType(getLotusArchitecture("Domino")) )
			{
				throw new LotusExpt("Unsupported installation type, notes.ini=" + notesIniPath);
			}
		}
	
		/**
		 * Makes the inherited protected native call public.
		 */
		public String shutdownDominoServer(String sNotesIni)
		{
			return super.shutdownDominoServer(sNotesIni);
		}
		
		public void shutdown()
		{
			// The result string of the native shutdown is ignored.
			shutdownDominoServer(getNotesIniPath());
		}
		
		public void startup() throws LotusExpt.DominoStartupError
		{
			// isRunning is always false and startup always throws, so initRestore on a Domino
			// manager always ends with DominoStartupError.
			throw new LotusExpt.DominoStartupError();
		}
		
		public boolean isRunning()
		{
			return false;
		}

		public void initRestore() throws Exception
		{
			if ( ! isRunning() )
			{
				startup();
			}
		}

		public void endRestore()
		{
			// Shuts the server down through the native call.
			shutdown();
		}
	}

	/**
	 * Lotus Notes client installation.
	 */
	static class Notes extends LotusBackupManager
	{
		Notes(String notesIni, boolean b64)
		{
			// b64 goes to the base constructor as registerComServer, with an empty configDir.
			super(notesIni, "", b64);
		}
		
	    /**
	     * Implemented in the native library; most Notes operations fetch the ini path through it.
	     */
	    public native String getNotesIniPath();
        
		public String getVersion()
		{
	        return getNotesVersion(getNotesIniPath());
		}
		
		public String getDataDir()
		{
	        return getNotesDataDir(getNotesIniPath());
		}
		
		public String getAppDir()
		{
	        return getNotesAppDir(getNotesIniPath());
		}
		
	    public LotusFile[] listFiles(String sDBDir, LotusFile dbDir)
		{
	        // With a null dbDir the native call still runs, but buildLotusFiles returns an empty
	        // array.
	        return buildLotusFiles(dbDir, listNotesFiles(getNotesIniPath(), sDBDir, (dbDir == null) ? "" : dbDir.getLogicalPath()), true);
		}

	    public LotusFile[] listDBFiles(String sDBDir, LotusFile dbDir)
		{
	        return buildLotusFiles(dbDir, listNotesDBFiles(getNotesIniPath(), sDBDir, (dbDir == null) ? "" : dbDir.getLogicalPath()), true);
		}

	    public LotusFile[] listLogFiles()
	    {
	    	return new LotusFile[0];
	    }
	    
	    public String backupDB(String sDBDir, String sFilePath, String dbrecordpath, long versionDate)
	    {
	        return backupNotesDB(getNotesIniPath(), sFilePath, dbrecordpath);
	    }

	    public String copyDataFile(String sDBDir, String sFilePath, String dbrecordpath, long versionDate)
	    {
	        return copyNotesFile(sFilePath, dbrecordpath);
	    }

	    public String copyFileAbsolute(String sSrcPath, String sDestPath)
	    {
	        return copyNotesFile(sSrcPath, sDestPath);
	    }

		public String spoolArchiveLogs(String sDestFilePath, String sCurrentXactionLogPath)
		{
			// The log directory comes from getTransactionLogDir, so it is null or "" when
			// TRANSLOG_Path is unset.
			return spoolNotesArchiveLogs(getNotesIniPath(), getTransactionLogDir(), sDestFilePath, sCurrentXactionLogPath);
		}
		
		public String getEnvironmentString(String sKeyName)
	    {
			return getNotesEnvironmentString(getNotesIniPath(), sKeyName);
	    }

	    public String checkBackupFile(String sFilePath)
	    {
	        return checkNotesBackupFile(getNotesIniPath(), sFilePath);
	    }

	    public String recoverBackupFile(String sFilePath, long versionDate, boolean bMarkCorruptedFile, boolean bNewDBIID, boolean bNewRepID)
	    {
	        // The application directory is passed as the native library-path argument; versionDate
	        // is not forwarded.
	        return recoverNotesBackupFile(getNotesIniPath(), sFilePath, bMarkCorruptedFile, bNewDBIID, bNewRepID, getAppDir());
	    }

	    public String restoreDB(String sSourceDBPath, String sRestoreTo, String processID)
	    {
	        return restoreNotesDB(getNotesIniPath(), sSourceDBPath, sRestoreTo, processID);
	    }

	    public String getTransLogStyle()
	    {
	        return getNotesTransLogStyle(getNotesIniPath());
	    }

		public boolean setEnvironmentInt(String sKeyName, int value)
		{
	        // The native setter takes the value before the key name.
	        return setNotesEnvironmentInt(getNotesIniPath(), value, sKeyName);
	    }
		
		public boolean setEnvironmentVariable(String sKeyName, String sValue)
		{
	        return setNotesEnvironmentVariable(getNotesIniPath(), sKeyName, sValue);
	    }

		public String getLogTime()
		{
			return getTimeString(System.currentTimeMillis());
		}

		public String getServerVersion()
		{
			return getNotesServerVersion();
		}

		public void checkIntegrity(String sLogBkPath) throws LotusExpt
		{
			// Any result other than "AFC_LOTUS_SUCCESS" is thrown with that result as the message.
			String sResult = checkBackupFile(sLogBkPath);
			if ( ! "AFC_LOTUS_SUCCESS".equals(sResult) )
			{
				throw new LotusExpt(sResult);
			}
		}

		public LotusBackupManager.LotusDBInfo getDBInfo(String sDBFullPath)
		{
			// Always null for Notes; callers must handle a null LotusDBInfo.
			return null;
		}
	    
		public void checkInstalled() throws LotusExpt.DominoNotInstalled, LotusExpt.NotesNotInstalled
		{
			// Domino may be installed before Lotus Notes
			if ( ! isNotesInstalled(notesIniPath) && ! isDominoInstalled(notesIniPath) )
			{
				throw new LotusExpt.NotesNotInstalled();
			}
		}

		public void checkIsSupportedVersion() throws LotusExpt.InvalidDominoVersion, LotusExpt.InvalidNotesVersion
		{
			// The version is read with the constructor's notesIniPath, not the native ini path.
			String sVersion = getNotesVersion(notesIniPath);
			if ( ! isSupportedVersion(sVersion) ) // version not supported
			{
				throw new LotusExpt.InvalidNotesVersion(sVersion);
			}
		}

		public void checkAPICallSuccess() throws LotusExpt
		{
			String sResult = checkInitNotes(notesIniPath);
			if ( ! "AFC_LOTUS_SUCCESS".equals(sResult) )
			{
				throw new LotusExpt(sResult + ", api call test failed");
			}
		}

		public void checkAPICrash() throws LotusExpt
		{
			// The application directory is put in front of PATH for the test tool's process.
			checkAPICrash(getAppDir());
		}

		public void checkInstallType() throws LotusExpt
		{
			// Passes whenever the registry lookup does not throw, since 0 and 1 are both in range.
			if ( ! isInstallType(getLotusArchitecture("Notes")) )
			{
				throw new LotusExpt("Unsupported installation type, notes.ini=" + notesIniPath);
			}
		}
	
		/**
		 * Notes managers have no server to stop or start, so initRestore and endRestore do nothing
		 * here.
		 */
		public void shutdown()
		{
		}
		
		public void startup()
		{
		}
		
		public boolean isRunning()
		{
			return false;
		}

		public void initRestore() throws Exception
		{
			if ( ! isRunning() )
			{
				startup();
			}
		}

		public void endRestore()
		{
			shutdown();
		}
	}
	
	/**
	 * The class to store the Lotus database information
	 */
	static class LotusDBInfo
	{
		/**
		 * All three dates default to ""; the setters store whatever they are given, null included.
		 */
		private String mCreatedDate = "";
		private String mModifiedDate = "";
		private String mAccessedDate = "";

		public LotusDBInfo(String sCreatedDate, String sModifiedDate, String sAccessedDate)
		{
			mCreatedDate = sCreatedDate;
			mModifiedDate = sModifiedDate;
			mAccessedDate = sAccessedDate;
		}

		public LotusDBInfo()
		{
			mCreatedDate = "";
			mModifiedDate = "";
			mAccessedDate = "";
		}

		public String getCreatedDate()
		{
			return mCreatedDate;
		}

		public void setCreatedDate(String sCreatedDate)
		{
			this.mCreatedDate = sCreatedDate;
		}

		public String getModifiedDate()
		{
			return mModifiedDate;
		}

		public void setModifiedDate(String sModifiedDate)
		{
			this.mModifiedDate = sModifiedDate;
		}

		public String getAccessedDate()
		{
			return mAccessedDate;
		}

		public void setAccessedDate(String sAccessedDate)
		{
			this.mAccessedDate = sAccessedDate;
		}
	}
	
	/** A Notes manager on the Notes C API, or on its stand-in where the setting names one. */
	private static LotusBackupManager newNotes(String sNotesIni, boolean b64)
	{
		return NotesCApi.isSet() ? NotesCApi.newNotes(sNotesIni, b64) : new LotusBackupManager.Notes(sNotesIni, b64);
	}

	private static LotusBackupManager newDomino(String sNotesIni, boolean b64)
	{
		// Picks the Domino counterpart in the same way as newNotes.
		return NotesCApi.isSet() ? NotesCApi.newDomino(sNotesIni, b64) : new LotusBackupManager.Domino(sNotesIni, b64);
	}

	public static LotusBackupManager getNotesManager(String sNotesIni, boolean b64)
	{
		// check() runs before the manager is returned, and its LotusExpt escapes undeclared.
		LotusBackupManager manager = newNotes(sNotesIni, b64);
		manager.check();
		return manager;
	}

	public static LotusBackupManager getDominoManager(String sNotesIni, boolean b64)
	{
		// check() runs before the manager is returned, and its LotusExpt escapes undeclared,
		// unlike the static getDominoDataDir, which swallows errors.
		LotusBackupManager manager = newDomino(sNotesIni, b64);
		manager.check();
		return manager;
	}
}
