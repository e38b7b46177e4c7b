package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

import java.util.Comparator;

/**
 * This class is used to compare the {@code BackupFile}s of {@code IndexedBackupFile}s.
 */
final class BackupFileEntryComparator implements Comparator
   {
   /**
    * Compares the {@code BackupFile}s encapsulated by the given {@code IndexedBackupFile}s. If one is a directory and the other is not of the same type, the
    * directory comes first. Otherwise the result depends on the file's name, for directories on their deleted state and in-backup job, then on the backup job
    * and if necessary the hashed path.
    *
    * <p>Please, also refer to {@code String.compareTo(String)} for details regarding the definition of lexicographical ordering.</p>
    */
   public final int compare(Object o1, Object o2)
      {
      // Unlike BackupFileComparator there is no null check, so null arguments throw.
      IndexedBackupFile ibf1 = (IndexedBackupFile)o1;
      IndexedBackupFile ibf2 = (IndexedBackupFile)o2;

      BackupFile bf1 = ibf1.getBackupFile();
      BackupFile bf2 = ibf2.getBackupFile();

      if ((bf1.isDir() && bf2.isDir()) || (bf1.isFile() && bf2.isFile()))
         {
         // The "+" suffix changes how a name orders against longer names it prefixes. "a" against
         // "a b" becomes "a+" against "a b+", and since ' ' is lower than '+', "a b" sorts first.
         String name1 = bf1.getName() + "+";
         if (bf1.getName().length() == 0)
            {
            name1 = bf1.getFullPath() + "+";
            }
         String name2 = bf2.getName() + "+";
         if (bf2.getName().length() == 0)
            {
            name2 = bf2.getFullPath() + "+";
            }

         int result;
         
         if ((result = name1.compareTo(name2)) != 0)  // source names not equal
            {
            return result;
            }
            
         if (bf1.isDir())  // for directories only
            {
            if (bf1.isDeleted() && !bf2.isDeleted())  // bf2 not deleted, so move bf2 before bf1
               {
               return 1;
               }
            else if (!bf1.isDeleted() && bf2.isDeleted())  // bf1 not deleted, so move bf1 before bf2
               {
               return -1;
               }
               
            if (!bf1.getInBackupJob().equals(bf2.getInBackupJob()))  // descending order on in-backup job
               {
               return bf2.getInBackupJob().compareTo(bf1.getInBackupJob());
               }
            }
         
         // inversed comparing that derive descending order on backup job within lexicographic ascending source's name
         if ((result = bf2.getBackupJob().compareTo(bf1.getBackupJob())) == 0  // BJ1.BackupJob.equals(BJ2.BackupJob)
             && bf1.getHashedPath() != null && bf2.getHashedPath() != null  // source hash are not null
             )
            {
            return bf2.getHashedPath().compareTo(bf1.getHashedPath());  // lexicographic descending on occurrence of same file in a particular backup job
            }
            
         return result;         
         }
      else if (bf1.isDir())
         {
         return -1;
         }
      else
         {
         return 1;
         }
      }
   }
