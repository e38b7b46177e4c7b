/*
 * Keeps the index of a backup set in a single block database named index under the index
 * directory. The constructor opens that database once through openBlockDb, and every later call
 * uses it. If the open fails in an unexpected way, the constructor deletes the index file before
 * throwing. The listing methods turn a job, a path and a file type into a pair of BackupFileKey
 * bounds, query that key range, and chain the per-type iterators into one composite iterator,
 * directories ahead of files. Rows change only through the synchronized insert, update and delete
 * methods, commit asks the database to commit pending changes, and closeIndex releases it.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.bfs.CompositeBackupFileIterator;
import com.ixdaria.afc.bfs.IBackupSetIndex;
import com.ixdaria.afc.db.bdb.BdbConfigException;
import com.ixdaria.afc.db.bdb.BdbOpenException;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb2.BlockDB;
import com.ixdaria.afc.db.bdb2.BlockDBConfig;
import com.ixdaria.afc.db.bdb2.IBlockDB;
import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.SystemErrorMessage;
import com.ixdaria.afc.event.SystemInfoMessage;
import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.PathUtil;
import com.alrero.backup.CloudBackupIndex;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Backup set index implementation
 */
public final class BackupSetIndex implements IBackupSetIndex, BackupFileSource, CloudBackupIndex {
    /**
     * Enables/disables debug message logging
     */
    @SuppressWarnings("WeakerAccess")
    private static final String debugProperty = System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.debug");
    /**
     * True when the DEBUG_ALL flag is set or when the debug system property reads "true" in any
     * letter case, such as TRUE. The property is read once at class load, so changing it later has
     * no effect.
     */
    @SuppressWarnings("WeakerAccess")
    private static final boolean debugEnabled = DEBUG_ALL || "true".equalsIgnoreCase(BackupSetIndex.debugProperty);

    /**
     * Enables/disables individual index operations logging
     */
    @SuppressWarnings("WeakerAccess")
    private static final String infoProperty = System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.info");
    /**
     * Debug implies info: with debugEnabled true, every info-level message is logged even when the
     * info property is unset.
     */
    @SuppressWarnings("WeakerAccess")
    private static final boolean infoEnabled = debugEnabled || "true".equalsIgnoreCase(BackupSetIndex.infoProperty);

    static {
        // The tuning property is read but its value is not used
        "true".equalsIgnoreCase(System.getProperty("internal.com.ixdaria.afc.bfs.BackupSetIndex.tuning"));
    }

    private volatile boolean closed = false;
    private volatile boolean closing = false;

    /**
     * Receives every info and error event this index fires. The logging paths use it without a
     * null check, so it has to be set before the first message.
     */
    protected GeneralEvent event;

    protected EventHandler eventHandler;

    /** The database for the backup set */
    private IBlockDB blockDb;

    private String lastError = null;

    /** The directory this index is in */
    protected File indexDir;

    /** The backup set home */
    protected String backupSetHome;

    /** The name of the backup set */
    protected String backupSetName;

    /**
     * The backup set home directory
     */
    private String backupSetHomeDir;

    /** The access mode used to open the block DB */
    protected String accessMode;

    /**
     * Returns its argument unchanged, null included.
     */
    public static String normalizeName(String s) {
        return s;
    }

    /**
     * Appends a forward slash and files, so "set1" becomes "set1/files" whatever separator the
     * input uses.
     */
    public static String filesDirOf(String s) {
        return s + '/' + "files";
    }

    /**
     * Creates or opens a BackupSetIndex
     *
     * @param sBackupSetHome  the backup set home
     * @param sBackupSetName  name of the backup set
     * @param fIndexDir       the directory to contain the backup set index
     * @param sAccessMode     access mode used for opening the block DB
     * @param reporter        where to fire info and error events
     * @param eventHandler    the event handler
     */
    @SuppressWarnings("ProhibitedExceptionThrown")
    protected BackupSetIndex(String sBackupSetHome,
                             String sBackupSetName,
                             File fIndexDir,
                             String sAccessMode,
                             GeneralEvent reporter,
                             EventHandler eventHandler) {
        // The outer catches rethrow runtime exceptions and errors unchanged, so each failure below
        // reaches the caller exactly as the inner handlers threw it.
        try {
            backupSetHome = sBackupSetHome;
            backupSetName = sBackupSetName;

            indexDir = fIndexDir;
            // Holds the same value as backupSetHome; getFilesDir and toString read this copy.
            backupSetHomeDir = sBackupSetHome;
            // Only the parent of a missing index directory is created here; the index directory
            // itself is not, and the result of mkdirs is not checked.
            if (!indexDir.exists()) {
                File fIndexParentDir = indexDir.getParentFile();
                if (fIndexParentDir != null && !fIndexParentDir.exists()) {
                    fIndexParentDir.mkdirs();
                }
            }

            // Set before the info message below and before any failure path, because deleteIndex
            // also logs through event.
            event = reporter;
            this.eventHandler = eventHandler;

            boolean forceOpen = false;

            accessMode = sAccessMode;

            if (BackupSetIndex.infoEnabled) {
                String sMsg = MessageFormat.format("[BackupSetIndex.init][{0}] sAccessMode={1}",
                                                   indexDir.getPath(),
                                                   sAccessMode);
                event.fireSystemInfoEvent(new SystemInfoMessage(sMsg, ""));
            }

            // There are three outcomes. A config error passes through as is, after openBlockDb has
            // written index.xml again. An open error passes through after any held handle is
            // released. Anything else deletes the index and is wrapped in
            // BackupIndexOpenException.
            try {
                // Open the db
                blockDb = openBlockDb("index", forceOpen, sAccessMode);
            }
            catch (BdbConfigException jde) {
                throw jde;
            }
            catch (BdbOpenException cde) {
                try {
                    // Close failures are swallowed so that the caller sees the open failure rather
                    // than a close error.
                    if (blockDb != null) {
                        blockDb.closeClean();
                    }
                }
                catch (IOException ioe) {
                    // Ignored, the open failure is rethrown below
                }
                throw cde;
            }
            catch (Throwable bef) {
                String sMethod = "[BackupSetIndex.init]";
                try {
                    // blockDb is still null here because openBlockDb threw before returning, so
                    // deleteIndex removes the index.bdb file in indexDir by name.
                    deleteIndex();
                }
                catch (Throwable intDel) {
                    // If deleting fails too, the deletion error becomes the cause and the open
                    // failure is dropped.
                    throw new BackupIndexOpenException(sMethod, intDel);
                }
                throw new BackupIndexOpenException(sMethod, bef);
            }
        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (Error err) {
            throw err;
        }
    }

    /**
     * No logged file system is attached to this index; callers get null.
     */
    public final LoggedFileSystem getFileSystem() {
        return null;
    }

    /**
     * Returns the backup set home name
     *
     * @return the name of the backup set home
     */
    public final String getBackupSetHome() {
        return backupSetHome;
    }

    /**
     * Returns the backup set home directory
     *
     * @return the backup set home directory
     */
    public final String getBackupSetHomeDir() {
        return backupSetHomeDir;
    }

    /**
     * Returns the files directory of the backup set home
     */
    public final String getFilesDir() {
        // Gives the same result as filesDirOf(backupSetHomeDir): a home of /data/home yields
        // /data/home/files, always joined with a forward slash.
        return backupSetHomeDir + '/' + "files";
    }

    /**
     * Commits the pending changes of the index
     */
    public final void commit() {
        // Logged only at debug level, unlike the write and close operations, which log at info
        // level.
        if (debugEnabled) {
            String sMsg = "[BackupSetIndex.commit][" + indexDir.getPath() + ']';
            event.fireInfoEvent(sMsg);
        }

        try {
            // A DatabaseException is rethrown as BackupIndexException with the database name in
            // the message; other exceptions from commit pass through unwrapped.
            blockDb.commit();
        }
        catch (DatabaseException de) {
            String sMethod = "[BackupSetIndex.commit]";
            String sMsg = sMethod + " Unable to commit " + blockDb.getName();
            throw new BackupIndexException(sMsg, de);
        }
    }

    /**
     * Deletes the entire index
     */
    @SuppressWarnings("ProhibitedExceptionThrown")
    private void deleteIndex() {
        if (infoEnabled) {
            String sMsg = "[BackupSetIndex.deleteIndex][" + indexDir.getPath() + ']';
            event.fireInfoEvent(sMsg);
        }

        try {
            // File.delete returns false rather than throwing when the file is absent, so a missing
            // index.bdb is not an error. With an open database, the database deletes itself
            // instead.
            if (blockDb == null) {
                File fJdb = new File(indexDir, "index" + ".bdb");
                fJdb.delete();
            }
            else {
                blockDb.delete();
            }
        }
        catch (Throwable bef) {
            // Any failure, an unchecked one included, is wrapped in BackupIndexException, which in
            // the constructor becomes the cause of the open exception.
            String sMethod = "[BackupSetIndex.delete]";
            throw new BackupIndexException(sMethod, bef);
        }
    }

    /**
     * Always false, whatever access mode the database was opened with.
     */
    public final boolean isReadOnly() {
        return false;
    }

    /**
     * Closes this index
     */
    @SuppressWarnings("ProhibitedExceptionThrown")
    public final void closeIndex(boolean bClean) {
        if (infoEnabled) {
            String sMsg = "[BackupSetIndex.closeIndex][" + indexDir.getPath() + ']';
            event.fireInfoEvent(sMsg);
        }

        // Close the db
        try {
            // bClean picks closeClean; otherwise the plain close is used.
            if (bClean) {
                blockDb.closeClean();
            }
            else {
                blockDb.close();
            }
        }
        catch (Throwable bef) {
            // Close failures are not thrown. They are fired as a system error event wrapping a
            // CloudException, so a caller cannot tell from the call itself that the close failed.
            String sMethod = "[BackupSetIndex.closeIndex]";
            String sMsg = sMethod + " Unable to close " + blockDb.getName();
            event.fireSystemErrorEvent(new SystemErrorMessage(new CloudException(sMsg, bef), ""));
        }
    }

    public final boolean isShared() {
        return false;
    }

    /**
     * Paths are stored as given: the input is returned unchanged.
     */
    public final String encodePath(String path) {
        return path;
    }

    public final BackupFileIterator listAllFiles() {
        // A null minimum with IBptree.MAX_KEY spans the whole key space, and the iterator gets no
        // job and no filter, so rows of every job and type come back. Unlike queryIndex, a failure
        // here is not wrapped.
        Iterator iterRaw = blockDb.list(null, IBptree.MAX_KEY, true);
        return new BackupFileIterator(iterRaw, null, null);
    }

    private BackupFileIterator queryIndex(IKey bfkMin,
                                          IKey bfkMax,
                                          boolean bExcludeMax,
                                          BackupFileFilter filter) {
        try {
            // The iterator is given no backup job, so the filter alone decides which rows of the
            // range survive; callers pass an ofType filter for that reason.
            Iterator iterRaw = blockDb.list(bfkMin, bfkMax, true);
            return new BackupFileIterator(iterRaw, null, filter);
        }
        catch (Throwable bef) {
            // Any failure, a null blockDb included, is reported as index corruption, with the
            // database name, both bounds and the filter in the message.
            String sMsg = "[BackupSetIndex.listBackupFiles] Index corrupted." +
                          "  bdb=" +
                          ((blockDb == null) ? "null" : blockDb.getName()) +
                          " bfkMin=" +
                          ((bfkMin == null) ? "null" : bfkMin.toString()) +
                          " bfkMax=" +
                          ((bfkMax == null) ? "null" : bfkMax.toString()) +
                          " bExcludeMax=true" +
                          " ff=" +
                          ((filter == null) ? "null" : filter.toString());
            throw new BackupIndexException(sMsg, bef);
        }
    }

    public final BackupFileIterator listBackupFiles(String sBackupJob, BackupFileFilter filter) {
        // List all dirs
        BackupFile bfMin = BackupFile.getPathMin("\0", BackupFileType.DIR.getCode());
        BackupFile bfMax = BackupFile.getPathMax("\uffff", BackupFileType.DIR.getCode());
        IKey bfkMin = new BackupFileKey(sBackupJob, bfMin);
        IKey bfkMax = new BackupFileKey(sBackupJob, bfMax);
        BackupFileIterator bfiterDirs = queryIndex(bfkMin, bfkMax, true, ofType(filter, sBackupJob, BackupFileType.DIR.getCode()));

        // List all files
        bfMin = BackupFile.getPathMin("\0", BackupFileType.FILE.getCode());
        bfMax = BackupFile.getPathMax("\uffff", BackupFileType.FILE.getCode());
        bfkMin = new BackupFileKey(sBackupJob, bfMin);
        bfkMax = new BackupFileKey(sBackupJob, bfMax);
        BackupFileIterator bfIterFiles = queryIndex(bfkMin, bfkMax, true, ofType(filter, sBackupJob, BackupFileType.FILE.getCode()));

        // Directories are added before files, so the composite holds the directory iterator first.
        ArrayList alIter = new ArrayList(2);
        alIter.add(bfiterDirs);
        alIter.add(bfIterFiles);
        return new CompositeBackupFileIterator(alIter);
    }

    /**
     * Lists the entries of a backup job under the specified path
     *
     * @param sFullPath        the path to list, null or empty for the root
     * @param filter           File filter
     * @param bDir             whether to list directories
     * @param bFile            whether to list files
     * @param bListSubTree     whether to list the entries below sFullPath
     * @param bIgnoreLfs       not used
     * @param bExcludeMaxLevel whether the maximum key is excluded from the range
     */
    public final BackupFileIterator listFiles(String sBackupJob,
                                              String sFullPath,
                                              boolean bListSubTree,
                                              BackupFileFilter filter,
                                              boolean bDir,
                                              boolean bFile,
                                              boolean bIgnoreLfs,
                                              boolean bExcludeMaxLevel) {
        if (infoEnabled) {
            String sMsg = MessageFormat.format("[BackupSetIndex.listFiles][{0}]" +
                                               " sBackupJob={1}" +
                                               " sFullPath=''{2}''" +
                                               " bListPathChildren={3}" +
                                               " ff=''{4}''" +
                                               " bListDirs={5}" +
                                               " bListFiles={6}" +
                                               " bRefreshIndex={7}" +
                                               " bExcludeMax={8}",
                                               indexDir.getPath(),
                                               sBackupJob,
                                               sFullPath,
                                               new Boolean(bListSubTree),
                                               (filter == null) ? "null" : filter.toString(),
                                               new Boolean(bDir),
                                               new Boolean(bFile),
                                               new Boolean(true),
                                               new Boolean(bExcludeMaxLevel));
            event.fireInfoEvent(sMsg);
        }

        String sMaxPath;
        if (sFullPath == null || (sFullPath != null && sFullPath.length() == 0)) {
            // Listing the root of the backup set
            sMaxPath = "";
        }
        else {
            char cSep = PathUtil.getSeparatorChar(sFullPath);
            sMaxPath = sFullPath;
            // Without bListSubTree, the path is kept as is and both bounds are built from that
            // same bare path, narrowing the range to sFullPath itself.
            if (bListSubTree) {
                // If sFullPath does not already end with the separator, add one
                if (sMaxPath.length() == 0 || sMaxPath.charAt(sMaxPath.length() - 1) != cSep) {
                    sMaxPath += cSep;
                }
            }
        }

        if (debugEnabled) {
            String sMsg = MessageFormat.format("[BackupSetIndex.listFiles][{0}]" +
                                               " sSearchPath=''{1}''",
                                               indexDir.getPath(),
                                               sMaxPath);
            event.fireInfoEvent(sMsg);
        }

        ArrayList alIter = new ArrayList(4);
        // Each requested type gets its own range and iterator because the type is part of the key
        // bounds. With both bDir and bFile false, the composite is built over an empty list.
        if (bDir) {
            BackupFile bfMin = BackupFile.getPathMin(sMaxPath + ((bListSubTree) ? "\0" : ""), BackupFileType.DIR.getCode());
            BackupFile bfMax = BackupFile.getPathMax(sMaxPath + ((bListSubTree) ? "\uffff" : ""), BackupFileType.DIR.getCode());
            BackupFileKey bfkMin = new BackupFileKey(sBackupJob, bfMin);
            BackupFileKey bfkMax = new BackupFileKey(sBackupJob, bfMax);
            // ofType gets a null job here because queryRange hands sBackupJob to the iterator,
            // which keeps only that job's rows.
            alIter.add(queryRange(sBackupJob, bfkMin, bfkMax, bExcludeMaxLevel, ofType(filter, null, BackupFileType.DIR.getCode())));
        }

        if (bFile) {
            BackupFile bfMin = BackupFile.getPathMin(sMaxPath + ((bListSubTree) ? "\0" : ""), BackupFileType.FILE.getCode());
            BackupFile bfMax = BackupFile.getPathMax(sMaxPath + ((bListSubTree) ? "\uffff" : ""), BackupFileType.FILE.getCode());
            BackupFileKey bfkMin = new BackupFileKey(sBackupJob, bfMin);
            BackupFileKey bfkMax = new BackupFileKey(sBackupJob, bfMax);
            alIter.add(queryRange(sBackupJob, bfkMin, bfkMax, bExcludeMaxLevel, ofType(filter, null, BackupFileType.FILE.getCode())));
        }

        CompositeBackupFileIterator bfIter = new CompositeBackupFileIterator(alIter);
        return bfIter;
    }

    /**
     * The keys sort by path first (BackupFileKey), so the range of one job and file type holds the
     * rows of every job and type between its paths: only those of the type (and of the job, when
     * given) that the filter accepts are kept.
     */
    private static BackupFileFilter ofType(final BackupFileFilter filter, final String sBackupJob, final String sType) {
        return new BackupFileFilter() {
            public boolean accept(String name, BackupFile bf) {
                // Type and job are checked first, so the caller's filter is consulted only for
                // rows of the range's type and job; a null caller filter accepts all such rows.
                return sType.equals(bf.getType())
                       && (sBackupJob == null || sBackupJob.equals(bf.getInBackupJob()))
                       && (filter == null || filter.accept(name, bf));
            }
        };
    }

    /**
     * Returns an iterator of BackupFiles from the specified range for a particular backup job
     *
     * @param sBackupJob  the backup job, used in error messages
     * @param bfkMin      minimum key
     * @param bfkMax      maximum key
     * @param filter      the filter to use
     * @param bExcludeMax whether the maximum key is excluded from the range
     * @return            the cursor for traversal
     */
    private BackupFileIterator queryRange(String sBackupJob,
                                          BackupFileKey bfkMin,
                                          BackupFileKey bfkMax,
                                          boolean bExcludeMax,
                                          BackupFileFilter filter) {
        // Both key prefix bytes are zero for every range listed through this method.
        return queryRangeBytes(sBackupJob, bfkMin, bfkMax, bExcludeMax, filter, (byte) 0, (byte) 0);
    }

    /**
     * Returns an iterator of BackupFiles from the specified range for a particular backup job
     *
     * @param sBackupJob  the backup job, used in error messages
     * @param bfkMin      minimum key
     * @param bfkMax      maximum key
     * @param filter      the filter to use
     * @param bExcludeMax whether the maximum key is excluded from the range
     * @return            the cursor for traversal
     */
    @SuppressWarnings("SameParameterValue")
    private BackupFileIterator queryRangeBytes(String sBackupJob,
                                               BackupFileKey bfkMin,
                                               BackupFileKey bfkMax,
                                               boolean bExcludeMax,
                                               BackupFileFilter filter,
                                               byte cKeyPrefixMin,
                                               byte cKeyPrefixMax) {
        try {
            // bExcludeMax is passed through to the database, deciding whether a row equal to
            // bfkMax is returned.
            Iterator iterRaw = blockDb.listRange(bfkMin,
                                                 bfkMax,
                                                 bExcludeMax,
                                                 cKeyPrefixMin,
                                                 cKeyPrefixMax);
            // Unlike queryIndex, the iterator keeps the rows of the backup job only.
            return new BackupFileIterator(iterRaw, sBackupJob, filter);
        }
        catch (Throwable bef) {
            // Any failure is wrapped with the job, both bounds, the exclusion flag and the filter
            // in the message.
            String sMsg = "[BackupSetIndex.listBackupFiles]" +
                          " sBackupJob=" +
                          sBackupJob +
                          " bfkMin=" +
                          ((bfkMin == null) ? "null" : bfkMin.toString()) +
                          " bfkMax=" +
                          ((bfkMax == null) ? "null" : bfkMax.toString()) +
                          " bExcludeMax=" +
                          bExcludeMax +
                          " ff=" +
                          ((filter == null) ? "null" : filter.toString());
            throw new BackupIndexException(sMsg, bef);
        }
    }

    /**
     * Synchronized on the index like insert and update, so writes from several threads are applied
     * one at a time. With info logging on, bf must be non-null, because its full path is read
     * before the try block.
     */
    protected final synchronized void deleteBackupFile(String sBackupJob, BackupFile bf)
        throws BackupIndexException {
        if (infoEnabled) {
            String sMsg = MessageFormat.format("[BackupSetIndex.deleteBackupFile][{0}]" +
                                               " sBackupJob={1}" +
                                               " bf=''{2}'' ",
                                               indexDir.getPath(),
                                               sBackupJob,
                                               bf.getFullPath());
            event.fireInfoEvent(sMsg);
        }

        try {
            // The BackupFile itself is handed to the database as the key to remove, not a
            // BackupFileKey built from the job.
            blockDb.remove(bf);
        }
        catch (Throwable bef) {
            String sMsg = "[BackupSetIndex.deleteBackupFile]" +
                          " sBackupJob=" +
                          sBackupJob +
                          " bf=" +
                          ((bf == null) ? "null" : bf.toString(null));
            throw new BackupIndexException(sMsg, bef);
        }
    }

    protected final synchronized void updateBackupFile(String sBackupJob, BackupFile bfNew)
        throws BackupIndexException {
        if (infoEnabled) {
            String sMsg = MessageFormat.format("[BackupSetIndex.updateBackupFile][{0}]" +
                                               " sBackupJob={1}" +
                                               " bf=''{2}'' ",
                                               indexDir.getPath(),
                                               sBackupJob,
                                               bfNew.getFullPath());
            event.fireInfoEvent(sMsg);
        }

        try {
            // If this is a new entry, insert it
            if (bfNew.getRowID() == null) {
                insertBackupFile(sBackupJob, bfNew);
            }
            else {
                blockDb.put(bfNew, bfNew);
            }
        }
        catch (Throwable bef) {
            // A BackupIndexException from insertBackupFile is caught here too and wrapped once
            // more, with this method's message on the outside.
            String sMsg = "[BackupSetIndex.updateBackupFile]" +
                          " sBackupJob=" +
                          sBackupJob +
                          " bf=" +
                          ((bfNew == null) ? "null" : bfNew.toString(null));
            throw new BackupIndexException(sMsg, bef);
        }
    }

    protected final synchronized void insertBackupFile(final String sBackupJob,
                                                       final BackupFile bfNew)
        throws BackupIndexException {
        if (infoEnabled) {
            String sMsg = MessageFormat.format("[BackupSetIndex.insertBackupFile][{0}]" +
                                               " sBackupJob={1}" +
                                               " bf=''{2}''",
                                               indexDir.getPath(),
                                               sBackupJob,
                                               bfNew.getFullPath());
            event.fireInfoEvent(sMsg);
        }

        try {
            // The key combines the job and the file, matching the BackupFileKey bounds that
            // listBackupFiles and listFiles build, so the new row falls inside their ranges for
            // this job.
            BackupFileKey bfk = new BackupFileKey(sBackupJob, bfNew);
            blockDb.put(bfk, bfNew);
        }
        catch (Throwable bef) {
            String sMsg = "[BackupSetIndex.insertBackupFile]" +
                          " sBackupJob=" +
                          sBackupJob +
                          " bf=" +
                          ((bfNew == null) ? "null" : bfNew.toString(null));
            throw new BackupIndexException(sMsg, bef);
        }
    }

    /**
     * Only the name index is accepted. The config points at index.xml in indexDir and at a cache
     * path made from CACHE_PATH_TEMPLATE, and each kind of failure is turned into the exception
     * type the constructor tells apart.
     */
    private BlockDB openBlockDb(String sBdbName, boolean bForceOpen, String sAccessMode) {
        BlockDBConfig bdbConfig = null;
        try {
            if ("index".equals(sBdbName)) {
                String sBdbFilename = new File(indexDir, "index" + ".xml").getPath();
                String sCachePath = indexDir.getAbsolutePath();
                // String.replace substitutes every ${top-dir} in the template with the absolute
                // index directory, so with indexDir /data/idx each ${top-dir} becomes /data/idx.
                sCachePath = CACHE_PATH_TEMPLATE.replace("${top-dir}", sCachePath);
                bdbConfig = new BlockDBConfig(sBdbFilename, sCachePath);
            }
            else {
                // Any other name is rejected with a CloudException, which the catches below then
                // pass on or wrap.
                throw new CloudException("[BackupSetIndex.getBfsBbd] Unknown sBdbName=" + sBdbName);
            }

            // The database is opened in indexDir under the name index with the caller's access
            // mode; the numeric arguments are the same for every index opened here.
            BlockDB bdb = new BlockDB(null,
                                      bdbConfig,
                                      indexDir,
                                      "index",
                                      false,
                                      true,
                                      sAccessMode,
                                      128,
                                      128,
                                      (short) 128,
                                      19,
                                      (byte) 9,
                                      4,
                                      1,
                                      0,
                                      0,
                                      16,
                                      1);
            return bdb;
        }
        catch (BdbConfigException jde) {
            // Write the index configuration again before rethrowing
            try {
                // The same config is rebuilt and saved with BlockDB.saveConfig, so index.xml is
                // written out again. A failed save is ignored, and the original config error is
                // thrown.
                String sBdbFilename = new File(indexDir, "index" + ".xml").getPath();
                String sCachePath = indexDir.getAbsolutePath();
                sCachePath = CACHE_PATH_TEMPLATE.replace("${top-dir}", sCachePath);
                bdbConfig = new BlockDBConfig(sBdbFilename, sCachePath);
                BlockDB.saveConfig(bdbConfig);
            }
            catch (DatabaseException ic) {
                // Ignored, the original error is rethrown
            }
            throw jde;
        }
        catch (BdbOpenException cde) {

            // Wrapped in a new BdbOpenException, so it still reaches the constructor's
            // open-failure branch, now with this message added.
            BdbOpenException cde2 =
                new BdbOpenException("[BackupSetIndex.getBfsBbd] Unable to open index file", cde);
            throw cde2;
        }
        catch (Throwable bef) {
            // Debug output goes straight to standard output here, not through event. It shows
            // whether indexDir exists and its absolute and canonical paths, and a failing
            // getCanonicalPath is ignored.
            if (debugEnabled) {
                System.out.println("********************************* Failed to open bdb. fIndexDir exists = " +
                                   indexDir.exists());
                try {
                    System.out.println("******************************** fIndexDir.getAbsolutePath() " +
                                       indexDir.getAbsolutePath() +
                                       " fIndexDir.getCanonicalPath " +
                                       indexDir.getCanonicalPath());
                }
                catch (Exception ex) {
                }
            }
            // Every other failure becomes BackupIndexOpenException, with the cause kept.
            throw new BackupIndexOpenException("[BackupSetIndex.getBfsBbd] Unable to open index file", bef);
        }
    }

    /**
     * Returns the string representation of this object
     *
     * @return the string representation of this object
     */
    @Override
    public final String toString() {
        // The value printed as sBackupSetHome comes from backupSetHomeDir, which the constructor
        // sets to the same value as backupSetHome.
        return "BackupSetIndex" +
               "{fIndexDir=" +
               indexDir +
               ", sBackupSetHome='" +
               backupSetHomeDir +
               '\'' +
               ", sBackupSetName='" +
               backupSetName +
               '\'' +
               '}';
    }

}
