/*
 * Stateless static helpers. buildCloudPath assembles a block's path from the home, the job, the
 * group from toBlockGroup, the sequence, the chunk number and the temporary suffix.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * Locates data blocks in the cloud. The blocks of a backup job are numbered by a block sequence
 * and kept under the job's folder of the blocks home, BLOCKS_PER_GROUP blocks to a group folder:
 * {@code <blocksHome>/<backupJob>/<group>/<blockSeq>}. A block written in several chunks has one
 * file per chunk; chunk n > 0 is named {@code <blockSeq>.<n>} beside the block.
 */
public class CloudBlockUtil
{
	public static final int BLOCKS_PER_GROUP = 1000;

	/** Suffix of a block file while it is being written. */
	public static final String TEMP_SUFFIX = ".tmp";

	/**
	 * The group folder of a block (its chunks stay in the same group).
	 *
	 * @param bCheck true to refuse a negative block sequence or chunk number, or a group that does
	 *            not fit a short
	 * @throws IllegalArgumentException when bCheck is set and the values are out of range
	 */
	public static int toBlockGroup(int iBlockSeq, int iChunkNo, boolean bCheck)
	{
		// Integer division: blocks 0 to 999 are in group 0, and block 2500 is in group 2.
		int group = iBlockSeq / BLOCKS_PER_GROUP;
		// The chunk number takes part only in this check. Groups above Short.MAX_VALUE (32767)
		// mean sequences from 32,768,000 upward are refused.
		if (bCheck && (iBlockSeq < 0 || iChunkNo < 0 || group > Short.MAX_VALUE))
		{
			throw new IllegalArgumentException("[CloudBlockUtil.toBlockGroup] Invalid block " + iBlockSeq + " chunk " + iChunkNo);
		}
		return group;
	}

	/**
	 * The path of a block (or one of its chunks) in the cloud.
	 *
	 * @param bFlat true for a block kept directly in the job's folder, without a group folder
	 * @param bTemp true for the name the block has while it is being written
	 */
	public static String buildCloudPath(String sBlocksHome, String sBackupJob, int iBlockSeq, int iChunkNo, boolean bFlat, boolean bTemp)
	{
		StringBuilder sb = new StringBuilder(sBlocksHome == null ? "" : sBlocksHome);
		// Adds a slash only when the home does not already end with one; a null or empty home
		// gives a path that starts with the job.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/')
		{
			sb.append('/');
		}
		sb.append(sBackupJob).append('/');
		if (!bFlat)
		{
			// Always checked here, so a negative sequence or chunk number throws unless bFlat
			// skips the group folder.
			sb.append(toBlockGroup(iBlockSeq, iChunkNo, true)).append('/');
		}
		sb.append(iBlockSeq);
		// Chunk 0 is the block's own file; for example, home "b", job "J", block 2500, chunk 3 and
		// temp give b/J/2/2500.3.tmp.
		if (iChunkNo > 0)
		{
			sb.append('.').append(iChunkNo);
		}
		if (bTemp)
		{
			sb.append(TEMP_SUFFIX);
		}
		return sb.toString();
	}
}
