package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.Comparator;

/**
 * This class is used for sorting {@code BackupFile}s by name and backup job.
 */
final class BackupFileComparator implements Comparator
   {
   /**
    * Compares two {@code BackupFile}s. They are ordered by name (the full path when the name is empty); two directories of the same name are then ordered with
    * the not deleted one first and by descending in-backup job; after that by descending backup job and, for equal backup jobs with non-null hashed paths, by
    * descending hashed path. If either instance is {@code null} the method returns 0.
    */
   public final int compare(Object o1, Object o2)
      {
      if (o1 != null && o2 != null)
         {
         int result;

         BackupFile bfi1 = (BackupFile)o1;
         BackupFile bfi2 = (BackupFile)o2;

         String name1 = bfi1.getName();
         // An empty name falls back to the full path, so such entries sort among other names by
         // their path.
         if (name1.length() == 0)
            {
            name1 = bfi1.getFullPath();
            }
         String name2 = bfi2.getName();
         if (name2.length() == 0)
            {
            name2 = bfi2.getFullPath();
            }

         if ((result = name1.compareTo(name2)) != 0)  // source names not equal
            {
            return result;
            }

         // If only one of the two is a directory, the deleted state and in-backup job are not
         // compared.
         if (bfi1.isDir() && bfi2.isDir())  // both sources are directories
            {
            if (bfi1.isDeleted() && !bfi2.isDeleted())  // bfi2 not deleted, so move bfi2 before bfi1
               {
               return 1;
               }
            else if (!bfi1.isDeleted() && bfi2.isDeleted())  // bfi1 not deleted, so move bfi1 before bfi2
               {
               return -1;
               }

            if (!bfi1.getInBackupJob().equals(bfi2.getInBackupJob()))  // descending order on in-backup job
               {
               return bfi2.getInBackupJob().compareTo(bfi1.getInBackupJob());
               }
            }

         // inversed comparing that derive descending order on backup job within lexicographic ascending file's name
         if ((result = bfi2.getBackupJob().compareTo(bfi1.getBackupJob())) == 0  // BJ1.BackupJob.equals(BJ2.BackupJob)
             && bfi1.getHashedPath() != null && bfi2.getHashedPath() != null  // source hash are not null
             )
            {
            // Equal backup jobs are only ordered further when both hashed paths are non-null;
            // otherwise they compare as 0.
            return bfi2.getHashedPath().compareTo(bfi1.getHashedPath());  // lexicographic descending on occurence of same file in a particular backup job
            }

         return result;
         }

      return 0;
      }
   }
