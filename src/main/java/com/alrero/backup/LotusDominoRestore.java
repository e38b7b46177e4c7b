/*
 * Restores Lotus Domino databases from a cloud backup by specializing a Lotus Notes restore
 * command. An in-place restore needs the server stopped, restores the backed-up ini if any, points
 * the manager at local log and data directories and restores at the selected point in time. An
 * alternate restore copies the location's ini to a local path and takes the data and log
 * directories from it. restoreDatabaseSets downloads each set, has the manager recover it, copies
 * it to the target on success and logs each result, all between initRestore and endRestore.
 */
package com.alrero.backup;

import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeFailLoadNativeDll;
import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeVersionMismatch;
import com.ixdaria.afc.microsoft.MSExchangeExpt.ExchangeVersionNotSupportExpt;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt.ModuleNotInstalled;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt.UnableToLoadLibrary;
import com.ixdaria.obc.core.profile.DialogControllers;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.RestoreOptions;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.util.ArrayList;

public final class LotusDominoRestore extends CloudRestoreLotusNotesCmd {
  /**
   * shouldSkip matches these against the file-name part of a path with case-sensitive equals.
   */
  private String[] dbFileNames = {"log.nsf"};
  private static final String[] servicesList = {"scontroller.exe", "nservice.exe"};

  public LotusDominoRestore(RestoreSet restoresetSelection, String restoreLocation,
      com.ixdaria.obc.core.rset.file.RestoreLocation selection, DialogControllers p_dialogControllers,
      RestoreOptions restoreoptions, AbstractDestination destination) throws MSExMessageExpt,
          MSExchangeExpt.ExchangeFailLoadNativeDll,
          MSExchangeExpt.ExchangeVersionMismatch,
          MSExchangeExpt.ExchangeVersionNotSupportExpt,
          VSSDatabaseExpt.ModuleNotInstalled,
          VSSDatabaseExpt.UnableToLoadLibrary {
    super(restoresetSelection, restoreLocation, selection, p_dialogControllers, restoreoptions,
        destination);
  }

  @Override
  protected final boolean usesTransactionLogs() {
    return true;
  }

  @Override
  protected final boolean ensureNotesStopped(LotusBackupManager notesManager)
      throws UserInterruptedException {
    // Returns whether the server is running; declining the prompt aborts with
    // UserInterruptedException. Confirming does not itself stop the server.
    boolean running = notesManager.isRunning();
    if (running) {
      if (!confirmOverwrite(context.resource.getMessage("LOTUS_DOMINO_RESTORE_ASK_SHUTDOWN"))) {
        throw new UserInterruptedException(context.resource.getMessage("USER_INTERRUPTED"));
      }
    }
    return running;
  }

  @Override
  protected final boolean waitUntilStopped(LotusBackupManager notesManager)
      throws UserInterruptedException {
    // Repeats the check, asking the user again on each pass, and returns only once the server is
    // not running or the user declines.
    boolean hasStopped = true;
    do {
      hasStopped = ensureNotesStopped(notesManager);
    } while (hasStopped);
    return true;
  }

  @Override
  protected final void restoreDatabaseSets(LotusBackupManager notesManager,
      ArrayList<DownloadFileSet> dbSets, long timeStamp, boolean ignoreLogs, boolean testRecovery)
          throws Exception {
    // The finally block runs endRestore after initRestore even on an exception or an early return
    // on stop.
    notesManager.initRestore();
    try {
      String cmd;
      for (DownloadFileSet dbSet : dbSets) {
        // Checked before each set; sets already handled stay restored.
        if (context.isStopped()) {
          return;
        }
        // waitForTasks lets the download finish before recovery reads the file.
        File downloadedDB = restoreLinkedFile(dbSet, null, getRelativeTargetPath(dbSet), true);
        waitForTasks();
        String dbName = downloadedDB.getAbsolutePath();
        try {
          logMessage(context.resource.getMessage("LOTUS_RESTORE_DATABASE", dbName));
          cmd = notesManager.recoverBackupFile(dbName, timeStamp, ignoreLogs, testRecovery, false);
          // Only the exact "AFC_LOTUS_SUCCESS" result copies the database to its target and
          // deletes the downloaded copy.
          if ("AFC_LOTUS_SUCCESS".equals(cmd)) {
            PathUtil.copyFile(dbName, getTargetPath(dbSet));
            PathUtil.delete(new File(dbName));
          }
        } catch (Throwable t) {
          // A thrown error becomes the failure reason, so one failing database does not stop the
          // rest; a null reason becomes "".
          cmd = t.getMessage();
        }

        if (cmd == null) {
          cmd = "";
        }
        if (cmd.equals("AFC_LOTUS_SUCCESS")) {
          cmd = context.resource.getMessage("LOTUS_DOMINO_RECOVER_LATEST_SUCCESS", dbName);
          context.logger.info(cmd);
          context.logger.log(cmd, "", 0);
        } else {
          cmd = context.resource.getMessage("LOTUS_DOMINO_RECOVER_FAILURE", dbName, cmd);
          context.logger.error(cmd);
        }
      }
    } finally {
      notesManager.endRestore();
    }
  }

  protected final LotusBackupManager createNotesManager(String iniFile) {
    // The manager is told to use its default data directory only when no custom one is set.
    return LotusBackupManager.getDominoManager(iniFile, !BackupOptions.customDataDir);
  }

  protected final boolean shouldSkip(String dbName) {
    for (String file : dbFileNames) {
      if (file.equals(PathUtil.getFileName(dbName))) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected final void restoreInPlace() throws Exception {
    // An empty selection fails before any manager work.
    if (dbSets.size() == 0) {
      throw new Exception(context.resource.getMessage("NO_DB_SELECTED_RESTORE"));
    }
    LotusBackupManager notesManager = null;
    File confirmIni = new File(iniPath);
    String iniParent = PathUtil.getParent(iniPath);
    // The ini's parent folder must exist. A missing ini file is accepted only when the backup
    // holds one in iniSet.
    if ((iniParent != null) && (!PathUtil.exists(new File(iniParent)))) {
      throw new Exception(context.resource.getMessage("LOTUS_MISSING_INI_PARENT_FOLDER"));
    }
    if (PathUtil.exists(confirmIni)) {
      notesManager = createNotesManager(iniPath);
    }

    if (context.isStopped()) {
      return;
    }

    if (notesManager != null) {
      // True means the server was running and the user agreed, so the restore waits for it to
      // stop.
      boolean hasStopped = ensureNotesStopped(notesManager);
      if (hasStopped) {
        waitUntilStopped(notesManager);
      }
    } else if (iniSet == null) {
      throw new Exception(context.resource.getMessage("LOTUS_MISSING_INI_FILE"));
    }

    if (iniSet != null) {
      restoredIniFile = restoreLinkedFile(iniSet, null, getIniTargetDir(), true);
      waitForTasks();
    }

    String confirmedIni = iniPath;
    // With a temp working directory, the manager uses a local copy of the ini, taken from the
    // restored one when available.
    if ((tempWorkingDir != null) && (!"".equals(tempWorkingDir))) {
      confirmedIni = toLocalPath(PathUtil.getRelativePath(iniPath));
      if (iniSet != null) {
        PathUtil.copyFile(restoredIniFile.getAbsolutePath(), confirmedIni);
      } else {
        PathUtil.copyFile(iniPath, confirmedIni);
      }
    }

    // The manager is recreated when there was none, or when the confirmed ini exists and differs
    // from the one it uses. Example: with a temp directory, confirmedIni differs from iniPath, so
    // a new manager reads the local copy.
    if ((notesManager == null) || ((PathUtil.exists(new File(confirmedIni)))
        && (!notesManager.getNotesIniPath().equals(confirmedIni)))) {
      notesManager = createNotesManager(confirmedIni);
    }

    notesManager.setTransLogDir(toLocalPath(transLogPrefix));
    notesManager.setDataDir(toLocalPath(dataPrefix));

    restoreDatabases(notesManager, true, getRestoreLocation().getPointInTime(), true);

    if (iniSet != null) {
      // The restored ini is copied to its final target only after the databases are restored.
      PathUtil.copyFile(restoredIniFile.getAbsolutePath(), this.getIniTarget());
    }
  }

  protected final void restoreToAlternate() throws Exception {
    if (dbSets.size() == 0) {
      throw new Exception(context.resource.getMessage("NO_DB_SELECTED_RESTORE"));
    }

    com.ixdaria.obc.core.rset.file.LotusRestoreLocation loc = getRestoreLocation();
    // The ini path chosen in the restore location is the source for this restore's data and log
    // directories.
    overrideDataDir = loc.getIniPath();

    String localOverride = toLocalPath(overrideDataDir);
    PathUtil.copyFile(overrideDataDir, localOverride);
    LotusBackupManager notesManager = createNotesManager(localOverride);

    // Both directories come from the ini before being mapped to local paths.
    dataDir = notesManager.getDataDir();
    txLogDir = getTransactionLogDir(notesManager);
    notesManager.setTransLogDir(toLocalPath(txLogDir));
    notesManager.setDataDir(toLocalPath(dataDir));

    if (context.isStopped()) {
      return;
    }

    boolean hasStopped = ensureNotesStopped(notesManager);
    if (hasStopped) {
      waitUntilStopped(notesManager);
    }

    restoreDatabases(notesManager, true, loc.getPointInTime(), false);
  }
}
