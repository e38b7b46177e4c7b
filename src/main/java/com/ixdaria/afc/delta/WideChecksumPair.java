/*
 * Overrides the weak-sum hooks of DefaultChecksumPair by calling the inherited sums and rollSums
 * with 32, and derives a table key from the top 16 bits of a sum. getType returns 1 and create
 * returns this class, so pairs it builds keep the same weak and strong scheme.
 */
package com.ixdaria.afc.delta;

/**
 * 64-bit weak checksum (two 32-bit sums), fewer false candidates on large blocks, and an MD5
 * strong checksum; the lookup key is the top 16 bits.
 */
public class WideChecksumPair extends DefaultChecksumPair
{
	static final byte TYPE = 1;

	public WideChecksumPair()
	{
	}

	public WideChecksumPair(long checksum, byte[] strong, long offset, int length)
	{
		super(checksum, strong, offset, length);
	}

	@Override
	public byte getType()
	{
		return TYPE;
	}

	@Override
	public long weak(byte[] b, int off, int len)
	{
		return sums(b, off, len, 32);
	}

	@Override
	public long roll(long sum, byte out, byte in, int blockLength)
	{
		return rollSums(sum, out, in, blockLength, 32);
	}

	@Override
	public int key(long sum)
	{
		// sum >> 48 is a signed shift giving -32768 to 32767, and adding 32768 gives a key from 0
		// to 65535; for example, top bits 0x8000 give key 0.
		return 32768 + (int) (sum >> 48);
	}

	@Override
	public ChecksumPair create(long checksum, byte[] strong, long offset, int length)
	{
		return new WideChecksumPair(checksum, strong, offset, length);
	}
}
