package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.FileOutputs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Buffers CDP records in memory and writes them to numbered log files named cdp plus six hex
 * digits plus .log, in a directory derived from the backup set and destination.
 */
public final class CdpQueue {

   private final File directory;
   private volatile File currentFile;
   private volatile int sequence;
   private ByteArrayOutputStream buffer = new ByteArrayOutputStream(5 * 1024 * 1024);
   private DataOutputStream out = new DataOutputStream(buffer);

   public CdpQueue(BackupSetType backupSet, AbstractDestination dest) {
      File parent = new File(backupSet.getWorkingDirectory(), backupSet.getId());
      this.directory = new File(BackupSetType.getDestinationKey(dest, parent.getPath()));

      File[] list = this.listLogFiles();
      if ((list == null) || (list.length == 0)) {
         this.sequence = 0;
      } else {
         String name = list[list.length - 1].getName();
         // The list is sorted oldest first, so the last entry is the newest file. For example,
         // cdp00001f.log gives 0x1f = 31, and the next file is sequence 32.
         int base16 = Integer.parseInt(StringSplitter.substringBefore(StringSplitter.substringAfter(name, "cdp"), ".log"), 16);
         // The sequence stays within 24 bits, so 0xffffff wraps to 0 and fits the six hex digits.
         this.sequence = (base16 + 1) & 0xffffff;
      }

      this.updateCurrentFile();
   }

//---- Queue Operations -------------------------------------------------------

   public final boolean isEmpty() {
      // yes, this is not well synchronized
      if (this.out == null) {
         return true;
      }
      if (this.out.size() == 0) {
         return true;
      }
      return false;
   }

   public final void clear() throws IOException {
      // Pending records are written out first, so the file they land in is listed and deleted with
      // the rest.
      this.flush();

      File[] list = this.listLogFiles();
      if (list == null) {
         return;
      }
      for (File file : this.listLogFiles()) {
         NameDecoder.delete(file);
      }
   }

   public final synchronized int flush() throws IOException {
      File dir = this.currentFile.getParentFile();
      if (dir != null) {
         if (!NameDecoder.exists(dir)) {
            NameDecoder.mkdirs(dir);
         }
      }

      // This runs even when the buffer is empty, and still advances the sequence.
      OutputStream fos = FileOutputs.open(this.currentFile.getPath());
      try {
         this.buffer.writeTo(fos);
      } finally {
         try {
            fos.close();
         } finally {
            // The buffer is reset and a new stream made even if writing failed. Records buffered
            // at that moment are not kept.
            this.buffer.reset();
            this.out = new DataOutputStream(buffer);
         }
      }
      // Each flush moves on to a new file name. The value returned is the sequence of the next
      // file, not the one just written.
      this.sequence = (this.sequence + 1) & 0xffffff;
      this.updateCurrentFile();
      return this.sequence;
   }

   public final synchronized void append2(CdpRecord item) throws IOException {
      item.write(this.out);
      // The size is checked after the write, so a file can exceed 5 MiB by up to one record.
      if (this.out.size() > 5 * 1024 * 1024) {
         // Closing does not affect the ByteArrayOutputStream. flush then replaces out with a fresh
         // stream.
         this.out.close();
         this.flush();
      }
   }

   /**
    * Returns an iterator over the records of the log files last modified no later than the given time.
    * <p> When remove is true, a log file is deleted once all of its rows have been consumed and the iterator moves on.
    */
   public final Iterator iterateSince(long timestamp, boolean remove) {
      // Consumed files are deleted only when remove is true, as the iterator is built with
      // deleteConsumed set to remove.
      File[] files = this.listLogFiles();
      return new CdpRowIterator(this, remove, files, timestamp);
   }

   private void updateCurrentFile() {
      String suffix;
      // Pads to six hex digits. For example, sequence 0x2a gives cdp00002a.log.
      if (this.sequence <= 0xf) {
         suffix = new StringBuffer("00000").append(Integer.toHexString(this.sequence & 0xffffff)).toString();
      } else if (this.sequence <= 0xff) {
         suffix = new StringBuffer("0000").append(Integer.toHexString(this.sequence & 0xffffff)).toString();
      } else if (this.sequence <= 0xfff) {
         suffix = new StringBuffer("000").append(Integer.toHexString(this.sequence & 0xffffff)).toString();
      } else if (this.sequence <= 0xffff) {
         suffix = new StringBuffer("00").append(Integer.toHexString(this.sequence & 0xffffff)).toString();
      } else if (this.sequence <= 0xfffff) {
         suffix = new StringBuffer("0").append(Integer.toHexString(this.sequence & 0xffffff)).toString();
      } else {
         suffix = Integer.toHexString(this.sequence & 0xffffff);
      }
      this.currentFile = new File(this.directory, new StringBuffer("cdp").append(suffix).append(".log").toString());
   }

   // return the list of CDP log files to be processed, can be an empty array, or null if the
   // directory is not found.
   private File[] listLogFiles() {
      File[] files;
      // Only names accepted by CdpLogFilter are kept. Order is by last-modified time, not by name.
      if ((files = this.directory.listFiles(new CdpLogFilter(this))) == null) {
         return null;
      }
      Arrays.sort(files, new FileTimeComparator(this));
      return files;
   }
}
