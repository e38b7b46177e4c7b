package com.ixdaria.afc.bfs;

/**
 * One chunk of a backup file that was written in chunks: the destination that holds it and its
 * length. The chunks of a file are kept in order; the n-th chunk's key is resolved from the file
 * and n.
 */
public class ChunkInfo
{
    private long destID;
    private final long length;

    public ChunkInfo(long destID, long length)
    {
        this.destID = destID;
        this.length = length;
    }

    // Where the chunk's data lies in a data block (segment store); unset for a plain chunk file.
    private int version;
    private long fileID;
    private long dataID = -1L;
    private long backupJobID = -1L;
    private int blockSeq;
    private int chunkNo;
    private long offset;
    private long rawLength;
    private boolean blockEncrypt;
    private byte status;
    private long refFileID = -1L;
    private byte[] rawChecksum;
    private byte rawChecksumType;
    private byte[] checksum;
    private byte checksumType;
    private int compressType;
    private long timestamp;
    private long crypto;
    private int blockSize;
    private int blockOriginalSize;
    private long lastModified;
    private boolean complete;
    private String blocksHome;
    private String backupJob;
    private String fullSourcePath;
    private boolean dedupe;

    /**
     * A chunk kept as a segment of a data block: the block (sequence, chunk, offset) and its
     * destination, the stored and raw lengths and checksums, and the block's own sizes.
     */
    public ChunkInfo(int version, long fileID, long dataID, long backupJobID, int blockSeq, int chunkNo, long offset, long length,
        long rawLength, boolean blockEncrypt, byte status, long refFileID, byte[] rawChecksum, byte rawChecksumType, byte[] checksum,
        byte checksumType, int compressType, long timestamp, long crypto, long destID, int blockSize, int blockOriginalSize,
        long lastModified, boolean complete, String blocksHome, String backupJob, String fullSourcePath, boolean dedupe)
    {
        this(destID, length);
        this.version = version;
        this.fileID = fileID;
        this.dataID = dataID;
        this.backupJobID = backupJobID;
        this.blockSeq = blockSeq;
        this.chunkNo = chunkNo;
        this.offset = offset;
        this.rawLength = rawLength;
        this.blockEncrypt = blockEncrypt;
        this.status = status;
        this.refFileID = refFileID;
        this.rawChecksum = rawChecksum;
        this.rawChecksumType = rawChecksumType;
        this.checksum = checksum;
        this.checksumType = checksumType;
        this.compressType = compressType;
        this.timestamp = timestamp;
        this.crypto = crypto;
        this.blockSize = blockSize;
        this.blockOriginalSize = blockOriginalSize;
        this.lastModified = lastModified;
        this.complete = complete;
        this.blocksHome = blocksHome;
        this.backupJob = backupJob;
        this.fullSourcePath = fullSourcePath;
        this.dedupe = dedupe;
    }

    public int getVersion() { return version; }
    public long getFileID() { return fileID; }
    public long getDataID() { return dataID; }
    public long getBackupJobID() { return backupJobID; }
    public int getBlockSeq() { return blockSeq; }
    public int getChunkNo() { return chunkNo; }
    public long getOffset() { return offset; }
    /** Where the chunk starts in the file's data on its destination (FlushData sets it when it writes). */
    public final void setOffset(long offset) { this.offset = offset; }
    public long getRawLength() { return rawLength; }
    public boolean isBlockEncrypt() { return blockEncrypt; }
    public byte getStatus() { return status; }
    public long getRefFileID() { return refFileID; }
    public byte[] getRawChecksum() { return rawChecksum; }
    public byte getRawChecksumType() { return rawChecksumType; }
    public byte[] getChecksum() { return checksum; }
    public byte getChecksumType() { return checksumType; }
    public int getCompressType() { return compressType; }
    public long getTimestamp() { return timestamp; }
    public long getCrypto() { return crypto; }
    public int getBlockSize() { return blockSize; }
    public int getBlockOriginalSize() { return blockOriginalSize; }
    public long getLastModified() { return lastModified; }
    public boolean isComplete() { return complete; }
    public String getBlocksHome() { return blocksHome; }
    public String getBackupJob() { return backupJob; }
    public String getFullSourcePath() { return fullSourcePath; }
    public boolean isDedupe() { return dedupe; }

    /** The file this chunk belongs to (its file id). */
    public long getId() { return fileID; }

    /** The job group the chunk is kept under: the job that wrote it. */
    public String getInBackupJob() { return backupJob; }

    /** The data lies only in a shared data block (it has a data id), not in a chunk file of its own. */
    public boolean isSharedBlockOnly() { return dataID != -1L; }

    public final long getDestID()
    {
        return destID;
    }

    /** Records the destination the chunk was written to. */
    public final void setDestId(long destID)
    {
        this.destID = destID;
    }

    public final long getDestId()
    {
        return destID;
    }

    public final long getLength()
    {
        return length;
    }

    @Override
    public String toString()
    {
        return "[ChunkInfo] dest=" + destID + " length=" + length;
    }
}
