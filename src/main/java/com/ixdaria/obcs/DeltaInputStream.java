/*
 * Builds a block-by-block delta from a map of marked blocks instead of comparing checksums.
 * generateDelta takes the subclass's data map, else a bit map already set, else loadUnusedData. It
 * opens the output, walks the file in block-size steps and closes the output even when a step
 * fails. Unmarked blocks, and zero blocks under skipZeroClusters, become copies; other marked
 * blocks are read and go out as data or join a zero run written when the run ends. Once a map
 * exists, its block size is used.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.delta.CancelledException;
import com.ixdaria.afc.delta.DeltaChanges;
import com.ixdaria.afc.delta.DeltaGenerator;
import com.ixdaria.afc.delta.DeltaOption;
import com.ixdaria.afc.delta.DeltaOutput;
import com.ixdaria.afc.delta.DeltaProcessException;
import com.ixdaria.afc.delta.DeltaSource;
import com.ixdaria.afc.delta.TaskMonitor;
import com.ixdaria.afc.io.RandomAccessInput;
import com.ixdaria.ani.util.BitMap;
import com.ixdaria.ani.util.DataMap;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Delta of a disk-like file whose changed blocks are known (a block map) instead of found by
 * checksums: every marked block is read from the input and becomes a DATA unit; every unmarked
 * block is taken from the previous version (COPY at the
 * same offset). Marked blocks of zeros go out as zero runs, or are skipped. The delta is written to fDelta in the format of {@link DeltaOutput}.
 * Subclasses say which blocks are marked: {@link #loadChangeBitMap()}, {@link #addRequiredHeader},
 * {@link #addTrailingRange}, or a data map of their own ({@link #dataMap}).
 */
public class DeltaInputStream extends DeltaGenerator
{
	/** Block size when neither the caller nor the option gives one. */
	public static final int DEFAULT_BLOCK_SIZE = 64 * 1024;

	protected final TaskMonitor taskMonitor;
	protected final String fileName;
	protected final long fileSize;
	protected final String filePath;
	/**
	 * Only passed to the context's changes call, which decides the changed ranges.
	 */
	protected final InputStream prev;
	protected final RandomAccessInput input;
	/** The same input, under the name the VDDK streams use. */
	protected final RandomAccessInput dataStream;
	/**
	 * Always 0; readBlock adds it to each block position.
	 */
	protected final long offset;
	protected final boolean compressed;
	protected final boolean encrypted;
	protected final boolean skipZeroClusters;
	protected final DeltaContext context;

	protected BitMap bitMap;
	protected DataMap dataMap;
	protected int dataRangeOption = 0;
	/**
	 * Null unless MD5 was asked for; it only ever takes in DATA blocks, not copied or zero ones.
	 */
	protected MessageDigest digest;
	/**
	 * Sized to the option's block size here; generateDelta enlarges it when the map's blocks are
	 * larger.
	 */
	protected byte[] zeroBuffer;

	protected StreamWatchdog watchdog;
	protected String watchdogKey;

	/**
	 * @param source the delta settings (a {@link DeltaOption} gives the block size)
	 * @param fDelta where the delta is written
	 * @param prev the stream of the previous version, handed to the context
	 * @param input the new content
	 * @param blockSize the block size, or -1 for the option's
	 * @param maxDeltaSize the size the delta may reach, or -1 for no limit (the content starts at 0)
	 * @param md5Enabled digest the data written into {@link #digest}
	 * @param skipZeroClusters whether marked blocks of zeros are skipped (taken from the previous
	 *       version) instead of going out as zero runs ({@link #emitZeroRun})
	 */
	public DeltaInputStream(DeltaSource source, TaskMonitor monitor, String fileName, long fileSize, String filePath, File fDelta, InputStream prev, RandomAccessInput input, int blockSize, long maxDeltaSize, boolean flagM, boolean compressed, boolean encrypted, boolean md5Enabled, boolean skipZeroClusters, DeltaContext context) throws IOException
	{
		// Block size order: a positive argument, else the DeltaOption's size, else
		// DEFAULT_BLOCK_SIZE; a source that is not a DeltaOption gives the superclass a null
		// option.
		super(source instanceof DeltaOption ? (DeltaOption) source : null, monitor, fileName, fileSize, filePath, fDelta, null,
				blockSize > 0 ? blockSize : source instanceof DeltaOption ? ((DeltaOption) source).getBlockSize() : DEFAULT_BLOCK_SIZE, null, flagM);
		this.taskMonitor = monitor;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.filePath = filePath;
		this.prev = prev;
		this.input = input;
		this.dataStream = input;
		this.offset = 0;
		this.deltaSizeLimit = maxDeltaSize;
		this.compressed = compressed;
		this.encrypted = encrypted;
		this.skipZeroClusters = skipZeroClusters;
		this.context = context;
		// No checksums of a previous version: the map says what changed
		this.skipComparison = true;
		this.zeroBuffer = new byte[super.getBlockSize()];
		// A missing MD5 algorithm surfaces as an IOException from the constructor.
		if (md5Enabled)
		{
			try
			{
				digest = MessageDigest.getInstance("MD5");
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	public BitMap getBitMap()
	{
		return bitMap;
	}

	/** The block size of the block map, or of the option until there is one. */
	@Override
	public int getBlockSize()
	{
		// A data map wins over a bit map, matching the map generateDelta walks.
		if (dataMap != null) return dataMap.getBlockSize();
		if (bitMap != null) return bitMap.getBlockSize();
		return super.getBlockSize();
	}

	/** log2 of the block size. */
	public int getBlockBitSize()
	{
		// Exact only for power-of-two sizes; 65536 gives 16.
		return Integer.numberOfTrailingZeros(getBlockSize());
	}

	/**
	 * The blocks to send: the changes, the required header and the trailing range.
	 */
	protected BitMap loadUnusedData() throws IOException
	{
		// A subclass may return null here; the result is then an empty map, so only the header and
		// trailing ranges are marked and every other block is copied.
		BitMap map = loadChangeBitMap();
		if (map == null) map = new BitMap(super.getBlockSize());
		addRequiredHeader(map);
		addTrailingRange(map);
		return map;
	}

	/**
	 * The changed blocks: the ranges the context knows, or every block when it knows none.
	 */
	protected BitMap loadChangeBitMap() throws IOException
	{
		// No context, or a context with no change list, means every block is marked.
		DeltaChanges changes = context != null ? context.changes(deltaOption, prev) : null;
		BitMap map = new BitMap(super.getBlockSize());
		if (changes == null)
		{
			map.set();
			return map;
		}
		for (long[] range : changes.getRanges())
			addRange(range[0], range[1], map);
		return map;
	}

	protected void addRequiredHeader(BitMap bitmap) throws IOException
	{
	}

	protected void addTrailingRange(BitMap bitmap) throws IOException
	{
	}

	/** Marks every block that holds a byte of [offset, offset + length). */
	protected void addRange(long offset, long length, BitMap bitmap)
	{
		// An empty or negative length marks nothing.
		if (length <= 0) return;
		int size = bitmap.getBlockSize();
		// Covers the first through the last byte; with blocks of 65536, offset 100000 and length
		// 50000 mark blocks 1 and 2 (100000/65536 and 149999/65536).
		for (long i = offset / size; i <= (offset + length - 1) / size; i++)
			bitmap.set((int) i);
	}

	@Override
	protected void generateDelta() throws DeltaProcessException, IOException
	{
		// A map set earlier, by a subclass or a previous call, is reused instead of being loaded
		// again.
		if (bitMap == null && dataMap == null) bitMap = loadUnusedData();
		BitMap map = dataMap != null ? dataMap : bitMap;
		int size = map.getBlockSize();
		byte[] buffer = new byte[size];
		// Growing the buffer keeps isZero and the zero handling within bounds when the map's
		// blocks exceed the option's size.
		if (zeroBuffer.length < size) zeroBuffer = new byte[size];

		openOutput();
		try
		{
			long zeroRun = 0;
			int zeroRunStart = 0;
			int index = 0;
			// index counts blocks in step with pos; the last block may be short: a 150000-byte
			// file in 65536-byte blocks ends with a block of 18928 bytes.
			for (long pos = 0; pos < fileSize; pos += size, index++)
			{
				// Checked once per block; the CancelledException passes through finally, so the
				// output is still closed.
				if (interrupted) throw new CancelledException("[DeltaInputStream.generateDelta] Interrupted by user");

				// n is the size of this block, clipped at the end of the file.
				int n = (int) Math.min(size, fileSize - pos);
				// Any block that is not written as zero must end an open zero run first, so the
				// zero units stay in file order.
				if (!map.get(index))
				{
					if (zeroRun > 0) emitZeroRun(0, zeroRun, zeroRunStart);
					zeroRun = 0;
					addCopy(pos, n);
					continue;
				}

				// Only marked blocks are read from the input; unmarked ones cost no read.
				readBlock(pos, buffer, n);
				// Percent of the file covered through this block, reported only for blocks that
				// are read; a block ending at 750 of 1000 bytes gives 75.
				statusParams[0] = Integer.valueOf((int) ((100 * (pos + n)) / fileSize));
				taskMonitor.fireGeneratingCBTDeltaStatus(statusParams);
				boolean zero = isZero(buffer, n);
				// With skipZeroClusters, the zero block keeps the previous version's content
				// instead of being written as zeros.
				if (zero && skipZeroClusters)
				{
					// Skipped like an unmarked block
					if (zeroRun > 0) emitZeroRun(0, zeroRun, zeroRunStart);
					zeroRun = 0;
					addCopy(pos, n);
				}
				else if (!zero)
				{
					if (zeroRun > 0) emitZeroRun(0, zeroRun, zeroRunStart);
					zeroRun = 0;
					addData(buffer, 0, n);
					if (digest != null) digest.update(buffer, 0, n);
				}
				else
				{
					// Zero blocks are only counted here; their units are written by emitZeroRun
					// when the run ends.
					if (zeroRun == 0)
					{
						// The superclass's emitUnit runs once as each zero run starts, with the
						// run's first block index recorded for emitZeroRun.
						emitUnit(sourceData, deltaOutput);
						zeroRunStart = index;
					}
					zeroRun += n;
				}
			}
			// A run reaching the end of the file is written here, followed by one last emitUnit
			// call.
			if (zeroRun > 0) emitZeroRun(0, zeroRun, zeroRunStart);
			emitUnit(sourceData, deltaOutput);
		}
		finally
		{
			closeOutput();
		}
	}

	private void readBlock(long pos, byte[] buffer, int n) throws IOException
	{
		input.seek(offset + pos);
		// read may return fewer bytes than asked, so it is repeated until n bytes are in; an early
		// end of input throws EOFException naming the missing position.
		for (int done = 0; done < n;)
		{
			int r = input.read(buffer, done, n - done);
			if (r < 0) throw new EOFException("[DeltaInputStream] \"" + fileName + "\" ends before " + (pos + n));
			done += r;
		}
		// Counts only the bytes of marked blocks that were read.
		rawFileReadSize += n;
	}

	private boolean isZero(byte[] buffer, int n)
	{
		for (int i = 0; i < n; i++)
			if (buffer[i] != 0) return false;
		return true;
	}

	/**
	 * A run of zero blocks starting at block runStartRowId: one ZERO unit per block.
	 */
	protected void emitZeroRun(int streamId, long runSize, int runStartRowId) throws DeltaProcessException
	{
		int size = getBlockSize();
		// With blocks of 65536, a 150000-byte run from block 4 starts at 262144 and writes units
		// of 65536 (block 4), 65536 (block 5) and 18928 (block 6).
		long pos = (long) runStartRowId * size;
		for (int index = runStartRowId; runSize > 0; index++)
		{
			// Only the last unit can be short, as the run's bytes are whole blocks except perhaps
			// the file's final one.
			int n = (int) Math.min(size, runSize);
			addZeroUnit(index, pos, n);
			pos += n;
			runSize -= n;
		}
	}

	/** Zero block iIndex of zeroCount bytes at offset. */
	protected void addZeroUnit(int iIndex, long offset, int zeroCount) throws DeltaProcessException
	{
		emitZeroUnit(deltaOption, iIndex, 0, offset, zeroCount);
	}

	/** Writes a ZERO unit of zeroCount bytes (block iIndex at offset) to this stream's delta. */
	protected void emitZeroUnit(DeltaOption option, int iIndex, int streamId, long offset, long zeroCount) throws DeltaProcessException
	{
		// Passes stream 0 and flags 0; only the byte count reaches the output.
		emitZeroUnit(deltaOutput, streamId, 0, zeroCount, iIndex);
	}

	/** Writes a ZERO unit of runSize bytes (from block runStartRowId) to output. */
	protected void emitZeroUnit(DeltaOutput output, int streamId, int flags, long runSize, int runStartRowId) throws DeltaProcessException
	{
		try
		{
			// An IOException from the output becomes a DeltaProcessException carrying its message
			// and cause.
			output.zero(runSize);
		}
		catch (IOException e)
		{
			throw new DeltaProcessException("[DeltaInputStream.emitZeroUnit] Error=" + e.getMessage(), e);
		}
	}

	/** The data map of the subclass, when it has one; null here. */
	protected DataMap resolveDataMap() throws IOException
	{
		return dataMap;
	}

	/**
	 * Always 0 here, as is the swap file size below.
	 */
	public long getSkippedClusterSize()
	{
		return 0;
	}

	public long getSkippedSwapFileSize()
	{
		return 0;
	}
}
