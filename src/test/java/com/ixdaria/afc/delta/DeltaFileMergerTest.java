/*
 * Builds deltas the way the next backup would and merges them back. delta writes the block
 * checksums of the previous bytes with ChecksumPairList at 2048-byte blocks and gives them, with
 * the new bytes, to DeltaGenerator, which writes the delta file. merge lists the full file and the
 * deltas in order as a DeltaFileInfo chain and runs DeltaFileMerger through an anonymous subclass
 * that writes into a RandomAccessFile. The tests compare the merged bytes with the newest version,
 * bound the delta sizes to show that only changed blocks are carried, and expect
 * DeltaProcessException for damaged or mismatched deltas.
 */
package com.ixdaria.afc.delta;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * In-file deltas built by {@link DeltaGenerator} against the block checksums of the previous
 * version, merged in a chain onto the full file by {@link DeltaFileMerger}.
 */
class DeltaFileMergerTest
{
	private static final int BLOCK = 2048;

	@TempDir
	File dir;

	/**
	 * A fixed seed makes every run produce the same data, so size bounds and failures can be
	 * reproduced.
	 */
	private final Random random = new Random(7);

	private byte[] randomBytes(int n)
	{
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	private File write(String name, byte[] content) throws IOException
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), content);
		return f;
	}

	/** The delta of next against the checksums of prev, as the next backup makes it. */
	private File delta(String name, byte[] prev, byte[] next, ChecksumPair kind) throws IOException
	{
		ByteArrayOutputStream checksums = new ByteArrayOutputStream();
		// The checksum list is written into a byte array because DeltaGenerator reads it as an
		// InputStream.
		ChecksumPairList.generate(new ByteArrayInputStream(prev), BLOCK, kind).write(checksums);
		File fDelta = new File(dir, name);
		new DeltaGenerator(new DefaultDeltaOption(BLOCK, false, false), new TaskMonitor(), name, next.length, name, fDelta,
				new ByteArrayInputStream(checksums.toByteArray()), -1, new ByteArrayInputStream(next), false).execute();
		return fDelta;
	}

	private byte[] merge(File full, File... deltas) throws IOException
	{
		ArrayList<DeltaFileInfo> chain = new ArrayList<DeltaFileInfo>();
		chain.add(new DeltaFileInfo(full, full.length()));
		for (File d : deltas) chain.add(new DeltaFileInfo(d, d.length()));
		File out = new File(dir, "merged");
		try (RandomAccessFile target = new RandomAccessFile(out, "rw"))
		{
			// out is reused by every merge in a test, and emptying it keeps a shorter result from
			// ending in bytes from an earlier merge.
			target.setLength(0);
			new DeltaFileMerger(new TaskMonitor(), chain, null, false)
			{
				// writeTo and seek send the merger's output and positioning to the same target
				// file.
				public void writeTo(DeltaOutput output) throws IOException
				{
					output.writeTo(target);
				}

				public void seek(long pos) throws IOException
				{
					target.seek(pos);
				}
			}.process();
		}
		return Files.readAllBytes(out.toPath());
	}

	@Test
	void chainOfDeltasRebuildsNewestVersion() throws IOException
	{
		byte[] v1 = randomBytes(200000);
		// insert in the middle of a block, delete a range, append
		byte[] v2 = concat(Arrays.copyOfRange(v1, 0, 5000), randomBytes(1000), Arrays.copyOfRange(v1, 5000, 90000), Arrays.copyOfRange(v1, 93000, 200000), randomBytes(777));
		// v3 inserts 3 bytes at 150000 and drops the last 20000 bytes of v2. Its delta uses
		// another checksum kind, so the chain mixes kinds.
		byte[] v3 = concat(Arrays.copyOfRange(v2, 0, 150000), randomBytes(3), Arrays.copyOfRange(v2, 150000, v2.length - 20000));

		File full = write("v1", v1);
		File d1 = delta("d1", v1, v2, new DefaultChecksumPair());
		File d2 = delta("d2", v2, v3, new FastChecksumPair());

		assertArrayEquals(v3, merge(full, d1, d2));
		// only the changed blocks travel
		assertTrue(d1.length() < 1000 + 777 + 6 * BLOCK, "delta size " + d1.length());
	}

	@Test
	void changesAtBlockBoundariesSendOnlyTheirBlocks() throws IOException
	{
		byte[] v1 = randomBytes(BLOCK * 10);
		byte[] v2 = v1.clone();
		// 6144 is the first byte of block 3 and 12287 is the last byte of block 5, so exactly two
		// blocks differ and the delta stays under two blocks plus 200 bytes.
		v2[BLOCK * 3] ^= 1; // first byte of block 3
		v2[BLOCK * 6 - 1] ^= 1; // last byte of block 5
		File d = delta("d", v1, v2, new WideChecksumPair());

		assertArrayEquals(v2, merge(write("v1", v1), d));
		assertTrue(d.length() < 2 * BLOCK + 200, "delta size " + d.length());

		// a previous version with a short last block still matches it
		byte[] w1 = Arrays.copyOf(v1, BLOCK * 4 + 100);
		// w1 is 4 full blocks plus a 100-byte tail, and the 10-byte prefix shifts every block. The
		// delta stays under 200 bytes only if the shifted blocks, including the short last one,
		// are still found.
		byte[] w2 = concat(randomBytes(10), w1);
		File e = delta("e", w1, w2, new DefaultChecksumPair());
		assertArrayEquals(w2, merge(write("w1", w1), e));
		assertTrue(e.length() < 200, "delta size " + e.length());
	}

	@Test
	void emptyDeltas() throws IOException
	{
		byte[] v1 = randomBytes(50000);
		// Identical versions give a delta that only refers to old blocks and stays below 100
		// bytes.
		File same = delta("same", v1, v1, new DefaultChecksumPair());
		assertArrayEquals(v1, merge(write("v1", v1), same));
		assertTrue(same.length() < 100, "delta size " + same.length());

		File empty = delta("empty", v1, new byte[0], new DefaultChecksumPair());
		// An empty new version merges to an empty file, even though the base has 50000 bytes.
		assertEquals(0, merge(write("v1", v1), empty).length);

		// no previous version: everything is data
		File fromNothing = delta("new", new byte[0], v1, new DefaultChecksumPair());
		// An empty previous version has no checksums, so all 50000 bytes travel as data.
		assertArrayEquals(v1, merge(write("v0", new byte[0]), fromNothing));
	}

	@Test
	void corruptDeltaIsRefused() throws IOException
	{
		byte[] v1 = randomBytes(30000);
		byte[] v2 = concat(v1, randomBytes(5000));
		File full = write("v1", v1);
		byte[] good = Files.readAllBytes(delta("d", v1, v2, new DefaultChecksumPair()).toPath());

		byte[] flipped = good.clone();
		// 100 bytes from the end lies in the 5000 appended bytes carried as data, and a single
		// flipped bit there must make the merge fail.
		flipped[flipped.length - 100] ^= 0x40; // inside the appended data
		assertThrows(DeltaProcessException.class, () -> merge(full, write("flipped", flipped)));

		byte[] badMagic = good.clone();
		badMagic[0] = 'X';
		assertThrows(DeltaProcessException.class, () -> merge(full, write("magic", badMagic)));

		// A delta cut 7 bytes short is refused and is not merged partly.
		assertThrows(DeltaProcessException.class, () -> merge(full, write("cut", Arrays.copyOf(good, good.length - 7))));

		// a delta of another, shorter previous version copies past its end
		File other = write("other", Arrays.copyOf(v1, 1000));
		// The delta refers to blocks of the 30000-byte v1, so against a 1000-byte base it reads
		// past the end and the merge throws.
		assertThrows(DeltaProcessException.class, () -> merge(other, write("d2", good)));
	}
}
