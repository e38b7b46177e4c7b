/*
 * Backs up SQL Server databases through a VssRestorer. It builds a map from parent path to lists
 * of BackupFileLocal entries and hands that map to a SQL upload request. The constructor registers
 * a log listener on dbEvent and stamps the set on the manager. prepareBackup and
 * collectBackupFiles both hold the fileListCache lock while they feed the manager and rebuild or
 * copy the map. Collection either clones the cached map or walks the manager's component list,
 * adding tree nodes and each component's files. It then saves component and writer XML into
 * workDir and files those entries beside each database node before the superclass collection runs.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupOperation;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.afc.util.Interruptible;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.VssEventAdapter;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.BackupUtil;
import com.alrero.backupcmd.SqlBackupWriter;
import com.alrero.backupcmd.SqlUploadRequest;
import com.alrero.backupcmd.UploadRequest;
import com.alrero.cbs.VssRestorer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class BackupSQLCmd extends AbstractBackupCmd implements Interruptible
{
    /**
     * Created with this command as owner; it is added to dbEvent in the constructor and removed in
     * unregisterListener.
     */
    private VssEventAdapter eventListener = new BackupSQLLogListener(this);
    private VssRestorer dbManager;
    /**
     * Maps a parent path key, with "" as the root, to the entries under it. It is null until a
     * collection either reuses the cache or finds components, and each such collection replaces it
     * with a new map.
     */
    private HashMap fileMap = null;

    /**
     * Constructor
     * @param dbManager Callback
     * @param profile BackupSetType
     * @param backupSetName String
     * @param backupType String
     * @param be BackupSetEvent
     * @param emailFilter String
     * @param backupCmd CloudBackupSetCommand
     * @param dest AbstractDestination
     */
    public BackupSQLCmd(Callback dbManager, BackupSetType profile, String backupSetName, String backupType, BackupSetEvent be, String emailFilter, CloudBackupSetCommand backupCmd, AbstractDestination dest)
        throws IOException
    {
        // A null or empty backup type becomes "DATABASE" before the superclass sees it.
        super(profile, backupSetName, (backupType != null && !"".equals(backupType))?backupType:"DATABASE", be, emailFilter, backupCmd, dest);

        dbEvent.addListener(eventListener);

        // The Callback argument has to be a VssRestorer, or this cast throws ClassCastException.
        this.dbManager = (VssRestorer)dbManager;
        // Records the current time against the set name on the manager, with dbEvent passed along.
        this.dbManager.updateStamp(backupSetName, System.currentTimeMillis(), dbEvent);
    }

    protected void checkBackupType()
    {
        // Accepts only DATABASE and DIFFERENTIAL; LOG or any other value throws an unchecked
        // RuntimeException.
        if (!"DATABASE".equals(backupType) && !"DIFFERENTIAL".equals(backupType))
            throw new RuntimeException("[BackupSQLCmd.checkBackupType] Invalid backup type: " + backupType);
    }

    protected IVSSBasic.BackupOption getBackupOption()
    {
        return dbManager.getBackupOption();
    }

    protected void setBackupPath(String type)
    {
        dbManager.setBackupType(type);
    }

    /**
     * Always returns an empty list; the entries this command backs up are gathered into fileMap by
     * collectBackupFiles.
     */
    protected ArrayList getBackupFileList(BackupSetType profile)
    {
        ArrayList v = new ArrayList(1);

        return v;
    }

    protected void createBackupWriter(boolean startFromBeginning)
    {
        backupWriter = new SqlBackupWriter(projectInfo, currentBackupSet, lastBackupList, backupSetEvent, backupType, requestGenerator, workDir);
    }

    protected UploadRequest createUploader()
    {
        SqlUploadRequest bkupOp = new SqlUploadRequest(obcRes, currentBackupSet, backupSetEvent, destination, true, workDir);

        // The uploader receives whatever map the most recent collection built.
        bkupOp.setFileMap(fileMap);

        return bkupOp;
    }

    protected void prepareBackup()
    {
        // Takes the same lock as collectBackupFiles, so the manager's last-backup list and the
        // superclass preparation never interleave with a collection run.
        synchronized(fileListCache)
        {
            dbManager.setLastBackupList(lastBackupList);

            super.prepareBackup();
        }
    }

    protected void releaseResources()
    {
        try
        {
            super.releaseResources();
        }
        finally
        {
            if (dbManager != null)
            {
                VssRestorer.doNothing();
            }
        }
    }

    protected void collectBackupFiles()
    {
        synchronized(fileListCache)
        {
            // An interrupted run skips the whole block, including the XML saving, but still
            // reaches the superclass call at the end, which runs outside the lock.
            if (!isInterrupted())
            {
                HashMap fileList = null;
                try
                {
                    // reuse the cached file list
                    if (!fileListCache.isRefreshRequired())
                    {
                        // Builds new lists of cloned entries, so fileMap shares no list or entry
                        // object with the cache.
                        fileMap = new HashMap();
                        Iterator iter = fileListCache.getFileMap().entrySet().iterator();

                        while (iter.hasNext())
                        {
                            Map.Entry e = (Map.Entry)iter.next();
                            String key = (String)e.getKey();
                            ArrayList fileList2 = (ArrayList)e.getValue();
                            ArrayList fileList3 = new ArrayList(fileList2.size());

                            for (Iterator i = fileList2.iterator(); i.hasNext();)
                            {
                                BackupFileLocal bfl = (BackupFileLocal)i.next();

                                fileList3.add(bfl.clone());
                            }

                            fileMap.put(key, fileList3);
                        }

                        // Uses the cached component map, so the finally block still saves the XML
                        // when the cache is reused.
                        fileList = fileListCache.getComponentMap();
                    }
                    else
                    {
                        // get list of components
                        fileList = dbManager.getComponentList();

                        // A null component list leaves fileMap and the cache unchanged and also
                        // skips the XML step in finally.
                        if (fileList != null)
                        {
                            fileMap = new HashMap();

                            Collection collection = fileList.values();

                            // iterate through the components
                            for (Iterator i = collection.iterator(); i.hasNext();)
                            {
                                IVSSBasic.Node n = (IVSSBasic.Node)i.next();
                                String path = n.getSelectionPath();
                                String dispPath = n.getDisplayPath();
                                // Start and end events bracket each component. If listing its
                                // files throws, the end event is skipped, an error event carries
                                // the exception message, and the loop moves on to the next
                                // component.
                                dbEvent.fireStartBackupDatabaseEvent(dispPath);
                                BackupOperation operation = new BackupOperation();
                                String parent = NameDecoder.getParentPath(path);
                                // Tree entries for each ancestor and for the component itself are
                                // added before its files, and each file is filed under its own
                                // parent directory.
                                addParentEntries(parent, path);
                                addBackupNode(parent, n);

                                try
                                {
                                    // strip the system databases node from the parent path
                                    String compParent = parent;
                                    // For a parent ending in "System Databases", everything from
                                    // the first occurrence of that text is dropped before
                                    // decoding, so the lookup path leaves out that segment.
                                    if (parent.endsWith("System Databases"))
                                    {
                                        compParent = parent.substring(0, parent.indexOf("System Databases"));
                                    }

                                    String writerPath = new String(BackupUtil.urlDecode(compParent));

                                    // Ensures exactly one backslash joins the writer path and the
                                    // component name: "A" and "db" give "A\db", and "A\" and "db"
                                    // also give "A\db".
                                    if(!writerPath.endsWith("\\")){
                                        writerPath += "\\";
                                    }

                                    String compName = new String(BackupUtil.urlDecode(NameDecoder.getName(path)));
                                    String found2 = writerPath + compName;

                                    // Each listed file is cloned before use, and its parent
                                    // directory chain gets node entries just as the component's
                                    // own parent does.
                                    Collection coll = dbManager.listFiles(found2);
                                    for (Iterator i2 = coll.iterator(); i2.hasNext();)
                                    {
                                        BackupFileLocal bfl = (BackupFileLocal)i2.next();
                                        BackupFileLocal bfl2 = bfl.clone();
                                        String p2 = NameDecoder.getParentPath(bfl2.getFullPath());
                                        addParentEntries(p2, path);
                                        putFileEntry(fileMap, p2, bfl2);
                                    }

                                    dbEvent.fireEndBackupDatabaseEvent(dispPath);
                                }
                                catch(Exception ex)
                                {
                                    dbEvent.fireErrorEvent(ex.getMessage());
                                }
                            }

                            // update existing collection
                            HashMap hmcloned = (HashMap)fileMap.clone();
                            // HashMap.clone is shallow, so the cache shares its list objects with
                            // fileMap. The cached lists still do not change later, because
                            // putFileEntry puts a new list rather than adding to an existing one.
                            fileListCache.setFileMap(hmcloned);

                            // keep list of selected components
                            HashMap hm2cloned = (HashMap)fileList.clone();
                            fileListCache.setComponentMap(hm2cloned);
                        }
                    }
                }
                finally
                {
                    // Runs even if the collection above threw, but only when some components
                    // exist. The XML is written to the "components" and "writers" files in
                    // workDir, and those files are then referenced under each database node.
                    if (fileList != null && !fileList.isEmpty())
                    {
                        File c = new File(workDir, "components");
                        File w = new File(workDir, "writers");
                        dbManager.saveComponentXml(c.getAbsolutePath());    // save component info
                        dbManager.saveWriterXml(w.getAbsolutePath());            // save writer info

                        // add VSS files if not already in backup list
                        addDatabaseFiles("", c, w);
                    }
                }
            }
        }

        super.collectBackupFiles();
    }

    /**
     * Adds a node entry for p and for every ancestor of p, topmost first through the recursion,
     * each filed under its own parent key. The topmost ancestor, whose parent is null, lands under
     * the "" key. It stops at a null p, or when p equals path, so the component is not added here
     * as its own parent.
     */
    private void addParentEntries(String p, String path)
    {
        if (p == null || path.equals(p)) // don't add the path itself
            return;

        // add parent
        String grandparent = NameDecoder.getParentPath(p);
        if (grandparent != null)
            addParentEntries(grandparent, path);

        // add parent
        String par = new String(BackupUtil.urlDecode(p));
        // The node is fetched by the URL-decoded path with an empty second argument; if it is
        // already present, putFileEntry drops the repeat.
        addBackupNode(grandparent, dbManager.getNode(par, ""));
    }

    /**
     * Walks fileMap depth-first from key path ("" on the first call) and descends into every entry
     * that is not of a database type. For each database entry it adds the component and writer XML
     * entries under that database's full path. A key with no list ends that branch.
     */
    private void addDatabaseFiles(String path, File c, File w)
    {
        ArrayList v3 = (ArrayList)fileMap.get(path);
        if (v3 == null)
            return;

        for (Iterator i3 = v3.iterator(); i3.hasNext();)
        {
            BackupFileLocal bfl = (BackupFileLocal)i3.next();
            String fullPath = bfl.getFullPath();
            String p = fullPath;
            String dispPath = bfl.getDisplayName();
            if (!MSSQLBackupManager.isDatabaseType(bfl.getExtType()))    // only look for db nodes
            {
                addDatabaseFiles(p, c, w);
                continue;
            }

            // Both XML entries point at the single files saved in workDir, but each database lists
            // them under its own full path followed by a backslash and the manager's XML file
            // name.
            BackupFileLocal bfl2 = createFileEntry(
                c,
                fullPath + "\\" + dbManager.getComponentsXmlName(),
                dispPath + "\\" + dbManager.getComponentsXmlName()
            );
            putFileEntry(fileMap, fullPath, bfl2);

            BackupFileLocal bfl3 = createFileEntry(
                w,
                fullPath + "\\" + dbManager.getWritersXmlName(),
                dispPath + "\\" + dbManager.getWritersXmlName()
            );
            putFileEntry(fileMap, fullPath, bfl3);
        }
    }

    /**
     * Turns a VSS node into a BackupFileLocal filed under parent p, where a null p becomes the
     * root key "". An empty node type is replaced by the type VssRestorer derives from the path.
     * Only DATABASE_TYPE nodes carry the node's generated XML as parameters; other nodes get "".
     */
    private void addBackupNode(String p, IVSSBasic.Node n)
    {
        String path = n.getSelectionPath();
        String type = n.getType();
        String name = n.getDisplayPath();

        if (MSSQLBackupManager.debug)
        {
            System.out.println("[addBackupFile] Parent=" + p + ", Path=" + path + ", Type=" + type);
        }

        if (p == null)
            p = "";

        if ("".equals(type))
            type = VssRestorer.getUploadType(path, true);

        String parameters = "";
        if ("DATABASE_TYPE".equals(type))
        {
            parameters = n.generateXML();
        }

        BackupFileLocal bfl = new BackupFileLocal(
            "T",
            "",
            path,
            "0",
            -1L,
            "",
            false,
            "",
            0L, 0L, "",
            -1, -1, "", "", "", "", "", "", "",
            parameters,
            type,
            Long.toString(0L),
            "",
            name,
            path,
            ""
        );
        bfl.setFileSystemObjectType((byte) 0);
        bfl.setFileSystemObjectTargetPath("");
        bfl.setFileSystemObjectTargetCanonicalPath("");
        bfl.setFileSystemObjectTargetType((byte) 1);

        putFileEntry(fileMap, p, bfl);
    }

    /**
     * Adds a clone of bfl under key p and skips it if an equal entry is already there. An existing
     * list is copied, extended and put back rather than changed in place, so any other holder of
     * the old list, such as the cache, still sees it unchanged.
     */
    private static void putFileEntry(HashMap map, String p, BackupFileLocal bfl)
    {
        BackupFileLocal bfl2 = bfl.clone();

        if (map.containsKey(p))
        {
            ArrayList v = (ArrayList)map.get(p);
            ArrayList v2 = new ArrayList(v);

            if (v2.contains(bfl))
                return;

            v2.add(bfl2);

            map.put(p, v2);
        }
        else
        {
            ArrayList v = new ArrayList();
            v.add(bfl2);
            map.put(p, v);
        }
    }

    /**
     * The log listener is removed even if the superclass unregistration throws.
     */
    protected synchronized void unregisterListener()
    {
        try
        {
            super.unregisterListener();
        }
        finally
        {
            dbEvent.removeListener(eventListener);
        }
    }

    protected void setVssBasic(IVSSBasic vss)
    {
        // The argument has to be an MSSQLBackupManager, or this cast throws.
        dbManager.setBackupManager((MSSQLBackupManager) vss);
    }

    protected IVSSBasic getVssBasic()
    {
        return dbManager.getBackupManager();
    }

    /**
     * Static accessors let BackupSQLLogListener reach this command's backup set event and the
     * shared ObcRes.
     */
    static BackupSetEvent getBackupSetEvent(BackupSQLCmd cmd)
    {
        return cmd.backupSetEvent;
    }

    static ObcRes getObcRes()
    {
        return obcRes;
    }
}
