/*
 * Decides whether each locally scanned file is new, changed, unchanged or to be deleted, by
 * comparing it with the matching record in a remote index, and queues the outcome on a
 * RequestGenerator change tree. process looks up the record by parent path and passes it to
 * compareAndUpdate, which checks times, sizes, object types, permissions and display names, and
 * may request a checksum-only upload for delta backup. The constructor registers a listener that
 * sets the aborted flag, after which process ignores files. Each instance stays in a static open
 * list until close or releaseAll unregisters its listener.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BfsException;
import com.ixdaria.obc.core.bset.file.UnexpectedExpt;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetListener;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.BasicNameInfo;
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.FileInfoUtil;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.UserProfile;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.BackupUtil;
import com.alrero.backupcmd.CommandUtilBase;
import com.alrero.backupcmd.FileUploader;
import com.alrero.backupcmd.SpecialFiles;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class BackupSetChangeFile2
{
    /**
     * Read once at class load; it selects the Windows branch of isEqualPermission, which parses
     * the EFS, OS, ATTR and SD fields.
     */
    private final static boolean isWinOs = AppConfig.IS_WIN_FILE_PERMISSION_OS;
    
    /**
     * Built with this instance as owner, so any stop, close, abort or cancel event from the set's
     * event source sets aborted on this object.
     */
    private BackupSetListener listener = new BackupSetAbortListener(this);

    /** The change files of this process whose abort listener is still registered. */
    private static final ArrayList open = new ArrayList();

    /**
     * Set by the abort listener and checked on entry by process and processFile, which then return
     * without queuing anything. Nothing in this class clears it, so once it is set the instance
     * ignores every later file.
     */
    protected boolean aborted = false;
    protected BackupSetType profile;
    protected BackupSetEvent event;
    private File rootDir;
    private boolean permissionCheck = false;
    /**
     * Null when the constructor gets no ProjectInfo. isSameInfo then catches the resulting
     * exception and reports the infos as different, so the Mac permission comparison yields false.
     */
    private FileInfoUtil infoChecker = null;
    protected RequestGenerator changeTree;
    /**
     * Remote index of backed-up files, queried by parent path; when it is null, every processed
     * file is treated as new and findBackupFiles returns null.
     */
    private RemoteBDB fileIndex;
    /**
     * These delta settings are read once from the profile in the constructor. Together with
     * checksumUploadEnabled they gate the checksum-only upload in compareAndUpdate.
     */
    private boolean deltaEnabled = false;
    private boolean checksumUploadEnabled = false;
    private long deltaMinSize = 0L;
    
    /**
     * Shared message source for the log texts fired through event, looked up by key with the file
     * path as argument.
     */
    protected static ObcRes resources = ProjectInfo.getResources();
    
    /**
     * Audio, video and image file extensions, in lower case without a leading dot.
     */
    private static final String fileExt[] = { "aac", "aif", "aifc", "aiff", "avi", "asf", "asx", "au", "cda", "emf", "divx", "gif", "ivf", "jfif", "jpeg", "jpg", "m4v", "mid", "midi", "mov", "mp3", "mpg", "m1v", "mp2", "mp2v", "mpa", "mpe", "mpeg", "mpv2", "qt", "rmi", "png", "ra", "ram", "rjs", "rm", "rmm", "rsml", "rv", "smi", "smil", "snd", "ssm", "wav", "wax", "wm", "wma", "wmd", "wmf", "wmp", "wms", "wmv", "wmx", "wmz", "wvx" };

    /**
     * Reads the profile settings once and registers the abort listener, so each instance must end
     * with close or releaseAll to drop that registration and its static open entry; a null info
     * leaves infoChecker null.
     */
    public BackupSetChangeFile2(ProjectInfo info, BackupSetType profile, RemoteBDB fileIndex, BackupSetEvent event, boolean permissionCheck, RequestGenerator changeTree, String version)
    {
        new BasicNameInfo();
        
        this.profile = profile;

        infoChecker = (info != null) ? new FileInfoUtil() : null;

        this.event = event;
        this.rootDir = new File(version);
        // Falls back to the profile's default directory when the version string does not name a
        // valid directory.
        if (!BackupSetType.isValidDirectory(this.rootDir))
            this.rootDir = profile.getDefaultDirectory();
        this.permissionCheck = permissionCheck;

        this.changeTree = changeTree;

        this.fileIndex = fileIndex;

        if (info != null)
            info.getProfile();
        // Checksum-only uploads are allowed only when UserProfile reports sync support, and
        // compareAndUpdate also requires deltaEnabled.
        checksumUploadEnabled = UserProfile.isSyncSupported();
        
        deltaEnabled = profile.getDeltaSettings().isEnabled();
        deltaMinSize = profile.getDeltaSettings().getMinSize();
        // Registers the abort listener. close() and releaseAll() remove it.
        event.addListener(listener);
        // The add happens under the same lock that releaseAll holds while it iterates and clears
        // the list. The entry also keeps this instance reachable until close or releaseAll removes
        // it.
        synchronized (open) { open.add(this); }
        
    }
    
    /**
     * Reports active unconditionally here; subclasses may override it.
     */
    protected boolean isActive()
    {
        return true;
    }

    public static void setUp()
    {
    }
    
    /**
     * Queues the file as new on the change tree, logging it first when uploader debug output is
     * on.
     */
    public void addToNew(BackupFileLocal local, ArrayList movedFiles)
    {
        if (FileUploader.debug)
        {
            DebugLog.logDebug("BackupSetChangeFile", "addToNew", "NEW " + (local.isFile() ? "File" : "Directory") + ": " + local.getFullPath());
        }
        changeTree.addToNew(local, movedFiles);
    }
    
    public final void setEnabled(boolean b)
    {
        changeTree.setEnabled(b);
    }

    /**
     * Queues a removed file for deletion unless CDP keeps it, returning true when queued and false
     * when skipped. The CDP rule applies only to FILE sets with CDP enabled and a record whose CDP
     * count is above zero. A record the profile no longer selects is deleted with a logged notice;
     * one still selected whose path exists on disk is kept with a hidden notice; one selected but
     * missing from disk is deleted.
     */
    public boolean addToDelete(BackupFileLocal local, ArrayList movedFiles)
    {

        boolean skipDelete = false;
        if ("FILE".equals(profile.getType()) && profile.isCdpEnabled() && local.getCdp() > 0)
        {
            boolean keep = false;
            
            if(!profile.isSelected(local.getFullPath()))
            {
                skipDelete = false;
                
                String s = resources.getMessage("BS_DELETE_NOT_SELECTED_BY_CDP_FILE", local.getFullPath());
                event.fireLogInfoEvent(s);
            }
            else if (keep = new File(local.getFullPath()).exists())
            {
                // Reached only for a selected path still present on disk, so the record is kept
                // and the caller gets false.
                skipDelete = true;
                String s = resources.getMessage("BS_KEEP_SELECTED_BY_SRC_FILTER_CDP_FILE", local.getFullPath());
                event.fireLogHideInfoEvent(s);
            }
            
            else
            {
                skipDelete = false;

                String s = resources.getMessage("BS_DELETE_SELECTED_BY_SRC_FILTER_CDP_FILE", local.getFullPath());
                event.fireLogInfoEvent(s);
            }
                
            
            
            
        }
        
        if (!skipDelete)
        {
            if (FileUploader.debug)
            {
                DebugLog.logDebug("BackupSetChangeFile", "addToDelete", "DELETE " + (local.isFile() ? "File" : "Directory") + ": " + local.getFullPath());
            }
            changeTree.addToDelete(local, movedFiles);
            return true;
        }
        else
        {
            if (FileUploader.debug)
            {
                DebugLog.logDebug("BackupSetChangeFile", "addToDelete", "Skip DELETE: " + local.getFullPath());
            }
            return false;
        }
    }

    /**
     * Has the change tree resolve the moved files collected so far; its exceptions pass to the
     * caller.
     */
    public final void flush() throws UnexpectedExpt, com.ixdaria.afc.db.bdb.BlockDBException
    {
        changeTree.processMovedFiles();
    }
    
    /**
     * Returns true only on Windows and only when the type string parses as the integer 6 or 2. For
     * example, "2" gives true, while "3", "x" and the empty string give false.
     */
    private static boolean isRemovableDriveType(String strDriveType)
    {
        if(AppConfig.IS_WINDOWS)
        {
            if("".equals(strDriveType))
            {
                return false;
            }
            else
            {
                try
                {
                    int i = Integer.parseInt(strDriveType) ;
                    if(i != 6 && i != 2)
                    {
                        return false;
                    }
                    else
                    {
                        return true;
                    }
                }
                catch (Exception e)
                {
                    return false;
                }
            }
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Compares two info strings by converting each to bytes and asking infoChecker, passing the
     * permissionCheck flag through. Unequal byte lengths, a failed conversion or a null
     * infoChecker all give false, because any exception is swallowed.
     */
    private boolean isSameInfo(String localInfo, String remoteInfo, boolean debug)
    {
        try
        {
            byte[] b1 = CommandUtilBase.toBytes(localInfo);
            byte[] b2 = CommandUtilBase.toBytes(remoteInfo);
            if (b1.length == b2.length && infoChecker.isInfoEqual(b1, b2, false, permissionCheck))
            {
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }
    
    /**
     * True when the path begins with any root reported by DriveUtil; shouldSkip uses this to keep
     * removable-drive paths under a known root.
     */
    private static boolean startsWithKnownRoot(String path)
    {
        String knownRoots[] = DriveUtil.getRoots();
        for (int i = 0; i < knownRoots.length; i++)
        {
            if (path.startsWith(knownRoots[i]))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks whether the given file should be skipped. On Windows, a network
     * drive or removable drive matched by the profile rules is skipped with a
     * warning.
     * 
     * @param file
     *        backup file to be checked
     * @return true if the file should be skipped; otherwise false
     */
    public boolean shouldSkip(BackupFile file)
    {
        if(AppConfig.IS_WINDOWS)
        {
            boolean skipped = false;
            String path = file.getFullPath();
            File tmpFile = new File(path);
            
            if (profile.getType().equals("FILE"))
            {
                // skipped is true when the path is excluded or filtered, or the file is excluded,
                // by the profile rules. It leads to a true result only in the network and
                // removable drive cases below.
                skipped = profile.isExcludedPath(path, true) 
                || profile.isFilteredPath(path, true) 
                || profile.isExcludedFile(tmpFile, true);
                
                String path2 = file.getFullPath();
                // For a network drive path, the exclusion result alone decides, and the
                // removable-drive test is never reached.
                if(NameDecoder.isNetworkDrive(path2))
                {
                    if(skipped)
                    {
                        String s = resources.getMessage("BS_SKIPPING_EMPTY_NETWORK_DRIVE", file.getFullPath());
                        event.fireLogWarnEvent(s);
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }

                String driveType = file.getExtType();
                // A removable drive is skipped only when it is excluded, its type code parses as 6
                // or 2, and its path lies under none of the known roots.
                if(skipped && isRemovableDriveType(driveType) 
                   && !startsWithKnownRoot(file.getFullPath()))
                {
                    String s = resources.getMessage("BS_SKIPPING_EMPTY_REMOVABLE_DRIVE", file.getFullPath());
                    event.fireLogWarnEvent(s);
                    return true;
                }

                // Listed sources and every other case end in false, so nothing is skipped outside
                // the two warned cases.
                if(profile.getSourceList().contains(file.getFullPath()))
                {
                    return false;
                }
            }
            return false;
        }
        else
            return false;
    }
    
    /**
     * On Windows a path is a root only if it equals one of DriveUtil's roots as an exact string;
     * on other platforms only "/" is a root.
     */
    public boolean isRootPath(String path)
    {
        if(AppConfig.IS_WINDOWS)
        {
            String knownRoots[] = DriveUtil.getRoots();
            for(int i = 0; i < knownRoots.length; i++)
            {
                if(path.equals(knownRoots[i]))
                {
                    return true;
                }
            }
            return false;
        }
        else
        {
            return "/".equals(path);
        }
    }
    
    /**
     * Decides whether the local and remote permission strings are equivalent. For MAPI sets, an
     * item whose extended type contains IPM.Note always matches. VMware and MAPI sets need exact
     * string equality. For other types, root paths and equal strings match; otherwise the Windows
     * and Mac branches parse named fields and compare them, and any other platform gives false.
     */
    private boolean isEqualPermission(BackupFile local, BackupFile remote)
    {
        
        if ("Microsoft Exchange Mail (MAPI)".equals(profile.getType()))
        {
            String localPath = local.getExtType();
            int index = localPath.indexOf("IPM.Note");
            if (index != -1)
            {
                return true;
            }
        }
        String localStr = local.getFilePermission();
        String remoteStr = remote.getFilePermission();
        
        if ("VMware Virtualization".equals(profile.getType()) || "Microsoft Exchange Mail (MAPI)".equals(profile.getType()) )
        {
            if(localStr.equals(remoteStr))
            {
                return true;
            }
            else 
            {
                return false;
            }
        }
        
        if(isRootPath(local.getFullPath()))
        {
            return true;
        }
        
        if(localStr.equals(remoteStr))
        {
            return true;
        }
        
        // Each string is read with the markers in the order EFS=, OS=, ATTR=, SD=. Each value runs
        // up to the next marker, and SD runs to the end. If any of OS=, ATTR= or SD= is absent,
        // all fields on that side stay empty; markers out of that order make substring throw.
        if(isWinOs)
        {
            if(DebugLog.debugEnabled)
            {
                DebugLog.logDebugFiltered("BackupSetChangeFile","isEqualPermission","IS_WIN_FILE_PERMISSION_OS : local="+localStr +" and remote ="+remoteStr);
            }
    
            String localEFS = "";
            String localOS = "";
            String localATTR = "";
            String localSD = "";
            int osIndex = -1;
            int attrIndex = -1;
            int sdIndex = -1;
            
            String remoteEFS = "";
            String remoteOS = "";
            String remoteATTR = "";
            String remoteSD = "";
            int rosIndex = -1;
            int rattrIndex = -1;
            int rsdIndex = -1;
            
            // EFS= is optional; without it only the OS, ATTR and SD values are taken, and the EFS
            // value stays empty on that side.
            int index = localStr.indexOf("EFS=");
            if(index != -1)
            {
                osIndex = localStr.indexOf("OS=");
                attrIndex = localStr.indexOf("ATTR=");
                sdIndex = localStr.indexOf("SD=");
                if(osIndex != -1 && attrIndex != -1 && sdIndex != -1)
                {
                    localEFS = localStr.substring(index+4 , osIndex);
                    localOS = localStr.substring(osIndex+3, attrIndex);
                    localATTR = localStr.substring(attrIndex+5, sdIndex);
                    localSD = localStr.substring(sdIndex+3);
                }
            }
            else
            {
                osIndex = localStr.indexOf("OS=");
                attrIndex = localStr.indexOf("ATTR=");
                sdIndex = localStr.indexOf("SD=");
                if(osIndex != -1 && attrIndex != -1 && sdIndex != -1)
                {
                    localOS = localStr.substring(osIndex+3, attrIndex);
                    localATTR = localStr.substring(attrIndex+5, sdIndex);
                    localSD = localStr.substring(sdIndex+3);
                }
            }
            
            index = remoteStr.indexOf("EFS=");
            if (index != -1)
            {
                rosIndex = remoteStr.indexOf("OS=");
                rattrIndex = remoteStr.indexOf("ATTR=");
                rsdIndex = remoteStr.indexOf("SD=");
                if(rosIndex != -1 && rattrIndex != -1 && rsdIndex != -1)
                {
                    remoteEFS = remoteStr.substring(index+4 , rosIndex);
                    remoteOS = remoteStr.substring(rosIndex+3, rattrIndex);
                    remoteATTR = remoteStr.substring(rattrIndex+5, rsdIndex);
                    remoteSD = remoteStr.substring(rsdIndex+3);
                }
            }
            else
            {
                rosIndex = remoteStr.indexOf("OS=");
                rattrIndex = remoteStr.indexOf("ATTR=");
                rsdIndex = remoteStr.indexOf("SD=");
                if(rosIndex != -1 && rattrIndex != -1 && rsdIndex != -1)
                {
                    remoteOS = remoteStr.substring(rosIndex+3, rattrIndex);
                    remoteATTR = remoteStr.substring(rattrIndex+5, rsdIndex);
                    remoteSD = remoteStr.substring(rsdIndex+3);
                }
            }
            
            // EFS, OS and ATTR must be equal, and the SD values must differ in UTF-8 length by
            // exactly the length of "AI", which is 2 bytes. For example, SD lengths 40 and 42
            // match, but 40 and 40 do not. Missing markers leave both SDs empty with a difference
            // of 0, so the result is false.
            if(remoteEFS.equals(localEFS) && remoteOS.equals(localOS) && remoteATTR.equals(localATTR))
            {
                try
                {
                    int lengthLocal = localSD.getBytes("UTF8").length;
                    int lengthRemote = remoteSD.getBytes("UTF8").length;
                    int sdLength = "AI".getBytes("UTF8").length;
                    if(Math.abs(lengthLocal - lengthRemote) == sdLength)
                    {
                        return true;
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    return false;
                }
            }
            return false;
        }
        else if(FileInfoUtil.IS_MAC_FORK_OS)
        {
            if(DebugLog.debugEnabled)
            {
                DebugLog.logDebugFiltered("BackupSetChangeFile","isEqualPermission","IS_MAC_FORK_OS : local="+localStr +" and remote ="+remoteStr);
            }
    
            String localOS = "";
            String localVERSION = "";
            String localINFO = "";
            String localFORK = "";
            int osIndex = -1;
            int versionIndex = -1;
            int infoIndex = -1;
            int forkIndex = -1;
            
            String remoteOS = "";
            String remoteVERSION = "";
            String remoteINFO = "";
            String remoteFORK = "";
            int rosIndex = -1;
            int rversionIndex = -1;
            int rinfoIndex = -1;
            int rforkIndex = -1;
            
            // Reads the markers in the order OS=, VERSION=, INFO=, FORK=, each value ending at the
            // next marker. All four markers must be present, or that side's fields stay empty.
            int index = localStr.indexOf("OS=");
            if(index != -1)
            {
                osIndex = localStr.indexOf("OS=");
                versionIndex = localStr.indexOf("VERSION=");
                infoIndex = localStr.indexOf("INFO=");
                forkIndex = localStr.indexOf("FORK=");
                if(osIndex != -1 && versionIndex != -1 && infoIndex != -1 && forkIndex != -1)
                {
                    localOS = localStr.substring(osIndex+3, versionIndex);
                    localVERSION = localStr.substring(versionIndex+8, infoIndex);
                    localINFO = localStr.substring(infoIndex+5, forkIndex);
                }
            }
            else
            {
                osIndex = localStr.indexOf("OS=");
                versionIndex = localStr.indexOf("VERSION=");
                infoIndex = localStr.indexOf("INFO=");
                forkIndex = localStr.indexOf("FORK=");
                if(osIndex != -1 && versionIndex != -1 && infoIndex != -1 && forkIndex != -1)
                {
                    localOS = localStr.substring(osIndex+3, versionIndex);
                    localVERSION = localStr.substring(versionIndex+8, infoIndex);
                    localINFO = localStr.substring(infoIndex+5, forkIndex);
                }
            }
            
            index = remoteStr.indexOf("OS=");
            if (index != -1)
            {
                rosIndex = remoteStr.indexOf("OS=");
                rversionIndex = remoteStr.indexOf("VERSION=");
                rinfoIndex = remoteStr.indexOf("INFO=");
                rforkIndex = remoteStr.indexOf("FORK=");
                if(rosIndex != -1 && rversionIndex != -1 && rinfoIndex != -1 && rforkIndex != -1)
                {
                    remoteOS = remoteStr.substring(rosIndex+3, rversionIndex);
                    remoteVERSION = remoteStr.substring(rversionIndex+8, rinfoIndex);
                    remoteINFO = remoteStr.substring(rinfoIndex+5, rforkIndex);
                }
            }
            else
            {
                rosIndex = remoteStr.indexOf("OS=");
                rversionIndex = remoteStr.indexOf("VERSION=");
                rinfoIndex = remoteStr.indexOf("INFO=");
                rforkIndex = remoteStr.indexOf("FORK=");
                if(rosIndex != -1 && rversionIndex != -1 && rinfoIndex != -1 && rforkIndex != -1)
                {
                    remoteOS = remoteStr.substring(rosIndex+3, rversionIndex);
                    remoteVERSION = remoteStr.substring(rversionIndex+8, rinfoIndex);
                    remoteINFO = remoteStr.substring(rinfoIndex+5, rforkIndex);
                }
            }
            
            // Only OS equality and isSameInfo on the INFO values decide the result. For example,
            // equal OS values give isSameInfo's verdict on INFO, while different OS values give
            // false without comparing INFO.
            if(remoteOS.equals(localOS))
            {
                return isSameInfo(localINFO,remoteINFO,false);
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    } // isEqualPermission()

    /**
     * Has the change tree mark termination and files for reupload, then unregisters the abort
     * listener and leaves the open list. After this, abort events no longer reach the instance.
     */
    public final void close()
    {
        changeTree.markTerminating();
        changeTree.markFilesForReupload();
        
        event.removeListener(listener);
        synchronized (open) { open.remove(this); }
    }

    /** Removes the abort listener of every change file still open (after a job, whether it closed them or not). */
    public static void releaseAll()
    {
        // The lock is held across the loop and the clear so that a constructor or close cannot
        // change the list mid-iteration. The instances are not closed, so their change trees are
        // not told to terminate.
        synchronized (open)
        {
            for (int i = 0; i < open.size(); i++)
            {
                BackupSetChangeFile2 f = (BackupSetChangeFile2) open.get(i);
                f.event.removeListener(f.listener);
            }
            open.clear();
        }
    }

    /**
     * Has the change tree mark files for reupload, keeping the listener registered, unlike close.
     */
    public final void commit()
    {
        changeTree.markFilesForReupload();
    }

    /**
     * Has the change tree mark files for delete.
     */
    public final void flushNew()
    {
        changeTree.markFilesForDelete();
    }

    public String toString()
    {
        return "BackupSetChangeFile";
    }

    /**
     * Two directories always match, and for Microsoft Exchange Server sets a non-.log file never
     * matches. Otherwise the files match when their modification times agree, the remote size is 0
     * or equals the local size, and the object types agree or the remote type is -1.
     */
    protected boolean isSameFile(BackupFileLocal local, BackupFileLocal remote)
    {
        if(local.isDir() && remote.isDir())
        {
            return true;
        }        

        if ("Microsoft Exchange Server".equals(profile.getType()) && local.getFullPath().endsWith(".log") == false)
        {
            return false;
        }
        
        long rmLastModified = remote.getLongLastModified();
        long localLastMoifed = local.getLongLastModified();
        boolean sameTime = (localLastMoifed == rmLastModified);

        String fullPath = local.getFullPath();

        if (DebugLog.debugEnabled)
        {
            DebugLog.logDebugFiltered("BackupSetChangeFile", "[Checking update]", "local LastModifed " + localLastMoifed + " Remote LastModifed " + rmLastModified);
        }
        
        // UNC paths: accept times that differ by one hour within one second
        if (!sameTime && fullPath.startsWith("\\\\"))
        {
            // For example, local 7 200 500 ms and remote 3 600 000 ms differ by 3 600 500, and |3
            // 600 000 - 3 600 500| = 500 < 1000, so the times count as equal. A difference of 3
            // 601 000 does not.
            sameTime = (Math.abs(3600 * 1000L - Math.abs(localLastMoifed - rmLastModified)) < 1000L);
        }
        
        boolean sameFileSystemObjectType = true;
        // A remote type of -1 matches any local type; any other remote type must equal the local
        // one.
        if (sameFileSystemObjectType = remote.getFileSystemObjectType() == -1)
        {
            sameFileSystemObjectType = true;
        }
        else
        {
            sameFileSystemObjectType = (local.getFileSystemObjectType() == remote.getFileSystemObjectType());
        }

        boolean sameFile = false;
        if(sameTime)
        {
            long localSize = local.getActualOrgFileSizeLong();
            long rmSize = remote.getActualOrgFileSizeLong();

            if (DebugLog.debugEnabled)
            {
                DebugLog.logDebugFiltered("BackupSetChangeFile", "[Checking File Size]", "local Size " + localSize + " Remote size " + rmSize);
            }

            // A remote size of 0 matches any local size, so a zero-length remote record with the
            // same time and type counts as unchanged.
            if (rmSize == 0 || localSize == rmSize)
            {
                if(sameFileSystemObjectType)
                {
                    sameFile = true;
                }
            }
        }

        return sameFile;
    }
    
    /**
     * Compare attributes of locally found file with the remote file in BFS.
     * 
     * @param backupFileLocal
     *        local file record
     * @param arraylist
     *        files moved
     * @param backupfile
     *        remote file record from BFS
     */
    public final void compareFile(BackupFileLocal backupFileLocal, ArrayList arraylist, BackupFile backupfile)
    {
        compareAndUpdate(backupFileLocal, arraylist, backupfile, false);
    }

    /**
     * Routes a local file that has a remote record to one change-tree queue. A flag of true skips
     * the unchanged shortcut, so the file goes down the update path; compareFile passes false. A
     * remote checksum of "-2" also skips the shortcut.
     */
    public final void compareAndUpdate(BackupFileLocal backupFileLocal, ArrayList arraylist, BackupFile backupfile, boolean flag)
    {
        // The hook runs before any decision for every compared pair, including pairs that return
        // early.
        onFileCompared(backupFileLocal, backupfile);

        String path = backupFileLocal.getFullPath();
        // Wraps the remote record as a BackupFileLocal, so isSameFile and isEqualPermission
        // compare like with like; the queued updates carry this object.
        BackupFileLocal bfl = new BackupFileLocal(backupfile);
        //Update ACL for exchange folders.
        if ("Microsoft Exchange Mail (MAPI)".equals(profile.getType()) && backupFileLocal.isDir())
        {
            // A MAPI folder whose extended type changed is queued as new, and no further checks
            // run.
            if (!backupFileLocal.getExtType().equals(backupfile.getExtType()))
            {
                changeTree.addToNew(backupFileLocal, arraylist);
                return;
            }
            else if(MAPIExMessageBackupManager.isPublicFolder(path, backupFileLocal.isDir()))
            {
                // For a public folder, differing permissions queue only a permission update and
                // return; equal ones go on to the checks below.
                boolean sameFile = isEqualPermission(backupFileLocal, bfl);
                if(!sameFile)
                {
                    bfl.setFilePermission(backupFileLocal.getFilePermission());
                    changeTree.addToUpdatePermission(bfl, arraylist);
                    return;
                }
            }
        }
        
        if(!"-2".equals(backupfile.getCheckSum()))
        {    
            // Unchanged by time, size and type, so only the permission, the display name and the
            // delta checksum case can still queue work before the method returns.
            if(isSameFile(backupFileLocal, bfl) && !flag)
            {            
                // Permissions are compared only for FILE sets with ACL support on, or when the
                // caller asked for permission checks.
                if( ("FILE".equals(profile.getType()) && AppConfig.IS_ACL_ENABLED) || permissionCheck)
                {
                    boolean sameFile = isEqualPermission(backupFileLocal, bfl);
                    if(!sameFile)
                    {
                        if (DebugLog.debugEnabled)
                        {
                            DebugLog.logDebug("BackupSetChangeFile", "Add to Update Permission tree: 'New=" + backupFileLocal.getFilePermission() +
                                               ", Old=" + bfl.getFilePermission() +
                                               "'");
                        }
                        // The remote copy takes the local permission before it is queued, so the
                        // queued record holds the new value.
                        bfl.setFilePermission(backupFileLocal.getFilePermission());
                        changeTree.addToUpdatePermission(bfl, arraylist);
                    }
                }
                // end ACL permission checking
                
                boolean sameDisplayName = bfl.getDisplayName().equals(backupFileLocal.getDisplayName());
                // A differing display name queues a display-name update carrying the local name.
                if(!sameDisplayName)
                {
                    bfl.setDisplayName(backupFileLocal.getDisplayName());
                    changeTree.addToUpdateDisplayName(bfl, arraylist);
                }
                
                if (NameDecoder.getFileName(path).equals(SpecialFiles.NAME))
                {
                }

                // A checksum-only upload is considered only for plain, non-EFS files with both
                // delta and checksum upload enabled.
                if (bfl.isFile() && !BackupFileLocal.isEFSFile(backupFileLocal.getFileSystemObjectType()) && deltaEnabled && checksumUploadEnabled)
                {
                    // check if the local file is supported by the delta feature or not.
                    long localSize = backupFileLocal.getFileSize();
                    // Size must exceed both deltaMinSize and 0. For example, with deltaMinSize
                    // 1024 a 1024-byte file is not supported, but a 1025-byte file is.
                    boolean isSupportedFile = (localSize > deltaMinSize && localSize > 0L);
                    // Only when the remote copy is a full backup or links to one, and its delta
                    // count is -1, is the local file queued as new for a checksum-only upload tied
                    // to that full backup job.
                    if(isSupportedFile && (bfl.isFullBackupFile() || bfl.isLink2Full()) && bfl.getNumOfDeltaMade() == -1)
                    {
                        backupFileLocal.setUploadChecksumOnly();
                        backupFileLocal.setFullBackupJob(bfl.getBackupJob());
                        changeTree.addToNew(backupFileLocal, arraylist);
                    }
                }
                return;
            }
        }
        
        // For a file whose object type BackupUtil does not support, the local record takes the
        // remote type, job, delta, full-backup and crypto fields and is marked as in the current
        // job. It is then copied into bfl, which is queued as an update.
        if(backupFileLocal.isFile() && !BackupUtil.isSupportedType(backupFileLocal.getFileSystemObjectType()))
        {
            backupFileLocal.setType(bfl.getType());
            backupFileLocal.setBackupJob(bfl.getBackupJob());
            backupFileLocal.setDeltaBlockSize(bfl.getDeltaBlockSize());
            backupFileLocal.setNumOfDeltaMade(bfl.getNumOfDeltaMade());
            backupFileLocal.setFullBackupJob(bfl.getFullBackupJob());
            backupFileLocal.setFullBackupFileSize(bfl.getFullBackupFileSize());
            backupFileLocal.setCrypto(bfl.getCrypto());
            backupFileLocal.setInBackupJob("Current");
            bfl.copy(backupFileLocal);
            changeTree.addToUpdate(bfl, arraylist);
            if (NameDecoder.getFileName(path).equals(SpecialFiles.NAME))
            {
            }
        }
        else
        {
            // Every other case, including supported files that changed, queues only a permission
            // update carrying the local permission.
            bfl.setFilePermission(backupFileLocal.getFilePermission());
            changeTree.addToUpdatePermission(bfl, arraylist);
        }
    }



    /**
     * Returns the remote listing for the given key, or null when there is no index.
     */
    public final BackupFileIterator findBackupFiles(String s) throws BfsException, com.ixdaria.afc.bfs.BackupFileSystemException
    {
        return fileIndex != null ? fileIndex.getBackupFileSystem(s) : null;
    }

    /**
     * Synchronized entry point for one scanned file; any exception is printed and swallowed, so
     * the caller carries on with the next file.
     */
    public final synchronized void process(BackupFileLocal local, ArrayList movedFiles)
    {
        try
        {
            if (aborted)
                return;
            
            processFile(local, movedFiles);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks for the remote record with the same full path among the entries listed under the
     * file's parent path. A match goes to compareFile; no match, or no index at all, queues the
     * file as new.
     */
    private synchronized void processFile(BackupFileLocal local, ArrayList movedFiles) throws BfsException, com.ixdaria.afc.bfs.BackupFileSystemException
    {
        if (aborted)
            return;

        if (fileIndex == null)
        {
            changeTree.addToNew(local, movedFiles);
            return;
        }

        String fullPath = local.getFullPath();
        String key = NameDecoder.getParentPath(fullPath);
        BackupFileIterator iterator = fileIndex.getBackupFileSystem(key);
        BackupFile remote = null;
        while(iterator.hasNext())
        {
            remote = ((BackupFile) iterator.next());
            
            String path = remote.getFullPath();

            if (path != null && path.equals(fullPath))
            {
                break;
            }
            // Reset after each mismatch so that remote is null when the loop ends without a match;
            // records with a null path never match.
            remote = null;
        }

        if (remote != null)
        {
            compareFile(local, movedFiles, remote);
        }
        else
        {
            changeTree.addToNew(local, movedFiles);
            // A file with no remote record is flagged as uploaded and as in the current job once
            // it is queued.
            local.setUploaded(true);
			local.setInBackupJob("Current");
            if (DebugLog.debugEnabled)
            {
                DebugLog.logDebug("BackupSetChangeFile", "Add To New Tree: File:" + local.getName());
            }
            if(local.getName().equals(SpecialFiles.NAME))
            {
            }
        }


    }

    /**
     * Returns the index's isEmpty result, or true when there is no index; IndexAccessException
     * passes to the caller.
     */
    public final boolean isIndexComplete() throws IndexAccessException
    {
        return fileIndex != null ? fileIndex.isEmpty() : true;
    }

    /**
     * Queues the file on the change tree's finish list, logging it first when uploader debug
     * output is on.
     */
    public final void addToFinish(BackupFileLocal backupFileLocal, ArrayList arraylist)
    {
        if(FileUploader.debug)
        {
            DebugLog.logDebug("BackupSetChangeFile", "addToFinish", "FINISH " + (backupFileLocal.isFile() ? "File" : "Directory") + ": " + backupFileLocal.getFullPath());
        }
        changeTree.addToFinish(backupFileLocal, arraylist);
    }
    
    /**
     * Empty hook that compareAndUpdate calls first for every compared pair; subclasses override it
     * to observe comparisons.
     */
    public void onFileCompared(BackupFileLocal local, BackupFile file){};
}
