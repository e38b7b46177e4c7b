/*
 * Adapts a Notes client installation to the LotusBackupManager contract by forwarding calls to
 * native Notes methods together with notesIniPath. Application and data directories are cached as
 * canonical paths on first lookup, and spoolArchiveLogs stores the log time that getLogTime
 * returns. Server-only operations (startup, shutdown, restore setup, integrity and crash checks)
 * do nothing here, and listLogFiles always returns an empty array. isRunning polls TASKLIST for
 * the Notes executables.
 */
package com.ixdaria.afc.lotus;

import com.ixdaria.afc.util.PathUtil;
import com.alrero.backup.CmdResult;
import com.alrero.backup.CmdRunner;

import java.io.File;

/**
 * This class wraps the native methods that perform certain operations on Notes.
 */
public class LotusBackupManager$Notes extends LotusBackupManager {

	/**
	 * Cached application directory; null means not yet looked up, and an empty native answer is
	 * kept so later calls return "" without retrying.
	 */
	private String appDir = null;
	private String dataDir = null;
	/**
	 * Text after the last "@" of the latest spoolArchiveLogs result; null until then, reported as
	 * "" by getLogTime.
	 */
	private String logTime;

	public LotusBackupManager$Notes(String sNotesIniFile, boolean bCache) {
		super(sNotesIniFile, "Notes", bCache);
	}

	@Override
	public String getNotesIniPath() {
		return notesIniPath;
	}

	@Override
	public String getServerVersion() {
		return getNotesServerVersion();
	}

	@Override
	public String getAppDir() {
		if (appDir != null) {
			return appDir;
		}

		appDir = getNotesAppDir(notesIniPath);

		if (appDir == null || "".equals(appDir)) {
			return "";
		}

		File following = new File(appDir);

		try {
			// The canonical path resolves relative parts and links; on failure the absolute path
			// is cached instead.
			appDir = following.getCanonicalPath();
		} catch (Exception e) {
			appDir = following.getAbsolutePath();
		}

		return appDir;
	}

	@Override
	public String getDataDir() {
		if (dataDir != null) {
			return dataDir;
		}

		// Same caching rules as getAppDir: null retries, "" sticks, other values are canonicalised
		// once.
		dataDir = getNotesDataDir(notesIniPath);

		if (dataDir == null || "".equals(dataDir)) {
			return "";
		}

		File following = new File(dataDir);

		try {
			dataDir = following.getCanonicalPath();
		} catch (Exception e) {
			dataDir = following.getAbsolutePath();
		}

		return dataDir;
	}

	@Override
	public String getVersion() {
		return getNotesVersion(notesIniPath);
	}

	@Override
	public LotusFile[] listFiles(String lotusInstallPath, LotusFile parentFile) {
		// Locks the interned literal shared with the Domino listing methods, so native listing
		// calls from both subclasses run one at a time.
		synchronized ("\"\"")
		{
			String sCmdOutput = listNotesFiles(lotusInstallPath, (parentFile == null) ? "" : parentFile.getPhysicalPath(), notesIniPath);
			// Passes false as the last buildLotusFiles argument where the Domino subclass passes
			// true; a null parent lists the top level.
			return buildLotusFiles(parentFile, sCmdOutput, false);
		}
	}

	@Override
	public LotusFile[] listDBFiles(String lotusInstallPath, LotusFile parentFile) {
		synchronized ("\"\"")
		{
			String sCmdOutput = listNotesDBFiles(lotusInstallPath, (parentFile == null) ? "" : parentFile.getPhysicalPath(), notesIniPath);
			return buildLotusFiles(parentFile, sCmdOutput, false);
		}
	}

	@Override
	public LotusFile[] listLogFiles() {
		// The Notes subclass never lists log files, so callers always get an empty array.
		return new LotusFile[0];
	}

	@Override
	public String backupDB(String sRepId, String sOrigDbPhysicalPath, String sTargetDbPhysicalPath, long lLastUpdateTime) {
		String sResult = backupNotesDB(sOrigDbPhysicalPath, sTargetDbPhysicalPath, notesIniPath);

		// The target's modification time is set to lLastUpdateTime only when sRepId equals this
		// literal.
		if ("\"\"".equals(sRepId)) {
			File fileTemp = new File(sTargetDbPhysicalPath);
			fileTemp.setLastModified(lLastUpdateTime);
		}

		return sResult;
	}

	@Override
	public String spoolArchiveLogs(String sLogCtrlPath, String sArchiveDir) {
		// the native result ends with "@" followed by the log time
		String sResult = spoolNotesArchiveLogs(sLogCtrlPath, sArchiveDir, "@", notesIniPath);
		// The last "@" splits the result, e.g. "AFC_LOTUS_SUCCESS@12345" yields logTime "12345"
		// and returns "AFC_LOTUS_SUCCESS".
		int iLastIndex = sResult.lastIndexOf("@");
		logTime = sResult.substring(iLastIndex + 1, sResult.length());
		return sResult.substring(0, iLastIndex);
	}

	@Override
	public String copyDataFile(String sRepId, String sDataFile, String sBackupDataFile, long lLastUpdateTime) {
		String sResult = "AFC_LOTUS_SUCCESS";
		String sDataFilePath = sDataFile;
		try {
			// A second-character colon or a leading "/" marks an absolute path; anything else is
			// resolved under getDataDir().
			if (!(sDataFilePath.charAt(1) == ':' || sDataFilePath.startsWith("/"))) {
				File dataFiles = new File(getDataDir(), sDataFile);
				sDataFilePath = dataFiles.getAbsolutePath();
			}
			sResult = copyNotesFile(sDataFilePath, sBackupDataFile);

			if ("\"\"".equals(sRepId)) {
				File fileTemp = new File(sBackupDataFile);
				PathUtil.setLastModified(fileTemp, lLastUpdateTime);
			}
		} catch (Exception e) {
			// Failures, including a path shorter than two characters, come back as the exception
			// message, not as a thrown exception.
			sResult = e.getMessage();
		}

		return sResult;
	}

	@Override
	public String copyFileAbsolute(String sFilePath, String sDestination) {
		return copyNotesFile(sFilePath, sDestination);
	}

	@Override
	public String getEnvironmentString(String sVarName) {
		return getNotesEnvironmentString(sVarName, notesIniPath);
	}

	@Override
	public String checkBackupFile(String sBackupFile) {
		return checkNotesBackupFile(sBackupFile, notesIniPath);
	}

	@Override
	public String recoverBackupFile(String sBackupFilePath, long lTime, boolean bRenewDBID, boolean bRenewRepID, boolean bRenewDBIDIfNecessary) {
		// Unlike the Domino subclass, lTime is converted as given, with no substitution of the
		// current time for values of zero or less.
		String sCurTime = getTimeStringInGMT(lTime);
		return recoverNotesBackupFile(sBackupFilePath, sCurTime, bRenewDBID, bRenewRepID, bRenewDBIDIfNecessary, notesIniPath);
	}

	@Override
	public String restoreDB(String sDbPath, String sBackupFile, String sSaTime) {
		return restoreNotesDB(sDbPath, sBackupFile, sSaTime, notesIniPath);
	}

	@Override
	public boolean setEnvironmentInt(String sVarName, int iVarVal) {
		return setNotesEnvironmentInt(sVarName, iVarVal, notesIniPath);
	}

	@Override
	public boolean setEnvironmentVariable(String sVarName, String sVarVal) {
		return setNotesEnvironmentVariable(sVarName, sVarVal, notesIniPath);
	}

	@Override
	public String getLogTime() {
		if (logTime == null) {
			return "";
		}
		return logTime;
	}

	@Override
	public void startup() {
	}

	@Override
	public void shutdown() {
	}

	@Override
	public boolean isRunning() {
		// Returns true on the first TASKLIST output line naming one of the Notes executables;
		// command failures are ignored and the next name is tried.
		for (String sNotesExe : notesExes) {
			String sCmdLine = "TASKLIST /FI \"imagename eq " + sNotesExe + "\"";
			debugLog("[LotusBackupManager.isRunning] sCmdLine='" + sCmdLine + "' ");

			try {
				CmdResult executable = CmdRunner.run(sCmdLine, null, null, true);

				for (Object item : executable.getOutputLines()) {
					String sCmdOutput = item.toString();

					if (sCmdOutput.contains(sNotesExe)) {
						debugLog(sCmdOutput);
						return true;
					}
				}
			} catch (Throwable e) {
			}
		}

		return false;
	}

	@Override
	public void initRestore() {
	}

	@Override
	public void endRestore() {
	}

	@Override
	public String getTransLogStyle() {
		return getNotesTransLogStyle(notesIniPath);
	}

	@Override
	public void checkIntegrity(String nsfPath) {
	}

	@Override
	public LotusBackupManager$LotusDBInfo getDBInfo(String sRelativePath) {
		String sFileExt = getExtention(sRelativePath);

		if (!isDatabase(sFileExt)) {
			return null;
		}

		String sDelimeter = "@";
		String sDbInfo = getNotesDBInfo(sRelativePath, sDelimeter, notesIniPath);

		if (sDbInfo == null) {
			return null;
		}

		String[] sDbInfoArray = sDbInfo.split(sDelimeter);

		// Needs at least five "@"-separated fields: field 3 is a flag (non-zero means true) and
		// field 4 a number; non-numeric values throw NumberFormatException.
		if (sDbInfoArray == null || sDbInfoArray.length < 5) {
			return null;
		}

		return new LotusBackupManager$LotusDBInfo(this, sDbInfoArray[0], sDbInfoArray[1],
				sDbInfoArray[2], Integer.parseInt(sDbInfoArray[3]) != 0,
				Integer.parseInt(sDbInfoArray[4]));
	}

	@Override
	public void checkInstalled() throws LotusExpt$NotesNotInstalled {
		if (!isNotesInstalled("")) {
			throw new LotusExpt$NotesNotInstalled();
		}
	}

	@Override
	public void checkIsSupportedVersion() throws LotusExpt$InvalidNotesVersion {
		String sVer = getNotesVersion(notesIniPath);

		if (!isSupportedVersion(sVer)) {
			throw new LotusExpt$InvalidNotesVersion(sVer);
		}
	}

	@Override
	public void checkAPICrash() {
	}

	@Override
	public void checkAPICallSuccess() throws LotusExpt {
		String sResult = checkInitNotes(notesIniPath);

		// Native init must return the success token, then the data directory must exist, then a
		// version of "0" counts as a failed database open.
		if (sResult != null && "AFC_LOTUS_SUCCESS".equals(sResult)) {
			String sDataDir = getDataDir();

			if (sDataDir == null || "".equals(sDataDir) || !PathUtil.exists(new File(sDataDir))) {
				throw new LotusExpt("Data Directory \"" + (sDataDir == null ? "" : sDataDir) + "\" does not exist");
			}

			String sLotusVer = getNotesVersion(notesIniPath);

			if ("0".equals(sLotusVer)) {
				throw new LotusExpt("NSFDbOpen fail, Reason=" + sResult);
			}
		} else {
			throw new LotusExpt("Init Notes fail, Reason=" + sResult);
		}
	}

	@Override
	public void checkInstallType() throws LotusExpt {
		String sInstallType = getEnvironmentString("InstallType");
		int nInstallType = Integer.parseInt(sInstallType);

		// Accepted only for a known install type that is not a Domino type; a non-numeric
		// InstallType throws NumberFormatException first.
		if (isInstallType(nInstallType) && !isDominoInstallType(nInstallType)) {
			return;
		}
		throw new LotusExpt("Incorrect install type for Lotus Notes");
	}

	@Override
	public void setDataDir(String sDataDir) {
		super.setDataDir(sDataDir);
		// Replaces the cached directory as given, without canonicalising it.
		this.dataDir = sDataDir;
	}
}
