/*
 * Restores one downloaded backup entry to a local path, choosing among link, directory and file
 * handling and handing database-specific or post-restore work to separate tasks run through the
 * context's task runner. postRestore is the entry point: it may first record what already exists
 * at the target into tempDb, then drop the entry from indexDb before restoring it. For files, the
 * download list is checked, the full-backup instance is restored first, any later delta instances
 * are collected and merged, and postRestoreFile runs at the end. Progress, warnings and errors go
 * out through context.dispatcher, and overwrite prompts go through context.overwriteMode and
 * context.overwritePrompt. The pending delta list and the profile live across calls, and
 * openOutputStream chooses its target from that state.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.SizeFormatter;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.FileLinkInfo;
import com.ixdaria.ani.util.UtilException;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.profile.ProfileSettings;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.RestoreSetEntry;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.BackupUtil;
import com.alrero.backupcmd.RestoreException;
import com.alrero.backupcmd.DebugSettings;
import com.alrero.backupcmd.DeleteChoice;
import com.alrero.backupcmd.DestinationInfo;
import com.alrero.backupcmd.FileOutputs;
import com.alrero.backupcmd.LinkRestoreSettings;
import com.alrero.backupcmd.TempFileChecker;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.CRC32;

/**
 * This RestoreFileBackupSet object is used pull back file from backup server<br>
 * and restore to the local machine
 * 
 */
public class RestoreFileSet implements RestoreTask
{
    /**
     * Index of entry names; restoreEntry deletes the decoded name of this entry from it. May be
     * null, in which case that step is skipped.
     */
    private BlockDB indexDb;
    /**
     * Collects decoded names found at the target before restoring, for PostRestoreFileTask. When
     * null, preRestore does nothing.
     */
    private BlockDB tempDb;
    protected DownloadFileSet fileSet;
    protected File localFile;
    private File tempFile;
    protected String backupJobName;
    protected RestoreSet profile;
    protected RestoreContext context;
    /**
     * Delta instances (not full backups) gathered by restoreFileContents. Its size decides whether
     * openOutputStream writes to a temp file or to the target itself.
     */
    private ArrayList pendingDeltaList = new ArrayList();
    /**
     * Stays empty when the constructor gets a null file set; otherwise it holds the file set's
     * backup job.
     */
    private String backupJob = "";
    private String fileName;

    public RestoreFileSet(RestoreContext context, DownloadFileSet fileSet, File localFile, String backupJobName)
    {
        // Passing null databases makes preRestore a no-op and makes restoreEntry skip the index
        // removal.
        this(context, fileSet, localFile, backupJobName, null, null);
    }

    public RestoreFileSet(RestoreContext context, DownloadFileSet fileSet, File localFile, String backupJobName, BlockDB indexDb, BlockDB tempDb)
    {
        this.context = context;
        this.fileSet = fileSet;
        this.localFile = localFile;
        this.backupJobName = backupJobName;
        this.indexDb = indexDb;
        this.tempDb = tempDb;
        if(fileSet != null)
        {
            backupJob = fileSet.getBackupJob();
            fileName = fileSet.getName();
        }
    }

    /**
     * Builds the local restore target of sRestoreFileName under dRestoreToDir.
     * 
     * @param sRestoreFileName
     *            path which to restore.
     * @param sRestoreSelected
     *            not used.
     * @param dRestoreToDir
     *            path to restore to.
     * @return File restore target.
     */

    public static File resolveRestoreFile(String sRestoreFileName, String sRestoreSelected, String dRestoreToDir)
    {
        return new File(resolveRestorePath(sRestoreFileName, dRestoreToDir));
    }

    public static String resolveRestorePath(String sRestoreFileName, String dRestoreToDir)
    {
        String sRestoreSelected="";
        // sRestoreSelected starts empty, so with a non-empty restore folder the path is made
        // relative and placed under that folder.
        DebugLog.logDebug("Restoring  sSelectFromDir", sRestoreSelected);

        // On a platform whose separator is a backslash, forward slashes are turned into
        // backslashes before any prefix or separator tests below.
        if(File.separator.equals("\\") && (sRestoreFileName.indexOf("/") != -1))
        {
            sRestoreFileName = StringSplitter.replace(sRestoreFileName, "/", "\\");
            sRestoreSelected = StringSplitter.replace(sRestoreSelected, "/", "\\");
            
            DebugLog.logDebug("SystemInfo.IS_WINDOWS && (sRestoreFileName.indexOf(/) != -1)", "");
            DebugLog.logDebug("Restoring  sRestoreFileName", sRestoreFileName);
            DebugLog.logDebug("Restoring  sRestoreSelected", sRestoreSelected);
        }

        // An empty restore folder means restore in place: the name is returned unchanged, with no
        // drive-letter or leading-separator changes.
        if("".equals(dRestoreToDir))
        {
            DebugLog.logDebug("\"\".equals(sRestoreSelected) && \"\".equals(fRestoreToDir.getPath()", "");
            return sRestoreFileName;
        }
        else if("".equals(sRestoreSelected) && !"".equals(dRestoreToDir))
        {
            // On Windows the drive colon becomes an underscore so the path can sit under another
            // folder, and a trailing backslash is dropped. For example, "C:\data\" becomes
            // "C_\data".
            if(AppConfig.IS_WINDOWS)
            {
                sRestoreFileName = StringSplitter.replace(sRestoreFileName, ":", "_");
                if(sRestoreFileName.endsWith("\\"))
                {
                    sRestoreFileName = sRestoreFileName.substring(0, sRestoreFileName.length() - 1);
                }
            }
            // Only one leading separator is removed, so the relative path joins the restore folder
            // with a single separator between them.
            if(sRestoreFileName.startsWith("/") || sRestoreFileName.startsWith("\\"))
            {
                sRestoreFileName = sRestoreFileName.substring(1);
            }

            DebugLog.logDebug("\"\".equals(sRestoreSelected) && !\"\".equals(fRestoreToDir.getPath()", "");
            DebugLog.logDebug("Restoring  sRestoreFileName", sRestoreFileName);
            DebugLog.logDebug("Restoring  sRestoreSelected", sRestoreSelected);
            return joinUnderRestoreDir(dRestoreToDir, sRestoreFileName);
        }
        else if(!sRestoreFileName.startsWith(sRestoreSelected))
        {
            if(AppConfig.IS_WINDOWS)
            {
                sRestoreFileName = StringSplitter.replace(sRestoreFileName, ":", "_");
            }
            if(sRestoreFileName.startsWith("/") || sRestoreFileName.startsWith("\\"))
            {
                sRestoreFileName = sRestoreFileName.substring(1);
            }

            DebugLog.logDebug("!sRestoreFileName.startsWith(sRestoreSelected)", "");
            DebugLog.logDebug("Restoring  sRestoreFileName", sRestoreFileName);
            DebugLog.logDebug("Restoring  sRestoreSelected", sRestoreSelected);
            return joinUnderRestoreDir(dRestoreToDir, sRestoreFileName);
        }
        else if(sRestoreFileName.equals(sRestoreSelected))
        {
            DebugLog.logDebug("sRestoreFileName.equals(sRestoreSelected)", "");
            DebugLog.logDebug("Restoring  sRestoreFileName", sRestoreFileName);
            DebugLog.logDebug("Restoring  sRestoreSelected", sRestoreSelected);
            return joinUnderRestoreDir(dRestoreToDir, NameDecoder.decodeName(sRestoreSelected));
        }
        else
        {
            String sRelativePath = sRestoreFileName.substring(sRestoreSelected.length());
            if(sRelativePath.startsWith("/") || sRelativePath.startsWith("\\"))
            {
                sRelativePath = sRelativePath.substring(1);
            }
            DebugLog.logDebug("sRelativePath.startsWith(/) || sRelativePath.startsWith(\\)", "");
            DebugLog.logDebug("Restoring  sRestoreFileName", sRestoreFileName);
            DebugLog.logDebug("Restoring  sRestoreSelected", sRestoreSelected);
            return joinUnderRestoreDir(dRestoreToDir, sRelativePath);
        }
    }

    /**
     * Checks that the relative path never climbs above the restore folder, then joins them. Each
     * normal segment adds one level and each ".." removes one, while "." counts as nothing. For
     * "a/./b/../c" the depth goes 1, 1, 2, 1, 2 and the path is kept. For "a/../../b" it drops to
     * -1 at the second "..", so IllegalArgumentException is thrown. The relative path is appended
     * as given and is not normalised.
     */
    private static String joinUnderRestoreDir(String dRestoreToDir, String sRelativePath)
    {
        // Backslash counts as a separator only where it is the platform separator, which matches
        // the slash conversion done earlier in resolveRestorePath.
        String separators = File.separatorChar == '\\' ? "/\\" : "/";
        StringTokenizer st = new StringTokenizer(sRelativePath, separators);
        int depth = 0;
        while(st.hasMoreTokens())
        {
            String segment = st.nextToken();
            if("..".equals(segment))
            {
                if(--depth < 0)
                {
                    throw new IllegalArgumentException("[RestoreFileSet.resolveRestorePath] Path is outside the restore folder: " + sRelativePath);
                }
            }
            else if(!".".equals(segment))
            {
                depth++;
            }
        }
        return dRestoreToDir + File.separator + sRelativePath;
    }

    /**
     * A non-directory entry is always restored first, and only afterwards is a MySQL step run.
     * Directory entries go to Exchange, then MSSQL, then the generic post-restore task, with the
     * first match winning; if none match, the entry is restored normally. Any failure from a task
     * is rethrown as an IOException with its cause kept.
     */
    public final void postRestore() throws Exception
    {
        // prepare to start restore this download file set
        if(!fileSet.isDirectory())
        {
            preRestore();
            restoreEntry();
            if(PostRestoreMySQLTask.isMySQLRestore(context, fileSet))
            {
                PostRestoreMySQLTask task = null;

                try
                {
                    task = new PostRestoreMySQLTask(context, fileSet, backupJobName, localFile);
                    context.taskRunner.run(task, "[PostRestoreMSSQLTask] " + backupJobName);
                }
                catch(Throwable t)
                {
                    IOException ex = new IOException("[PostRestoreMSSQLTask.postRestore] Unexpected error. " + t.getMessage());
                    ex.initCause(t);
                    throw ex;
                }
            }
        }
        else if(ExchangeRestoreTask.isExchangeDatabase(context, fileSet))
        {
            ExchangeRestoreTask task = null;
            try
            {
                task = new ExchangeRestoreTask(context, fileSet, backupJobName, localFile);
                context.taskRunner.run(task, "[postRestoreExchange] " + backupJobName);
            }
            catch(Throwable t)
            {
                IOException ex = new IOException("[postRestoreExchange.postRestore] Unexpected error. " + t.getMessage());
                ex.initCause(t);
                throw ex;
            }
        }
        else if(PostRestoreMSSQLTask.shouldRestoreMssql(context, fileSet))
        {
            PostRestoreMSSQLTask task = null;

            try
            {
                task = new PostRestoreMSSQLTask(context, fileSet, backupJobName, localFile);
                context.taskRunner.run(task, "[PostRestoreMSSQLTask] " + backupJobName);
            }
            catch(Throwable t)
            {
                IOException ex = new IOException("[PostRestoreMSSQLTask.postRestore] Unexpected error. " + t.getMessage());
                ex.initCause(t);
                throw ex;
            }
        }
        else
        {
            if(PostRestoreFileTask.shouldProcess(context, fileSet))
            {
                // The post-restore task handles this directory instead of a plain restore, so
                // preRestore and restoreEntry do not run on this path.
                postRestoreFile();
            }
            else
            {
                preRestore();
                restoreEntry();
            }
        }
    }

    public FileRestoreWorker createRestoreTask(RestoreFile localRestoreFile, File localFile, File tmpFile, String taskPath, boolean noConfirmRestore)
    {
        return new FileRestoreWorker(context, localRestoreFile, this, localFile, tmpFile, taskPath, noConfirmRestore);
    }

    /**
     * Before restoring, this stores the decoded name of every item under the local target in
     * tempDb, each with an empty value. The iterator is released in finally even when an insert
     * fails, and any Throwable is wrapped as an IOException.
     */
    protected void preRestore() throws IOException
    {
        if(tempDb == null)
        {
            return;
        }
        try
        {
            FolderIterator iter = FolderIterator.create(localFile.getAbsolutePath());
            try
            {
                while(iter.hasNext())
                {
                    String encName = (String) iter.next();
                    String name = NameDecoder.decodeName(encName);
                    IBptree.SimpleKey key = new IBptree.SimpleKey(name);
                    IBptree.SimpleValue val = new IBptree.SimpleValue("");
                    tempDb.insert(key, val);
                }
            }
            finally
            {
                iter.release();
            }
        }
        catch(Throwable t)
        {
            IOException ex = new IOException("[RestoreFileSet.preRestore] Unexpected error. " + t.getMessage());
            ex.initCause(t);
            throw ex;
        }
    }

    /**
     * Runs PostRestoreFileTask on the task runner with the tempDb filled by preRestore, which may
     * be null. Errors are wrapped as IOException.
     */
    protected void postRestoreFile() throws IOException
    {
        PostRestoreFileTask task = null;

        try
        {
            task = new PostRestoreFileTask(context, fileSet, backupJobName, localFile, tempDb);
            context.taskRunner.run(task, "[PostRestoreFileTask] " + backupJobName);
        }
        catch(Throwable t)
        {
            IOException ex = new IOException("[RestoreFileSet.postRestore] Unexpected error. " + t.getMessage());
            ex.initCause(t);
            throw ex;
        }
    }

    /**
     * Reports progress, creates the local folder and its parents, then sets its modified time from
     * the backup entry. The time string must parse as a long, or NumberFormatException is thrown.
     */
    protected void createDirectory(RestoreFile localRestoreFile) throws IOException
    {
        context.dispatcher.fireProgress(context.res.getMessage("RESTORE_MGR_CREATE_DIR", localFile.getAbsolutePath()));
        context.dispatcher.fireNamed(context.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", context.res.getMessage(context.statusMessageKey)), getTaskName(), 0);
        NameDecoder.mkdirs(localFile, true);
        NameDecoder.setLastModified(localFile, Long.parseLong(localRestoreFile.getLastModified()));
    }

    /**
     * The argument is ignored; only the existence of this set's localFile is checked.
     */
    protected boolean localExists(RestoreFile localRestoreFile) throws IOException
    {
        return NameDecoder.exists(localFile);
    }

    /**
     * With no pending deltas the data goes to a temp file beside the target and that file is kept
     * in tempFile. Otherwise the stream writes straight to localFile. Because restoreFileContents
     * fills pendingDeltaList, which branch runs depends on whether this is called before or after
     * that method.
     */
    public OutputStream openOutputStream() throws IOException
    {
        File targetFile = localFile;
        if(pendingDeltaList.size() == 0)
        {
            // temp file name derived from a CRC of the file name
            File parentFile = targetFile.getParentFile();

            // The temp name is "_restore_" plus the CRC32 of the target's name bytes in the
            // platform charset, in hex with no leading zeros. It is the same for the same name in
            // the same folder.
            String sTmpName = targetFile.getName();
            CRC32 crc32 = new CRC32();
            crc32.update(sTmpName.getBytes());
            String sCRC = Long.toHexString(crc32.getValue());

            String sRandom = "_restore_" + sCRC + ".tmp";
            tempFile = new File(parentFile, sRandom);
            targetFile = tempFile;
            return FileOutputs.create(targetFile.getAbsolutePath());
        }
        else
        {
            return FileOutputs.create(targetFile.getAbsolutePath());
        }
    }

    /**
     * Removes this entry from indexDb first so it is no longer listed there. It then restores a
     * supported link type as a link, type "T" as a directory, and anything else as a file.
     */
    private void restoreEntry() throws Exception
    {
        if(indexDb != null)
        {
            String fileName = fileSet.getName();
            fileName = NameDecoder.decodeName(fileName);
            IBptree.SimpleKey key = new IBptree.SimpleKey(fileName);
            IBptree.SimpleValue value = (IBptree.SimpleValue) indexDb.getFirst(key);
            if(value != null)
            {
                indexDb.delete(key);
            }
        }
        if(BackupUtil.isSupportedType(fileSet.getFileSystemObjectType()))
        {
            restoreLink(fileSet, context.profileSettings, localFile, getTaskName());
        }
        else if("T".equals(fileSet.getType()))
        {
            restoreDirectory();
        }
        else
        {
            restoreFile();
        }
    }

    /**
     * Restore a link entry, unless links are skipped or the platform cannot create this link type.
     */
    private void restoreLink(DownloadFileSet set, ProfileSettings settings, File file, String taskName) throws Exception
    {
        // Skipped or unsupported links still fire a named event and a triple of -1 values, so
        // listeners see the entry finished without data.
        try
        {
            if(LinkRestoreSettings.skipLinks)
            {
                String msg = context.res.getMessage("APPLET_RESTORE_SKIP_LINK_MSG", taskName);
                context.dispatcher.fireWarning(msg);
                context.dispatcher.fireNamed(msg, "", -1);
                context.dispatcher.fireTriple(new Long(-1L), new Long(-1L), new Long(-1L));
                return;
            }

            // check whether this platform supports the link type
            byte linkType = set.getFileSystemObjectType();
            // Support is decided only from AppConfig flags for each listed type code; any other
            // code is unsupported.
            boolean unsupported;
            if(linkType == 16)
            {
                unsupported = !AppConfig.LINK_16_SUPPORTED;
            }
            else if(linkType == 17 || linkType == 18)
            {
                unsupported = !AppConfig.IS_WINDOWS || AppConfig.WIN_LINKS_EXCLUDED_1 || AppConfig.WIN_LINKS_EXCLUDED_2
                    || AppConfig.WIN_LINKS_EXCLUDED_3 || AppConfig.WIN_LINKS_EXCLUDED_4 || AppConfig.WIN_LINKS_EXCLUDED_5;
            }
            else if(linkType == 49 || linkType == 50)
            {
                unsupported = !AppConfig.LINK_49_50_SUPPORTED;
            }
            else if(linkType == 34 || linkType == 33)
            {
                unsupported = !AppConfig.LINK_33_34_SUPPORTED;
            }
            else
            {
                unsupported = true;
            }
            if(unsupported)
            {
                String msg = context.res.getMessage("LINK_INVALID_PLATFORM_MSG", taskName);
                context.dispatcher.fireProgress(msg);
                context.dispatcher.fireNamed(msg, "", -1);
                context.dispatcher.fireTriple(new Long(-1L), new Long(-1L), new Long(-1L));
                return;
            }

            set.getFilePermission();
            // These two types are rebuilt in place: an existing item at the target is deleted
            // first, then the link is created directly without a separate task.
            if(set.getFileSystemObjectType() == 49 || set.getFileSystemObjectType() == 34)
            {
                if(NameDecoder.exists(file))
                {
                    NameDecoder.delete(file);
                }
                context.dispatcher.fireProgress(context.res.getMessage("RESTORE_MGR_CREATE_LINK", file.getAbsolutePath()));
                context.dispatcher.fireNamed(context.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
                    context.res.getMessage("RESTORE_MGR_CREATE_LINK", file.getAbsolutePath())),
                    file.getAbsolutePath(), 0);
                NameDecoder.createLink(set.getFileSystemObjectType(), file.getAbsolutePath());
                return;
            }

            // The parent folder is created first, then RestoreSymlinkTask does the rest.
            NameDecoder.mkdirs(file.getParentFile(), true);
            RestoreSymlinkTask task = new RestoreSymlinkTask(context, file, set, this);
            context.taskRunner.run(task, "[RestoreFileSet.restoreLink] " + file.getAbsolutePath());
        }
        catch(Exception e)
        {
            // Checked exceptions are rethrown as they are. Other Throwables become an Exception
            // whose message carries the class name, message and full stack trace.
            if(DebugSettings.debug)
            {
                e.printStackTrace();
            }
            throw e;
        }
        catch(Throwable t)
        {
            if(DebugSettings.debug)
            {
                t.printStackTrace();
            }
            StringWriter writer = new StringWriter();
            t.printStackTrace(new PrintWriter(writer));
            throw new Exception(t.getClass().getName() + ":" + t.getMessage() + "\n" + writer.toString());
        }
    }

    /**
     * Restore a file, unless an identical copy already exists locally.
     * 
     * @throws RestoreException
     *             restore interrupted by the user.
     * @throws InterruptedException
     *             interrupted while waiting for delta tasks.
     */

    protected void restoreFile() throws RestoreException, InterruptedException, IOException
    {
        // An existing target is skipped when it has the same modified time and the same length as
        // the backup. Otherwise it is renamed by job or needs overwrite confirmation before the
        // contents are restored.
        if(NameDecoder.exists(localFile))
        {
            boolean isSameFile = false;

            // check if file is already existed with the same last modified datetime and size.
            // it assume file is duplicated if same name, same lastmodified and same file size.
            // compare the last modified date
            Date lastModified = fileSet.getLastModified();
            String dateStr = String.valueOf(NameDecoder.getLastModified(localFile));
            long longDate = Long.parseLong(dateStr);
            Date existingFileLastModify;
            // A value above this threshold is read as digits in yyyyMMddHHmmssSSS form (17
            // digits); anything smaller is taken as epoch milliseconds.
            if(longDate > 19700000000000000L)
            {
                existingFileLastModify = LogHelper.parseDate(dateStr, "yyyyMMddHHmmssSSS");
            }
            else
            {
                existingFileLastModify = new Date(longDate);
            }

            // If no link info comes back, the type stays 1, which differs from the 2 required
            // here, so the item is reported as a different type and left alone.
            byte newFileSystemObjectType = 1;
            FileLinkInfo link = NameDecoder.getLinkInfo(localFile.getAbsolutePath(), false);
            if(link != null)
            {
                newFileSystemObjectType = link.getLinkType();
            }
            if(newFileSystemObjectType != 2)
            {
                String msg = context.res.getMessage("FILE_EXIST_WITH_DIFF_TYPE", localFile.getAbsolutePath());
                context.dispatcher.fireError(msg);
                context.dispatcher.fireNamed(msg, localFile.getAbsolutePath(), -1);
                return;
            }
            isSameFile = existingFileLastModify.getTime() == lastModified.getTime();

            // compare length
            isSameFile = isSameFile && (localFile.length() == fileSet.getActualSize());

            if(isSameFile)
            {
                // A matching file is not downloaded again; it is either handed to the post-restore
                // task or reported as the same file.
                if(PostRestoreFileTask.shouldProcess(context, fileSet))
                {
                    postRestoreFile();
                }
                else
                {
                    String msg = context.res.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", localFile.getAbsolutePath());
                    context.dispatcher.fireProgress(msg);
                    context.dispatcher.fireNamed(msg, "", -1);
                }
                return;
            }

            // In append-by-job mode the target is changed to a job-specific name through the file
            // set, so the existing file is kept and no prompt is shown.
            if(context.isAppendByJob())
            {
                localFile = fileSet.appendByJob2File(localFile);
            }
            else
            {
                if(!confirmRestore(localFile.getAbsolutePath()))
                {
                    return;
                }
            }
        }

        restoreFileContents();
    }

    /**
     * Restores file contents from the download list. If the local file is missing and there is
     * exactly one instance, that instance is restored straight into the target. Otherwise each
     * instance whose job equals its full job, or whose full job is -1, becomes the base, with the
     * last one winning and restored to a per-job temp file. Every other instance is queued as a
     * pending delta. For a list of full job A with deltas B and C whose full job is A, A is the
     * base and B and C are merged onto it.
     */
    protected final void restoreFileContents() throws RestoreException, InterruptedException, IOException
    {

        // The target name may be changed by TempFileChecker before anything is written, so every
        // later step uses the new localFile.
        if(TempFileChecker.needsRename(context.options.getDestination(), localFile))
        {
            localFile = TempFileChecker.rename(localFile);
        }

        // The profile tracks temp files for one file set. When this set has a different name, the
        // old files are deleted and a new profile is started.
        if((profile != null) && !profile.getName().equals(fileSet.getName()))
        {
            clearProfile();
        }
        if(profile == null)
        {
            profile = new RestoreSet(fileSet.getName());
        }

        ArrayList downloadList = fileSet.getDownloadList();

        File parentFile = localFile.getParentFile();
        File baseFile = null;

        context.dispatcher.fireRetry(new Long(fileSet.getTotalSize()));
        context.dispatcher.fireProgress(context.res.getMessage("RESTORE_MGR_RESTORE_FILE", getLocalPath(), SizeFormatter.format(fileSet.getTotalSize())));

        context.dispatcher.fireNamed(context.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", context.res.getMessage(context.statusMessageKey)),
            getLocalPath(), 0);

        // The list is checked before the parent folder is made, so a corrupt list leaves nothing
        // on disk and only fires an error.
        if(!isValidDownloadList(downloadList))
        {
            String errorMsg = context.res.getMessage("DELTA_CORRUPT");
            errorMsg = context.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", errorMsg, getLocalPath());
            context.dispatcher.fireError(errorMsg);
            context.dispatcher.fireNamed(context.res.getMessage("DELTA_CORRUPT"), getLocalPath(), -1);
            return;
        }

        NameDecoder.ensureDir(parentFile);

        // if only 1 download entry then dont need merge, just restore the delta
        RestoreFile latestFileInfo = null;
        if(!NameDecoder.exists(localFile) && (downloadList.size() == 1))
        {
            baseFile = localFile;
            latestFileInfo = (RestoreFile) downloadList.get(0);
        }
        else
        {
            // loop through all the downloaded instance
            for(int i = 0; i < downloadList.size(); i++)
            {
                // Interruption is checked before each instance, so a stop request ends the loop
                // with RestoreException.
                if(context.isInterrupted())
                {
                    throw new RestoreException(context.res.getMessage("USER_INTERRUPTED"));
                }

                RestoreFile rf = (RestoreFile) downloadList.get(i);
                // get the backup job of the file set for this download instance
                long backupJobNo = rf.getLongBackupJob();
                // get the last full backup job nx of the instance
                long fullBackupJobNo = rf.getLongFullBackupJob();

                if((fullBackupJobNo == -1) || (backupJobNo == fullBackupJobNo))
                {
                    baseFile = getDeltaTempFile(rf.getBackupJob());
                    latestFileInfo = rf;
                    continue;
                }

                // prepare pending list, async worker later to call
                pendingDeltaList.add(rf);

            }
        }

        // No full instance was found, for example when the list is empty and the file is absent.
        // The result is reported as corrupt deltas and nothing is restored.
        if(latestFileInfo == null)
        {
            String errorMsg = context.res.getMessage("DELTA_CORRUPT");
            errorMsg = context.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", errorMsg, getLocalPath());
            context.dispatcher.fireError(errorMsg);
            context.dispatcher.fireNamed(context.res.getMessage("DELTA_CORRUPT"), getLocalPath(), -1);
            return;
        }

        // call the main full instance task
        // call the pending delta instance task < --- the last one.
        if(pendingDeltaList.size() != 0)
        {
            // The full instance is restored into the base temp file first. CollectDeltaListTask
            // then gathers the pending deltas before the merge.
            RestoreDeltaTask rdt = new RestoreDeltaTask(context, this, latestFileInfo, baseFile, null, true);
            rdt.execute();

            // async task to collect other delta restore file and finally to merge into one
            CollectDeltaListTask cdt = new CollectDeltaListTask(context, this, pendingDeltaList);
            ArrayList list = cdt.collect();
            
            // 5 times roughly to 25 secs, for checking if delta task was running
            for(int i = 0; i < 5; i++)
            {
                // This polls up to five times, five seconds apart, stopping at the first check
                // that finds a FileRestoreWorker for this job running. When none appears the wait
                // is about 25 seconds, and the merge runs either way.
                if(hasRunningDeltaTask())
                {
                    break;
                }
                // limited to sleep 5 secs.
                Thread.sleep(5000);
            }
            // start the final merge task
            MergeRestoreTask mergeRestoreTask = new MergeRestoreTask(context, this, list, baseFile, backupJobName);
            context.taskRunner.run(mergeRestoreTask, "[MergeDeltaTask] " + backupJobName);

            if(context.isInterrupted())
            {
                throw new RestoreException(context.res.getMessage("USER_INTERRUPTED"));
            }

        }
        else
        {
            if(context.isInterrupted())
            {
                throw new RestoreException(context.res.getMessage("USER_INTERRUPTED"));
            }

            // For direct-write destinations no base file is passed, so the single instance is
            // written straight to localFile.
            if(DestinationInfo.isDirectWrite(context.options.getDestination(), localFile))
            {
                baseFile = null;
            }
            RestoreDeltaTask rdt = new RestoreDeltaTask(context, this, latestFileInfo, baseFile, localFile, false);
            rdt.execute();
        }

        // Reached after a merge or a single-instance restore; returns above skip it.
        postRestoreFile();
    }

    public final DownloadFileSet getFileSet()
    {
        return fileSet;
    }

    public final String getBackupJobName()
    {
        return backupJobName;
    }

    public final File getLocalFile()
    {
        return localFile;
    }

    /**
     * Restore a folder.
     * 
     * @throws RestoreException
     *             exception occur during folder creation
     */
    protected void restoreDirectory() throws RestoreException, IOException
    {
        // Only the starting directory is processed; other directory entries return at once.
        if(!fileSet.isStartDir())
        {
            return;
        }

        ArrayList list = fileSet.getDownloadList();

        for(int i = 0; i < list.size(); i++)
        {
            if(context.isInterrupted())
            {
                throw new RestoreException(context.res.getMessage("USER_INTERRUPTED"));
            }

            RestoreFile rf = (RestoreFile) list.get(i);
            // Each instance checks the same localFile. An existing item must report link type 0,
            // or an error is fired and the loop stops.
            if(localExists(rf))
            {
                byte newFileSystemObjectType = 1;
                FileLinkInfo link = NameDecoder.getLinkInfo(localFile.getAbsolutePath(), false);
                if(link != null)
                {
                    newFileSystemObjectType = link.getLinkType();
                }
                if(newFileSystemObjectType != 0)
                {
                    String msg = context.res.getMessage("FILE_EXIST_WITH_DIFF_TYPE", getLocalPath());
                    context.dispatcher.fireError(msg);
                    context.dispatcher.fireNamed(msg, localFile.getAbsolutePath(), -1);
                    return;
                }
            }
            else
            {
                DebugLog.logDebugFiltered("RestoreFileBackupSet", "createDir mkdirs", localFile.getAbsolutePath());
                createDirectory(rf);
            }
        }
    }

    /**
     * Checks that each instance after the first names the previous instance's full job as either
     * its in-job or its job. For example, if the first has full job A, the second must have in-job
     * A or job A. No more than one instance may have the job "Current", compared without case. An
     * empty list passes.
     */
    private static boolean isValidDownloadList(ArrayList list)
    {
        String backupJob = "";
        int countCurrent = 0;

        for(int i = 0; i < list.size(); i++)
        {
            RestoreFile rf = (RestoreFile) list.get(i);
            if(i == 0)
            {
                // do nothing
            }
            else
            {
                if(!backupJob.equals(rf.getInBackupJob()) && !backupJob.equals(rf.getBackupJob()))
                {
                    return false;
                }
            }

            backupJob = rf.getFullBackupJob();
            if("Current".toLowerCase().equals(rf.getBackupJob().toLowerCase()))
            {
                if(countCurrent != 0)
                {
                    return false;
                }

                countCurrent++;
            }
        }

        return true;
    }

    protected final void clearProfile()
    {
        // Deletes every temp file recorded in the profile, then drops the profile so
        // restoreFileContents builds a new one.
        ArrayList list = profile.getEntries();
        for(int i = 0; i < list.size(); i++)
        {
            RestoreSetEntry pe = (RestoreSetEntry) list.get(i);
            NameDecoder.delete(new File(pe.getPath()));
        }
        profile = null;
    }

    /**
     * Rethrows only gzip-format failures: the NotInGZIPFormatException type, or an IOException
     * whose message contains "NotInGZipFormat". Any other exception returns normally and the
     * caller decides what to do.
     */
    public static void checkGzipException(Exception ex) throws Exception
    {
        String errorMessage = ex.getMessage();
        if(ex instanceof UtilException.NotInGZIPFormatException || ((ex instanceof IOException) && (errorMessage != null)
            && (errorMessage.indexOf("NotInGZipFormat") != -1)))
        {
            throw ex;
        }
    }

    /**
     * Rule of restore
     * By default always check duplicate.
     *
     * @param sFileName String
     * @return true if the file should be restored
     */
    public final boolean confirmRestore(String sFileName) throws RestoreException
    {
        // A remembered mode skips the prompt: defaultState always overwrites, while fallbackState
        // reports the duplicate and skips it.
        if(context.overwriteMode == defaultState)
        {
            return true;
        }
        else if(context.overwriteMode == fallbackState)
        {
            reportDuplicate(sFileName, fileSet.getTotalSize(), fileSet.getActualSize());
            return false;
        }

        String[] subDir = new String[]
        {
            context.res.getMessage("CONFIRM_FOUND_DUPLICATE"), sFileName, context.res.getMessage("CONFIRM_ASK_OVERWRITE")
        };

        // without a prompt the choice is unknown
        DeleteChoice deleteChoice = context.overwritePrompt == null ? DeleteChoice.UNKNOWN : context.overwritePrompt.getChoice();

        // YES_TO_ALL and NO_TO_ALL change context.overwriteMode, so later files in the same
        // context follow that answer without asking again. UNKNOWN, which includes having no
        // prompt, throws.
        switch(deleteChoice)
        {
            case UNKNOWN:
                throw new RuntimeException("[RestoreFileSet.isRestore] User option cannot be unknown.");
            case YES:
                return true;
            case YES_TO_ALL:
                context.overwriteMode = defaultState;
                return true;
            case NO:
                return false;
            case NO_TO_ALL:
                context.overwriteMode = fallbackState;
                reportDuplicate(sFileName, fileSet.getTotalSize(), fileSet.getActualSize());
                return false;
            default:
                return true;
        }
    }

    /**
     * Reports the skipped duplicate as a warning and a named event, and updates the file counters
     * with the set's total and actual sizes.
     */
    private void reportDuplicate(String sFileName, long total, long actualSize)
    {
        String errorMsg = context.res.getMessage("BS_GENERAL_MSG", null, sFileName);
        context.dispatcher.fireWarning(errorMsg);
        context.dispatcher.fireNamed(null, sFileName, -1);
        context.updateFileStatus(false, true, total, actualSize);
    }

    /**
     * Removes any temp files still recorded in the profile; does nothing if there are none.
     */
    public void cleanup()
    {
        if(profile != null)
        {
            clearProfile();
        }
    }

    /**
     * The per-job temp name is built from the CRC32 of the file set's name in UTF-16 plus the job
     * name, placed in the target's folder. Each job therefore gets its own file, and none of them
     * clash with openOutputStream's name, which has no job part.
     */
    public final File getDeltaTempFile(String jobName)
    {
        try
        {
            File parentFile = localFile.getParentFile();

            String fileName = fileSet.getName();
            CRC32 crc32 = new CRC32();
            crc32.update(fileName.getBytes("UTF-16"));
            String sCRC = Long.toHexString(crc32.getValue());

            String sRandom = "_restore_" + sCRC + "_" + jobName + ".tmp";
            File tmpFile = new File(parentFile, sRandom);
            return tmpFile;
        }
        catch(UnsupportedEncodingException e)
        {
            RuntimeException ex = new RuntimeException("[RestoreFileSEt.getDeltaTmp] UnsupportedEncodingException");
            ex.initCause(e);
            throw ex;
        }

    }

    public String getLocalPath()
    {
        return localFile.getAbsolutePath();
    }

    public String getTaskName()
    {
        return backupJobName;
    }

    /**
     * Looks for a running FileRestoreWorker whose path equals this set's backupJobName;
     * restoreFileContents uses it to end its wait before the merge.
     */
    private boolean hasRunningDeltaTask()
    {
        List runningList = context.taskRunner.getRunningTasks();
        for(Iterator j = runningList.iterator(); j.hasNext(); )
        {
            Object task = j.next();
            if(task instanceof FileRestoreWorker)
            {
                FileRestoreWorker frw = (FileRestoreWorker) task;
                String sPath = frw.getPath();
                // if match, return true
                if(sPath.equals(backupJobName))
                {
                    // found running delta task match itself.
                    return true;
                }
            }
        }
        return false;
    }

     /**
     * Get backup job info
     *
     * @return String
     */
    public final String getBackupJob()
    {
        // Empty when the set was built without a file set.
        return backupJob;
    }

    /**
     * Get file name
     *
     * @return String
     */
    public final String getFileName()
    {
        // Null when the set was built without a file set.
        return fileName;
    }
}
