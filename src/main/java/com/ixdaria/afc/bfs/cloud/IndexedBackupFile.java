package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

/**
 * <p>Instances of this class encapsulate a {@code BackupFile} together with an index.</p>
 *
 */
public final class IndexedBackupFile
   {
   /**
    * BackupFileEntryComparator ignores the index, so two wrappers around equal files compare as 0
    * whatever their indexes.
    */
   private int index;
   private BackupFile backupFile;

   /**
    * Creates a new instance of {@code IndexedBackupFile}.
    *
    * @param index The index of the {@code BackupFile}.
    * @param backupFile The {@code BackupFile} encapsulated by this instance.
    */
   public IndexedBackupFile(int index, BackupFile backupFile)
      {
      this.index = index;
      this.backupFile = backupFile;
      }

   /**
    * Returns the index of the encapsulated {@code BackupFile}.
    *
    * @return The index of the encapsulated {@code BackupFile}.
    */
   public final int getIndex()
      {
      return this.index;
      }

   /**
    * Returns the encapsulated {@code BackupFile}.
    *
    * @return the encapsulated {@code BackupFile}.
    */
   public final BackupFile getBackupFile()
      {
      return this.backupFile;
      }
   }
