package com.ixdaria.obx.core.profile;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.cloud.office365.sharepoint.Constant;
import com.ixdaria.afc.cloud.office365.sharepoint.element.EntityIndexedInfo;
import com.ixdaria.afc.cloud.office365.sharepoint.element.SharePointElement;
import com.ixdaria.afc.cloud.office365.sharepoint.element.SiteIndexedInfo;
import com.ixdaria.obcs.MetaFolderChecker;
import com.ixdaria.obx.core.backup.office365.sharepoint.Office365SharePointOnlineBackupMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>Effective view filter for Office 365 backup files</p>
 */
public class EffectiveViewFilter extends EffectiveFilter {

   /**
    * Source of the restore manager, job and file lookups used by the meta folder and Team site
    * checks.
    */
   final RestoreSet restoreSet;

   /**
    * Team site paths, including Team site collections and private channel sites
    */
   private Set<String> teamSitePaths;

   public EffectiveViewFilter(RestoreSet rSet) {
      // Fails at construction, so accept() never meets a null restore set.
      if (rSet == null) {
         throw new IllegalArgumentException("[SearchSet.Office365FileFilter.EffectiveViewFilter] rSet is null");
      }

      this.restoreSet = rSet;
   }

   @Override
   public boolean accept(Office365FileFilter filterSet, BackupFile bf, List<FileFilter> filters) {
      // Check base filters
      if (!filterSet.acceptBase(bf, filters, true)) {
         return false;
      }

      String fullPath = bf.getFullPath();
      String sitePath = sitePath(bf);

      // In the not-actual-value view, site root paths are always hidden, and anything outside a
      // site collection is shown without an index check.
      if (!filterSet.showActualValue) {
         if (Office365SharePointOnlineBackupMgr.isSiteRootPath(fullPath)) {
            // no service-level sum under site root
            return false;
         } else if (!Office365SharePointOnlineBackupMgr.isSiteCollectionPath(sitePath)) {
            // no site collection
            return true;
         }
      }

      // In restore-site-collections mode this filter always rejects, and the nested filter set
      // makes the decision instead.
      if (filterSet.isRestoreSiteCollections()) {
         // do verify in nested "filter set" for restore site collection(s) mode
         return false;
      }

      if (!Office365SharePointOnlineBackupMgr.isSitePath(sitePath) && !Office365SharePointOnlineBackupMgr.isSiteCollectionPath(sitePath)) {
         // not a site path, reject file and folder not belong to site records
         return false;
      }

      // Check site/entity indexes for more fine-grained filtering
      SharePointElement.IndexedInfo si = indexedInfo(bf);

      // The view flag is inverted from showActualValue, so the index judges effectiveness for the
      // same view this method is filtering.
      SharePointElement.IndexedInfo.Mode mode = new SharePointElement.IndexedInfo.Mode(sitePath, !filterSet.showActualValue, filterSet.restoreSiteCollections, "Office365EffectiveViewFilter");
      boolean result = si.isEffective(mode);

      // The meta folder check can only turn an effective result into false. It runs for list item
      // entities, or when a meta folder is requested.
      if (result && si instanceof EntityIndexedInfo && (Constant.FolderType.LIST_ITEM.name().equals(bf.getExtType()) || ((EntityIndexedInfo) si).isMetaFolderRequested())) {
         // List item entity!
         // - TRUE (phrase 2): meta folder is allowed
         // - ALL (phrase 3A): meta folder is requested for metadata export
         com.ixdaria.obx.core.restore.RestoreManager obsMgr = restoreSet.getRestoreManager();

         try {
            boolean isMetaFolderComplete = false;

            for (RestoreFile rf : obsMgr.listFiles(restoreSet.getJob(), sitePath, sitePath, "", "T")) { // iterate all meta folders under folder
               if (!Constant.FolderType.META_FOLDER.name().equals(rf.getExtType())) continue; // skip non meta folder

               // The flag starts false, so an entity with zero meta folders ends up rejected.
               isMetaFolderComplete = true; // reset flag as meta folder found, will be set back to false again when there is anything wrong

               String metaFileFullPath = rf.getFullPath() + "/" + Constant.FileType.METADATA.getNameWithPrefix(Constant.FolderType.removePrefix(rf.getName()));
               RestoreFile metaFile = restoreSet.findFile(metaFileFullPath);

               // A found file whose full path differs from the requested one counts as missing.
               if (metaFile == null || !metaFileFullPath.equals(metaFile.getFullPath())) { // check if meta file exists
                  isMetaFolderComplete = false; // set flag as false, no need to check anything if meta json file cant be found
                  break;
               }

               // Listing errors are wrapped as IOException for the checker. The outer catch then
               // rethrows any failure as RuntimeException rather than returning false.
               if (!new MetaFolderChecker(metaFile) {
                  @Override
                  protected Collection<RestoreFile> listFolder(String folderPath) throws IOException {
                     try {
                        return obsMgr.listFiles(restoreSet.getJob(), folderPath, folderPath, "", "T");
                     } catch (Exception e) {
                        throw new IOException(e.getMessage(), e);
                     }
                  }

                  @Override
                  protected void log(String message) {
                     System.out.println(message);
                  }
               }.isComplete()) {
                  isMetaFolderComplete = false; // set flag as false, folder data tree outdated / with missing data
                  break;
               }
            }

            // Rejects when no meta folder was seen or the first incomplete one stopped the loop.
            if (!isMetaFolderComplete) {
               // no meta folder found, or a meta folder is incomplete
               result = false;
            }
         } catch (Exception e) {
            throw new RuntimeException("[SearchSet.Office365FileFilter.EffectiveViewFilter] Failed to check entity meta folders' completeness: " + sitePath, e);
         }
      }

      // Team site exclusion applies only in the actual-value view and only to site-level index
      // entries.
      if (filterSet.showActualValue && si instanceof SiteIndexedInfo) {
         // Exclude Team site collections (site type GROUP or TEAMCHANNEL)
         String siteType = ((SiteIndexedInfo) si).getSiteType();
         // Only site types GROUP and TEAMCHANNEL are treated as Team site collections.
         if (!"GROUP".equals(siteType) && !"TEAMCHANNEL".equals(siteType)) {
            // not a Team site collection, pass through previous checking
            return result;
         } else {
            // Exception for Team site collection under GROUP
            if (teamSitePaths == null) {
               // Built on the first Team site met, then reused for every later call on this filter
               // instance.
               try {
                  // Create an exclusion list containing all Team group site and
                  // private channel site collection paths
                  teamSitePaths = new HashSet<>();
                  String sitePaths = "Office 365/Groups";

                  com.ixdaria.obx.core.restore.RestoreManager obsMgr = restoreSet.getRestoreManager();

                  // Each entry under the groups root is scanned with an empty job and the "ALL"
                  // mode.
                  for (RestoreFile rf : obsMgr.listFiles("", sitePaths, sitePaths, "", "ALL")) {
                     // Collect Teams group sites and private channel sites of each group
                     List<RestoreFile> rfs = new ArrayList<>();
                     String entityCanonicalPath = rf.getCanonicalPath();
                     for (RestoreFile groupFile : obsMgr.listFiles("", entityCanonicalPath, entityCanonicalPath, "", "ALL")) {
                        if (groupFile.isTeamsGroupSite()) {
                           rfs.add(groupFile);
                        }
                     }
                     // Private channel sites of a group sit under this fixed child folder, and all
                     // of them are collected, not only Teams ones.
                     entityCanonicalPath = entityCanonicalPath + "/" + "Private Channel Sites";
                     rfs.addAll(obsMgr.listFiles("", entityCanonicalPath, entityCanonicalPath, "", "ALL"));
                     for (RestoreFile toTeamSiteFile : rfs) {
                        String fileSystemObjectTargetCanonicalPath = toTeamSiteFile.getFileSystemObjectTargetCanonicalPath();
                        // Entries without a target path are skipped, so they never exclude
                        // anything.
                        if (fileSystemObjectTargetCanonicalPath != null && !fileSystemObjectTargetCanonicalPath.isEmpty()) {
                           teamSitePaths.add(fileSystemObjectTargetCanonicalPath);
                        }
                     }
                  }
               } catch (Exception e) {
                  throw new RuntimeException("[SearchSet.Office365FileFilter.EffectiveViewFilter] Failed to init mTeamSiteCollectionPathToGroupId", e);
               }
            }

            // This step can only keep or clear the result, never grant it.
            result = result && !teamSitePaths.contains(sitePath);
         }
      }

      return result;
   }

   @Override
   public String toString() {
      return "[EffectiveViewFilter]";
   }
}
