/*
 * Builds restore-browsing data from a cloud file index. Backup job names from the index's
 * operations become distinct restore dates and the times within each date. File listings are
 * converted from BackupFile into RestoreFile entries with rewritten paths, link types and a latest
 * flag. listFiles and listTopLevelFiles both go through fetchFiles, which works out the paging
 * offset and chooses between a path listing and a job listing. Static helpers queue destination
 * listing tasks into a new FileCacheFactory and return it, while submitRestoreListing queues into
 * the instance's own pool.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.FileListResult;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.RestoreListProvider;
import com.ixdaria.afc.bfs.SearchOption;
import com.ixdaria.afc.bfs.cloud.CloudOperations;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class CloudRestoreListUtil implements RestoreListProvider {

  /**
   * Read once at class load; only the property value "true", in any letter case, turns it on.
   */
  private static final boolean debug =
      "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.action.CloudRestoreListUtil.debug"));

  private static final ObcRes resource = ProjectInfo.getResources();

  /**
   * Source of every backup job, date and file this instance lists; the constructor guarantees it
   * is non-null.
   */
  private com.ixdaria.obc.core.bset.file.CloudFileIndex cloud;
  /**
   * Pool used only by submitRestoreListing; threadGroup is static, so it is already set when this
   * instance field is initialized even though it is declared below.
   */
  private FileCacheFactory pool = new FileCacheFactory(threadGroup, 1);
  /**
   * Shared by the instance pool and by every pool the static helpers create.
   */
  private static final ThreadGroup threadGroup = new ThreadGroup("CloudRestoreListUtil");


  public CloudRestoreListUtil(com.ixdaria.obc.core.bset.file.CloudFileIndex cloud) {
    // Rejecting null here lets every later method use cloud without a check.
    if (cloud == null) {
      throw new RuntimeException("[CloudRestoreListUtil] RemoteBDB.Cloud cannot be null.");
    } else {
      this.cloud = cloud;
    }
  }

  /**
   * Callers cast each element to String and expect a job name in yyyy-MM-dd-HH-mm-ss form.
   */
  private Collection listDates() {
    CloudOperations op = cloud.getOperations();
    return op.getBackupJobs();
  }

  public final com.ixdaria.obc.core.rset.file.RestoreDateList getRestoreDates() {
    com.ixdaria.obc.core.rset.file.RestoreDateList availableDates =
        new com.ixdaria.obc.core.rset.file.RestoreDateList(10, 100);
    Iterator iter = listDates().iterator();
    while (iter.hasNext()) {
      String backupDestPath = (String) iter.next();
      // Job names that do not parse in this pattern are skipped.
      Date date = DateTimeUtil.parse(backupDestPath, "yyyy-MM-dd-HH-mm-ss");
      if (date != null) {
        // For a name in yyyy-MM-dd-HH-mm-ss form, the first 10 characters are its yyyy-MM-dd part.
        String sDate = backupDestPath.substring(0, 10);
        com.ixdaria.obc.core.rset.file.RestoreDate tempDate = new com.ixdaria.obc.core.rset.file.RestoreDate(sDate);
        // Several jobs on the same day collapse into one entry, as long as RestoreDate equality
        // compares the day string.
        if (!availableDates.contains(tempDate)) {
          availableDates.add(tempDate);
        }
      }
    }

    // With no parseable job, the only choice is "Current", which getRestoreTimes treats as a
    // special date.
    if (availableDates.size() == 0) {
      availableDates.addDate("Current");
    }
    Collections.sort(availableDates, RestoreListComparators.DATE_ORDER);
    return availableDates;
  }

  /*
   * Get the available backup times on the selected date.
   */
  public final com.ixdaria.obc.core.rset.file.RestoreTimeList getRestoreTimes(String selectedDate) {
    com.ixdaria.obc.core.rset.file.RestoreTimeList availableTimes =
        new com.ixdaria.obc.core.rset.file.RestoreTimeList(10, 100);
    // "Current" offers just the end-of-day time and skips the job scan.
    if ("Current".equals(selectedDate)) {
      availableTimes.addTime(selectedDate, "24-00-00");
      return availableTimes;
    }

    Iterator iter = listDates().iterator();
    while (iter.hasNext()) {
      String backupDate = (String) iter.next();
      // This is a prefix match, so selectedDate should be a full yyyy-MM-dd value.
      if (backupDate.startsWith(selectedDate)) {
        // Skipping 11 characters drops "yyyy-MM-dd-" and leaves HH-mm-ss; the date key then
        // rebuilds the full job name.
        String time = backupDate.substring(11);
        String date = selectedDate + "-" + time;
        availableTimes.addTime(date, time);
      }
    }
    // A 24-00-00 entry is always added, so the state after the day's last job can be chosen.
    String time = "24-00-00";
    String date = selectedDate + "-" + time;
    availableTimes.addTime(date, time);

    Collections.sort(availableTimes, RestoreListComparators.TIME_ORDER);
    return availableTimes;
  }

  public final Collection<RestoreFile> listFiles(RestoreSet restoreSet, String selectedPath,
      String remotePath, String restoreMode, String listMode) {
    // Passing "ALL" keeps the "DIR" check in fetchFiles false.
    return listFiles(restoreSet, selectedPath, remotePath, "ALL", restoreMode, listMode);
  }


  public final Collection<RestoreFile> listFiles(RestoreSet restoreSet, String selectedPath,
      String remotePath, String backupFileSetType, String restoreMode, String listMode) {
    ArrayList<RestoreFile> available = new ArrayList<RestoreFile>();
    // Page 0 with size -1 requests every file with the default search; the returned total is
    // discarded.
    fetchFiles(restoreSet, available, selectedPath, remotePath, 0, -1, backupFileSetType, null,
        restoreMode, listMode);
    return available;
  }

  /**
   * Adds the listed files to resultsTo and returns the total number of files found.
   * remotePath, when given, is listed instead of selectedPath.
   */
  public final int fetchFiles(final RestoreSet restoreSet, final List<RestoreFile> resultsTo,
      final String selectedPath, final String remotePath, final int pageNum, final int pageSize,
      String backupFileSetType, com.ixdaria.obc.core.profile.SearchCriteria searchCriteria, String restoreMode,
      final String listMode) {
    String backupJob = restoreSet.getCurrentJob();

    int startIndex = 0;
    // Example: pageNum 3 with pageSize 50 gives startIndex (3-1)*50 = 100; pageNum 0 with a
    // positive size keeps 0, the same as page 1.
    if (pageNum < 0) { // set startIndex as -1 when pageNum is negative
      startIndex = -1;
    } else if (pageSize < 0) { // a negative pageSize means no paging
      startIndex = 0;
    } else if (pageNum > 0) {
      startIndex = (pageNum - 1) * pageSize;
    }

    // use the given search criteria, otherwise the default search option
    SearchOption searchOpt = null;
    if (searchCriteria != null) {
      searchOpt = new SearchOption(true, searchCriteria.getPattern(), searchCriteria.getPatternType(),
          searchCriteria.getSearchScope(), Locale.US, restoreSet.getBackupSetType());
    } else {
      searchOpt = new SearchOption();
    }

    CloudOperations ops = cloud.getOperations();

    Collection backupFiles;
    int backupFileSetTotalSize;
    // An empty remotePath counts as absent.
    String listPath =
        (remotePath != null) && (!"".equals(remotePath)) ? remotePath : selectedPath;

    if ("ALL".equals(listMode)) {
      boolean showOnlyDirs = false;
      // backupFileSetType must not be null in "ALL" mode, since equals is called on it.
      if (backupFileSetType.equals("DIR")) {
        showOnlyDirs = true;
      }

      FileListResult files =
          ops.listFiles(listPath, searchOpt, startIndex, pageSize, "", showOnlyDirs, "", backupJob, true);

      backupFiles = files.getFiles();
      // The value returned is the listing's total count narrowed to int, not the number of entries
      // added to resultsTo.
      backupFileSetTotalSize = (int) files.getTotalCount();
    } else {
      FileListResult files = ops.listJobFiles(backupJob, listPath, searchOpt, startIndex, pageSize, backupFileSetType);

      backupFiles = files.getFiles();
      backupFileSetTotalSize = (int) files.getTotalCount();
    }

    Iterator iter = backupFiles.iterator();
    while (iter.hasNext()) {
      BackupFile bf = (BackupFile) iter.next();

      RestoreFile availFile = new RestoreFile(bf);

      String fullPath = availFile.getFullPath();

      // Only a path flagged as encoded is decoded; a null path becomes "".
      if (StringUtil.needsDecoding(fullPath)) {
        fullPath = fullPath == null ? "" : EmptyUtil.decode(fullPath.getBytes(StandardCharsets.UTF_8));
      }

      String dirSeparator = availFile.getFileSeparator(restoreSet.getBackupSetType());
      // With any non-empty restoreMode, the path is rebuilt under listPath. Example: listPath
      // "/data", separator "/", name "a.txt" gives "/data/a.txt"; with listPath "/data/" no second
      // separator is added.
      if (!"".equals(restoreMode)) {
        String parentPath = listPath;
        if (!listPath.endsWith(dirSeparator)) {
          parentPath += dirSeparator;
        }
        fullPath = parentPath + availFile.getName();
        // This reads the stored full path before setFullPath below replaces it, so the target
        // keeps the original path.
        availFile.setFileSystemObjectTargetPath(availFile.getFullPath());
      }

      availFile.setFullPath(fullPath);
      String fromMail = availFile.getExMailFrom();
      if (StringUtil.needsDecoding(fromMail)) {
        availFile.setExMailFrom(fromMail);
      }
      String toMail = availFile.getExMailTo();
      if (StringUtil.needsDecoding(toMail)) {
        availFile.setExMailTo(toMail);
      }

      String mailSubject = availFile.getExMailSubject();
      if (StringUtil.needsDecoding(mailSubject)) {
        availFile.setExMailSubject(mailSubject);
      }

      // A link file is relabeled by what it links to; the first matching check wins, and a link
      // matching none keeps its type.
      if (availFile.isLinkFile()) {
        if (availFile.isLink2DeltaChecksum()) {
          availFile.setType("CD");
        } else if (availFile.isLink2FullChecksum()) {
          availFile.setType("C");
        } else if (availFile.isLink2DiffDelta()) {
          availFile.setType("D");
        } else if (availFile.isLink2IncDelta()) {
          availFile.setType("I");
        } else if (availFile.isLink2Full()) {
          availFile.setType("F");
        }
      }

      // Marked latest only when the operations report no newer version of this file.
      availFile.setLatest(!ops.hasNewerVersion(availFile));

      // show files listed from remotePath under selectedPath
      if ((remotePath != null) && (!"".equals(remotePath))) {
        String path = availFile.getFullPath();
        availFile.setFullPath(StringUtil.replace(path, remotePath, selectedPath, 1));
        availFile.setVirtualPath(path);
      }
      resultsTo.add(availFile);
    }

    return backupFileSetTotalSize;
  }

  /**
   * The entries at the top of what the backup holds below selectedPath: with a path, the entries
   * in it; without one ("" or null), the entries whose folder the backup does not hold (the
   * sources the set backed up).
   */
  public final Collection<RestoreFile> listTopLevelFiles(RestoreSet restoreSet, String selectedPath,
      String remotePath, String restoreMode, String listMode) {
    // A null selectedPath is listed as "".
    Collection<RestoreFile> files = listFiles(restoreSet, selectedPath == null ? "" : selectedPath, remotePath, restoreMode, listMode);
    if (selectedPath != null && !"".equals(selectedPath)) {
      return files;
    }
    // With no path, an entry is kept when its parent is null or is not itself listed. Example:
    // from "/a" and "/a/b", "/a/b" is dropped because "/a" is listed.
    HashSet<String> paths = new HashSet<String>();
    for (RestoreFile f : files) {
      paths.add(f.getFullPath());
    }
    ArrayList<RestoreFile> top = new ArrayList<RestoreFile>();
    for (RestoreFile f : files) {
      if (f.getParent() == null || !paths.contains(f.getParent())) {
        top.add(f);
      }
    }
    return top;
  }

  /**
   * Returns the sets with at least one destination; the break adds each set only once, and no sets
   * gives an empty list.
   */
  public static Collection<BackupSet> getBackupSetsWithDestinations(ProjectInfo projInfo) {
    Collection vaildBsets = new ArrayList<BackupSet>();

    ArrayList<BackupSet> bsets = projInfo.getProfile().getBackupSets();

    if ((bsets == null) || (bsets.isEmpty())) {
      return vaildBsets;
    }

    for (BackupSet bset : bsets) {
      ArrayList<AbstractDestination> dests = bset.getDestinationSettings().getDestinations();
      if ((dests != null) && (!dests.isEmpty())) {
        for (AbstractDestination dest : dests) {
          vaildBsets.add(bset);
          break;
        }
      }
    }

    return vaildBsets;
  }

  /**
   * One pool receives a task per destination of every qualifying set and is handed to the caller.
   */
  public static FileCacheFactory listAllDestinations(ProjectInfo projInfo, String targetDate,
      CloudSettings extraSettings) {
    Collection<BackupSet> bsets = getBackupSetsWithDestinations(projInfo);

    FileCacheFactory pool = new FileCacheFactory(threadGroup, 1);

    for (BackupSet bset : bsets) {
      listSetDestinations(projInfo, bset, targetDate, extraSettings, pool);
    }

    return pool;
  }

  public static FileCacheFactory listSetDestinations(ProjectInfo projInfo, BackupSet selectedSet,
      String targetDate, CloudSettings extraSettings) {
    FileCacheFactory pool = new FileCacheFactory(threadGroup, 1);

    listSetDestinations(projInfo, selectedSet, targetDate, extraSettings, pool);

    return pool;
  }

  private static void listSetDestinations(ProjectInfo projInfo, BackupSet selectedSet,
      String targetDate, CloudSettings extraSettings, FileCacheFactory pool) {
    ArrayList<AbstractDestination> dests =
        selectedSet.getDestinationSettings().getDestinations();

    // A set without destinations submits nothing.
    if ((dests == null) || (dests.isEmpty())) {
      return;
    }

    for (AbstractDestination dest : dests) {
      submitDestinationListing(projInfo, selectedSet, dest.getId(), targetDate, extraSettings,
          pool);
    }
  }

  public static FileCacheFactory listDestination(ProjectInfo projInfo, BackupSet selectedSet,
      String selectedDest, String targetDate,
      CloudSettings extraSettings) {
    FileCacheFactory pool = new FileCacheFactory(threadGroup, 1);

    submitDestinationListing(projInfo, selectedSet, selectedDest, targetDate, extraSettings,
        pool);

    return pool;
  }

  private static void submitDestinationListing(ProjectInfo projInfo, BackupSet selectedSet,
      String selectedDest, String targetDate,
      CloudSettings extraSettings, FileCacheFactory pool) {
    DestinationListTask action =
        new DestinationListTask(targetDate, selectedSet, selectedDest, extraSettings, projInfo.getSystemLogger());
    // The key is built from the set ID and the destination id, the same form used by
    // submitRestoreListing.
    String cacheKey = "CloudRestoreListUtil-" + selectedSet.getID() + "-" + selectedDest;
    pool.submit(action, cacheKey, false);
  }

  /**
   * Lists through the instance pool, using the backup set and destination held by the cloud index.
   */
  public final void submitRestoreListing(RestoreSet restoreSet, String path, int timeout,
      com.ixdaria.obc.core.profile.SearchCriteria searchCriteria, Locale locale, boolean isSubDir) {
    BackupSet bSet = cloud.getBackupSet();
    AbstractDestination dest = cloud.getDestination();
    RestoreListTask action =
        new RestoreListTask(restoreSet, path, timeout, searchCriteria, locale, isSubDir, cloud, bSet.getProjectInfo().getSystemLogger());
    String cacheKey = "CloudRestoreListUtil-" + bSet.getID() + "-" + dest.getId();
    pool.submit(action, cacheKey, false);
  }

  public final String findPreviousDate(String date) {
    // Null or empty input, or no backup dates, gives "Current".
    if ((date == null) || ("".equals(date))) {
      return "Current";
    }

    CloudOperations ops = cloud.getOperations();

    ArrayList dates = ops.getBackupDates();
    if (dates.isEmpty())
      return "Current";
    // After sorting, "Current" entries are skipped. For a "Current" input, the first other entry
    // becomes the reference. After that, the first entry comparing lower as a string is returned.
    // If none does, the last element of the sorted list is returned.
    Collections.sort(dates, CloudOperations.DATE_COMPARATOR);
    Iterator iter = dates.iterator();
    while (iter.hasNext()) {
      String d2 = (String) iter.next();

      if ("Current".equals(d2))
        continue;
      if ("Current".equals(date)) {
        date = d2;
      } else {
        if (d2.compareTo(date) >= 0)
          continue;
        return d2;
      }
    }
    return (String) dates.get(dates.size() - 1);
  }

  public final BackupFile getBackupFile(String fullPath, String date) {
    // The cache refresh runs before every lookup, ahead of the operations call.
    CloudListCache.refresh();
    CloudOperations ops = cloud.getOperations();
    BackupFile bf = ops.getBackupFile(fullPath, date);
    return bf;
  }

  public final com.ixdaria.obc.core.bset.file.CloudFileIndex getCloud() {
    return cloud;
  }
}
