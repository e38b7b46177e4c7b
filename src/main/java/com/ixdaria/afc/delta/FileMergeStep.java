/*
 * Rebuilds one version of a file from a chain of steps, each constructed with the step before it.
 * A delta step parses and checks its whole file once in the constructor and keeps a table of units
 * sorted by their start in the new version. read maps any range through that table, recursing into
 * the previous step for COPY units until it reaches the first step's full file. merge reads the
 * version in buffer-sized pieces and passes each piece to the DeltaFileMerger.
 */
package com.ixdaria.afc.delta;

import com.ixdaria.afc.io.BufferedRandomAccessFile;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * One file of a delta chain. The first step (no previous step) is the full file; each later step
 * is a delta file (see {@link DeltaOutput}) whose units refer to the version the previous step
 * gives. Any step reads its version at any offset, so the last step rebuilds the newest version.
 */
public class FileMergeStep implements DeltaConstants
{
	private final DeltaFileMerger merger;
	private final BufferedRandomAccessFile in;
	private final File file;
	private final FileMergeStep prev;

	/**
	 * For a delta step this is the sum of all unit lengths, set at the end of parse; for the first
	 * step it is the given size.
	 */
	private long length;

	// Units of a delta step, in the order of the new version
	private long[] unitStart;
	private byte[] unitType;
	/**
	 * Holds the offset in the previous version for a COPY unit, the payload's offset in this file
	 * for a DATA unit, and 0 for a ZERO unit.
	 */
	private long[] unitSource;
	private long[] unitLength;
	private int units;

	/**
	 * @param size the size of the full file, or of the delta in the file
	 * @throws DeltaProcessException if the delta is corrupt
	 */
	public FileMergeStep(DeltaFileMerger merger, BufferedRandomAccessFile in, File file, FileMergeStep prev, long size) throws IOException
	{
		this.merger = merger;
		this.in = in;
		this.file = file;
		this.prev = prev;

		// The previous step is fully built before this one, so parse can check COPY ranges against
		// its length.
		if (prev == null)
			length = size;
		else
			parse(size);
	}

	private void parse(long size) throws IOException
	{
		// The parallel arrays start with room for 64 units and double when full.
		unitStart = new long[64];
		unitType = new byte[64];
		unitSource = new long[64];
		unitLength = new long[64];

		try
		{
			in.seek(0);
			// The first 8 bytes are the header: MAGIC and the block size.
			if (size < 8 || in.readInt() != DeltaOutput.MAGIC) throw corrupt("not a delta file");
			in.readInt(); // block size

			long target = 0;
			byte[] data = new byte[BUFFER_SIZE];
			while (true)
			{
				// Each unit must start before size; reaching size without an END unit means the
				// delta is cut short.
				if (in.getFilePointer() >= size) throw corrupt("no end unit");
				byte type = in.readByte();
				long source;
				long len;
				if (type == DeltaOutput.END)
				{
					long expected = in.readLong();
					int count = in.readInt();
					// END must agree with what was parsed; for example, units COPY 65536 and DATA
					// 100 require E 65636 with a count of 2.
					if (expected != target || count != units) throw corrupt("end unit does not match the units");
					break;
				}
				else if (type == DeltaOutput.COPY)
				{
					source = in.readLong();
					len = in.readInt();
					// Rejects zero or negative lengths and ranges past the previous version, for
					// example source 65536 with length 65536 against a previous length of 100000.
					if (source < 0 || len <= 0 || source + len > prev.length()) throw corrupt("copy outside the previous version");
				}
				else if (type == DeltaOutput.DATA)
				{
					len = in.readInt();
					int crcValue = in.readInt();
					// The payload's position becomes the unit's source, and reading the payload
					// for the CRC also moves the pointer on to the next unit.
					source = in.getFilePointer();
					if (len <= 0 || source + len > size) throw corrupt("data unit outside the file");
					CRC32 crc = new CRC32();
					for (long left = len; left > 0;)
					{
						// Reads in chunks of the shared buffer, so a large unit needs no buffer of
						// its own size.
						int n = (int) Math.min(left, data.length);
						in.readFully(data, 0, n);
						crc.update(data, 0, n);
						left -= n;
					}
					if ((int) crc.getValue() != crcValue) throw corrupt("data checksum incorrect");
				}
				else if (type == DeltaOutput.ZERO)
				{
					source = 0;
					len = in.readLong();
					// A ZERO unit stores only its length and no payload.
					if (len <= 0) throw corrupt("bad zero unit");
				}
				else
				{
					throw corrupt("unknown unit type " + type);
				}

				// Doubling keeps the cost of parsing linear in the number of units.
				if (units == unitStart.length)
				{
					unitStart = Arrays.copyOf(unitStart, units * 2);
					unitType = Arrays.copyOf(unitType, units * 2);
					unitSource = Arrays.copyOf(unitSource, units * 2);
					unitLength = Arrays.copyOf(unitLength, units * 2);
				}
				// Every unit has a positive length, so the starts strictly increase; read relies
				// on this for its binary search.
				unitStart[units] = target;
				unitType[units] = type;
				unitSource[units] = source;
				unitLength[units] = len;
				units++;
				target += len;
			}
			length = target;
		}
		catch (EOFException e)
		{
			// A read past the end of the file inside any unit ends here.
			throw corrupt("delta is truncated");
		}
	}

	private DeltaProcessException corrupt(String reason)
	{
		return new DeltaProcessException("[FileMergeStep] Corrupt delta file \"" + file + "\": " + reason);
	}

	/** Length of the version this step gives. */
	public long length()
	{
		return length;
	}

	/**
	 * Reads len bytes of this step's version from pos (len must not pass its end).
	 */
	public void read(long pos, byte[] b, int off, int len) throws IOException
	{
		if (prev == null)
		{
			in.seek(pos);
			in.readFully(b, off, len);
			return;
		}

		// Finds the unit holding pos. Without an exact hit, binarySearch returns -(insertion
		// point) - 1, and -i - 2 gives the unit before the insertion point. With starts {0, 100,
		// 250} and pos 120, binarySearch gives -3, so i becomes 1, 20 bytes into that unit.
		int i = Arrays.binarySearch(unitStart, 0, units, pos);
		if (i < 0) i = -i - 2;
		while (len > 0)
		{
			// After the first unit, pos equals the next unit's start, so within is 0.
			long within = pos - unitStart[i];
			int n = (int) Math.min(len, unitLength[i] - within);
			if (unitType[i] == DeltaOutput.COPY)
			{
				// A COPY resolves through the previous step, possibly down several steps to the
				// full file.
				prev.read(unitSource[i] + within, b, off, n);
			}
			else if (unitType[i] == DeltaOutput.DATA)
			{
				// Seeks every time, because parse and earlier reads move the same file pointer.
				in.seek(unitSource[i] + within);
				in.readFully(b, off, n);
			}
			else
			{
				// A ZERO unit is filled in memory without touching the file.
				Arrays.fill(b, off, off + n, (byte) 0);
			}
			pos += n;
			off += n;
			len -= n;
			i++;
		}
	}

	/**
	 * Rebuilds this step's version and hands it to the merger piece by piece.
	 */
	public void merge() throws IOException
	{
		// One buffer and one carrier serve all pieces, so a piece stays valid only until the next
		// set.
		byte[] buffer = new byte[BUFFER_SIZE];
		DeltaOutput piece = new DeltaOutput();
		for (long pos = 0; pos < length;)
		{
			int n = (int) Math.min(buffer.length, length - pos);
			read(pos, buffer, 0, n);
			piece.set(pos, buffer, 0, n);
			// Each piece is placed by its offset through merger.seek before it is written.
			merger.seek(pos);
			merger.writeTo(piece);
			pos += n;
		}
	}
}
