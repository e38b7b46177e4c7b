/*
 * Collects an Exchange set's VSS components into one destination run's backup entries, and routes
 * the set's log lines. The constructor gives the handler the working folder, a start time and the
 * database event, then registers the MsExchangeLogger on that event. unregisterListener removes
 * that listener, so the two calls bracket the run. collectBackupFiles walks the handler's
 * component list, asks the handler for each component's files, and files under the component's
 * selection path a node entry, the files and two freshly saved XML descriptions. The VSS object
 * and backup option live in the handler, and this class only forwards them.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.util.Interruptible;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.ExchangeBackupSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The backup of a Microsoft Exchange Server set to one destination, of type DATABASE or LOG: the
 * set's handler (ExchangeBackupSet) takes the selected storage groups and databases from the
 * Exchange VSS writer, and their files, with the writer's component and writer descriptions, are
 * backed up under the database's path.
 */
final class ExchangeBackupManager extends AbstractBackupCmd implements Interruptible
{
    /**
     * The callback cast in the constructor; the VSS manager, backup option, component list and
     * file lists this class uses are all read from it.
     */
    private final ExchangeBackupSet handler;
    /**
     * Built with this manager before the constructor body runs, so it already exists when it is
     * added to dbEvent.
     */
    private final MsExchangeLogger logger = new MsExchangeLogger(this);

    ExchangeBackupManager(Callback callback, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId,
        CloudBackupSetCommand command, AbstractDestination destination) throws IOException
    {
        // A null or empty job type becomes DATABASE: null or "" passes "DATABASE", while "LOG"
        // passes through unchanged. checkBackupType later accepts only these two exact strings.
        super(backupSet, jobId, jobType == null || "".equals(jobType) ? "DATABASE" : jobType, event, runId, command, destination);
        // The callback must be an ExchangeBackupSet; any other callback throws ClassCastException
        // here, after the superclass is already set up.
        this.handler = (ExchangeBackupSet) callback;
        // workDir and dbEvent come from the superclass constructor, so this call can only follow
        // super. The time stamp is taken at construction, not when collection starts.
        this.handler.setContext(workDir, System.currentTimeMillis(), dbEvent);
        // Paired with unregisterListener; until that is called the logger stays on dbEvent.
        dbEvent.addListener(logger);
    }

    protected void checkBackupType()
    {
        // Exact, case-sensitive match: "DATABASE" and "LOG" pass, while "log" or "FULL" throw a
        // RuntimeException that carries the value.
        if (!"DATABASE".equals(backupType) && !"LOG".equals(backupType))
            throw new RuntimeException("[ExchangeBackupManager.checkBackupType] Invalid backup type: " + backupType);
    }

    protected IVSSBasic.BackupOption getBackupOption()
    {
        // The option is whatever the handler holds; this class never sets it.
        return handler.getBackupOption();
    }

    protected void setBackupPath(String type)
    {
        // Forwards the type to the handler's backup type; nothing is kept in this class.
        handler.setBackupType(type);
    }

    /** Each database the writer offers and the set selects, with its files and the writer's descriptions. */
    protected void collectBackupFiles()
    {
        // An interrupted run adds no entries and writes no XML files. Interruption is checked only
        // here, not inside the loop below.
        if (isInterrupted())
            return;
        // Both files have fixed names in the working folder. They are saved again for every filed
        // database, and each save replaces the one before.
        File c = new File(workDir, "components.xml"), w = new File(workDir, "writers.xml");
        // Creates the working folder if it is missing, so the XML saves below have a folder to
        // write into; the result of mkdirs is not checked.
        c.getParentFile().mkdirs();
        for (Iterator i = handler.getComponentList().values().iterator(); i.hasNext(); )
        {
            IVSSBasic.Node node = (IVSSBasic.Node) i.next();
            String path = node.getSelectionPath();
            // The start event fires before the file check, so a database with no files gets a
            // start event but no end event.
            dbEvent.fireStartBackupDatabaseEvent(path);
            ArrayList files = new ArrayList(handler.listFiles(path));
            // An empty list means no node, file or XML entries for that database.
            if (files.isEmpty())
                continue;  // not selected
            // The database node goes at the root (parent ""), keyed by its selection path, and
            // carries the node's own XML. Its files and XML files are then filed under that same
            // path.
            putEntry(entries, "", createNodeEntry(path, node.getType(), path, node.generateXML()));
            for (Iterator f = files.iterator(); f.hasNext(); )
                putEntry(entries, path, (BackupFileLocal) f.next());
            // Saved after the database's files are filed, so the two entries below point at
            // descriptions written for this pass.
            handler.saveComponentXml(c.getAbsolutePath());
            handler.saveWriterXml(w.getAbsolutePath());
            // Each XML entry's path is the database path, the separator and the file name: path
            // "A" with separator "\" gives "A\components.xml".
            putEntry(entries, path, createFileEntry(c, path + File.separator + c.getName(), c.getName()));
            putEntry(entries, path, createFileEntry(w, path + File.separator + w.getName(), w.getName()));
            // The end event fires only after both XML entries are filed.
            dbEvent.fireEndBackupDatabaseEvent(path);
        }
    }

    protected void setVssBasic(IVSSBasic vss)
    {
        // Only an MSExchangeBackupManager is accepted; any other IVSSBasic throws
        // ClassCastException.
        handler.setBackupManager((MSExchangeBackupManager) vss);
    }

    protected IVSSBasic getVssBasic()
    {
        // Returns the object last given to setVssBasic, as the handler holds it.
        return handler.getBackupManager();
    }

    protected void unregisterListener()
    {
        // Removes the listener the constructor added.
        dbEvent.removeListener(logger);
    }

    public void interrupt()
    {
        // Only fires the user-interrupt event with an empty message; it does not touch the handler
        // or the collection loop.
        backupSetEvent.fireInterruptedByUserEvent("");
    }

    /**
     * String.valueOf turns a null message into "null" instead of throwing.
     */
    void logInfo(Object message) { log(String.valueOf(message)); }

    /**
     * Same null handling, sent through logWarning.
     */
    void logWarn(Object message) { logWarning(String.valueOf(message)); }

    /**
     * String.valueOf yields a String, so this call binds to the logError(String) overload and does
     * not recurse into this method.
     */
    void logError(Object message) { logError(String.valueOf(message)); }

    // The event and messages each Exchange log line of MsExchangeLogger goes through.
    static BackupSetEvent endBackupBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    /**
     * Every event accessor returns the given manager's one backupSetEvent, whatever Local, Backup
     * or Server its name holds. A null manager throws NullPointerException.
     */
    static BackupSetEvent endBackupLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    /**
     * Every message accessor returns the static obcRes, which all managers share.
     */
    static ObcRes endBackupMessages() { return obcRes; }
    static BackupSetEvent endDatabaseBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent endDatabaseLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes endDatabaseMessages() { return obcRes; }
    static BackupSetEvent endFileBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent endFileLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes endFileMessages() { return obcRes; }
    static BackupSetEvent endLogBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent endLogLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes endLogMessages() { return obcRes; }
    static BackupSetEvent endServerBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes endServerFormatMessages() { return obcRes; }
    static BackupSetEvent endServerLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes endServerMessages() { return obcRes; }
    static BackupSetEvent endServiceBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes endServiceFormatMessages() { return obcRes; }
    static BackupSetEvent endServiceLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes endServiceMessages() { return obcRes; }
    static BackupSetEvent endStorageGroupBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes endStorageGroupFormatMessages() { return obcRes; }
    static BackupSetEvent endStorageGroupLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes endStorageGroupMessages() { return obcRes; }
    static BackupSetEvent endTruncateLogBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent endTruncateLogLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes endTruncateLogMessages() { return obcRes; }
    /**
     * Error, info, retry and warn lines reach the same event as the start and end lines.
     */
    static BackupSetEvent errorBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent errorLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes errorMessages() { return obcRes; }
    static BackupSetEvent infoBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent infoLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent removeLogFileBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes removeLogFileFormatMessages() { return obcRes; }
    static BackupSetEvent removeLogFileLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes removeLogFileMessages() { return obcRes; }
    static ObcRes removeLogFileSymbolMessages() { return obcRes; }
    static BackupSetEvent retryBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent retryLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes retryMessages() { return obcRes; }
    static BackupSetEvent snapshotCreatedBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent snapshotCreatedLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes snapshotCreatedMessages() { return obcRes; }
    /**
     * The Server variants return the same backupSetEvent too, not a separate event.
     */
    static BackupSetEvent snapshotCreatedServerLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent snapshotStartBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent snapshotStartLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes snapshotStartMessages() { return obcRes; }
    static BackupSetEvent snapshotStartServerLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes snapshotStartSymbolMessages() { return obcRes; }
    static BackupSetEvent startBackupBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent startBackupLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes startBackupMessages() { return obcRes; }
    static BackupSetEvent startDatabaseBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes startDatabaseFormatMessages() { return obcRes; }
    static BackupSetEvent startDatabaseLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes startDatabaseMessages() { return obcRes; }
    static ObcRes startDatabaseSymbolMessages() { return obcRes; }
    static BackupSetEvent startFileBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes startFileFormatMessages() { return obcRes; }
    static BackupSetEvent startFileLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes startFileMessages() { return obcRes; }
    static ObcRes startFileSymbolMessages() { return obcRes; }
    static BackupSetEvent startLogBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent startLogLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes startLogMessages() { return obcRes; }
    static ObcRes startLogSymbolMessages() { return obcRes; }
    static BackupSetEvent startServerBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes startServerFormatMessages() { return obcRes; }
    static BackupSetEvent startServerLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes startServerMessages() { return obcRes; }
    static ObcRes startServerSymbolMessages() { return obcRes; }
    static BackupSetEvent startServiceBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes startServiceFormatMessages() { return obcRes; }
    static BackupSetEvent startServiceLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes startServiceMessages() { return obcRes; }
    static ObcRes startServiceSymbolMessages() { return obcRes; }
    static BackupSetEvent startStorageGroupBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes startStorageGroupFormatMessages() { return obcRes; }
    static BackupSetEvent startStorageGroupLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes startStorageGroupMessages() { return obcRes; }
    static ObcRes startStorageGroupSymbolMessages() { return obcRes; }
    static BackupSetEvent startTruncateLogBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static BackupSetEvent startTruncateLogLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    static ObcRes startTruncateLogMessages() { return obcRes; }
    static ObcRes startTruncateLogSymbolMessages() { return obcRes; }
    static BackupSetEvent warnBackupLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
    /**
     * Warnings end on the same event as every other line.
     */
    static BackupSetEvent warnLocalLogger(ExchangeBackupManager m) { return m.backupSetEvent; }
}
