package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.cloud.CloudException2;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudStorageException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.io.DiskFullException;
import com.ixdaria.afc.util.PathUtil;
import com.alrero.backup.BoundedQueue;
import com.alrero.backup.Queue;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Collects written bytes into chunks of chunkSize and uploads each chunk as its own object.
 * Destinations are tried in turn, beginning at startDest. Buffers come from a pool shared by every
 * instance, and at most POOL_SIZE buffers are counted as allocated at any time.
 */
public final class CloudChunkOutputStream extends OutputStream implements BackupFileSource
   {
   private static final Queue chunkPool;  // buffer pool shared by all instances of CloudChunkOutputStream
   /**
    * Number of pooled buffers currently counted as allocated. It is read and changed only under
    * chunkPool's monitor, and it caps new allocations at POOL_SIZE.
    */
   private static int activeChunkCount = 0;

   //  buffer pool size
   private static final int POOL_SIZE = 8;

   private final int chunkSize;  // chunk size, also the size of the buffer

   private CloudDestinationSet destPool;

   private byte[] buffer;
   private int bufferLength;
   private ArrayList<ChunkInfo> chunks;
   private int startDest;  // index of the start destination in destPool
   private int currentDest;  // index of the current destination in destPool
   private BackupFile backupFile;
   private ChunkKeyResolver context;  // resolves chunk paths and reports cancellation
   private String currentChunkPath;

   private volatile boolean closed = false;
   private volatile boolean failed = false;

   //  static initializer of chunkPool variable
   static
      {
      chunkPool = new BoundedQueue(POOL_SIZE);
      }

   public CloudChunkOutputStream(ChunkKeyResolver context, CloudDestinationSet destPool, BackupFile backupFile, int startDest, int chunkSize) throws CloudException
      {
      this.chunks = new ArrayList<>(POOL_SIZE);
      this.context = context;
      this.destPool = destPool;
      this.backupFile = backupFile;
      this.startDest = startDest;
      this.currentDest = startDest;
      this.bufferLength = 0;
      this.chunkSize = chunkSize;

      // get buffer from pool and store in this.buffer
      synchronized (chunkPool)
         {
         // A pooled buffer is reused first. A new one is allocated only while fewer than POOL_SIZE
         // exist; otherwise the constructor blocks until close() returns a buffer and notifies.
         buffer = (byte[]) chunkPool.dequeue();
         while (buffer == null)
            {
            if (activeChunkCount < POOL_SIZE)
               {
               buffer = new byte[chunkSize];

               activeChunkCount++;

               break;
               }
            else
               {
               try
                  {
                  chunkPool.wait();
                  }
               catch (InterruptedException ex)
                  {
                  throw new CloudException("[ChunkedOutputStream.init] InterruptedException", ex);
                  }
               buffer = (byte[]) chunkPool.dequeue();
               }
            }
         // A pooled buffer may come from a stream with a smaller chunk size. A larger one is kept,
         // because only the first chunkSize bytes are used.
         if (buffer.length < chunkSize)  // retrieved buffer too small, allocate from scratch
            {
            buffer = new byte[chunkSize];
            }
         }
      }

   public static void releaseBuffers()
      {
      synchronized (chunkPool)
         {
         // Only idle buffers in the pool are dropped and uncounted. Buffers held by open streams
         // stay counted and go back to the pool on close.
         activeChunkCount -= chunkPool.size();
         chunkPool.clear();
         }
      }

   public final void write(final int b) throws CloudException, CloudException2
      {
      final byte[] byteTemp = new byte[1];

      byteTemp[0] = (byte)b;

      write(byteTemp, 0, 1);
      }

   public final void write(final byte[] b, final int offset, final int len) throws CloudException, CloudException2
      {
      int len1, len2;
      int offset2;

      len1 = len;
      offset2 = offset;
      while (true)
         {
         if (closed)
            {
            final String errorMsg = MessageFormat.format("[ChunkedOutputStream.write]  OutputStream for backup file, {0}, has been closed already", backupFile.getFullPath());

            throw new CloudException(errorMsg);
            }

         if (context.isCancelled())
            {
            throw new CloudException("[ChunkedOutputStream.write] Path='" + backupFile.getFullPath() + "' interrupted");
            }

         // A full buffer is uploaded only when more data arrives. A write that exactly fills the
         // buffer leaves it in memory until the next write, flush or close.
         if ((len2 = chunkSize - bufferLength) == 0)  // buffer is full
            {
            flushBuffer();
            bufferLength = 0;
            len2 = chunkSize;
            }

         // With chunkSize 8, bufferLength 5 and len 10, the loop copies 3 bytes, flushes, then
         // copies the remaining 7.
         if (len2 >= len1)  // buffer has room for all remaining data
            {
            System.arraycopy(b, offset2, buffer, bufferLength, len1);

            bufferLength += len1;  // update for each write or flush buffer

            return;
            }
         else  // buffer has room for portion of the remaining data
            {
            System.arraycopy(b, offset2, buffer, bufferLength, len2);  // copy portion of data to buffer and write to server

            bufferLength += len2;  // update for each write or flush buffer
            len1 -= len2;
            offset2 += len2;
            }
         }
      }

   public final void flush() throws CloudException, CloudException2
      {
      flushBuffer();
      bufferLength = 0;
      }

   /**
    * Synchronized so that notify() can reach the backoff wait in flushBuffer. The buffer goes back
    * to the pool even if the final flush throws, and a second call returns at once.
    */
   public synchronized final void close() throws CloudException, CloudException2
      {
      if (closed)
         {
         return;
         }

      try
         {
         // After a failed upload, data still in the buffer is discarded rather than retried.
         if (!failed && bufferLength > 0)  // there is left-over data in buffer; if currently failed, do not bother to upload
            {
            flushBuffer();
            }
         }
      finally
         {
         try
            {
            synchronized (chunkPool)
               {
               chunkPool.enqueue(buffer);

               chunkPool.notify();  // wake up one thread waiting for a buffer
               }
            }
         catch (InterruptedException ex)
            {
            throw new CloudException("[ChunkedOutputStream.close] InterruptedException", ex);
            }
         finally
            {
            closed = true;
      
            notify();  // wake up flushBuffer() if it is waiting to retry
            }
         }
      }

   /**
    * Uploads the buffer as the next chunk, with up to 10 attempts per destination. IOException
    * retries the same destination; any other failure moves on to the next one. Throws once every
    * destination has failed. Callers reset bufferLength.
    */
   private void flushBuffer() throws CloudException, CloudException2
      {
      int i;
      boolean ioFound;
      Throwable failureCause;
      CloudManager cmCurrent;
      OutputStream osDstStream;

      while (true)
         {
         if (closed)
            {
            final String errorMsg = MessageFormat.format("[ChunkedOutputStream.flushBuffer]  OutputStream for backup file, {0}, has been closed already", backupFile.getFullPath());

            throw new CloudException(errorMsg);
            }

         if (bufferLength == 0)  // do not write empty chunk
            {
            return;
            }

         ioFound = false;
         failureCause = null;

         // upload to the current destination with retries; on failure move on to the next destination in the pool,
         // and abort once every destination has been tried

         i = chunks.size();

         // The chunk index is the number of chunks already recorded, so every retry and
         // destination for this buffer uses the same key.
         currentChunkPath = context.resolveKey(backupFile, i);

         final String chunkParentDir = PathUtil.parentDir(currentChunkPath);

         cmCurrent = destPool.getCloudManager(currentDest);
         for (int j = 0; j < 10; j++)  // up to 10 attempts per destination
            {
            try
               {
               if (context.isCancelled())
                  {
                  throw new InterruptedException();
                  }

               if (j != 0)  // back off before retrying
                  {
                  synchronized (this)
                     {
                     // The wait doubles each attempt: 2 s before attempt 2, up to 512 s before
                     // attempt 10, 1022 s in all.
                     wait((1 << j) * 1000);
                     }
                  }

               cmCurrent.ensureDir(chunkParentDir);

               osDstStream = cmCurrent.createOutputStream(currentChunkPath);

               try
                  {
                  // For example, a bufferLength of 150000 is written as 65536, 65536 and 18928
                  // bytes.
                  for (int k = 0; k < bufferLength; k += 65536)  // write in blocks of at most 64K
                     {
                     if (context.isCancelled())  // check for force quit
                        {
                        throw new InterruptedException();
                        }

                     int toWrite = Math.min(65536, bufferLength - k);

                     osDstStream.write(buffer, k, toWrite);
                     }
                  }
               finally
                  {
                  osDstStream.close();
                  }
               }
            catch (DiskFullException ex)
               {
               failureCause = ex;

               break;
               }
            catch (CloudException2 ex)
               {
               failureCause = ex;

               break;
               }
            catch (InterruptedException ex)
               {
               // If the stream is already closed, the chunk is dropped without recording it and
               // without an error.
               if (closed)  // may be a quick abortion, we are done after return
                  {
                  return;
                  }
               else
                  {
                  failed = true;

                  final String errorMsg = MessageFormat.format("[ChunkedOutputStream.flushBuffer]  OutputStream for backup file, {0}, has been interrupted", backupFile.getFullPath());

                  throw new CloudException(errorMsg, ex);
                  }
               }
            catch (IOException ex)
               {
               ioFound = true;
               failureCause = ex;

               continue;  // retry on the same destination
               }
            catch (Throwable ex)
               {
               ioFound = true;
               failureCause = ex;

               ex.printStackTrace();

               break;
               }

            // chunk uploaded, record it against its destination
            final long destID = destPool.isPoolableDisabled() ? 0L : destPool.getDestID(currentDest);
            // With pooling disabled the chunk is recorded with destination ID 0.
            chunks.add(new ChunkInfo(destID, bufferLength));
            // The full list is handed over after each upload, so backupFile always lists every
            // chunk uploaded so far.
            backupFile.setChunks(chunks);
            failed = false;

            return;
            }

         try
            {
            // Removes any partial object left at this destination before moving on.
            cmCurrent.deleteFile(currentChunkPath);
            }
         catch (CloudStorageException ex)
            {
            // do nothing, perhaps the chunk is not yet uploaded
            }

         // A successful destination stays current for later chunks. The wrap-around check still
         // stops at startDest, so a later failure only tries the destinations from there up to the
         // one before startDest.
         final int nextDest = (currentDest + 1) % destPool.getDestCount();
         if (nextDest == startDest)  // all destinations have been tried
            {
            break;
            }
         currentDest = nextDest;
         }

      failed = true;

      final String warnMsg;
      if (destPool.getDestCount() > 1)
         {
         warnMsg = "[ChunkedOutputStream.flushBuffer] " + " Failed to flush buffer ({0}) to all destination(s) in this pool. Error=''{1}''";
         }
      else
         {
         warnMsg = "[ChunkedOutputStream.flushBuffer] " + " Failed to flush buffer ({0}) to this destination. Error=''{1}''";
         }

      // failureCause holds the last failure seen on the last destination tried.
      final String errorMsg = MessageFormat.format(warnMsg, backupFile.getFullPath(), failureCause.toString());
      // An IOException or unexpected error on any destination gives CloudException. Only when
      // every failure was disk-full or CloudException2 is CloudException2 thrown.
      if (ioFound)
         {
         throw new CloudException(errorMsg, failureCause);
         }
      else
         {
         throw new CloudException2(CloudType.Pooled.name(), errorMsg, failureCause);
         }
      }

   public final int getCurrentDest()
      {
      return currentDest;
      }
   }
