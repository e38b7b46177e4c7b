/*
 * Writes the delta file for one new version. The constructor wraps the previous version's checksum
 * stream in a SourceData. generateDelta opens the output, scans the content in a sliding window,
 * writes DATA and COPY units through addData and addCopy, and closes the output with its end unit.
 * A pending COPY is kept in copyOffset and copyLength so that adjacent matches coalesce into one
 * unit; emitUnit flushes it, and it must run before any DATA unit so that units stay in
 * new-version order. getDeltaFileSize and getDeltaFileChecksum read the DeltaOutput once
 * generation has run.
 */
package com.ixdaria.afc.delta;

import com.ixdaria.obcs.AbstractDeltaBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds the in-file delta of a new version of a file: it slides over the new content with a
 * rolling checksum, and every block found among the checksums of the previous version becomes a
 * COPY unit; the bytes between matches become DATA units (see {@link DeltaOutput}).
 */
public class DeltaGenerator extends AbstractDeltaBuilder
{
	protected final DeltaOption deltaOption;
	protected final File fDelta;

	protected OutputStream deltaStream;
	protected DeltaOutput deltaOutput;

	// The COPY unit being built; contiguous matches grow it
	private long copyOffset = -1;
	private int copyLength = 0;

	/**
	 * Kept in a field so that finishDelta can drop the buffer after generation.
	 */
	private byte[] window;

	/**
	 * @param option the delta settings
	 * @param monitor receives the progress and error events
	 * @param fileName the file the new content comes from
	 * @param fileSize the size of the new content
	 * @param displayPath the path shown in progress events
	 * @param fDelta where the delta is written
	 * @param prevChecksum the checksums of the previous version ({@link ChecksumPairList#write})
	 * @param blockSize the block size of those checksums, or -1 for the option's
	 * @param content the new content
	 */
	public DeltaGenerator(DeltaOption option, TaskMonitor monitor, String fileName, long fileSize, String displayPath, File fDelta, InputStream prevChecksum, int blockSize, InputStream content, boolean flagM)
	{
		// A blockSize of 0 or below falls back to the option's size; for example, -1 with default
		// options gives 65536. The checksum stream is read only when getChecksumPairs is first
		// called.
		super(new SourceData(prevChecksum), displayPath, fileSize, monitor, content, blockSize > 0 ? blockSize : option.getBlockSize(), -1L, flagM, false, false);
		this.deltaOption = option;
		this.fDelta = fDelta;
	}

	@Override
	public ChecksumPairList getFullPairs(SourceData pData) throws DeltaProcessException
	{
		try
		{
			return pData.getChecksumPairs();
		}
		catch (DeltaProcessException e)
		{
			// DeltaProcessException is itself an IOException, so it is rethrown untouched here;
			// without this clause the next one would wrap it in a second DeltaProcessException.
			throw e;
		}
		catch (IOException e)
		{
			throw new DeltaProcessException("[DeltaGenerator.getFullPairs] Cannot read checksums. Error=" + e.getMessage(), e);
		}
	}

	/**
	 * Writes the COPY unit being built, if any.
	 */
	@Override
	public DeltaOutput emitUnit(SourceData pData, DeltaOutput pOutput) throws DeltaProcessException
	{
		try
		{
			// A copyLength of 0 means no COPY is pending. Resetting it after the write keeps one
			// pending copy from being written twice.
			if (copyLength > 0) pOutput.copy(copyOffset, copyLength);
			copyLength = 0;
			return pOutput;
		}
		catch (IOException e)
		{
			throw new DeltaProcessException("[DeltaGenerator.emitUnit] Error=" + e.getMessage(), e);
		}
	}

	protected void openOutput() throws IOException
	{
		// The header records the block size actually in use, which may come from the checksums
		// rather than from the option.
		deltaStream = new BufferedOutputStream(new FileOutputStream(fDelta));
		deltaOutput = new DeltaOutput(deltaStream);
		deltaOutput.writeHeader(getBlockSize());
	}

	protected void closeOutput() throws IOException
	{
		// finish writes END with the target length and unit count and flushes, before the
		// underlying stream is closed.
		deltaOutput.finish();
		deltaStream.close();
	}

	protected void addCopy(long offset, int length) throws DeltaProcessException
	{
		// Extends the pending COPY only when the new block starts where the pending one ends in
		// the previous version and the sum still fits in an int. For example, pending (0, 65536)
		// plus (65536, 65536) becomes (0, 131072), while pending (0, 65536) plus (200000, 65536)
		// writes the first unit and starts a new one.
		if (copyLength > 0 && copyOffset + copyLength == offset && copyLength <= Integer.MAX_VALUE - length)
		{
			copyLength += length;
			return;
		}
		// Otherwise the pending COPY is written first, so it precedes the new one in the delta.
		emitUnit(sourceData, deltaOutput);
		copyOffset = offset;
		copyLength = length;
	}

	protected void addData(byte[] b, int from, int to) throws IOException
	{
		// An empty range returns before emitUnit, which leaves the pending COPY open for a
		// following contiguous match.
		if (to <= from) return;
		// The pending COPY covers bytes that come before these, so it must be written first.
		emitUnit(sourceData, deltaOutput);
		deltaOutput.data(b, from, to - from);
	}

	@Override
	protected void generateDelta() throws DeltaProcessException, IOException
	{
		openOutput();
		try
		{
			final int n = getBlockSize();
			// With no checksums of a previous version every byte is new data
			if (matcher == null) matcher = new DefaultChecksumPair();
			// At least four blocks, so each refill after compaction adds at least three blocks'
			// worth of bytes unless the content ends.
			window = new byte[Math.max(BUFFER_SIZE, 4 * n)];
			byte[] buf = window;
			int start = 0; // window start
			int end = 0; // end of the bytes read
			int literal = 0; // start of the bytes not matched yet
			boolean eof = false;
			boolean rolling = false;
			long weak = 0;

			while (true)
			{
				if (interrupted) throw new CancelledException("[DeltaGenerator.generateDelta] Interrupted by user");

				// Refills while n or fewer bytes remain, because rolling needs the byte at start +
				// n and a window of exactly n bytes cannot advance. After EOF this branch is
				// skipped and the remaining bytes are scanned.
				if (end - start <= n && !eof)
				{
					// Send the unmatched bytes, move the window to the front and read on
					addData(buf, literal, start);
					// Compaction moves the unscanned bytes to the front. A weak sum already in
					// progress stays valid because it covers bytes, not positions, which is why
					// rolling is not reset.
					System.arraycopy(buf, start, buf, 0, end - start);
					end -= start;
					start = 0;
					literal = 0;
					// Reads until the window is full or the stream reports -1; a short read simply
					// loops again.
					while (end < buf.length)
					{
						int r = contentStream.read(buf, end, buf.length - end);
						if (r < 0)
						{
							eof = true;
							break;
						}
						end += r;
						rawFileReadSize += r;
					}
					statusParams[0] = getReadPercent();
					eventSource.fireGeneratingDeltaStatus(statusParams);
					continue;
				}
				// Fewer than n bytes can only remain here after EOF; they are handled as the tail
				// below.
				if (end - start < n) break;

				// The weak sum is recomputed from scratch at the start and after each match, since
				// the next window shares no bytes with the matched block.
				if (!rolling)
				{
					weak = matcher.weak(buf, start, n);
					rolling = true;
				}

				// findMatch gets the weak sum and the window bytes; a non-null result gives the
				// offset of an equal block in the previous version.
				ChecksumPair match = findMatch(weak, buf, start, n);
				if (match != null)
				{
					// Unmatched bytes before the block go out as DATA first, then the block joins
					// the pending COPY. The scan then jumps a whole block and restarts the weak
					// sum.
					addData(buf, literal, start);
					addCopy(match.getOffset(), n);
					start += n;
					literal = start;
					rolling = false;
				}
				else if (start + n < end)
				{
					// Slides one byte: the byte at start leaves the sum and the one at start + n
					// enters.
					weak = matcher.roll(weak, buf[start], buf[start + n], n);
					start++;
				}
				else
				{
					// Exactly n bytes remain after EOF with no match. The tail check below needs
					// fewer than n, so these bytes go out as DATA.
					break;
				}
			}

			// The tail may equal the shorter last block of the previous version
			ChecksumPair match = null;
			// Only a remainder shorter than a block is tried, for example 3 bytes left with n = 4.
			// An unmatched full block at the end goes to DATA.
			if (end - start > 0 && end - start < n && fullPairs != null)
				match = findMatch(matcher.weak(buf, start, end - start), buf, start, end - start);
			if (match != null)
			{
				addData(buf, literal, start);
				addCopy(match.getOffset(), end - start);
			}
			else
			{
				addData(buf, literal, end);
			}
			// Writes a COPY that is still pending after the last match.
			emitUnit(sourceData, deltaOutput);
		}
		finally
		{
			// Reached on every exit from the scan, including a cancellation or a read error.
			closeOutput();
		}
	}

	/**
	 * Releases the window buffer.
	 */
	@Override
	protected void finishDelta()
	{
		window = null;
	}

	/** Where the delta is written; null for a generator that reads the file whole for a full backup. */
	public File getDeltaFile()
	{
		return fDelta;
	}

	@Override
	public long getDeltaFileSize()
	{
		// Returns 0 until openOutput has run.
		return deltaOutput == null ? 0 : deltaOutput.getDeltaSize();
	}

	@Override
	public long getDeltaFileChecksum() throws DeltaProcessException
	{
		if (deltaOutput == null) throw new DeltaProcessException("[DeltaGenerator.getDeltaFileChecksum] No delta generated");
		return deltaOutput.getDeltaChecksum();
	}
}
