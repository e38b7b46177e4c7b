/*
 * Record of one chunk's data within a data block, built once with every field and only read
 * afterwards. It gives two derived views: the job group as the decimal text of the job id (a job
 * id of 1700 gives "1700"), and the path as the blocks home.
 */
package com.ixdaria.afc.bfs;

import java.util.Arrays;

/**
 * A reference to the data of one chunk in a data block: the backup job (as its encoded id), block,
 * chunk, destination and place in the block, its checksums and encryption, and the blocks home it
 * is kept under.
 */
public class ChunkRef
{
	/**
	 * Every field is final, but the checksum arrays are stored as passed and returned as they are,
	 * so their contents can still change.
	 */
	private final int iVersion;
	private final long lBackupJobId;
	private final int iBlockSeq;
	private final long lDestIdx;
	private final long lOffset;
	private final int iLength;
	private final int iRawLength;
	private final long lFileId;
	private final byte[] abRawChecksum;
	private final byte byRawChecksumType;
	private final byte[] abChecksum;
	private final byte byChecksumType;
	private final boolean bEncrypted;
	private final long lCrypto;
	private final int iChunkNo;
	private final boolean bCompressed;
	private final String sBlocksHome;
	private final boolean bShared;			// the data may be referenced by other files

	public ChunkRef(int iVersion, long lBackupJobId, int iBlockSeq, long lDestIdx, long lOffset, int iLength, int iRawLength,
		long lFileId, byte[] abRawChecksum, byte byRawChecksumType, byte[] abChecksum, byte byChecksumType, boolean bEncrypted,
		long lCrypto, int iChunkNo, boolean bCompressed, String sBlocksHome, boolean bShared)
	{
		this.iVersion = iVersion;
		this.lBackupJobId = lBackupJobId;
		this.iBlockSeq = iBlockSeq;
		this.lDestIdx = lDestIdx;
		this.lOffset = lOffset;
		this.iLength = iLength;
		this.iRawLength = iRawLength;
		this.lFileId = lFileId;
		this.abRawChecksum = abRawChecksum;
		this.byRawChecksumType = byRawChecksumType;
		this.abChecksum = abChecksum;
		this.byChecksumType = byChecksumType;
		this.bEncrypted = bEncrypted;
		this.lCrypto = lCrypto;
		this.iChunkNo = iChunkNo;
		this.bCompressed = bCompressed;
		this.sBlocksHome = sBlocksHome;
		this.bShared = bShared;
	}

	public int getVersion() { return iVersion; }
	public long getBackupJobId() { return lBackupJobId; }
	public int getBlockSeq() { return iBlockSeq; }
	public long getDestIdx() { return lDestIdx; }
	public long getOffset() { return lOffset; }
	public int getLength() { return iLength; }
	public int getRawLength() { return iRawLength; }
	public long getFileId() { return lFileId; }
	public byte[] getRawChecksum() { return abRawChecksum; }
	public byte getRawChecksumType() { return byRawChecksumType; }
	public byte[] getChecksum() { return abChecksum; }
	public byte getChecksumType() { return byChecksumType; }
	public boolean isEncrypted() { return bEncrypted; }
	public long getCrypto() { return lCrypto; }
	public int getChunkNo() { return iChunkNo; }
	public boolean isCompressed() { return bCompressed; }
	public String getBlocksHome() { return sBlocksHome; }
	public boolean isShared() { return bShared; }

	/** The job group of the block: its backup job as the encoded id. */
	public String getInBackupJob() { return String.valueOf(lBackupJobId); }

	/** Where the block is kept: its blocks home. */
	public String getPath() { return sBlocksHome; }

	@Override
	public String toString()
	{
		// Leaves out the version, raw checksum, encryption, crypto, compression and sharing. A
		// null checksum prints as null through Arrays.toString.
		return "[ChunkRef][jobId=" + lBackupJobId + "][blockSeq=" + iBlockSeq + "][chunkNo=" + iChunkNo + "][destIdx=" + lDestIdx
			+ "][offset=" + lOffset + "][length=" + iLength + "][rawLength=" + iRawLength + "][fileId=" + lFileId + "][blocksHome="
			+ sBlocksHome + "][checksum=" + Arrays.toString(abChecksum) + "]";
	}
}
