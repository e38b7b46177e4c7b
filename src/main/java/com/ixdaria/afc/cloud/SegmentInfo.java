/*
 * Holds one segment's placement and metadata as an immutable record, built either field by field
 * or through create with the fixed values of a fresh segment. The getters return the fields as
 * stored. The checksum arrays are the caller's own arrays, so changing them afterwards changes the
 * segment. getFileName and getCacheKey derive the block file's path and a cache key from the job,
 * block sequence, chunk number and destination.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.IConstant;

import java.util.Arrays;

/**
 * A segment of a data block in the cloud: where it lies in its block (offset, stored length and
 * length before compression), which backup job, block, chunk and file it belongs to, its
 * checksums, its encryption and the destination that holds the block.
 */
public class SegmentInfo
{
	private final int iIndex;				// position of the segment in its upload
	private final int iRetry;				// times the segment was sent again
	private final boolean bNew;				// written by this job (not found in the store)
	private final long lOffset;
	private final int iLength;
	private final int iRawLength;
	public final String sBackupByJob;
	private final int iBlockSeq;
	private final int iChunkNo;
	private final long lFileId;
	private final byte byStatus;
	private final long lRefFileId;			// file whose data this segment reuses, -1 for none
	private final byte[] abRawChecksum;
	private final byte byRawChecksumType;
	private final byte[] abChecksum;
	private final byte byChecksumType;
	private final int iCompressType;		// IConstant.DEFAULT_VALUE for the store's default
	private final long lTimestamp;
	private final long lCrypto;
	private final long lDestId;
	private final int iBlockSize;			// size of the whole block file
	private final boolean bComplete;		// the segment is fully in its block

	/**
	 * Assigns every field as given, with no checks; this argument order puts the raw checksum and
	 * its type before the stored checksum.
	 */
	public SegmentInfo(int iIndex, int iRetry, boolean bNew, long lOffset, int iLength, int iRawLength, String sBackupByJob,
		int iBlockSeq, int iChunkNo, long lFileId, byte byStatus, long lRefFileId, byte[] abRawChecksum, byte byRawChecksumType,
		byte[] abChecksum, byte byChecksumType, int iCompressType, long lTimestamp, long lCrypto, long lDestId, int iBlockSize,
		boolean bComplete)
	{
		this.iIndex = iIndex;
		this.iRetry = iRetry;
		this.bNew = bNew;
		this.lOffset = lOffset;
		this.iLength = iLength;
		this.iRawLength = iRawLength;
		this.sBackupByJob = sBackupByJob;
		this.iBlockSeq = iBlockSeq;
		this.iChunkNo = iChunkNo;
		this.lFileId = lFileId;
		this.byStatus = byStatus;
		this.lRefFileId = lRefFileId;
		this.abRawChecksum = abRawChecksum;
		this.byRawChecksumType = byRawChecksumType;
		this.abChecksum = abChecksum;
		this.byChecksumType = byChecksumType;
		this.iCompressType = iCompressType;
		this.lTimestamp = lTimestamp;
		this.lCrypto = lCrypto;
		this.lDestId = lDestId;
		this.iBlockSize = iBlockSize;
		this.bComplete = bComplete;
	}

	/**
	 * A new segment (first in its upload, not yet retried, status 1, no reused data, default
	 * compression).
	 */
	public static SegmentInfo create(long lOffset, int iLength, int iRawLength, String sBackupByJob, int iBlockSeq, int iChunkNo,
		long lFileId, byte[] abChecksum, byte byChecksumType, byte[] abRawChecksum, byte byRawChecksumType, int iBlockSize,
		long lTimestamp, long lCrypto, long lDestId, boolean bComplete)
	{
		// create takes the stored checksum before the raw one, the reverse of the constructor, and
		// puts them back in constructor order here; bNew is always true for a created segment.
		return new SegmentInfo(0, 0, true, lOffset, iLength, iRawLength, sBackupByJob, iBlockSeq, iChunkNo, lFileId, (byte) 1, -1L,
			abRawChecksum, byRawChecksumType, abChecksum, byChecksumType, IConstant.DEFAULT_VALUE, lTimestamp, lCrypto, lDestId,
			iBlockSize, bComplete);
	}

	public int getIndex() { return iIndex; }
	public int getRetry() { return iRetry; }
	public boolean isNew() { return bNew; }
	public long getOffset() { return lOffset; }
	public int getLength() { return iLength; }
	public int getRawLength() { return iRawLength; }
	public String getBackupByJob() { return sBackupByJob; }
	public int getBlockSeq() { return iBlockSeq; }
	public int getChunkNo() { return iChunkNo; }
	public long getFileId() { return lFileId; }
	public byte getStatus() { return byStatus; }
	public long getRefFileId() { return lRefFileId; }
	public byte[] getRawChecksum() { return abRawChecksum; }
	public byte getRawChecksumType() { return byRawChecksumType; }
	public byte[] getChecksum() { return abChecksum; }
	public byte getChecksumType() { return byChecksumType; }
	public int getCompressType() { return iCompressType; }
	public long getTimestamp() { return lTimestamp; }
	public long getCrypto() { return lCrypto; }
	/**
	 * Returns lDestId, the same value that prefixes the cache key.
	 */
	public long getDestIdx() { return lDestId; }
	public int getBlockSize() { return iBlockSize; }
	public boolean isComplete() { return bComplete; }

	/**
	 * The block file holding this segment, relative to its source folder: the job's folder, then
	 * the block group (for a block stored in the cloud, fromCloud != 0) or none (a local block),
	 * then the block and chunk ({@link com.ixdaria.afc.bfs.cloud.CloudBlockUtil}).
	 */
	public String getFileName(int fromCloud)
	{
		// Passes no base folder, fromCloud == 0 as the fifth argument and false as the last; the
		// path depends on the job, block sequence and chunk number only, not on the offset, so all
		// segments of one block share it.
		return com.ixdaria.afc.bfs.cloud.CloudBlockUtil.buildCloudPath(null, sBackupByJob, iBlockSeq, iChunkNo, fromCloud == 0, false);
	}

	/** The key of this segment's block file in a cache of block files (destination and path). */
	public String getCacheKey(int fromCloud)
	{
		// Prefixing the destination id keeps the same block path on two destinations apart: with
		// id 7 the key is "7:" followed by the path.
		return lDestId + ":" + getFileName(fromCloud);
	}

	@Override
	public String toString()
	{
		// Arrays.toString prints the checksum bytes as signed decimals, and a null array as
		// "null".
		return "[SegmentInfo][job=" + sBackupByJob + "][blockSeq=" + iBlockSeq + "][chunkNo=" + iChunkNo + "][offset=" + lOffset
			+ "][length=" + iLength + "][rawLength=" + iRawLength + "][fileId=" + lFileId + "][destId=" + lDestId + "][blockSize="
			+ iBlockSize + "][checksum=" + Arrays.toString(abChecksum) + "/" + byChecksumType + "][rawChecksum="
			+ Arrays.toString(abRawChecksum) + "/" + byRawChecksumType + "][crypto=" + lCrypto + "]";
	}
}
