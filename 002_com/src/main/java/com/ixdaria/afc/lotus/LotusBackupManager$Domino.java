/*
 * Adapts a Domino server installation to the LotusBackupManager contract, mostly by forwarding
 * each call to a native Domino method together with notesIniPath. The application and data
 * directories are looked up once and cached as canonical paths, and getDataDir feeds copyDataFile
 * and checkAPICallSuccess. Server lifecycle goes through external commands: isRunning polls
 * TASKLIST, startup launches nserver.exe, and shutdown asks the native layer to stop and then
 * polls until the process is gone. spoolArchiveLogs stores the log time that getLogTime later
 * returns, and initRestore sets the inherited configDir that listLogFiles reads.
 */
package com.ixdaria.afc.lotus;

import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.ThreadSleeper;
import com.alrero.backup.CmdResult;
import com.alrero.backup.CmdRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * This class wraps the native methods that perform certain operations on Domino.
 */
public class LotusBackupManager$Domino extends LotusBackupManager {
	/**
	 * Cached application directory; null means not yet looked up, while an empty string returned
	 * by the native call is stored as is, so later calls return "" without asking again.
	 */
	private String appDir = null;
	private String dataDir = null;
	/**
	 * Set by spoolArchiveLogs from the text after the last "@"; null until the first spool, which
	 * getLogTime reports as "".
	 */
	private String logTime;

	public LotusBackupManager$Domino(String iniFile, boolean cached) {
		super(iniFile, "Domino", cached);
	}

	@Override
	public String getNotesIniPath() {
		return notesIniPath;
	}

	@Override
	public String getServerVersion() {
		return getDominoServerVersion();
	}

	@Override
	public String getAppDir() {
		if (appDir != null) {
			return appDir;
		}

		// Only a non-null native answer is kept; a null answer leaves the field null so the next
		// call retries the lookup.
		appDir = getDominoAppDir(notesIniPath);

		if (appDir == null || "".equals(appDir)) {
			return "";
		}

		File following = new File(appDir);

		// The canonical form resolves "." and ".." parts and links; if it throws, the absolute
		// path is stored instead, so the cached value is never relative.
		try {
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

		// Same caching rules as getAppDir: null retries, "" sticks, anything else is canonicalised
		// once.
		dataDir = getDominoDataDir(notesIniPath);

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
		return getDominoVersion(notesIniPath);
	}

	@Override
	public LotusFile[] listFiles(String lotusInstallPath, LotusFile parentFile) {
		// String literals are interned, so every listing block in both subclasses locks the same
		// object and only one native listing call runs at a time across them.
		synchronized ("\"\"")
		{
			// A null parent asks for the top level by passing an empty physical path.
			String sCmdOutput = listDominoFiles(lotusInstallPath,
					(parentFile == null) ? "" : parentFile.getPhysicalPath(), notesIniPath);
			return buildLotusFiles(parentFile, sCmdOutput, true);
		}
	}

	@Override
	public LotusFile[] listDBFiles(String lotusInstallPath, LotusFile parentFile) {
		synchronized ("\"\"")
		{
			String sCmdOutput = listDominoDBFiles(lotusInstallPath,
					(parentFile == null) ? "" : parentFile.getPhysicalPath(),
					notesIniPath);
			return buildLotusFiles(parentFile, sCmdOutput, true);
		}
	}

	@Override
	public LotusFile[] listLogFiles() {
		synchronized ("\"\"")
		{
			// validate param
			if (configDir == null || "".equals(configDir)) {
				return new LotusFile[0];
			}

			// get files list
			File dir = new File(configDir);
			File[] files = dir.listFiles();

			// File.listFiles returns null when the directory is missing, is not a directory, or
			// cannot be read.
			if (files == null) {
				return new LotusFile[0];
			}

			// build LotusFile array
			LotusFile[] lotusFiles = new LotusFile[files.length];

			for (int i = 0; i < lotusFiles.length; i++) {
				String sPhysicalPath = files[i].getAbsolutePath();
				String sLogicalPath = PathUtil.toLogicalPath(sPhysicalPath);
				// Only two types are produced: "$DIR" for directories and "DEFAULT" for everything
				// else; lastModified gives 0 for a file that vanished meanwhile.
				String sFileType = files[i].isDirectory() ? "$DIR" : "DEFAULT";
				long lLastUpdateTime = new File(sPhysicalPath).lastModified();
				lotusFiles[i] = new LotusFile(sLogicalPath, sFileType, "DEFAULT", lLastUpdateTime, sPhysicalPath, null, null, true);
			}

			return lotusFiles;
		}
	}

	@Override
	public String backupDB(String repId, String origDbFile, String targetDbFile, long lastUpdateTime) {
		String string = backupDominoDB(origDbFile, targetDbFile, notesIniPath);

		// The target's modification time is overwritten with lastUpdateTime only when repId equals
		// this literal; the native result is returned either way.
		if ("\"\"".equals(repId)) {
			File following = new File(targetDbFile);
			following.setLastModified(lastUpdateTime);
		}

		return string;
	}

	@Override
	public String spoolArchiveLogs(String repId, String archiveDir) {
		// the native result ends with "@" followed by the log time
		String string = spoolDominoArchiveLogs(repId, archiveDir, "@", notesIniPath);
		// The last "@" splits the result, e.g. "AFC_LOTUS_SUCCESS@12345" gives index 17, logTime
		// "12345" and a return value of "AFC_LOTUS_SUCCESS".
		int separatorIndex = string.lastIndexOf("@");
		logTime = string.substring(separatorIndex + 1, string.length());
		return string.substring(0, separatorIndex);
	}

	@Override
	public String copyDataFile(String repId, String origDbFile, String targetDbFile, long lastUpdateTime) {
		String string = "AFC_LOTUS_SUCCESS";
		String origDbFilePath = origDbFile;
		try {
			// A path counts as absolute when its second character is a drive colon or it starts
			// with "/"; otherwise it is resolved under getDataDir(), e.g. "mail\a.nsf" becomes
			// <dataDir>\mail\a.nsf.
			if (!(origDbFilePath.charAt(1) == ':' || origDbFilePath.startsWith("/"))) {
				File dataDir = new File(getDataDir(), origDbFile);
				origDbFilePath = dataDir.getAbsolutePath();
			}

			string = copyDominoFile(origDbFilePath, targetDbFile);

			if ("\"\"".equals(repId)) {
				File targetDbFileF = new File(targetDbFile);
				PathUtil.setLastModified(targetDbFileF, lastUpdateTime);
			}
		} catch (Exception e) {
			// Any failure, including a path shorter than two characters, is returned as the
			// exception's message instead of being thrown.
			string = e.getMessage();
		}

		return string;
	}

	/**
	 * Copies a file with copyDominoFile().
	 * Absolute file paths are passed to this method.
	 */
	@Override
	public String copyFileAbsolute(String from, String to) {
		return copyDominoFile(from, to);
	}

	@Override
	public String getEnvironmentString(String envName) {
		return getDominoEnvironmentString(envName, notesIniPath);
	}

	@Override
	public String checkBackupFile(String backupFile) {
		return checkDominoBackupFile(backupFile, notesIniPath);
	}

	@Override
	public String recoverBackupFile(String backupFile, long lTime, boolean bRenewDBID, boolean bRenewRepID, boolean bRenewDBIDIfNecessary) {
		// A zero or negative lTime means the current time; the chosen time is sent to the native
		// call as a GMT string.
		String sCurTime = getTimeStringInGMT(lTime <= 0L ? System.currentTimeMillis() : lTime);
		debugLog("[recoverBackupFile] sBackupFilePath=" + backupFile + ", lTime=" + sCurTime + "(" + lTime + "), bRenewDBID=" + bRenewDBID + ", bRenewRepID=" + bRenewRepID + ", bRenewDBIDIfNecessary=" + bRenewDBIDIfNecessary);
		return recoverDominoBackupFile(backupFile, sCurTime, bRenewDBID, bRenewRepID, bRenewDBIDIfNecessary, notesIniPath);
	}

	@Override
	public String restoreDB(String origDbFile, String backupFile, String targetDbFile) {
		return restoreDominoDB(origDbFile, backupFile, targetDbFile, notesIniPath);
	}

	@Override
	public boolean setEnvironmentInt(String envName, int envVal) {
		return setDominoEnvironmentInt(envName, envVal, notesIniPath);
	}

	@Override
	public boolean setEnvironmentVariable(String envName, String envVal) {
		return setDominoEnvironmentVariable(envName, envVal, notesIniPath);
	}

	@Override
	public String getLogTime() {
		if (logTime == null) {
			return "";
		}
		return logTime;
	}

	@Override
	public void startup() throws LotusExpt$DominoStartupError {
		try {
			if (isRunning()) {
				throw new LotusExpt$DominoIsRunning();
			}

			String appDir = getAppDir();

			// The server is launched from the application directory, and exit code 0 counts as
			// success; otherwise the error lines become the failure message.
			CmdResult executable = CmdRunner.run("nserver.exe -jc -c", null, new File(appDir));

			if (executable.exitCode() == 0) {
				return;
			} else {
				throw new Exception(Arrays.toString(executable.getErrorLines().toArray()));
			}
		} catch (Exception e) {
			// Every failure, including DominoIsRunning, is rethrown as DominoStartupError carrying
			// only the original message.
			throw new LotusExpt$DominoStartupError(e.getMessage());
		}
	}

	@Override
	public void shutdown() throws LotusExpt$DominoShutdownError {
		try {
			// Remaining wait budget, reduced by one short interval per poll below.
			long millis = LotusBackupManager.longTimeoutMs;

			if (!isRunning()) {
				throw new LotusExpt$DominoNotRunning();
			}

			String sResult = shutdownDominoServer(notesIniPath);

			// The native stop request must return the success token; any other string becomes the
			// error message.
			if (!"AFC_LOTUS_SUCCESS".equals(sResult)) {
				throw new Exception(sResult);
			}

			// wait until the server has stopped or the timeout has elapsed
			while (true) {
				// Polls until the server is gone or the budget is spent; with longTimeoutMs equal
				// to ten times shortTimeoutMs there are at most ten sleeps, and no error is raised
				// if the server is still up at the end.
				if (isRunning() && millis > 0L) {
					new ThreadSleeper().sleep(LotusBackupManager.shortTimeoutMs);
					millis -= LotusBackupManager.shortTimeoutMs;
					continue;
				}
				break;
			}
		} catch (Exception e) {
			throw new LotusExpt$DominoShutdownError(e.getMessage());
		}
	}

	@Override
	public boolean isRunning() {
		// Returns true as soon as any listed image name appears in TASKLIST output, because a
		// filter with no match prints no line containing that name.
		for (String imageName : notesServerExes) {
			String sCmdLine = "TASKLIST /FI \"imagename eq " + imageName + "\"";
			debugLog("[LotusBackupManager.isRunning] sCmdLine='" + sCmdLine + "' ");

			// A command failure for one image name is swallowed and the next name is tried; false
			// results only after all names fail or do not match.
			try {
				CmdResult executable = CmdRunner.run(sCmdLine, null, null, true);

				for (Object item : executable.getOutputLines()) {
					String s = item.toString();

					if (s.contains(imageName)) {
						debugLog(s);
						return true;
					}
				}
			} catch (Throwable e) {
			}
		}

		return false;
	}

	@Override
	public void initRestore() throws Exception {
		try {
			// Stores the directory in the inherited configDir, which listLogFiles reads
			// afterwards.
			configDir = getTransactionLogDir();
			File file = new File(configDir, "nlogctrl.lfh");

			// A missing control file is fine; an existing one that cannot be deleted aborts the
			// restore setup.
			if ((file.exists()) && (!file.delete())) {
				throw new Exception("Deleting transaction log control file \"" + file.getAbsolutePath() + "\" failed");
			}

			// Sets this value in the notes.ini so that the log control file is recreated; a false
			// result aborts.
			boolean result = setDominoEnvironmentInt("TRANSLOG_Recreate_Logctrl", 1, notesIniPath);
			if (!result) {
				throw new Exception("Editing \"" + notesIniPath + "\" failed");
			}
			// A fixed three-second pause before returning; every failure above is rewrapped with
			// the "Initialize Lotus Restore failed" prefix.
			Thread.sleep(3000L);
		} catch (Exception e) {
			throw new Exception("Initialize Lotus Restore failed, Reason:" + e.getMessage());
		}
	}

	@Override
	public void endRestore() {
	}

	@Override
	public String getTransLogStyle() {
		return getDominoTransLogStyle(notesIniPath);
	}

	@Override
	public void checkIntegrity(String nsfPath) throws LotusExpt, IOException, InterruptedException {
		String appDir = getAppDir();
		// The fixup tool must sit directly in the application directory.
		File fixup = new File(appDir, fixupExe);

		if (!fixup.exists()) {
			throw new FileNotFoundException("Cannot find " + fixupExe + " under " + appDir);
		}

		String sFixUpPath = fixup.getAbsolutePath();
		String[] sArgs = new String[]{sFixUpPath, "-C", nsfPath};
		CmdResult executable = executeCmd(sArgs, null, null, true);

		for (Object item : executable.getOutputLines()) {
			String sCmdLine = item.toString();
			debugLog("[checkIntegrity] check sCmdLine='" + sCmdLine + "' ");

			// The first output line containing any corruption marker is thrown as a LotusExpt;
			// clean output returns normally.
			for (String corruptionMarker : corruptionMarkers) {
				if (sCmdLine.contains(corruptionMarker)) {
					debugLog("[checkIntegrity] error='" + sCmdLine + "' ");
					throw new LotusExpt(sCmdLine);
				}
			}
		}
	}

	@Override
	public LotusBackupManager$LotusDBInfo getDBInfo(String path) {
		String ext = getExtention(path);

		if (!isDatabase(ext)) {
			return null;
		}

		String delimeter = "@";
		String dbInfo = getDominoDBInfo(path, delimeter, notesIniPath);

		if (dbInfo == null) {
			return null;
		}

		// The native info is "@"-separated with at least five fields, e.g. "a@b@c@1@7" gives a
		// true flag from "1" and the number 7; fewer fields give null, and non-numeric fields
		// throw NumberFormatException.
		String[] dbInfoArray = dbInfo.split(delimeter);

		if (dbInfoArray == null || dbInfoArray.length < 5) {
			return null;
		}

		return new LotusBackupManager$LotusDBInfo(this, dbInfoArray[0], dbInfoArray[1],
				dbInfoArray[2], Integer.parseInt(dbInfoArray[3]) != 0,
				Integer.parseInt(dbInfoArray[4]));
	}

	@Override
	public void check() {
		try {
			super.check();

			if (!isArchiveLogModeEnabled()) {
				throw new LotusExpt("Archive Log mode is not enabled.");
			}
		} catch (Throwable thrown) {
			// Rethrows whatever super.check or the archive-mode test raised, checked or not,
			// without a throws clause on this override.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void checkInstalled() throws LotusExpt$DominoNotInstalled {
		if (!isDominoInstalled("")) {
			throw new LotusExpt$DominoNotInstalled();
		}
	}

	@Override
	public void checkIsSupportedVersion() throws LotusExpt$InvalidDominoVersion {
		String sVer = getDominoVersion(notesIniPath);

		if (!isSupportedVersion(sVer)) {
			throw new LotusExpt$InvalidDominoVersion(sVer);
		}
	}

	@Override
	public void checkAPICrash() throws LotusExpt {
		checkCrash(appDir);
	}

	@Override
	public void checkAPICallSuccess() throws LotusExpt {
		// Checks run in order: native init must return the success token, then the data directory
		// must exist, then a version of "0" is treated as a failed database open.
		String sResult = checkInitDomino(notesIniPath);

		if (sResult != null && "AFC_LOTUS_SUCCESS".equals(sResult)) {
			String sDataDir = getDataDir();

			if (sDataDir == null || "".equals(sDataDir) || !PathUtil.exists(new File(sDataDir))) {
				throw new LotusExpt("Data Directory \"" + (sDataDir == null ? "" : sDataDir) + "\" does not exist");
			}

			String sLotusVer = getDominoVersion(notesIniPath);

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
		// A non-numeric InstallType throws NumberFormatException, which is not a LotusExpt.
		int nInstallType = Integer.parseInt(sInstallType);

		// Accepted only when the value is both a known install type and a Domino one; the Notes
		// subclass accepts the opposite.
		if (isInstallType(nInstallType) && isDominoInstallType(nInstallType)) {
			return;
		}
		throw new LotusExpt("Incorrect install type for Lotus Domino");
	}

	@Override
	public void setDataDir(String dataDir) {
		super.setDataDir(dataDir);
		// Replaces the cached value as given, without canonicalising it, so later getDataDir calls
		// return it directly.
		this.dataDir = dataDir;
	}

	public boolean isArchiveLogModeEnabled() {
		// Archive mode is read afresh from the native transaction-log style on each call.
		return "AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE".equals(getTransLogStyle());
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T lets a checked Throwable escape; the RuntimeException return
		// type only lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}
}
