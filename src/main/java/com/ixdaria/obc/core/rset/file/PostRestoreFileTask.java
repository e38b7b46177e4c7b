/*
 * Finishes the restore of one downloaded file set by reapplying saved Windows or Mac file
 * permissions and, for directories, running delete sync against entries listed in a BlockDB. When
 * AppConfig.RESTORE_PERMISSION is set, run restores permissions first. It then iterates the
 * BlockDB keys, sending files to deleteForSync and folders to deleteFolderForSync, which recurses
 * depth first and offers the folder itself last. deleteForSync reuses yes-to-all or no-to-all
 * answers remembered in the shared context and otherwise asks the user, storing any new all-answer
 * back into the context. runPostTask deletes the BlockDB table, after which its keys are no longer
 * there to iterate.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.BlockDBException;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.MacFileUtil;
import com.ixdaria.afc.util.PathTask;
import com.ixdaria.afc.util.PostRunTask;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.afc.util.SystemPaths;
import com.ixdaria.afc.util.Task;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.UtilException;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.PermissionInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.CommandUtilBase;
import com.alrero.backupcmd.DeleteChoice;
import com.ixdaria.afc.io.FileStreams;
import com.alrero.backupcmd.RestoreException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class PostRestoreFileTask implements PostRunTask, RestoreTask
{
  protected final RestoreContext context;
  protected DownloadFileSet downloadFileSet;
  protected String restorePath;
  /**
   * The restored location on disk. BlockDB keys are resolved against it, and it must exist before
   * permissions are applied.
   */
  protected File destFile;
  /**
   * Holds the delete-sync entries for a directory set; null means this set gets no delete sync.
   */
  private BlockDB blockDB;

  public PostRestoreFileTask(RestoreContext restoreContext, DownloadFileSet fileSet, String path, File file, BlockDB db)
  {
    this.context = restoreContext;
    this.downloadFileSet = fileSet;
    this.restorePath = path;
    this.destFile = file;
    this.blockDB = db;
  }

  /**
   * Exchange MAPI sets, the start directory and empty sets never get a post task. Otherwise the
   * first downloaded file alone decides, through restoreSet.shouldRestore.
   */
  public static boolean shouldProcess(RestoreContext restoreContext, DownloadFileSet fileSet)
  {
    if ("Microsoft Exchange Mail (MAPI)".equals(restoreContext.backupSet.getType()))
      return false;
    if (fileSet.isStartDir())
      return false;
    ArrayList downloadList = fileSet.getDownloadList();
    if (downloadList.isEmpty())
      return false;
    RestoreFile restoreFile = (RestoreFile)downloadList.get(0);
    if (!restoreContext.restoreSet.shouldRestore(restoreFile))
      return false;
    return true;
  }

  public boolean accepts(Task task)
  {
    if ((!(task instanceof FileRestoreWorker)) && (!(task instanceof PostRestoreFileTask)) && (!(task instanceof MergeRestoreTask)))
      return false;
    PathTask pathTask = (PathTask)task;
    String taskPath = pathTask.getPath();
    String parentPath;
    // For a single file, only a task with the identical path is related.
    if (this.downloadFileSet.isFile())
      return this.restorePath.equals(taskPath);
    // Example with restorePath /a/b: a task at /a/b/c/d climbs to /a/b/c, which still starts with
    // /a/b, then reaches /a/b and matches. A task at /x/y stops at /x, which does not start with
    // /a/b.
    for (parentPath = FileUtil.getParentPath(taskPath); parentPath != null; parentPath = FileUtil.getParentPath(parentPath)) {
      if (parentPath.equals(this.restorePath))
        return true;
      if (!parentPath.startsWith(this.restorePath))
        break;
      if (parentPath.length() < this.restorePath.length())
        break;
    }
    return false;
  }

  public final void runPostTask()
  {
    try
    {
      // A failure to delete the table is only logged as a warning and is not rethrown.
      if (this.blockDB != null)
        this.blockDB.deleteTable();
    }
    catch (BlockDBException e)
    {
      String message = new StringBuffer().append("[PostRestoreFileTask.runPostTask] Failed to remove BlockDB for delete sync ").append(e.getMessage()).toString();
      this.context.logger.warn(message);
    }
  }

  public final void cleanup()
  {
  }

  public void run()
  {
    // A stopped restore does nothing here, neither permissions nor delete sync.
    if (this.context.isStopped())
      return;
    try
    {
      if (AppConfig.RESTORE_PERMISSION)
      {
        // With permission restore on, a set with no saved permission string returns here and skips
        // delete sync as well.
        if ((this.downloadFileSet.getFilePermission() == null) || ("".equals(this.downloadFileSet.getFilePermission())))
          return;

        if (!FileUtil.exists(this.destFile))
        {
          String message = new StringBuffer().append("[PostRestoreFileTask.run] ").append(this.context.res.getMessage("BS_FILE_DOES_NOT_EXIST", this.destFile)).toString();
          this.context.logger.error(message);
          this.context.logger.log(message, this.destFile.getPath(), -1);
          return;
        }

        PermissionInfo permissionInfo = new PermissionInfo(this.downloadFileSet.getName(), this.destFile.getAbsolutePath(), this.downloadFileSet.getFilePermission());
        // Called with fromCommand false and compareMode true, which select the log wording and the
        // Mac comparison mode inside restorePermission.
        restorePermission(this.context, permissionInfo, false, true, (byte)2);
      }

      // Delete sync applies only to directory sets that came with a BlockDB.
      if ((!this.downloadFileSet.isDirectory()) || (this.blockDB == null))
        return;

      File canonicalFile = new File(this.downloadFileSet.getCanonicalPath());
      String setName = this.downloadFileSet.getName();
      if (!setName.endsWith(File.separator))
        setName = new StringBuffer().append(setName).append(File.separator).toString();
      // The set name gets a trailing separator, then the last component of the canonical path is
      // appended. On Windows, name C:\data and canonical path C:\data\docs give C:\data\docs. This
      // path is checked against the backup set's selections.
      String selectionPath = new StringBuffer().append(setName).append(canonicalFile.getName()).toString();

      // Each key in the BlockDB is a path, relative to the destination, that is removed for delete sync
      Iterator iterator = this.blockDB.iterator();
      while (iterator.hasNext())
      {
        // The stop flag is checked for each key, so a stop takes effect between entries of a long
        // sync.
        if (this.context.isStopped())
          return;
        IBptree.SimpleValue value = (IBptree.SimpleValue)iterator.next();
        IBptree.SimpleKey key = (IBptree.SimpleKey)value.getKey();

        // Keys are resolved under destFile. Entries that are neither a file nor a directory on
        // disk, such as ones already missing, are skipped.
        File file = new File(this.destFile, key.getKey());
        if (FileUtil.isFile(file))
        {
          deleteForSync(file, selectionPath);
        }
        else
        {
          if (!FileUtil.isDirectory(file))
            continue;
          deleteFolderForSync(file, selectionPath);
        }
      }
    }
    catch (Throwable e)
    {
      String message = new StringBuffer().append("[PostRestoreFileTask.run] Path=").append(this.destFile).append(" Throwable= ").append(e.getMessage()).toString();
      this.context.logger.error(message);
    }
  }

  private void deleteForSync(File file, String selectionPath)
      throws RestoreException
  {
    try
    {
      String path = file.getAbsolutePath();
      int delete = 0;
      int selected;
      DeleteChoice choice;
      // When restoring to the original location, the backup set's selection decides whether the
      // entry counts as selected.
      if (this.context.getRestoreSession().isRestoreToOriginal()) {
        int state = -1;

        // The codes -9 to -6 record which lookup came back empty: settings, user profile, backup
        // set id or backup set.
        if (this.context.getSettings() == null) {
          state = -9;
        }
        else
        {
          UserProfile profile = this.context.getSettings().getUserProfile();
          if (profile == null)
            state = -8;
          else
          {
            String backupSetId = this.context.backupSet.getId();
            if (backupSetId == null)
              state = -7;
            else {
              BackupSetType backupSetType = profile.getBackupSet(backupSetId);
              if (backupSetType != null)
              {
                state = backupSetType.isSelectedPath(selectionPath) ? 0 : -1;
              }
              else state = -6;
            }
          }
        }

        // Only -1, a backup set that exists but does not select this path, makes the entry
        // unselected. 0 and the missing-lookup codes fall through to selected, and restores to any
        // other location always treat entries as selected.
        if ((state != 0) && (state == -1)) {
          selected = 0;
        } else {
          selected = 1;
        }
      }
      else {
        selected = 1;
      }

      if (selected != 0)
      {
        // Selected and unselected entries keep separate remembered answers (deleteAnswer and
        // unselectedDeleteAnswer), so a yes-to-all for one kind never applies to the other.
        if (this.context.deleteAnswer != SKIP_ALL)
        {
          if (this.context.deleteAnswer == DELETE_ALL)
            delete = 1;
          else {
            // YES_TO_ALL and NO_TO_ALL are written back to the shared context, so later entries
            // skip the prompt. Any answer other than the four listed throws RestoreException with
            // USER_INTERRUPTED.
            choice = askDeleteConfirm(path, true);
            if (choice == DeleteChoice.NO)
            {
              delete = 0;
            } else if (choice == DeleteChoice.NO_TO_ALL) {
              this.context.deleteAnswer = SKIP_ALL;
              delete = 0;
            } else if (choice == DeleteChoice.YES) {
              delete = 1;
            } else if (choice == DeleteChoice.YES_TO_ALL) {
              this.context.deleteAnswer = DELETE_ALL;
              delete = 1;
            } else
              throw new RestoreException(this.context.res.getMessage("USER_INTERRUPTED"));
          }
        }
      }
      else if (this.context.unselectedDeleteAnswer != SKIP_ALL)
      {
        if (this.context.unselectedDeleteAnswer == DELETE_ALL)
          delete = 1;
        else {
          choice = askDeleteConfirm(path, false);
          if (choice == DeleteChoice.NO)
          {
            delete = 0;
          } else if (choice == DeleteChoice.NO_TO_ALL) {
            this.context.unselectedDeleteAnswer = SKIP_ALL;
            delete = 0;
          } else if (choice == DeleteChoice.YES) {
            delete = 1;
          } else if (choice == DeleteChoice.YES_TO_ALL) {
            this.context.unselectedDeleteAnswer = DELETE_ALL;
            delete = 1;
          } else {
            throw new RestoreException(this.context.res.getMessage("USER_INTERRUPTED"));
          }
        }
      }

      String action;
      if (delete != 0)
        action = this.context.res.getMessage("DELETE_FOR_SYNC");
      else
        action = this.context.res.getMessage("DELETE_FOR_SYNC_SKIP");

      // Skips are logged as well as deletions, so every entry considered for sync appears in the
      // log.
      String message = this.context.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", action, new StringBuffer().append("\"").append(path).append("\"").toString());
      this.context.logger.info(message);
      this.context.logger.log(message, "", -1);
      // Files.delete throws an IOException for a non-empty directory or a missing path. That
      // exception is caught below and logged as FAIL_TO_DELETE_FOR_SYNC, and the sync carries on
      // with the next entry.
      if (delete != 0)
        java.nio.file.Files.delete(file.toPath());
    }
    catch (IOException e)
    {
      String message = this.context.res.getMessage("FAIL_TO_DELETE_FOR_SYNC");
      this.context.logger.error(new StringBuffer().append(message).append(" ").append(e.getMessage()).toString());
      this.context.logger.log(message, e.getMessage(), -1);
    }
  }

  private void deleteFolderForSync(File folder, String selectionPath)
      throws RestoreException
  {
    if (this.context.isStopped())
      return;
    File child;
    // A symbolic link to a folder is not descended into; only the link itself is offered for
    // deletion, so the contents it points to are left alone.
    if (!FileUtil.isSymbolicLink(folder)) {
      FolderIterator folderIterator = FolderIterator.create(folder.getAbsolutePath());
      try {
        while (folderIterator.hasNext())
        {
          String childName = (String)folderIterator.next();
          child = new File(folder, childName);
          if (FileUtil.isFile(child))
          {
            deleteForSync(child, selectionPath);
          }
          else
          {
            if (!FileUtil.isDirectory(child))
              continue;
            deleteFolderForSync(child, selectionPath);
          }
        }
      }
      finally {
        // The iterator is released even when a child's RestoreException ends the walk early.
        folderIterator.release();
      }
    }
    // The folder is offered after its children, so its delete succeeds only if every child was
    // removed. A skipped child leaves the folder non-empty, and that failure is logged.
    deleteForSync(folder, selectionPath);
  }

  /**
   * Selected entries prompt with the path and the confirm text. Unselected ones put a
   * DELETE_FOR_SYNC_NOT_SELECTED notice before the path.
   */
  private DeleteChoice askDeleteConfirm(String path, boolean selected)
  {
    if (selected) {
      return this.context.askUser(3, new String[] { path, this.context.res.getMessage("CONFIRM_ASK_DELETE") });
    }

    return this.context.askUser(2, new String[] { this.context.res.getMessage("DELETE_FOR_SYNC_NOT_SELECTED"), path, this.context.res.getMessage("CONFIRM_ASK_DELETE") });
  }

  public final String getPath()
  {
    return this.restorePath;
  }

  // The permission string carries OS=, EFS=, ATTR= and SD= fields for Windows, INFO= and FORK= for Mac
  private void restorePermission(RestoreContext restoreContext, PermissionInfo permissionInfo, boolean fromCommand, boolean compareMode, byte restoreType)
      throws Exception
  {
    String name = permissionInfo.getName();
    String path = permissionInfo.getPath();
    String permission;
    if ((permission = permissionInfo.getPermission()) == null) {
      return;
    }

    // "OS=" plus a three-letter code needs at least six characters; anything shorter holds no
    // usable OS field.
    if (permission.length() < "OS=".length() + 3) {
      return;
    }
    int sameName;
    // For virtualization sets the name check is skipped. Otherwise the last name component of the
    // set name and of the destination path must be equal, or nothing is applied.
    if ("Microsoft Windows Virtualization".equals(restoreContext.backupSet.getType())) {
      sameName = 1;
    }
    else {
      File nameFile = new File(name);
      File pathFile = new File(path);
      sameName = nameFile.getName().equals(pathFile.getName()) ? 1 : 0;
    }
    if (sameName == 0) {
      return;
    }

    int osIndex = permission.indexOf("OS=");
    int osStart = osIndex + "OS=".length();

    if (permission.length() < osStart + 3) {
      return;
    }

    // The three characters after "OS=" pick the platform. WIN and MAC are handled, while LIN and
    // any other code return without changes.
    String os = permission.substring(osStart, osStart + 3);

    if ("WIN".equals(os))
    {
      // Windows permissions need the native helper. Without it an error is logged, worded
      // according to the RESTORE_PERMISSION flag, and nothing is applied.
      RegistryReader windowsUtil = ProjectInfo.getWindowsUtil();
      if (windowsUtil == null) {
        String message = restoreContext.res.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", path);
        if (AppConfig.RESTORE_PERMISSION) {
          message = restoreContext.res.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", path);
        }
        restoreContext.logger.error(message);
        return;
      }

      try
      {
        int efsIndex;
        if ((efsIndex = permission.indexOf("EFS=")) != -1)
        {
          // The EFS data runs from just after "EFS=" up to the "OS=" marker, so the EFS field must
          // come before OS. Its decoded bytes are written to a stream opened on path.
          String efsData = permission.substring(efsIndex + "EFS=".length(), osIndex);
          if (!"".equals(efsData))
          {
            byte[] efsBytes = CommandUtilBase.decode(efsData);

            OutputStream out = null;
            try {
              out = FileStreams.openOutputStream(path, true);
              out.write(efsBytes);
            } catch (Exception e) {
            } finally {
              if (out != null)
                out.close();
            }
          }
        }
        int attrStart = permission.indexOf("ATTR=") + "ATTR=".length();
        int sdIndex = permission.indexOf("SD=");
        if ((attrStart < 0) || (sdIndex < 0)) {
          return;
        }
        // ATTR holds the attribute number up to "SD=", and everything after "SD=" is the
        // descriptor, so SD must be the last field. For example, "ATTR=32SD=xyz" gives attr 32 and
        // descriptor xyz. Non-numeric ATTR text makes parseInt throw, and the exception is
        // rethrown to run.
        String attrText = permission.substring(attrStart, sdIndex);
        String securityDescriptor = permission.substring(sdIndex + "SD=".length());
        int attr = 0;
        if ((attrText != null) && (!"".equals(attrText))) {
          attr = Integer.parseInt(attrText);
        }

        String currentDescriptor = "";
        int currentAttr = 0;

        if (windowsUtil != null) {
          currentDescriptor = windowsUtil.getWinSecurityDescriptor(path, restoreContext.securityOption);
        }

        if (windowsUtil != null) {
          currentAttr = windowsUtil.getFileAttr(path);
        }
        // An attribute value of 0, whether from an empty ATTR field or a literal zero, leaves the
        // file untouched.
        if ((windowsUtil == null) || (attr == 0)) {
          return;
        }

        boolean same = isNameLengthMatch(currentDescriptor, securityDescriptor);

        // Settings are rewritten when isNameLengthMatch rejects the descriptor pair or when the
        // attributes differ; otherwise only a same-permission message is logged.
        if ((!same) || (currentAttr != attr))
        {
          String message = restoreContext.res.getMessage(restoreContext.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", restoreContext.res.getMessage("BS_FPERMIT_SET_PERMISSION")));

          restoreContext.logger.info(restoreContext.res.getMessage("BS_GENERAL_MSG", message, path));
          restoreContext.logger.log(message, path, -1);

          // An empty stored descriptor is passed to the helper as null.
          if ("".equals(securityDescriptor)) {
            securityDescriptor = null;
          }

          // Paths in the system list get only the descriptor; every other path gets attributes and
          // descriptor together.
          if (isInSystemList(path)) {
            windowsUtil.setSecurityDescriptor(path, securityDescriptor);
          }
          else {
            windowsUtil.setFileAttrWithSecurityDescriptor(path, securityDescriptor, attr);
          }
        }
        else
        {
          String message = restoreContext.res.getMessage("BS_SAME_PERMISSION_FOUND", path);
          if (fromCommand) {
            message = restoreContext.res.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", path);
          }

          restoreContext.logger.info(message);
          restoreContext.logger.log(message, "", -1);
          return;
        }
      } catch (Exception e) {
        throw e;
      }
    }
    else {
      if ("LIN".equals(os)) {
        return;
      }
      if ("MAC".equals(os))
      {
        MacFileUtil macUtil = ProjectInfo.getLocationUtil();
        if (macUtil == null) {
          String message = restoreContext.res.getMessage("BS_FPERMIT_SET_PERMISSION_FAIL", path);
          if (AppConfig.RESTORE_PERMISSION) {
            message = restoreContext.res.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", path);
          }
          restoreContext.logger.error(message);
          return;
        }

        // INFO runs up to "FORK=", just as ATTR runs up to "SD=" on Windows.
        int infoStart = permission.indexOf("INFO=") + "INFO=".length();
        int forkIndex = permission.indexOf("FORK=");

        if ((infoStart < 0) || (forkIndex < 0)) {
          return;
        }

        try
        {
          String resourceInfo = permission.substring(infoStart, forkIndex);

          String currentInfo = macUtil.getResourceInfo(path);
          // A resource that cannot be compared counts as different, so the stored info is written
          // back in that case.
          boolean same = isResourceSame(restoreContext, currentInfo, resourceInfo, compareMode);

          if (same)
          {
            String message = restoreContext.res.getMessage("BS_SAME_RESOURCE_FOUND", path);
            if (fromCommand) {
              message = restoreContext.res.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", path);
            }

            restoreContext.logger.info(message);
            restoreContext.logger.log(message, "", -1);
          }
          else {
            String message = restoreContext.res.getMessage("BS_FRESOURCE_SET_RESOURCE");

            restoreContext.logger.info(restoreContext.res.getMessage("BS_GENERAL_MSG", message, path));
            restoreContext.logger.log(message, path, -1);
            if ((!"".equals(resourceInfo)) || (resourceInfo == null))
              macUtil.setResourceInfo(path, resourceInfo, false);
          }
        }
        catch (UtilException e)
        {
          // Neither exception type is rethrown. A UtilException is logged with the helper's own
          // message plus the path when RESTORE_PERMISSION is set, and otherwise with the localized
          // resource-fail text, which also goes to log.
          if (AppConfig.RESTORE_PERMISSION)
          {
            String message = new StringBuffer().append(e.getMessage()).append(path).toString();
            restoreContext.logger.warn(message);
          } else {
            String message = restoreContext.res.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", path);
            restoreContext.logger.warn(message);
            restoreContext.logger.log(message, "", -1);
          }
        }
        catch (Exception e)
        {
          String message = restoreContext.res.getMessage("BS_FPERMIT_SET_RESOURCE_FAIL", path);
          restoreContext.logger.warn(message);
          restoreContext.logger.log(message, "", -1);
          if (DEBUG)
            e.printStackTrace();
        }
      }
    }
  }

  // Descriptors whose UTF-8 lengths differ exactly by the length of "AI" are treated as equal
  private static boolean isNameLengthMatch(String current, String expected)
  {
    // Equal strings match directly. Otherwise UTF-8 lengths of 40 and 42 match because "AI" is two
    // bytes, while 40 and 41, or two different strings of equal length, do not.
    if (current.equals(expected)) {
      return true;
    }
    try
    {
      int currentLength = current.getBytes("UTF8").length;
      int expectedLength = expected.getBytes("UTF8").length;
      int flagLength = "AI".getBytes("UTF8").length;

      return Math.abs(currentLength - expectedLength) == flagLength;
    }
    catch (UnsupportedEncodingException e) {
    }
    return false;
  }

  /**
   * Returns false when the Mac helper is missing or when decoding or comparing throws.
   */
  private static boolean isResourceSame(RestoreContext restoreContext, String currentInfo, String expectedInfo, boolean compareMode)
  {
    MacFileUtil macUtil;
    if ((macUtil = ProjectInfo.getLocationUtil()) == null) {
      return false;
    }
    try
    {
      byte[] currentBytes = CommandUtilBase.decode(currentInfo);
      byte[] expectedBytes = CommandUtilBase.decode(expectedInfo);
      return MacFileUtil.isInfoEqual(currentBytes, expectedBytes, compareMode, false);
    }
    catch (Exception e) {
    }
    return false;
  }

  /**
   * Only exact string equality counts, so a difference in case or a trailing separator makes a
   * path fall outside the system list.
   */
  private static boolean isInSystemList(String path)
  {
    String[] systemPaths = SystemPaths.getAll();
    for (int index = 0; index < systemPaths.length; index++) {
      if (path.equals(systemPaths[index]))
        return true;
    }
    return false;
  }
}
