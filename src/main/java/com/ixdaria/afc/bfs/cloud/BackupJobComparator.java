package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.Comparator;

/**
 * This class is used to sort {@code BackupFile} objects by their backup job.
 */
final class BackupJobComparator implements Comparator
   {
   /**
    * Compares the backup jobs of the given instances in inverse lexicographical order, i.e. {@code compare(F, G) = G.compareTo(F)} where {@code F} and
    * {@code G} are the backup jobs of {@code bfi1} and {@code bfi2}, respectively. If either instance is {@code null}, the method returns 0.
    *
    * @return An integer referencing the lexicographical ordering. Please, refer to {@code String#compareTo(String)} for details.
    */
   public final int compare(Object o1, Object o2)
      {
      if (o1 != null && o2 != null)
         {
         BackupFile bfi1 = (BackupFile)o1;
         BackupFile bfi2 = (BackupFile)o2;

         // Descending order: a job "B" sorts before a job "A". Both backup jobs must be non-null.
         return bfi2.getBackupJob().compareTo(bfi1.getBackupJob());
         }

      return 0;
      }
   }
