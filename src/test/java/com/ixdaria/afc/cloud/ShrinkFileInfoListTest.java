/*
 * Checks ShrinkFileInfoList, which gathers segments of old data blocks to be copied into one new
 * block and writes itself as JSON. segment builds SegmentInfo values for one job, and ref copies
 * them into ChunkRef objects with a chosen job id. addItem places each new segment after the
 * previous one and attaches further files that share a segment to its existing item. parse must
 * restore the header fields, item order and back-links. A ChunkRef from another job must be
 * rejected without an item being added.
 */
package com.ixdaria.afc.cloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.ChunkRef;

/**
 * The block-shrink list: segments copied into a new data block, written to JSON and read back.
 */
class ShrinkFileInfoListTest
{
	private static final String JOB = "2021-01-02-03-04-05";

	/**
	 * Only block sequence, offset, length, raw length and checksum vary; the job is always JOB and
	 * every other field is fixed.
	 */
	private static SegmentInfo segment(int blockSeq, long offset, int length, int rawLength, byte[] checksum)
	{
		return SegmentInfo.create(offset, length, rawLength, JOB, blockSeq, 0, 10, checksum, (byte) 2, new byte[] { 9 }, (byte) 3,
			4096, 0L, 5L, 1L, true);
	}

	/**
	 * Copies the segment's fields into a ChunkRef. The caller picks the job id, so a mismatching
	 * job can be tried.
	 */
	private static ChunkRef ref(SegmentInfo s, long jobId)
	{
		return new ChunkRef(1, jobId, s.getBlockSeq(), s.getDestIdx(), s.getOffset(), s.getLength(), s.getRawLength(), s.getFileId(),
			s.getRawChecksum(), s.getRawChecksumType(), s.getChecksum(), s.getChecksumType(), true, s.getCrypto(), s.getChunkNo(), true,
			"home", true);
	}

	@Test
	void mainRoundTripsItsListThroughJson() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// main prints to System.out, so its output is captured here. The original stream is
		// restored in finally even if main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try
		{
			ShrinkFileInfoList.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		String printed = buf.toString("UTF-8");
		assertTrue(printed.contains("\"shrinkFiles\""), printed);
		assertTrue(printed.contains("[SegmentInfo]"), printed);
	}

	@Test
	void segmentsArePackedAndSurviveJson() throws Exception
	{
		ShrinkFileInfoList list = new ShrinkFileInfoList("home", JOB, 7, "key", "sub");
		long jobId = BackupFile.encodeBackupJob(JOB);
		SegmentInfo a = segment(3, 200, 100, 150, new byte[] { 1, 2 });
		SegmentInfo b = segment(4, 0, 50, 60, new byte[] { 3 });
		// addItem returns true for a segment not yet in the list.
		assertTrue(list.addItem(a, ref(a, jobId), new BackupFile(), (short) 2));
		assertTrue(list.addItem(b, ref(b, jobId), new BackupFile(), (short) 2));
		// a second file sharing segment a is attached to its item, not copied again
		assertFalse(list.addItem(a, ref(a, jobId), new BackupFile(), (short) 2));
		// The new block holds the stored lengths 100 + 50 = 150 bytes, while the raw lengths give
		// 150 + 60 = 210.
		assertEquals(150, list.getFileSize());
		assertEquals(210, list.getOriginalFileSize());
		// Item 0, made for segment a, now carries the two BackupFiles added for it.
		assertEquals(2, list.getBackupFiles(list.getList().get(0)).size());

		ShrinkFileInfoList back = ShrinkFileInfoList.parse(list.toJSONString());
		assertEquals("home", back.getBlocksHome());
		assertEquals(JOB, back.getBackupByJob());
		assertEquals(7, back.getBlockSeq());
		assertEquals(150, back.getFileSize());
		assertEquals(2, back.getSize());
		ShrinkFileInfoList.Item second = back.getList().get(1);
		// Parsing rebuilds each item's link back to the list that owns it.
		assertSame(back, second.getList());
		assertEquals(1, second.getID());
		assertEquals(4, second.getOldBlockSeq());
		// Item 1 starts at 100 because item 0's 100 bytes occupy the new block from offset 0.
		assertEquals(100, second.getNewOffset());
		assertEquals(2, second.getDestID());
		assertArrayEquals(new byte[] { 3 }, second.getChecksum());
		// The old segment keeps its place in the old block (offset 200 in block 3) apart from the
		// new offset.
		SegmentInfo old = back.getList().get(0).getOldSegmentInfo();
		assertEquals(200, old.getOffset());
		assertEquals(3, old.getBlockSeq());
		assertEquals(JOB, old.getBackupByJob());
	}

	@Test
	void chunkOfAnotherJobIsRefused()
	{
		ShrinkFileInfoList list = new ShrinkFileInfoList("home", JOB, 1, "key", "sub");
		SegmentInfo s = segment(1, 0, 10, 10, new byte[] { 1 });
		assertThrows(IllegalArgumentException.class,
			() -> list.addItem(s, ref(s, BackupFile.encodeBackupJob("2020-01-01-00-00-00")), new BackupFile(), (short) 0));
		// The refused segment left no item behind.
		assertEquals(0, list.getSize());
		// With no items, updateValid on index 0 throws instead of doing nothing.
		assertThrows(RuntimeException.class, () -> list.updateValid(0, false));
	}
}
