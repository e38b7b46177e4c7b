package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudManagerException;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * An input stream that reads through chunks sequentially
 */
@SuppressWarnings("UnusedAssignment")
public final class ChunkedInputStream extends InputStream implements BackupFileSource {
    /** Indicates if this input stream has been closed or not */
    private volatile boolean closed = false;

    /** Input stream for the current chunk */
    private InputStream currentStream = null;
    private int chunkIndex = 0;

    private ChunkKeyResolver keyResolver;
    private CloudDestinationSet cloudManagers;
    private BackupFile backupFile;
    private Iterator<ChunkInfo> chunkIterator;

    /** Whether the backup file has chunks */
    private boolean hasChunks;

    /**
     * A file with no chunk list is read as one object, key index 0, from the cloud manager for
     * destination 0. That stream is opened here, so a failure surfaces from the constructor.
     */
    public ChunkedInputStream(ChunkKeyResolver keyResolver, CloudDestinationSet cloudManagers, BackupFile backupFile) throws CloudException {
        this.keyResolver = keyResolver;
        this.cloudManagers = cloudManagers;
        this.backupFile = backupFile;
        ArrayList<ChunkInfo> chunks = backupFile.getChunks();
        hasChunks = (chunks != null && !chunks.isEmpty());
        if (!hasChunks) {
            String sKey = keyResolver.getChunkKey(backupFile, 0);
            CloudManager cloudManager = cloudManagers.getCloudManagerFor(0L);
            try {
                currentStream = cloudManager.openInputStream(sKey);
            }
            catch (CloudManagerException cbfse){
                String sMsg = MessageFormat.format("[ChunkedInputStream.init]" +
                        " Failed to obtain InputStream for non-chunked" +
                        " backup file at ''{0}''" +
                        " from CloudManager=''{1}''",
                        sKey,
                        cloudManager.toString()
                );
                throw new CloudException(sMsg, cbfse);
            }
        }
        else {
            chunkIterator = chunks.iterator();
        }
    }

    /**
     * Blocks until at least one byte is available, or end of stream is reached
     *
     * @return the read byte, or -1 at end of stream
     * @throws IOException if an I/O error occurred
     */
    @Override
    public final int read()
            throws IOException {
        byte[] buffer = new byte[1];
        int iBytesRead = this.read(buffer, 0, 1);
        if (iBytesRead == -1) {
            // End of stream
            return -1;
        }
        else {
            // Masked to 0..255 so a 0xFF byte is not mistaken for end of stream.
            return (buffer[0] & 0xff);
        }
    }

    /**
     * Reads bytes into array
     *
     * @return the number of bytes read, or -1 at end of stream
     * @throws IOException if an I/O error occurred
     */
    @Override
    public final int read(byte[] buffer)
            throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Reads up to length bytes and writes them into the array at offset
     *
     * @return the number of bytes read, or -1 at end of stream
     * @throws IOException if an I/O error occurred
     */
    @Override
    public final int read(byte[] buffer, int offset, int length)
            throws IOException {
        // Loops so that an exhausted chunk moves straight on to the next one. A call returns -1
        // only after the last chunk is drained.
        while (true) {
            // Check if we are already closed
            if (closed) {
                String sMsg = MessageFormat.format("[ChunkedInputStream.read] " +
                                " InputStream for backup file, {0}, has been closed already",
                        backupFile.getFullPath());
                throw new CloudException(sMsg);
            }

            if (currentStream == null) {
                // A non-chunked file reaches this point only after its single stream has ended.
                if (!hasChunks) {
                    // End of stream if the file has not been chunked
                    return -1;
                }

                // Check if there is another chunk to retrieve
                if (chunkIterator.hasNext()) {
                    ChunkInfo chunkInfo = chunkIterator.next();

                    long lDestID = chunkInfo.getDestID();
                    // Look up the cloud manager holding this chunk
                    CloudManager cloudManager = cloudManagers.getCloudManagerFor(lDestID);
                    // A chunk whose destination has no cloud manager fails the read rather than
                    // being skipped.
                    if (cloudManager == null) {
                        String sMsg = MessageFormat.format("[ChunkedInputStream.read]" +
                                        " Failed to locate the required chunk because" +
                                        " this is no CloudManager for lDestID={0}",
                                lDestID);
                        throw new CloudException(sMsg);
                    }

                    // Chunk key indexes follow list order starting at 0, so the third ChunkInfo
                    // uses index 2.
                    String sKey = keyResolver.getChunkKey(backupFile, chunkIndex++);
                    currentStream = cloudManager.openInputStream(sKey);
                }
                else {
                    // End of stream
                    return -1;
                }
            }

            // Try to read from stream
            int iBytesRead = currentStream.read(buffer, offset, length);
            if (iBytesRead != -1) {
                return iBytesRead;
            }
            else {
                // Current chunk exhausted, move on to the next one
                currentStream.close();
                currentStream = null;
            }
        }
    }

    /**
     * Closes this input stream
     *
     * @throws IOException if an I/O error occurred
     */
    @Override
    public final void close()
            throws IOException {
        try {
            if (currentStream != null) {
                currentStream.close();
            }
            currentStream = null;
        }
        finally {
            // Set in finally so later reads throw even if closing the chunk stream failed.
            closed = true;
        }
    }

    /**
     * Not supported
     *
     * @throws IOException always.  This operation is not supported
     */
    @Override
    public final void reset()
            throws IOException {
        // mark is not supported either, since InputStream.markSupported returns false by default.
        throw new IOException("[ChunkedInputStream.reset] reset() is not supported");
    }

}
