/*
 * Serializes delta units through a DataOutputStream, while a wrapping filter feeds every written
 * byte into a running CRC-32, so getDeltaSize and getDeltaChecksum describe exactly the bytes
 * written. Each unit adds to targetLength and unitCount, which finish writes into the END unit;
 * FileMergeStep checks both when it parses the file. The no-argument constructor makes a piece
 * carrier instead: set stores a reference to a buffer range and writeTo copies it out.
 */
package com.ixdaria.afc.delta;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Writes a delta file: a header, then units that rebuild the new version from the previous one,
 * then an end unit.
 * <pre>
 * header  int MAGIC, int blockSize
 * COPY    'C' long offsetInPrevious, int length
 * DATA    'D' int length, int crc32OfData, byte[length]
 * ZERO    'Z' long length
 * END     'E' long newVersionLength, int unitCount
 * </pre>
 * The merger also hands each merged piece of the new version to {@link DeltaFileMerger#writeTo}
 * in a DeltaOutput made with {@link #DeltaOutput()} and {@link #set}.
 */
public class DeltaOutput
{
	public static final int MAGIC = 0x444C5431; // "DLT1"

	public static final byte COPY = 'C';
	public static final byte DATA = 'D';
	public static final byte ZERO = 'Z';
	public static final byte END = 'E';

	private final DataOutputStream out;
	/**
	 * Covers the header, the units and END alike, because it is fed beneath the DataOutputStream.
	 */
	private final CRC32 deltaChecksum = new CRC32();
	/**
	 * These totals go into END, and only units of positive length are counted.
	 */
	private long targetLength = 0;
	private int unitCount = 0;

	// Piece of merged data
	private long pieceOffset;
	/**
	 * Holds a reference, not a copy, so the caller's buffer must stay unchanged until writeTo.
	 */
	private byte[] pieceBuffer;
	private int pieceStart;
	private int pieceLength;

	public DeltaOutput(OutputStream os)
	{
		this.out = new DataOutputStream(new FilterOutputStream(os)
		{
			@Override
			public synchronized void write(int b) throws IOException
			{
				// FilterOutputStream.write(int) passes the byte to the wrapped stream, and the
				// checksum is updated only after that write succeeds.
				super.write(b);
				deltaChecksum.update(b);
			}

			@Override
			public synchronized void write(byte[] b, int off, int len) throws IOException
			{
				// Writes to the wrapped stream directly. FilterOutputStream's own array write goes
				// through write(int) byte by byte, which would be slow and would add each byte to
				// the CRC twice.
				out.write(b, off, len);
				deltaChecksum.update(b, off, len);
			}
		});
	}

	/** A carrier for one merged piece; it writes no delta. */
	public DeltaOutput()
	{
		// With no stream, only set, getOffset, getLength and writeTo work on this carrier.
		this.out = null;
	}

	public void writeHeader(int blockSize) throws IOException
	{
		// The header is eight bytes, which is why FileMergeStep rejects a file smaller than 8.
		out.writeInt(MAGIC);
		out.writeInt(blockSize);
	}

	/** The next length bytes of the new version are those at offset in the previous version. */
	public void copy(long offset, int length) throws IOException
	{
		// A non-positive length writes nothing and leaves the counts unchanged, so no zero-length
		// unit reaches the file; FileMergeStep rejects such units.
		if (length <= 0) return;
		out.writeByte(COPY);
		out.writeLong(offset);
		out.writeInt(length);
		targetLength += length;
		unitCount++;
	}

	/** The next len bytes of the new version are new data. */
	public void data(byte[] b, int off, int len) throws IOException
	{
		if (len <= 0) return;
		// Each DATA unit carries its own CRC-32 of the payload, apart from the whole-file
		// checksum, so a reader can verify that unit alone. The value is stored as its low 32 bits
		// cast to int.
		CRC32 crc = new CRC32();
		crc.update(b, off, len);
		out.writeByte(DATA);
		out.writeInt(len);
		out.writeInt((int) crc.getValue());
		out.write(b, off, len);
		targetLength += len;
		unitCount++;
	}

	/** The next length bytes of the new version are zeros. */
	public void zero(long length) throws IOException
	{
		if (length <= 0) return;
		out.writeByte(ZERO);
		out.writeLong(length);
		targetLength += length;
		unitCount++;
	}

	public void finish() throws IOException
	{
		// END repeats the described length and the unit count; for example, COPY(0, 65536)
		// followed by 100 bytes of DATA gives E, 65636, 2.
		out.writeByte(END);
		out.writeLong(targetLength);
		out.writeInt(unitCount);
		out.flush();
	}

	/** Bytes of delta written so far. */
	public long getDeltaSize()
	{
		// DataOutputStream counts every byte written through it, header included.
		return out.size();
	}

	/** CRC-32 of the delta bytes written so far. */
	public long getDeltaChecksum()
	{
		return deltaChecksum.getValue();
	}

	/** Length of the new version described so far. */
	public long getTargetLength()
	{
		return targetLength;
	}

	public void set(long offset, byte[] b, int off, int len)
	{
		pieceOffset = offset;
		pieceBuffer = b;
		pieceStart = off;
		pieceLength = len;
	}

	/** Offset of the piece in the new version. */
	public long getOffset()
	{
		return pieceOffset;
	}

	public int getLength()
	{
		return pieceLength;
	}

	public void writeTo(DataOutput target) throws IOException
	{
		target.write(pieceBuffer, pieceStart, pieceLength);
	}
}
