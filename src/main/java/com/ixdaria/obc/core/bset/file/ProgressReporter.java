/*
 * Keeps the running counters of a backup job and turns them into percent, transfer-rate, time-left
 * and uploaded-info events on one BackupSetEvent. Tasks feed it three kinds of facts.
 * recordFileTransfer counts an entry as uploaded or takes it back; addTransferred and
 * removeTransferred track bytes read against the expected total; recordChecksum counts an entry
 * that needed no upload. Counters are split by upload type: normal, delta, copy, stage, version,
 * archive and mirror. Each entry other than a plain normal file or a delta file weighs a flat 2048
 * bytes in the totals. doAction advances an eight-slot ring of rates and fires the events, and
 * reportFinal fires the closing values.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EstimatedTimeLeftInfo;
import com.ixdaria.afc.event.UploadedInfo;
import com.ixdaria.afc.util.PeriodicWorker;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.UploadType;
import com.ixdaria.obx.core.backup.file.BackupStatUpdater;

import java.util.Arrays;

public final class ProgressReporter
   extends PeriodicWorker
   implements BackupStatUpdater
{
   private static final String[] compressedExtensions = {
      "aac", "aif", "aifc", "aiff", "avi", "asf", "asx", "au", "cda",
      "emf", "divx", "gif", "ivf", "jfif", "jpeg", "jpg", "m4v", "mid", "midi", "mov", "mp3", "mpg", "m1v", "mp2", "mp2v", "mpa",
      "mpe", "mpeg", "mpv2", "qt", "rmi", "png", "ra", "ram", "rjs", "rm", "r.mm", "rsml", "rv", "smi", "smil", "snd", "ssm", "wav",
      "wax", "wm", "wma", "wmd", "wmf", "wmp", "wms", "wmv", "wmx", "wmz", "wvx",  "iso", "vmdk", "gz", "zip", "bz2", "rar"
   };

   static {
      Arrays.sort(compressedExtensions);
   }

   /**
    * Receives every percent, rate, time-left and uploaded-info event fired here.
    */
   private BackupSetEvent backupSetEvent;
   
   private int fileUploadCount = 0;       // # Number of files uploaded so far
   private long uploadedBytes = 0;        // # Number of bytes of uploaded files
   private int skippedCount = 0;          // # Number of files that has no upload (no change)
   private long transferredBytes = 0;     // # Number of total bytes processed
   private long totalBytes = 0;           // # Total bytes to be processed
   private int dirUploadCount = 0;        // # Number of directories uploaded so far
   private int dirChecksumCount = 0;      // # Number of directories with no upload (no change)
   
   private int fsoUploadCount = 0;        // # Number of FSOs uploaded so far
   private int fsoChecksumCount = 0;      // # Number of FSOs with no upload (no change)
   private int fsoDirUploadCount = 0;     // # Number of dir-type FSOs uploaded so far
   private int fsoDirChecksumCount = 0;   // # Number of dirs-type FSOs with no upload (no change)
   
   private int copyFileCount = 0;         // # Number of files copied so far
   private long copyFileBytes = 0;        // # Number of bytes of copied files 
   private int copyChecksumCount = 0;     // # Number of files with no upload (no change)
   private long copyChecksumBytes = 0;    // # Number of bytes of no upload files
   private int copyDirCount = 0;          // # Number of directories copied so far
   private int copyDirChecksumCount = 0;  // # Number of directories with no upload (no change)
   
   private int copyFsoCount = 0;          // # Number of FSOs copied so far
   private int copyFsoChecksumCount = 0;  // # Number of FSOs copied but no upload
   private int copyFsoDirCount = 0;       // # Number of dir-type FSOs copied so far
   private int copyFsoDirChecksumCount = 0; // # Number of dir-type FSOs copied but no upload
   
   private int deltaFileCount = 0;        // # Number of delta files uploaded so far
   private long deltaBytes = 0;           // # Number of bytes of the uploaded delta files
   private int deltaSkippedCount = 0;     // # Number of delta files that has no upload (no change)
   
   private long deltaTransferredBytes = 0;// # Number of total bytes processed in delta files
   private long deltaTotalBytes = 0;      // # Total bytes of delta files to be processed

   private int stagedCount = 0;           // # Number of staged files processed so far
   private long stagedBytes = 0;          // # Number of bytes of staged files processed so far
   private int stagedChecksumCount = 0;   // # Number of staged files with no upload (no change)
   private long stagedChecksumBytes = 0;  // # Number of bytes of staged files with no upload (no change)

   /**
    * Archive-type entries: the count and bytes recorded as uploaded, then the count and bytes
    * recorded as no-upload checksums. The versioned and mirrored groups below follow the same
    * pattern.
    */
   private int archivedCount = 0;
   private long archivedBytes = 0;
   private int archivedChecksumCount = 0;
   private long archivedChecksumBytes = 0;
   
   private int versionedCount = 0;
   private long versionedBytes = 0;
   private int versionedChecksumCount = 0;
   private long versionedChecksumBytes = 0;
   
   private int mirroredCount = 0;
   private long mirroredBytes = 0;
   private int mirroredChecksumCount = 0;
   private long mirroredChecksumBytes = 0;

   private long deltaTotalSize = 0;    // # Total delta size to be processed
   private long deltaDoneSize = 0;     // # Delta size processed so far
   
   // # ** slot variables **
   private int[] slotTotalSizes = new int[8];  // # Slot: total bytes counted in each slot
   private int[] slotDoneSizes = new int[8];   // # Slot: transferred bytes counted in each slot
   private int[] slotSpeeds = new int[8];      // # Slot: rate added in each slot
   private int currentSlot = 0;                // Index of the current slot
   /**
    * Set when the reporter is built. reportFinal divides total bytes by the time since then to get
    * the average speed.
    */
   private long startTime = System.currentTimeMillis();
   
   /**
    * Every slot starts at -1, which marks it as unused. getTransferRate averages only slots whose
    * speed is not negative, and doAction zeroes only positive values, so a slot stays out of the
    * average until addSlotRate raises it.
    */
   public ProgressReporter(BackupSetEvent event)
   {
      super(500L);
      backupSetEvent = event;
      for(int i = 0; i < slotTotalSizes.length; i++)
      {
         slotTotalSizes[i] = -1;
         slotDoneSizes[i] = -1;
         slotSpeeds[i] = -1;
      }
   }
   
   /**
    * Adds raw bytes to the expected size that getTotalSize reports: normal uploads go to
    * uploadedBytes and delta uploads to deltaBytes. Every other upload type is ignored.
    */
   public final synchronized void addBytesByType(UploadType type, long bytes)
   {
      if(type.isNormal())
         uploadedBytes += bytes;
      else if(type.isDelta())
         deltaBytes += bytes;
   }
   
   // The names the request generator and its tasks use for these counters.

   public final void countFile(BackupFileLocal file, boolean isUpload) { recordFile(file, isUpload); }

   public final void addFile(BackupFileLocal file, boolean isUpload) { recordFile(file, isUpload); }

   /**
    * skipBytes reaches recordFileTransfer as the new transferred count, with zero as the last
    * count.
    */
   public final void addFile(BackupFileLocal file, boolean isUpload, long skipBytes) { recordFileWithSkip(file, isUpload, skipBytes); }

   public final void recordFileResult(BackupFileLocal file, boolean isUpload) { recordFile(file, isUpload); }

   public final void updateFileStat(BackupFileLocal file, boolean isUpload) { recordFile(file, isUpload); }

   public final void addUploadSize(UploadType type, long size) { addBytesByType(type, size); }

   public final void recordFileSize(BackupFileLocal file, boolean isUpload, long lastTransferredBytes, long newTransferredBytes)
   {
      recordFileTransfer(file, isUpload, lastTransferredBytes, newTransferredBytes);
   }

   /**
    * These wrappers take the lock, which addDeltaTotal and addDeltaDone do not take themselves.
    */
   public final synchronized void addPendingDeltaSize(long size) { addDeltaTotal(size); }

   public final synchronized void addDeltaBytesDone(long size) { addDeltaDone(size); }

   /**
    * Same as recordFileWithSkip with zero skipped bytes.
    */
   public final synchronized void recordFile(BackupFileLocal file, boolean isUpload)
   {
      recordFileWithSkip(file, isUpload, 0);
   }
   
   public final synchronized void recordFileWithSkip(BackupFileLocal file, boolean isUpload, long skipBytes)
   {
      recordFileTransfer(file, isUpload, 0, skipBytes);
   }
   
   /**
    * Counts one entry as uploaded when isUpload is true, or takes it back when false, in the
    * counter group of its upload type. Within normal and copy types the branches are tried as
    * dir-type object, object, directory, then plain file, and only the first match counts. Types
    * matching no check change nothing. The two byte arguments matter only for normal checksum-only
    * files and for delta files.
    */
   public final synchronized void recordFileTransfer(BackupFileLocal file, boolean isUpload, long lastTransferredBytes, long newTransferredBytes)
   {
      UploadType uploadType = file.getUploadType();
      if(uploadType.isNormal())
      {
         if(file.isFileSystemObjectToDir())
         {
            if(isUpload)
               fsoDirUploadCount++;
            else
               fsoDirUploadCount--;
         }
         else if(file.isFileSystemObject())
         {
            if(isUpload)
               fsoUploadCount++;
            else
               fsoUploadCount--;
         }
         else if(file.isDir())
         {
            if(isUpload)
               dirUploadCount++;
            else
               dirUploadCount--;
         }
         else
         {
            if(isUpload)
            {
               fileUploadCount++;
               // A checksum-only upload is first sized by the guess, so a guess of 4096 adds 4096
               // here.
               if(file.isUploadCheckSumOnly())
               {
                  uploadedBytes += file.getGuessChecksumSize();
               }
               else
               {
                  uploadedBytes += file.getFileSize();
               }
            }
            else
            {
               // Taking back a checksum-only file keeps it counted and swaps the guess for the
               // real transfer. With a guess of 4096 and newTransferredBytes of 1000,
               // uploadedBytes moves by -3096, leaving 1000 from this file.
               if(file.isUploadCheckSumOnly())
               {
                  uploadedBytes += newTransferredBytes - file.getGuessChecksumSize();
               }
               else
               {
                  fileUploadCount--;
                  uploadedBytes -= file.getFileSize();
               }
            }
         }
      }
      else if(uploadType.isDelta())
      {
         if(isUpload)
         {
            deltaFileCount++;
            deltaBytes += file.getFileSize();
         }
         else
         {
            // The delta count drops only when nothing new was transferred. Bytes move by the
            // difference, so last 1000 and new 2500 add 1500 to deltaBytes.
            if(newTransferredBytes == 0)
               deltaFileCount--;
            deltaBytes += newTransferredBytes - lastTransferredBytes;
         }
      }
      else if(uploadType.isCopy())
      {
         if(file.isFileSystemObjectToDir())
         {
            if(isUpload)
               copyFsoDirCount++; 
            else
               copyFsoDirCount--; 
         }
         else if(file.isFileSystemObject())
         {
            if(isUpload)
               copyFsoCount++; 
            else 
               copyFsoCount--; 
         }
         else if(file.isDir())
         {
            if(isUpload)
               copyDirCount++; 
            else 
               copyDirCount--; 
         }
         else
         {
            // Copied plain files add their size, while copied directories and objects are only
            // counted.
            if(isUpload)
            {
               copyFileCount++;
               copyFileBytes += file.getFileSize();
            }
            else
            {
               copyFileCount--;
               copyFileBytes -= file.getFileSize();
            }
         }
      }
      else if(uploadType.isStage())
      {
         if(isUpload)
         {
            stagedCount++;
            stagedBytes += file.getFileSize();
         }
         else
         {
            stagedCount--;
            stagedBytes -= file.getFileSize();
         }
      }
      else if(uploadType.isVersion())
      {
         if(isUpload)
         {
            versionedCount++;
            versionedBytes += file.getFileSize();
         }
         else
         {
            versionedCount--;
            versionedBytes -= file.getFileSize();
         }
      }
      else if(uploadType.isArchive())
      {
         if(isUpload)
         {
            archivedCount++;
            archivedBytes += file.getFileSize();
         }
         else
         {
            archivedCount--;
            archivedBytes -= file.getFileSize();
         }
      }
      else if(uploadType.isMirror())
      {
         if(isUpload)
         {
            mirroredCount++;
            mirroredBytes += file.getFileSize();
         }
         else
         {
            mirroredCount--;
            mirroredBytes -= file.getFileSize();
         }
      }
   }
   
   /**
    * Adds to the current slot only. The value leaves the average when the ring comes back round to
    * this slot and doAction clears it.
    */
   public final synchronized void addSlotRate(int speed)
   {
      slotSpeeds[currentSlot] += speed;
   }
   
   /** The upload's stat updater's bytes read since its last tick: the raw bytes as transferred, of the total handed on. */
   public final void addReadSize(BackupFileLocal file, long rawReadSize, long totalReadSize)
   {
      addTransferred(file, rawReadSize, totalReadSize);
   }

   /** The upload's stat updater stopping: as the engine's own updater does, the file's checksum is recorded. */
   public final void markCompleted(BackupFileLocal file)
   {
      recordChecksum(file);
   }

   /**
    * Only plain files of normal or delta type count; directories, file system objects and other
    * upload types are ignored. Bytes go into the running totals and into the current slot's total
    * and done sizes.
    */
   public final synchronized void addTransferred(BackupFileLocal file, long transferredBytes, long totalBytes)
   {
      UploadType uploadType = file.getUploadType();
      if(uploadType.isNormal())
      {
         if(!file.isFile() || file.isFileSystemObject())
            return;
         this.transferredBytes += transferredBytes;
         this.totalBytes += totalBytes;
         this.slotTotalSizes[currentSlot] += totalBytes;
         this.slotDoneSizes[currentSlot] += transferredBytes;
      }
      else if(uploadType.isDelta())
      {
         if(!file.isFile() || file.isFileSystemObject())
            return;
         this.deltaTransferredBytes += transferredBytes;
         this.deltaTotalBytes += totalBytes;
         this.slotTotalSizes[currentSlot] += totalBytes;
         this.slotDoneSizes[currentSlot] += transferredBytes;
      }
   }
   
   /**
    * Reverses only the running totals. Bytes already added to the current slot stay there until
    * doAction reuses that slot.
    */
   public final synchronized void removeTransferred(BackupFileLocal file, long transferredBytes, long totalBytes)
   {
      UploadType uploadType = file.getUploadType();
      if(uploadType.isNormal())
      {
         if(!file.isFile() || file.isFileSystemObject())
            return;
         this.transferredBytes -= transferredBytes;
         this.totalBytes -= totalBytes;
      }
      else if(uploadType.isDelta())
      {
         if(!file.isFile() || file.isFileSystemObject())
            return;
         this.deltaTransferredBytes -= transferredBytes;
         this.deltaTotalBytes -= totalBytes;
      }
   }
   
   /**
    * Records an entry that needed no upload. Normal directories and objects, and every copy,
    * stage, version, archive or mirror entry, add 2048 to both current-slot sizes, matching the
    * 2048 per entry in getTotalBytes. Plain normal and delta files only raise their skipped count,
    * and checksum pair files are not counted at all.
    */
   public final synchronized void recordChecksum(BackupFileLocal file)
   {
      UploadType uploadType = file.getUploadType();
      if(uploadType.isNormal())
      {
         if(file.isFileSystemObjectToDir())
         {
            fsoDirChecksumCount++;
            slotTotalSizes[currentSlot] += 2048;
            slotDoneSizes[currentSlot] += 2048;
         }
         else if(file.isFileSystemObject())
         {
            fsoChecksumCount++;
            slotTotalSizes[currentSlot] += 2048;
            slotDoneSizes[currentSlot] += 2048;
         }
         else if(file.isDir())
         {
      	     dirChecksumCount++;
         	 slotTotalSizes[currentSlot] += 2048;
        	 slotDoneSizes[currentSlot] += 2048;
         }
         else if(!file.isChecksumPairFile())
         {
            this.skippedCount++;
         }
      }
      else if(uploadType.isDelta())
      {
         if(!file.isChecksumPairFile())
            deltaSkippedCount++;
      }
      else if (uploadType.isCopy())
      {
         // Copy entries add to the slots before the kind split, so every copy entry counts 2048
         // once, whatever its kind.
         slotTotalSizes[currentSlot] += 2048;
         slotDoneSizes[currentSlot] += 2048;
         if(file.isFileSystemObjectToDir())
         {
            copyFsoDirChecksumCount++;
         }
         else if(file.isFileSystemObject())
         {
            copyFsoChecksumCount++;
         }
         else if(file.isDir())
         {
            copyDirChecksumCount++;
         }
         else
         {
            copyChecksumCount++;
            copyChecksumBytes += file.getFileSize(); 
         }
      }
      else if(uploadType.isStage())
      {
         slotTotalSizes[currentSlot] += 2048;
         slotDoneSizes[currentSlot] += 2048;
         stagedChecksumCount++;
         stagedChecksumBytes += file.getFileSize();
      }
      else if(uploadType.isVersion())
      {
         slotTotalSizes[currentSlot] += 2048;
         slotDoneSizes[currentSlot] += 2048;
         versionedChecksumCount++;
         versionedChecksumBytes += file.getFileSize();
      }
      else if(uploadType.isArchive())
      {
         slotTotalSizes[currentSlot] += 2048;
         slotDoneSizes[currentSlot] += 2048;
         archivedChecksumCount++;
         archivedChecksumBytes += file.getFileSize();
      }
      else if(uploadType.isMirror())
      {
         slotTotalSizes[currentSlot] += 2048;
         slotDoneSizes[currentSlot] += 2048;
         mirroredChecksumCount++;
         mirroredChecksumBytes += file.getFileSize();
      }
   }
   
   /**
    * Advances the ring by one slot, wrapping from 7 to 0, and clears the positive values of the
    * slot it lands on so that slot starts the new tick empty. The other seven slots keep their
    * values.
    */
   protected final synchronized void doAction()
   {
      currentSlot++;
      if(currentSlot == slotTotalSizes.length)
         currentSlot = 0;
      if(slotSpeeds[currentSlot] > 0)
         slotSpeeds[currentSlot] = 0;
      if(slotTotalSizes[currentSlot] > 0)
         slotTotalSizes[currentSlot] = 0;
      if(slotDoneSizes[currentSlot] > 0)
         slotDoneSizes[currentSlot] = 0;
      
      long totalSize = getTotalSize();
      long totalBytes = getTotalBytes(false);
      // Percent of the expected size done so far, in integer steps: 512000 of 2048000 bytes gives
      // 25. An empty total gives 0 instead of dividing by zero.
      int totalPercent = (totalSize == 0 ? 0 : (int)(totalBytes * 100 / totalSize));
      long transferRate = getTransferRate();
      // Shifting left by 3 multiplies by 8, turning the byte rate into bits.
      long transferRateBit = transferRate << 3;
      getTransferRate();
      EstimatedTimeLeftInfo estimatedTimeLeft = new EstimatedTimeLeftInfo();
      
      // # System ready, time to fire the events
      backupSetEvent.fireSetTotalPercentEvent(new Integer(totalPercent));
      backupSetEvent.fireSetTransferRateEvent(new Long(transferRateBit));
      backupSetEvent.fireSetEstimatedTimeLeftInfoEvent(estimatedTimeLeft);
      
      long totalCount = getPendingCount();
      long dirCount = getDirectoryCount();
      long fsoCount = getFileSystemObjectCount();
      backupSetEvent.fireSetUploadedInfoEvent(new UploadedInfo());
      
      // The delta percent is fired only once a delta total exists. The division is done on longs
      // before the Float is built, so 300 done of 1000 gives 30.
      if(deltaTotalSize > 0)
      {
         Float deltaPercent = new Float(deltaDoneSize * 100 / deltaTotalSize);
         backupSetEvent.fireSetTotalDeltaPercentEvent(new Integer(deltaPercent.intValue()));
      }
   }
   
   /**
    * Forces both percentages to 100 and replaces the slot-average rate with the average over the
    * whole run. For example, 5000000 total bytes over 2000 ms gives 2500000 bytes per second, sent
    * as 20000000 bits.
    */
   protected final void reportFinal()
   {
      EstimatedTimeLeftInfo estimatedTimeLeft = new EstimatedTimeLeftInfo();
      backupSetEvent.fireSetEstimatedTimeLeftInfoEvent(estimatedTimeLeft);
      backupSetEvent.fireSetTotalPercentEvent(new Integer(100));
      backupSetEvent.fireSetTotalDeltaPercentEvent(new Integer(100));
      long totalBytes = getTotalBytes(true);
      long elapsed = System.currentTimeMillis() - startTime;
      long byteSpeed = (elapsed == 0 ? 0 : 1000 * totalBytes / elapsed);
      long byteSpeedBit = byteSpeed << 3;
      backupSetEvent.fireSetTransferRateEvent(new Long(byteSpeedBit));
   }

   public final long getTotalBytes(boolean useTotalBytes)
   {
      // Each checksum entry except the plain skipped and delta-skipped ones counts 2048 bytes
      // (<<11), so three such entries add 6144.
      long checksums = (fsoChecksumCount + fsoDirChecksumCount + copyFsoChecksumCount + copyFsoDirChecksumCount + copyChecksumCount +
         stagedChecksumCount + archivedChecksumCount + versionedChecksumCount + dirChecksumCount + copyDirChecksumCount +
         mirroredChecksumCount) << 11;    
      // true gives the expected total of bytes read, false the bytes transferred so far. Both come
      // from addTransferred minus removeTransferred.
      return useTotalBytes ? (checksums + totalBytes + deltaTotalBytes) : (checksums + transferredBytes + deltaTransferredBytes);
   }

   /**
    * Sums only the no-upload counters: skipped and checksum files, checksum directories and
    * checksum file system objects.
    */
   public final int getTotalCount()
   {
      return getPendingCount() + getDirectoryCount() + getFileSystemObjectCount();
   }

   private int getPendingCount()
   {
      return skippedCount + copyChecksumCount + deltaSkippedCount + stagedChecksumCount + archivedChecksumCount + versionedChecksumCount + mirroredChecksumCount;
   }
   
   private int getDirectoryCount()
   {
      return dirChecksumCount + copyDirChecksumCount;
   }
   
   private int getFileSystemObjectCount()
   {
      return fsoChecksumCount + fsoDirChecksumCount + copyFsoChecksumCount + copyFsoDirChecksumCount;
   }

   public final long getTotalSize()
   {
      // # each uploaded entry counts as 2048 bytes
      long checksums = (getUploadedCount()) << 11;
      // With two uploaded directories and 10000 bytes from normal uploads, the expected size is
      // 4096 + 10000 = 14096.
      return checksums + uploadedBytes + deltaBytes;
   }
   
   public final int getFileCount()
   {
      // Uploaded normal and delta files, plus every other uploaded entry from getUploadedCount.
      return fileUploadCount + deltaFileCount + getUploadedCount();
   }

   private int getUploadedCount()
   {
      // Covers every upload counter except normal plain files and delta files, which enter
      // getTotalSize by size instead of the flat 2048 bytes.
      return fsoUploadCount + fsoDirUploadCount + copyFsoCount + copyFsoDirCount + copyFileCount + stagedCount + archivedCount + versionedCount + dirUploadCount + copyDirCount + mirroredCount;
   }

   private long getTransferRate()
   {
      // Averages the rates of slots whose speed is not negative, in int arithmetic, then doubles
      // the result with <<1. Speeds of 100 and 300, with the rest at -1, give an average of 200
      // and a result of 400.
      int totalRate = 0;
      int totalSlots = 0;
      for(int i = 0; i < slotTotalSizes.length; i++)
      {
         if(slotSpeeds[i] >= 0)
         {
            totalSlots++;
            totalRate += slotSpeeds[i];
         }
      }
      int slotRate = (totalSlots == 0 ? 0 : totalRate / totalSlots);
      return slotRate << 1;
   }
   
   public final int getFileUploadCount()
   {
      return fileUploadCount;
   }

   public final int getDirUploadCount()
   {
      return dirUploadCount;
   }

   public final int getCopyFileCount()
   {
      return copyFileCount;
   }

   /**
    * Both normal object counters, plain and dir-type.
    */
   public final int getFsoUploadCount()
   {
      return fsoUploadCount + fsoDirUploadCount;
   }

   public final int getDirCopyCount()
   {
      return copyDirCount;
   }

   public final int getFsoCopyCount()
   {
      return copyFsoCount + copyFsoDirCount;
   }

   public final int getDeltaCount()
   {
      return deltaFileCount;
   }

   public final int getArchivedCount()
   {
      return archivedCount;
   }
   
   public final int getVersionedCount()
   {
      return versionedCount;
   }

   public final int getMirroredCount()
   {
      return mirroredCount;
   }

   /**
    * Not synchronized; the addDeltaBytesDone wrapper takes the lock. The done and total delta
    * sizes feed only the delta percent in doAction.
    */
   public final void addDeltaDone(long size)
   {
      deltaDoneSize += size;
   }
   
   public final void addDeltaTotal(long size)
   {
      deltaTotalSize += size;
   }
   
   /**
    * true returns the expected normal-file bytes, false the bytes transferred so far.
    */
   public final long getFileBytes(boolean useTotalBytes)
   {
      return useTotalBytes ? totalBytes : transferredBytes;
   }

   public final long getDeltaBytes(boolean useTotalBytes)
   {
      return useTotalBytes ? deltaTotalBytes : deltaTransferredBytes;
   }
   
   /**
    * Returns copyChecksumBytes, the bytes of copied files that recordChecksum counted as
    * no-upload. The archived and versioned byte getters below likewise return their checksum byte
    * sums.
    */
   public final long getCopyFileBytes()
   {
      return copyChecksumBytes;
   }
   
   public final long getArchivedBytes()
   {
      return archivedChecksumBytes;
   }
   
   public final long getVersionedBytes()
   {
      return versionedChecksumBytes;
   }

}
