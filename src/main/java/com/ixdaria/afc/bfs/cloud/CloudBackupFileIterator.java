/*
 * Adapts the inherited BackupFileValidator so that its per-file decision, set path, set name and
 * label all come from the supplied CloudOperations or its static default.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileValidator;
import com.ixdaria.afc.event.GeneralEvent;

import java.util.Iterator;

/**
 * Iterates {@code BackupFile}s, deciding on each of them through the given {@code CloudOperations}.
 */
public class CloudBackupFileIterator extends BackupFileValidator
   {
   private CloudOperations cloudOperations;
   /**
    * This one builder instance is handed to every accepts call made by this iterator.
    */
   private BackupStatsBuilder filterState = new BackupStatsBuilder();

   public CloudBackupFileIterator(String bsetName, String bsetName2, String bsetId, boolean isCatalogPass, GeneralEvent generalEvent
      , CloudOperations cloudOperations, Iterator<BackupFile> backupSetIt, String homeDirectory, final boolean autoCorrectIndex)
      {
      super(bsetName, bsetName2, isCatalogPass, generalEvent, null, backupSetIt, homeDirectory, true);

      this.cloudOperations = cloudOperations;
      }

   @Override
   public final boolean deleteOnServer(final String pathName, final BackupFile bf)
      {
      // The result of accepts is returned as is; the path name plays no part in the decision.
      return cloudOperations.accepts(bf, filterState);
      }

   @Override
   public final String getBSetPath()
      {
      return cloudOperations.getBackupSetHome();
      }

   @Override
   public final String getSetName()
      {
      // The set name is the same static default for every instance, not taken from
      // cloudOperations.
      return CloudOperations.defaultSetName();
      }

   @Override
   public String getLabel()
      {
      return cloudOperations.getLabel();
      }
   }
