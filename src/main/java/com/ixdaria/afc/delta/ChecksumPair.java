/*
 * Serves two roles: a filled pair records one block's weak and strong checksums, offset and
 * length, while an empty pair of the same subclass acts as the factory and algorithm for its kind.
 * The static sums and rollSums give subclasses the rsync weak checksum at any width. getInstance
 * maps a stored kind id back to a matcher.
 */
package com.ixdaria.afc.delta;

import java.util.Comparator;

/**
 * Checksums of one block of the previous version: a weak rolling checksum, used to find
 * candidate blocks while sliding over the new version, and a strong checksum that confirms
 * the match. The subclasses differ in the width of the weak checksum and the strong algorithm.
 */
public abstract class ChecksumPair
{
	protected long checksum;
	protected byte[] strong;
	protected long offset;
	protected int length;

	/** A matcher: an empty pair that computes and compares checksums of its kind. */
	protected ChecksumPair()
	{
	}

	protected ChecksumPair(long checksum, byte[] strong, long offset, int length)
	{
		this.checksum = checksum;
		this.strong = strong;
		this.offset = offset;
		this.length = length;
	}

	public long getChecksum()
	{
		return checksum;
	}

	public byte[] getStrongChecksum()
	{
		return strong;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}

	/** Id of the kind, stored in checksum files. */
	public abstract byte getType();

	/** Weak checksum of len bytes. */
	public abstract long weak(byte[] b, int off, int len);

	/** Weak checksum after the window of blockLength bytes moves one byte: out leaves, in enters. */
	public abstract long roll(long sum, byte out, byte in, int blockLength);

	/** Strong checksum of len bytes. */
	public abstract byte[] strong(byte[] b, int off, int len);

	/** 16-bit lookup key (0..65535) of a weak checksum. */
	public abstract int key(long sum);

	public abstract ChecksumPair create(long checksum, byte[] strong, long offset, int length);

	/** Orders pairs by key, so pairs with one key lie together, then by weak checksum and offset. */
	public Comparator<ChecksumPair> getComparator()
	{
		return new Comparator<ChecksumPair>()
		{
			public int compare(ChecksumPair a, ChecksumPair b)
			{
				int c = Integer.compare(key(a.checksum), key(b.checksum));
				if (c == 0) c = Long.compare(a.checksum, b.checksum);
				if (c == 0) c = Long.compare(a.offset, b.offset);
				return c;
			}
		};
	}

	public static ChecksumPair getInstance(byte type)
	{
		switch (type)
		{
			case DefaultChecksumPair.TYPE: return new DefaultChecksumPair();
			case WideChecksumPair.TYPE: return new WideChecksumPair();
			case FastChecksumPair.TYPE: return new FastChecksumPair();
			default: throw new IllegalArgumentException("[ChecksumPair.getInstance] Unknown checksum pair type " + type);
		}
	}

	/** rsync sums a = sum of bytes, b = sum of (len - i) * byte, each kept to bits bits. */
	static long sums(byte[] b, int off, int len, int bits)
	{
		long mask = (1L << bits) - 1;
		long s1 = 0, s2 = 0;
		for (int i = 0; i < len; i++)
		{
			s1 += b[off + i] & 0xff;
			s2 += (long) (len - i) * (b[off + i] & 0xff);
		}
		// The second sum goes in the high bits and the first in the low bits. Bytes {1, 2} give s1
		// = 3 and s2 = 2*1 + 1*2 = 4, so with 16 bits the result is 0x40003.
		return ((s2 & mask) << bits) | (s1 & mask);
	}

	static long rollSums(long sum, byte out, byte in, int len, int bits)
	{
		long mask = (1L << bits) - 1;
		long s1 = sum & mask;
		long s2 = (sum >>> bits) & mask;
		s1 = (s1 - (out & 0xff) + (in & 0xff)) & mask;
		// Slides the window without rescanning: s1 swaps the leaving byte for the entering one,
		// and s2 drops len times the leaving byte, then adds the new s1. Rolling {1, 2} to {2, 3}
		// gives s1 = 5 and s2 = 4 - 2 + 5 = 7, the same as sums over {2, 3}.
		s2 = (s2 - (long) len * (out & 0xff) + s1) & mask;
		return (s2 << bits) | s1;
	}
}
