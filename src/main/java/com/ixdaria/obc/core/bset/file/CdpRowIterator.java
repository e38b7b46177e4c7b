/*
 * Walks the given log files in array order, reading all of one file's records into a list before
 * handing them out. It stops at the end of the array, when the array is null, or at the first file
 * modified after the cutoff. hasNext does all the loading, so call it before each next. next
 * removes each record from the in-memory list as it returns it. When deleteConsumed is set, a file
 * is deleted once its records run out.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.NameDecoder;
import com.alrero.backupcmd.BackupInputStream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class CdpRowIterator implements Iterator {

   private final File[] files;
   private final long cutoffTime;
   private final boolean deleteConsumed;
   private int fileIndex;

   private Iterator rowIterator;

   CdpRowIterator(CdpQueue queue, boolean deleteConsumed, File[] files, long cutoffTime) {
      this.deleteConsumed = deleteConsumed;
      this.files = files;
      this.cutoffTime = cutoffTime;
      this.fileIndex = 0;

      this.rowIterator = null;
   }

   public final boolean hasNext() {
      try {
         if ((this.rowIterator == null) || !this.rowIterator.hasNext()) {
            if (this.deleteConsumed && (this.rowIterator != null)) {
               // fileIndex was already advanced when this file was opened, so fileIndex - 1 is the
               // file whose rows just ran out.
               File last = this.files[this.fileIndex - 1];
               NameDecoder.delete(last);
            }
            if ((this.files == null) || (this.fileIndex == this.files.length)) {
               return false;
            }
            // Once one file is too new, no later file is read, even an older one, so the array's
            // order decides what is returned.
            if (this.files[this.fileIndex].lastModified() > this.cutoffTime) {
               return false;
            }

            List<CdpRecord> row = new LinkedList<CdpRecord>();
            InputStream bin = BackupInputStream.open(this.files[this.fileIndex++].getPath(), false);
            try {
               DataInputStream in = new DataInputStream(bin);
               try {
                  // Reading ends at the EOFException from any of the three reads, so a record cut
                  // short at the end of a file is dropped.
                  while (true) {
                     byte type = in.readByte();
                     String key = in.readUTF();
                     String value = in.readUTF();

                     row.add(new CdpRecord(type, key, value));
                  }
               } catch (EOFException e) {
                  // end of the log file
               } finally {
                  in.close();
               }
            } finally {
               bin.close();
            }
            this.rowIterator = row.iterator();
         }
         // When a file yields no records, the recursive call moves on to the next file.
         return this.rowIterator.hasNext() ? true : this.hasNext();

      } catch (IOException e) {
         // Iterator.hasNext cannot throw checked exceptions, so an IOException is rethrown
         // unchecked.
         throw new RuntimeException("[Iterator] Failed to list CDP queue row.", e);
      }
   }

   public final Object next() {
      CdpRecord next = (CdpRecord)this.rowIterator.next();
      this.rowIterator.remove();
      return next;
   }

   public final void remove() {
      this.rowIterator.remove();
   }
}
