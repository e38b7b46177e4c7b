/*
 * Lists SQL Server database files for VSS backup and restores downloaded backups back into SQL
 * Server, with the VSS work done by an MSSQLBackupManager. The constructor used decides the mode:
 * the backup constructor sets backupSet and the restore constructor sets restoreSet, and
 * selectNode branches on which one is non-null. For backup, listFiles clears the shared
 * backupFiles list, asks the manager for a component's files through backupOption, and returns
 * that list, which convertFileToBackupFile appends to. For restore, restoreDatabase groups the
 * downloaded files under the working directory by a trailing date stamp, runs a manager restore
 * for each group, then copies or streams each file to a folder found through restoreLocation.
 * Progress and errors go out through the VSSDatabaseEvent held in event.
 */
package com.alrero.cbs;

import com.ixdaria.afc.bfs.BackupFile;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.ArrayUtil;
import com.alrero.backupcmd.BackupFileHeader;
import com.alrero.backupcmd.BackupUtil;
import com.alrero.backupcmd.CommandResult;
import com.alrero.backupcmd.LineCommand;
import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.Stopwatch;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.afc.vssdatabase.ComponentDescriptor;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.InvalidPlatformException;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseManager;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.ani.util.WinRegistryList;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.PathMapping;
import com.ixdaria.obc.core.rset.file.RestoreFileGroup;
import com.ixdaria.obc.core.rset.file.VssRestoreLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Backs up and restores MS SQL Server databases through VSS.
 */
public final class VssRestorer implements Callback {

    /**
     * Message resources; most user-facing texts in this class are looked up here by key.
     */
    private static ObcRes res = ProjectInfo.getResources();
    
    /**
     * Backup types offered for selection, as pairs of internal type name and localized label. Only
     * the full ("DATABASE") and differential types are listed, though setBackupType also accepts
     * COPY and LOG.
     */
    private static ArrayUtil backupTypes[];
    
    static { 
        // Static initializers run in textual order, so res is already assigned when these labels
        // are looked up.
        backupTypes = (new ArrayUtil[] {
                new ArrayUtil("DATABASE", res.getMessage("BTYPE_MSSQL_FULL")),
                new ArrayUtil("DIFFERENTIAL", res.getMessage("BTYPE_MSSQL_DIFF"))
        });
    }

    private SQLServerMgr sqlServerMgr;
    
    /**
     * Performs the VSS listing and restore calls. It is keyed by the backup set's settings id in
     * backup mode and by the restore set's label in restore mode.
     */
    private MSSQLBackupManager backupManager;
    
    private boolean listed;
    
    /**
     * Static, so it is shared by every instance. It records that a service start was already
     * attempted, which limits ensureSqlWriterRunning to one start attempt. The backup constructor
     * resets it before each check.
     */
    private static boolean sqlWriterStarted = false;
    
    /**
     * Callback objects handed to the manager; each wraps this instance so manager callbacks can
     * reach its state.
     */
    private IVSSBasic.BackupOption backupOption;
    
    private IVSSBasic.RestoreOption restoreOption;
    
    /**
     * Code set by setBackupType: 0 DATABASE, 1 COPY, 2 LOG, 3 DIFFERENTIAL. Codes 0 and 1 are
     * treated as full kinds by selectNode and buildXmlName.
     */
    private int backupType;
    
    /**
     * Base folder for getRestorePath; only the restore constructor assigns it.
     */
    private String restoreDir;
    
    /**
     * Raw list of BackupFileLocal entries. listFiles clears it and returns this same object, so a
     * caller holding the result sees it change on the next listFiles call.
     */
    private ArrayList backupFiles;
    
    /**
     * Selection paths accepted by selectNode in backup mode, in the order they were accepted.
     */
    private ArrayList selectedPaths;
    
    /**
     * After construction exactly one of backupSet and restoreSet is non-null, because each
     * constructor rejects a null set and leaves the other null.
     */
    private BackupSetType backupSet;
    
    private RestoreSet restoreSet;
    
    /**
     * Maps "component,fileName" keys to target folders; findRestoreDir and restoreDatabase read
     * from it.
     */
    private VssRestoreLocation restoreLocation;
    
    /**
     * Root folder holding the downloaded restore files; set only in restore mode.
     */
    private String workingDir;
    
    /**
     * Volatile, because setLastBackupList, updateStamp and readers may run on different threads.
     * stamp is appended to stamped backup file names and to non-full metadata XML names.
     */
    private volatile RemoteBDB lastBackupList;
    
    private volatile String stamp;
    
    private volatile VSSDatabaseEvent event;
    
    public VssRestorer(BackupSetType backupSet) 
        throws SQLServerExpt.SQLServerNotInstalled, 
               SQLServerExpt.UnableToLoadLibrary, 
               SQLServerExpt.VersionMismatch {

        // Starts with an empty stamp and a fresh event. updateStamp can replace both later.
        this(backupSet, "", System.currentTimeMillis(), new VSSDatabaseEvent());
    }

    /**
     * Runs in this order: default fields, null check, OS check, manager lookups, then a registry
     * check and start-up of the SQLWriter service. A failure at any of these steps is thrown,
     * except an IOException during the manager lookups, which is only reported as an error event.
     */
    private VssRestorer(BackupSetType backupSet, 
                        String stamp, 
                        long timestamp, 
                        VSSDatabaseEvent event)
        throws SQLServerExpt.SQLServerNotInstalled, 
               SQLServerExpt.UnableToLoadLibrary, 
               SQLServerExpt.VersionMismatch {

        String[] invalidChars = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|"};
        new Stopwatch();
        this.listed = false;
        this.backupOption = new BackupOptionAdapter(this);
        this.restoreOption = new RestoreOptionAdapter(this);
        this.backupType = 0;
        this.backupFiles = new ArrayList();
        this.selectedPaths = new ArrayList();
        this.backupSet = null;
        this.restoreSet = null;
        this.restoreLocation = null;
        this.lastBackupList = null;
        
        // Checked after the defaults are set, so the object is never half-built with a null
        // backupSet.
        if(backupSet == null) {
            throw new IllegalArgumentException("[SQLServer.constructor] Backup set cannot be null.");
        }
        
        this.backupSet = backupSet;
        
        this.stamp = stamp;
        this.event = event;

        // Rejects unsupported systems before any native SQL Server or VSS library is touched.
        if(AppConfig.isOldWindows || AppConfig.isNonWindows) {
            throw new SQLServerExpt.VersionMismatch(res.getMessage("SQL_VSS_NOT_SUPPORTED_OS"));
        }
        
        // A SQLServerNotInstalled from the lookups is rethrown as UnableToLoadLibrary. An
        // IOException is only reported and construction goes on, so a failure before the last
        // assignment leaves backupManager null for later calls.
        try {
            this.sqlServerMgr = SQLServerMgr.getInstance(event);
        
            // InetAddress.getLocalHost throws UnknownHostException, an IOException, when the host
            // cannot be resolved; that case lands in the IOException handler below.
            InetAddress.getLocalHost().getHostName().toUpperCase();
        
            SQLServerMgr.getVersion();
        
            this.backupManager = MSSQLBackupManager.getInstance(backupSet.getSettingsId());
        }
        catch(SQLServerExpt.SQLServerNotInstalled e) {
            throw new SQLServerExpt.UnableToLoadLibrary(res.getMessage("BS_MSSQL_NOT_INSTALLED"));
        }
        catch(IOException e) {
            event.fireErrorEvent(e.getMessage());
        }

        RegistryReader windowsUtil = ProjectInfo.getWindowsUtil();
        if(windowsUtil == null) {
            throw new SQLServerExpt.SQLServerNotInstalled("Failed to load WindowsUtil");
        }
        else {
            // An empty result for the SQLWriter service key means the writer is not installed, and
            // the constructor fails with SQLServerNotInstalled.
            WinRegistryList registryList = windowsUtil.readRegistry("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SQLWriter");
            if(registryList.isEmpty()) {
                throw new SQLServerExpt.SQLServerNotInstalled(res.getMessage("SQLWRITER_NOT_FOUND_IN_REGISTRY"));
            }

            // Reset so that this construction gets its own single attempt to start the service.
            sqlWriterStarted = false;
            
            this.ensureSqlWriterRunning();
        }
    }

    @SneakyThrows
    public VssRestorer(RestoreSet restoreSet, 
                       VssRestoreLocation restoreLocation, 
                       String workingDir, 
                       String restoreDir, 
                       VSSDatabaseEvent event) {

        String[] invalidChars = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|"};
        new Stopwatch();
        this.listed = false;
        this.backupOption = new BackupOptionAdapter(this);
        this.restoreOption = new RestoreOptionAdapter(this);
        this.backupType = 0;
        this.backupFiles = new ArrayList();
        this.selectedPaths = new ArrayList();
        this.backupSet = null;
        this.restoreSet = null;
        this.restoreLocation = null;
        this.lastBackupList = null;
        
        if(restoreSet == null) {
            throw new IllegalArgumentException("[SQLServer.constructor] Restore set cannot be null.");
        }
        
        this.restoreSet = restoreSet;
        
        // restoreLocation is required because findRestoreDir, resolveRestorePath and
        // restoreDatabase dereference it without checking.
        if(restoreLocation == null) {
            throw new IllegalArgumentException("[SQLServer.constructor] RestoreLocation.VSS is required.");
        }
        
        this.restoreLocation = restoreLocation;
        
        this.workingDir = workingDir;
        
        this.stamp = restoreSet.getCurrentJob();
        this.event = event;
        
        // Same error handling as the backup constructor; only the manager key differs.
        try {
            this.sqlServerMgr = SQLServerMgr.getInstance(event);
            
            InetAddress.getLocalHost().getHostName().toUpperCase();
        
            this.backupManager = MSSQLBackupManager.getInstance(restoreSet.getBackupSetLabel());
            
            SQLServerMgr.getVersion();
        }
        catch(SQLServerExpt.SQLServerNotInstalled e) {
            throw new SQLServerExpt.UnableToLoadLibrary(res.getMessage("BS_MSSQL_NOT_INSTALLED"));
        }
        catch(IOException e) {
            event.fireErrorEvent(e.getMessage());
        }
        
        // Assigned after the try block, so it is set even when an IOException was only reported.
        this.restoreDir = restoreDir;
    }

    /**
     * Synchronized on this instance, so it waits until a running listFiles or restoreDatabase
     * returns. The timestamp argument is not stored.
     */
    public final synchronized void updateStamp(String stamp, long timestamp, VSSDatabaseEvent event) {
        this.stamp = stamp;
        this.event = event;
    }
    
    /**
     * Parses the output of sc query for a STATE line and returns as soon as the state value starts
     * with "4". On any other state it issues sc start once, waits, and calls itself again; if the
     * state is still not "4" on that second pass, it throws. Every failure, including the
     * recursive one, comes out as SQLServerNotInstalled carrying the inner message.
     */
    @SneakyThrows
    private void ensureSqlWriterRunning() {
        try {
            String command = "cmd /c sc query sqlwriter";
            CommandResult result = LineCommand.runCapture(command, null, null);
            Collection lines = result.getOutputLines();
            
            // With no output the service state cannot be known, so this is treated as a failure
            // rather than as not installed.
            if(lines == null || lines.isEmpty()) {
                throw new Exception(res.getMessage("UNABLE_CHECK_SQLWRITER_STATE"));
            }
            else {
                for(Iterator i = lines.iterator(); i.hasNext();) {
                    String line = (String)i.next();
                    String temp = line.trim();
                    
                    // Only the text after the first colon is examined. For example, "STATE : 4
                    // RUNNING" trims to "4 RUNNING".
                    if(temp.toUpperCase().startsWith("STATE") && temp.indexOf(":") >= 0) {
                        String state = temp.substring(temp.indexOf(":") + 1).trim();
                        
                        if(state.startsWith("4")) {
                            // 4 means The service is running.
                            return;
                        }
                        else {
                            // not running
                            if(sqlWriterStarted) {
                                throw new Exception(res.getMessage("SQLWRITER_UNABLE_TO_START"));
                            }
                            else {
                                // The flag is set before the start command, so the recursive call
                                // cannot loop: a second non-running state throws instead of
                                // starting again.
                                sqlWriterStarted = true;
                                
                                LineCommand.runCapture("cmd /c sc start sqlwriter", null, null);
                                
                                // Gives the service five seconds to come up before the state is
                                // queried again.
                                new Sleeper().sleep(5 * 1000);
                                
                                this.ensureSqlWriterRunning();
                            }
                            
                            return;
                        }
                    }
                }

                // Reached when the output has lines but none of them is a STATE line.
                throw new Exception(res.getMessage("SQLWRITER_NOT_INSTALLED"));
            }
        }
        catch(Exception e) {
            throw new SQLServerExpt.SQLServerNotInstalled(e.getMessage());
        }
    }
    
    /**
     * In backup mode a path is accepted if its selection path is protected or selected. It is then
     * recorded in selectedPaths. A path ending in "master" (case-insensitive) is refused for
     * backup types 2 and 3, with an info event. For example, type 3 with a path ending in "master"
     * fires the event and returns false. In restore mode it only reports whether the path is
     * selected or known, and records nothing.
     */
    public final boolean selectNode(String path) {
        if(backupSet != null) {
            IVSSBasic.Node node = backupManager.getMSSQLNode(path, "");
            String selectionPath = node.getSelectionPath();
            
            boolean isInDs = backupSet.isProtected(selectionPath);
            boolean isSelected = backupSet.isSelected(selectionPath);
            boolean isAdded = false;
            
            if(isInDs ||isSelected) {
                if(path.toLowerCase().endsWith("master")) {
                    if(backupType != 0 && backupType != 1 ) {
                        event.fireInfoEvent(res.getMessage("BS_BACKUP_DATABASE_RUN_IN_FULL", "master"));
                        return false;
                    }
                }
                
                selectedPaths.add(selectionPath);
                isAdded = true;
            }
            
            return isAdded;
        }

        if(restoreSet != null) {
            String selectionPath = backupManager.getSelectionPath(path);
            
            boolean isSelected = restoreSet.isSelected(selectionPath);
            boolean isKnown = restoreSet.isKnownPath(selectionPath);
            
            if(isSelected || isKnown) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * An empty subDir returns workingDir unchanged; otherwise the separator is inserted. For
     * example, "C:\\work" and "db1" give "C:\\work\\db1" on Windows.
     */
    public final String getWorkingPath(String subDir) {
        if("".equals(subDir)) {
            if(MSSQLBackupManager.debug) {
                System.out.println("[getWorkingDir] " + workingDir);
            }
            
            return workingDir;
        }
        else {
            if(MSSQLBackupManager.debug) {
                System.out.println("[getWorkingDir] " + workingDir 
                                                      + File.separator 
                                                      + subDir);
            }

            StringBuffer buffer = new StringBuffer();
            
            buffer.append(workingDir);
            buffer.append(File.separator);
            buffer.append(subDir);
            
            return buffer.toString();
        }
    }
    
    public final int getBackupType() {
        return backupType;
    }
    
    /**
     * Unrecognized strings, null included, leave the current type unchanged, because each
     * comparison calls equals on the literal.
     */
    public final void setBackupType(String backupType) {
        if("DATABASE".equals(backupType)) {
            this.backupType = 0;
        }
        else if("COPY".equals(backupType)) {
            this.backupType = 1;
        }
        else if("LOG".equals(backupType)) {
            this.backupType = 2;
        }
        else if("DIFFERENTIAL".equals(backupType)) {
            this.backupType = 3;
        }
    }
    
    public final IVSSBasic.Node getNode(String path, String defaultTargetPath) {
        return backupManager.getMSSQLNode(path, defaultTargetPath);
    }
    
    /**
     * Always calls the manager with true, whatever fileExists holds.
     */
    public static String getUploadType(String vssName, boolean fileExists) {
        return MSSQLBackupManager.getMSQLUploadType(vssName, true);
    }

    public final HashMap getComponentList() {
        return backupManager.getBackupComponentList();
    }
    
    public final void saveComponentXml(String xmlName) {
        backupManager.saveComponentXML(xmlName, event);
    }
    
    public final void saveWriterXml(String xmlName) {
        backupManager.saveWriterXML(xmlName, event);
    }
    
    /**
     * Synchronized so that concurrent listings cannot interleave their entries in the shared
     * backupFiles list. The returned collection is the field itself, not a copy.
     */
    public final synchronized Collection listFiles(String componentName) {
        listed = false;
        backupFiles.clear();
        
        // add the leading  slash to the component name if not present.
        if(!componentName.startsWith("\\")) {
            // For example, "db1" becomes "\\db1"; a name that already starts with a backslash is
            // kept as is.
            componentName = "\\" + componentName;
        }

        // get the file list through the backup option callback
        backupManager.getFileList(componentName, backupOption);

        // put back the file list to backup files.
        return backupFiles;
    }

    /**
     * Builds one BackupFileLocal and appends it to backupFiles. filePath starts at the node's
     * selection path and displayPath at its display path. Both get the optional
     * displayComponentName and then the file's display name, and when createDirectory is set they
     * are suffixed with "_" and the stamp. For example, selection path "\\A", empty
     * displayComponentName, display name "x.mdf", stamp "S", empty range and createDirectory true
     * give "\\A\\x.mdf_S.bak" on Windows.
     */
    public final void convertFileToBackupFile(String componentSubPath, 
                                              String displayComponentName, 
                                              String fileName, 
                                              String range,
                                              String metadataName, 
                                              boolean createDirectory) {

        IVSSBasic.Node parent = backupManager.getMSSQLNode(componentSubPath, "");
        
        // convert file name
        NativeFile file = NameDecoder.getNativeFile(fileName, true);
        
        String componentName = parent.getSelectionPath();
        String fileDisplayName = NameDecoder.getFileName(fileName);
        // The volume behind the shadow-copy path is stored below as the entry's target path.
        String volumeName = backupManager.ShadowPathToVolume(fileName);

        // set file path
        String filePath = componentName;
        String displayPath = parent.getDisplayPath();
        
        // With no display component name the file sits directly under the component; otherwise
        // that name is inserted as one more level.
        if("".equals(displayComponentName)) {
            StringBuffer buffer = new StringBuffer();
            
            buffer.append(filePath);
            buffer.append(File.separator);
            buffer.append(fileDisplayName);
            
            filePath = buffer.toString();
            
            buffer.setLength(0);
            
            buffer.append(displayPath);
            buffer.append(File.separator);
            buffer.append(fileDisplayName);
            
            displayPath = buffer.toString();
        }
        else {
            StringBuffer buffer = new StringBuffer();
            
            buffer.append(filePath);
            buffer.append(File.separator);
            buffer.append(displayComponentName);
            buffer.append(File.separator);
            buffer.append(fileDisplayName);
            
            filePath = buffer.toString();
            
            buffer.setLength(0);
            
            buffer.append(displayPath);
            buffer.append(File.separator); 
            buffer.append(displayComponentName); 
            buffer.append(File.separator); 
            buffer.append(fileDisplayName);
            
            displayPath = buffer.toString();
        }

        String appType = "";

        // suffix file name with the stamp
        if(createDirectory) {
            // A non-empty range gets the manager's own file suffix; an empty range gets ".bak".
            if(!"".equals(range)) {
                appType = VSSDatabaseManager.appType;
                
                StringBuffer buffer = new StringBuffer();
                
                buffer.append(filePath);
                buffer.append("_");
                buffer.append(stamp);
                buffer.append(VSSDatabaseManager.fileSuffix);
                
                filePath = buffer.toString();
                
                buffer.setLength(0);
                
                buffer.append(displayPath);
                buffer.append("_");
                buffer.append(stamp);
                buffer.append(VSSDatabaseManager.fileSuffix);
                
                displayPath = buffer.toString();
            }
            else {
                appType = VSSDatabaseManager.appType;
                
                StringBuffer buffer = new StringBuffer();
                
                buffer.append(filePath);
                buffer.append("_");
                buffer.append(stamp);
                buffer.append(".bak");
                
                filePath = buffer.toString();
                
                buffer.setLength(0);
                
                buffer.append(displayPath);
                buffer.append("_");
                buffer.append(stamp);
                buffer.append(".bak");
                
                displayPath = buffer.toString();
            }
        }

        // checks file/folder type
        String fileOrFolderType = file.isDirectory() ? "T" : "F";
        
        if(MSSQLBackupManager.debug) {
            System.out.println("convertFileToBackupFile sType =" + fileOrFolderType);
        }
        
        long lastModificationTime = file.lastModified();
        long fileSize = file.length();
        String permission = file.getFilePermission();
        long fileLength = file.length();
        int fileSystemObjectType = file.isDirectory() ? 0 : 2;
        String targetFileSystemObjectTargetCanonicalPath = "";
        // The two values are joined with no separator. For example, range "r1" and metadata "m"
        // give "RANGE=r1METADATA=m".
        String extendedData = "RANGE=" + range + "METADATA=" + metadataName;

        BackupFileLocal backupFile = new BackupFileLocal(fileOrFolderType, 
                "",
                filePath, 
                Long.toString(lastModificationTime),
                -1L, 
                "", 
                false, 
                "", 
                fileSize, 
                fileSize, 
                "", 
                -1, 
                -1, 
                "", 
                extendedData, 
                "", 
                "", 
                "", 
                "", 
                "", 
                permission, 
                appType, 
                Long.toString(fileLength), 
                "", 
                displayPath,
                file.getAbsolutePath(), 
                range);

        // The target type is always 1, and the canonical target path is always empty.
        backupFile.setFileSystemObjectType((byte)fileSystemObjectType);
        backupFile.setFileSystemObjectTargetPath(volumeName);
        backupFile.setFileSystemObjectTargetCanonicalPath(targetFileSystemObjectTargetCanonicalPath);
        backupFile.setFileSystemObjectTargetType((byte)1);
        
        if(MSSQLBackupManager.debug) {
            System.out.println("convertFileToBackupFile BackupFile =" + backupFile.toString());
        }

        // put the backup file into backup files.
        backupFiles.add(backupFile);
    }
    
    public final String getRestoreDir(String restorePath) {
        return getRestorePath(restorePath);
    }
    
    /**
     * Same joining rule as getWorkingPath but rooted at restoreDir. For example, "D:\\r" and "db"
     * give "D:\\r\\db".
     */
    public final String getRestorePath(String restorePath) {
        if("".equals(restorePath)) {
            if(MSSQLBackupManager.debug) {
                System.out.println("[getRestoreDir] " + restoreDir);
            }
            
            return restoreDir;
        }
        else {
            if(MSSQLBackupManager.debug) {
                System.out.println("[getRestoreDir] " + restoreDir + File.separator + restorePath);
            }
            
            return restoreDir + File.separator + restorePath;
        }
    }
    
    public static void doNothing() {
        /** do nothing */
    }
    
    /**
     * Returns an empty string when no previous backup list is set, when the component has no entry
     * in it, or when any step throws. Otherwise it rebuilds a ComponentDescriptor from the latest
     * entry and returns its stamp. The entry's permission field is passed as the file-spec XML.
     */
    public final String getBackupStamp2(String componentName) {
        if(lastBackupList == null) {
            if(MSSQLBackupManager.debug) {
                System.out.println("last Backup list is missing");
            }
            
            return "";
        }
        
        try {
            IVSSBasic.Node node = backupManager.getMSSQLNode(componentName, "");
            String path = node.getSelectionPath();
            
            // The node's selection path goes through the manager's getSelectionPath again, so the
            // lookup key matches the form used in the remote list.
            path = backupManager.getSelectionPath(path);
            
            BackupFile backupFile = lastBackupList.findLatestFile(path);
            
            if(backupFile == null) {
                if(MSSQLBackupManager.debug) {
                    System.out.println("Cannot found component " + componentName + " on last Backup list");
                }
                
                return "";
            }
            else {
                String fullname = backupFile.getFullPath();
                String type = backupFile.getType();
                String displayName = backupFile.getDisplayName();
                String sFileSpecXML = backupFile.getFilePermission();
                
                if(MSSQLBackupManager.debug) {
                    System.out.println("sFileSpecXML= " + sFileSpecXML);
                }
                
                ComponentDescriptor descriptor = new ComponentDescriptor(type, fullname, displayName, sFileSpecXML);
                
                return descriptor.getBackupStamp();
            }
        }
        catch(Exception e) {
            return "";
        }
    }
    
    /**
     * The field is volatile, so a list set here is visible to getBackupStamp2 running on another
     * thread.
     */
    public final void setLastBackupList(RemoteBDB lastBackupList)
    {
        this.lastBackupList = lastBackupList;
    }
    
    /**
     * Full kinds (codes 0 and 1) get the plain name, while log and differential add the stamp. For
     * example, stamp "S" and type 3 give "components_S.xml", and type 0 gives "components.xml".
     */
    private String buildXmlName(String xmlName) {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(xmlName);
        
        if(backupType != 0 && backupType != 1) {
            buffer.append("_");
            buffer.append(stamp);
        }
        
        buffer.append(".xml");
        
        return buffer.toString();
    }
    
    public final String getComponentsXmlName() {
        return this.buildXmlName("components");
    }

    public final String getWritersXmlName() {
        return this.buildXmlName("writers");
    }

    /**
     * Synchronized pass-through that supplies this instance's restoreOption to the manager's
     * restore call.
     */
    private synchronized void restoreFiles(String sharedPathData, 
                                          String sharedPathLog, 
                                          String movePaths, 
                                          String writersXML, 
                                          boolean withRecover, 
                                          VSSDatabaseEvent event) throws InvalidPlatformException {

        backupManager.restore(sharedPathData, 
                              sharedPathLog, 
                              movePaths, 
                              writersXML, 
                              restoreOption, 
                              withRecover, 
                              event);
    }

    private synchronized void finishRestore(VSSDatabaseEvent event) {
        backupManager.finishRestore(event);
    }

    /**
     * Matches by prefix, so stamped names such as "components_S.xml" qualify as well as the plain
     * ones.
     */
    public static boolean isComponentOrWriterFile(String xmlName) {
        if(xmlName.startsWith("components") || xmlName.startsWith("writers")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Exact match only, so it accepts just the names buildXmlName produces for full backup types.
     */
    public static boolean isMetadataXmlName(String xmlName) {
        if(xmlName.equals("components.xml") || xmlName.equals("writers.xml")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Handles only items whose ext type is "DATABASE_TYPE"; anything else returns at once. Files
     * under workingDir/item name are grouped by date prefix and sorted. Then, per group, the
     * manager restores the group's data and log files, every file in the group is placed into its
     * target folder, and finishRestore runs. The first group is treated as full and later groups
     * as differential. COM is initialized for the whole loop and released in finally.
     */
    @SneakyThrows
    public final synchronized void restoreDatabase(DownloadFileSet item) {
        String vssName = item.getExtType();
        
        if(!vssName.equals("DATABASE_TYPE")) {
            return;
        }
        
        String metadataXmlName = item.getName();
        String componentName = backupManager.reviseBackupPathToVSSComponentPath(metadataXmlName);
        // URL-decoded component path; it is passed as the writers XML argument to restoreFiles.
        String encodedComponentName = new String(BackupUtil.urlDecode(componentName));
        String componentFullName = new String(BackupUtil.urlDecode(NameDecoder.getName(metadataXmlName)));
        // Absolute folder of this item's downloads, also used below to cut relative paths out of
        // each file path.
        String folder = new File(workingDir, metadataXmlName).getAbsolutePath();
        ArrayList files = new ArrayList();
        
        this.collectFiles(files, folder, new ArrayList());
        // Groups are restored in the order this comparator gives, and whichever comes first is
        // treated as the full restore.
        Collections.sort(files, RestoreFileGroup.comparator);
        
        // Entries are loaded from the component's writer descriptors only when the location says
        // it still needs them.
        if(restoreLocation.needsLoad()) {
            ComponentDescriptor descriptor = new ComponentDescriptor(vssName, metadataXmlName, componentFullName, item.getFilePermission());
            ArrayList writers = descriptor.getDescriptors();
            restoreLocation.loadEntries(componentFullName, writers, null);
        }
        
        // Without a mapping for ".mdf" data files the restore is abandoned before any group is
        // touched.
        PathMapping dataMapping = restoreLocation.findMapping(".mdf");
        if(dataMapping == null) {
            throw new Exception(res.getMessage("VSS_RESTORE_FAIL_DUE_TO_DATA_PATH_MISSING", componentFullName));
        }

        RegistryReader windowsUtil = ProjectInfo.getWindowsUtil();

        if(windowsUtil == null) {
            throw new IOException("Failed to load WindowsUtil");
        }

        // Paired with CoUninitialize in the outer finally, so COM is released even when a group
        // throws.
        windowsUtil.CoInitializeEx(0);

        try {
            boolean isAllFull = true;
            String newComponentName = restoreLocation.getBasePath();
            event.fireStartRestoreDatabaseEvent(newComponentName);
            
            for(Iterator j = files.iterator(); j.hasNext();) {
                RestoreFileGroup record = (RestoreFileGroup)j.next();
                String datePrefix = record.getPrefix();
                String dataFile = record.getDataFile();
                String logFile = record.getLogFile();

                // Every group must have both a data file and a log file; one incomplete group
                // aborts the whole restore.
                if(dataFile == null || logFile == null) {
                    throw new Exception(res.getMessage("VSS_RESTORE_FAIL_DUE_TO_CONFIG_FILE_MISSING", componentFullName));
                }

                String newNames = "";
                
                // A rename entry is added only when the target base path differs ignoring case.
                // For example, base "Sales2" against component "Sales" gives "\"New Component
                // Name\"=\"Sales2\"".
                if(!newComponentName.equalsIgnoreCase(componentFullName)) {
                    newNames += ("\"New Component Name\"=\"" + newComponentName + "\"");
                }

                if(isAllFull) {
                    event.fireInfoEvent(res.getMessage("VSS_RESTORE_FULL_FILES"));
                }
                else {
                    event.fireInfoEvent(res.getMessage("VSS_RESTORE_DIFFERENTIAL_FILES"));
                }
                
                // withRecover is true only for the first group, and only when more than one group
                // exists.
                this.restoreFiles(dataFile, 
                                  logFile, 
                                  newNames, 
                                  encodedComponentName, 
                                  isAllFull && files.size() > 1, 
                                  event);

                try {
                    ArrayList paths = record.getFilePaths();
                    
                    for(Iterator iterator = paths.iterator(); iterator.hasNext();) {
                        String path = (String)iterator.next();
                        
                        // A failure on one file is reported as an error event and the loop moves
                        // on. The downloaded file is deleted in finally whether it was placed or
                        // not.
                        try {
                            String normalizedPath = NameDecoder.normalizePath(path);
                            
                            String relativePath = "";
                            
                            // Only a path longer than folder gets a relative part. For example,
                            // folder "C:\\w\\m" and path "C:\\w\\m\\sub\\f" give "sub\\f", where
                            // the extra 1 skips the separator.
                            if(normalizedPath.length() > folder.length()) {
                                relativePath = normalizedPath.substring(folder.length() + 1);
                            }

                            // Three cases: files carrying the manager's suffix are streamed
                            // through restoreFile, which reads their header; suffix plus ".log"
                            // marks a differential log copied under its original name; everything
                            // else is copied with its date prefix removed.
                            if(path.endsWith(MSSQLBackupManager.fileSuffix)) {
                                this.restoreFile(relativePath, path, null);
                            }
                            else if(path.toLowerCase().endsWith(MSSQLBackupManager.fileSuffix + ".log")) {
                                // differential log file
                                String fullName = NameDecoder.getFileName(path);
                                // Keeps the text before the suffix. For example, "x.ldf" followed
                                // by the suffix and ".log" becomes "x.ldf".
                                fullName = fullName.substring(0, 
                                                              fullName.indexOf(MSSQLBackupManager.fileSuffix 
                                                              + ".log"));
                                
                                String targetFolder = this.findRestoreDir(relativePath, fullName);
                                
                                if(!"".equals(targetFolder)) {
                                    File targetFile = new File(targetFolder, fullName);
                                    event.fireRestoreDifferentialFileToDatabaseEvent(targetFile.getAbsolutePath());
                                    
                                    // The target is removed first so the copied log takes its
                                    // place.
                                    NameDecoder.deleteFile(targetFile);
                                    NameDecoder.copyFile(new File(path), targetFile);
                                }
                                else {
                                    throw new IOException(res.getMessage("VSS_CORRESPONDING_DIRECTORY_NOT_FOUND", fullName));
                                }
                            }
                            else {
                                //copy to full path
                                String fullName = NameDecoder.getName(path);
                                
                                // The cut also drops the character just before the prefix. For
                                // example, "data_P.ext" with prefix "P" at index 5 becomes "data".
                                if(!"".equals(datePrefix)) {
                                    int index = fullName.indexOf(datePrefix);
                                    
                                    if(index != -1) {
                                        fullName = fullName.substring(0, index - 1);
                                    }
                                }
                                
                                String targetFolder = this.findRestoreDir(relativePath, fullName);
                                
                                if(!"".equals(targetFolder)) {
                                    File targetFile =  new File(targetFolder, fullName);
                                    event.fireRestoreFileToDatabaseEvent(targetFile.getAbsolutePath());
                                    
                                    // Only the full group clears existing targets before copying;
                                    // differential groups copy onto what is there.
                                    if(isAllFull) {
                                        NameDecoder.deleteFile(targetFile);
                                    }
                                    
                                    NameDecoder.copyFile(new File(path), targetFile);
                                }
                                else {
                                    throw new IOException(res.getMessage("VSS_CORRESPONDING_DIRECTORY_NOT_FOUND", fullName));
                                }
                            }
                        }
                        catch(Exception e) {
                            event.fireErrorEvent(res.getMessage("RESTORE_MGR_ERROR", newComponentName, e.getMessage()));
                        }
                        finally {
                            NameDecoder.deleteFile(new File(path));
                        }
                    }
                }
                finally {
                    // Runs after every group, even one whose file loop threw, and switches later
                    // groups to differential: no target deletion, differential info message, and
                    // withRecover false.
                    finishRestore(event);
                    isAllFull = false;
                }
            }
        
            event.fireEndBackupDatabaseEvent(newComponentName);
        }
        finally {
            windowsUtil.CoUninitialize();
        }
    }
    
    /**
     * Reads a BackupFileHeader from the start of the file, which gives the original file name. The
     * remaining bytes are written through an output stream from RestoreOutputFactory, which
     * receives the header. When destIn is null, the destination is found with findRestoreDir and
     * must lie inside that folder. Both streams are closed in finally blocks.
     */
    @SneakyThrows
    public final void restoreFile(String relativePath, String filePath, File destIn) {
        FileInputStream in = new FileInputStream(filePath);
        
        BackupFileHeader header = new BackupFileHeader(in);
        String fileName = header.getFileName();

        try {
            File dest = destIn;
            
            if(dest == null) {
                String targetFolder = this.findRestoreDir(relativePath, fileName);
                
                if(!"".equals(targetFolder)) {
                    dest = new File(targetFolder, fileName);
                    
                    // A header name whose parent-directory parts would resolve outside
                    // targetFolder is refused, so only files inside the folder are written.
                    if(!isWithinFolder(new File(targetFolder), dest)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                }
                else {
                    throw new IOException(res.getMessage("VSS_CORRESPONDING_DIRECTORY_NOT_FOUND", fileName));
                }
            }
            
            event.fireRestoreDifferentialFileToDatabaseEvent(dest.getAbsolutePath());
            
            OutputStream out = RestoreOutputFactory.createOutputStream(dest.getAbsolutePath(), header);
            
            try {
                // Copies in 64 KiB chunks, writing exactly the count each read returns.
                byte bytes[] = new byte[65536];
                int i;
                
                while((i = in.read(bytes, 0, bytes.length)) != -1) {
                    out.write(bytes, 0, i);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
    }
    
    /**
     * Compares canonical paths, with a separator appended to the base so a sibling such as
     * "C:\\data2" does not match base "C:\\data". The folder itself does not count as within.
     */
    private static boolean isWithinFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        
        if(!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        
        return target.startsWith(base);
    }
    
    /**
     * Keys have the form "component,fileName", and a key without a comma is skipped. An exact file
     * name match, ignoring case, resolves that component. A "*" key matches when relativePath
     * contains the component's last name, and relativePath is appended unless the resolved folder
     * already ends with that name. The first match in set iteration order wins; "" means none,
     * which callers turn into an error.
     */
    private String findRestoreDir(String relativePath, String fullName) {
        String restoreDir = "";
        Set keys = restoreLocation.getKeys();
        
        for(Iterator i = keys.iterator(); i.hasNext();) {
            String key = (String)i.next();
            String temps[] = StringSplitter.split(key, ",");
            
            if(temps.length > 1) {
                String component = temps[0];
                String fileName = temps[1];
                
                if(fileName.equalsIgnoreCase(fullName)) {
                    restoreDir = restoreLocation.resolvePath(component, fileName);
                    break;
                }
                else if(fileName.equals("*")) {
                    String name = NameDecoder.getName(component);
                    int index = relativePath.indexOf(name);
                    
                    if(index != -1) {
                        restoreDir = restoreLocation.resolvePath(component, fileName);
                        
                        // For example, with name "db", relativePath "db\\f" and resolved folder
                        // "D:\\r", the result is "D:\\r\\db\\f".
                        if(!restoreDir.endsWith(name)) {
                            restoreDir = restoreDir + File.separator + relativePath;
                        }
                        break;
                    }
                }
            }
        }
        
        return restoreDir;
    }
    
    /**
     * Walks homeDir recursively and puts every file into a RestoreFileGroup keyed by a date
     * prefix. The prefix is the last 19 characters of the name before its last dot, the length of
     * stampFormat, kept only if they parse with that format. Files without a usable stamp share
     * the group with an empty prefix.
     */
    private void collectFiles(ArrayList list, String homeDir, ArrayList foundHomeDir) {
        String stampFormat = "yyyy-MM-dd-HH-mm-ss";
        FolderIterator folder = FolderIterator.create(homeDir);
        
        while(folder.hasNext()) {
            String prefix = "";
            String fileName = (String)folder.next();
            File file = new File(homeDir, fileName);
            String targetPath = file.getAbsolutePath();
            
            if(file.isDirectory()) {
                this.collectFiles(list, targetPath, foundHomeDir);
            }
            else {
                int index = fileName.lastIndexOf(".");
                
                if(index != -1) {
                    String stampStr = fileName.substring(0, index);
                    
                    // Only strictly longer base names are tried. A base name of exactly 19
                    // characters, or one with no dot, gets the empty prefix.
                    if(stampStr.length() > stampFormat.length()) {
                        stampStr = stampStr.substring(stampStr.length() - stampFormat.length());
                        
                        try {
                            Date parsedDate = LogHelper.parseDate(stampStr, stampFormat);
                            
                            if(parsedDate != null) {
                                prefix = stampStr;
                            }
                        }
                        catch(Exception e) {
                            prefix = "";
                        }
                    }
                }
                
                RestoreFileGroup temp = new RestoreFileGroup(prefix);
                
                // contains and the loop both go through RestoreFileGroup.equals, so the file is
                // added to every existing group equal to temp.
                if(list.contains(temp)) {
                    for(Iterator i = list.iterator(); i.hasNext();) {
                        RestoreFileGroup item = (RestoreFileGroup)i.next();
                        
                        if(item.equals(temp)) {
                            item.addFile(targetPath);
                        }
                    }
                }
                else {
                    temp.addFile(targetPath);
                    list.add(temp);
                }
            }
        }
    }
    
    public final MSSQLBackupManager getBackupManager() {
        return backupManager;
    }
    
    /**
     * Replaces the manager used by every later listing and restore call on this instance.
     */
    public final void setBackupManager(MSSQLBackupManager backupManager) {
        this.backupManager = backupManager;
    }
    
    public final IVSSBasic.BackupOption getBackupOption() {
        return backupOption;
    }
    
    /**
     * Returns the shared static array itself, so changes made by a caller are seen by all callers.
     */
    public static ArrayUtil[] getBackupTypes() {
        return backupTypes;
    }

    public final void execute() {
    }

    static boolean shouldSkip(VssRestorer x) {
        return false;
    }

    static boolean isAborted(VssRestorer x) {
        return false;
    }

    /**
     * Resolves through x's restore location. For a "*" file key, path1's file name is appended
     * unless the resolved path already ends with it. For example, path1 "\\A\\db" resolving to
     * "D:\\r" gives "D:\\r\\db".
     */
    static String resolveRestorePath(VssRestorer x, String path1, String path2) {
        String filePath = x.restoreLocation.resolvePath(path1, path2);
        
        if(path2.equals("*")) {
            String fileName = NameDecoder.getFileName(path1);
            
            if(!filePath.endsWith(fileName)) {
                filePath = filePath + File.separator + fileName;
            }
        }
        
        return filePath;
    }

}
