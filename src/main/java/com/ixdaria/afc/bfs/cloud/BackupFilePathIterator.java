package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;

import java.util.NoSuchElementException;

/**
 * This class represents an adaptor from a {@code BackupFileIterator} to a {@code BackupFileIterator} that only returns indexed {@code BackupFile}s whose full
 * path starts with, or equals, a search path.
 *
 */
public final class BackupFilePathIterator extends BackupFileIterator
   {
   /**
    * One-element lookahead: hasNext fills it and nextBackupFile clears it, so repeated hasNext
    * calls consume nothing.
    */
   private BackupFile nextFile = null;  // BackupFile object field to hold the next value

   private BackupFileIterator innerIterator;  // BackupFileIterator object field to hold the inner iterator
   private String path;  // path to match
   private String backupSetHome;  // BackupSetHome
   private boolean exactMatch;

   /**
    * Creates a new path iterator.
    *
    * @param bfIt The BackupFileIterator to adapt.
    * @param path The search path.
    * @param backupSetHome The BackupSetHome path.
    * @param exactMatch Flag indicating whether to return exactly the backup files that match the search path string.
    */
   public BackupFilePathIterator(final BackupFileIterator bfIt, final String path, final String backupSetHome, final boolean exactMatch)
      {
      this(null, bfIt, path, backupSetHome, exactMatch);
      }

   /**
    * Creates a new path iterator.
    *
    * @param next Not used.
    * @param bfIt The BackupFileIterator to adapt.
    * @param path The search path.
    * @param backupSetHome The BackupSetHome path.
    * @param exactMatch Flag indicating whether to return exactly the backup files that match the search path string.
    */
   private BackupFilePathIterator(final BackupFile next, final BackupFileIterator bfIt, final String path, final String backupSetHome, final boolean exactMatch)
      {
      // The parent gets nulls; all elements come from innerIterator.
      super(null, null);
      nextFile = null;

      this.innerIterator = bfIt;

      // A null path becomes "". In prefix mode that matches every indexed file; in exact mode it
      // matches only a full path of "".
      if (path == null)
         {
         this.path = "";
         }
      else
         {
         this.path = path;
         }
      this.backupSetHome = backupSetHome;
      this.exactMatch = exactMatch;
      }

   /**
    * Tests if this BackupFileIterator still has a next element to return.
    *
    * @return <tt>true</tt> if the iterator still has some.
    */
   public final boolean hasNext()
      {
      BackupFile next;

      if (nextFile != null)
         {
         return true;
         }

      while (nextFile == null)
         {
         if (innerIterator.hasNext())  // inner iterator has more elements
            {
            next = innerIterator.nextBackupFile();  // returns next element
            // Entries not in the index are skipped and never returned.
            if (next.isInIndex())  // if element in index
               {
               String name = next.getFullPath();   // get name
               boolean isFound;
               if (exactMatch)
                  {
                  isFound = name.equals(path);
                  }
               else
                  {
                  // This is a plain string prefix test, so "/a/b" also matches "/a/bc".
                  isFound = name.startsWith(path);   // check for match
                  }
               if (isFound)
                  {
                  // Changes the returned object itself, not a copy.
                  next.setBSetPath(backupSetHome);  // update BackupSetHome path

                  nextFile = next;  // set as next element to return

                  break;
                  }
               }
            }
         else
            {
            return false;  // inner iterator does not have anymore elements
            }
         }

      return true;
      }

   /**
    * <p>Returns the next {@code BackupFile} to this iterator.</p>
    *
    * @return The next {@code BackupFile} of this iterator.
    *
    * @throws NoSuchElementException if there is no next element
    */
   public final BackupFile nextBackupFile()
      {
      // hasNext is what fills nextFile, so it must run before the slot is read.
      if (!hasNext())
         {
         throw new NoSuchElementException("[IConstant.PathFilter.next()] There are no more elements to iterate");
         }
      else
         {
         final BackupFile next = nextFile;

         nextFile = null;

         return next;
         }
      }

   /**
    * Throws an UnsupportedOperationException. This iterator does not support {@code remove()}.
    *
    * @throws UnsupportedOperationException This method is not supported for this iterator.
    */
   public final void remove()
      {
      throw new UnsupportedOperationException("[IConstant.PathFilter.next()] Not supported");
      }

   @Override
   public final String toString()
      {
      return "PathFilter{bfNext=" + nextFile + ", itrInner=" + innerIterator + ", sPath='" + path + '\'' + ", sBackupSetHome='" + backupSetHome + '\'' + '}';
      }

   @Override
   public final Object next()
      {
      return nextBackupFile();
      }
   }
