/*
 * Changes only the strong checksum and the type byte of WideChecksumPair; the weak sum, rolling
 * and key stay inherited. getType returns 2 and create builds this same class, so pairs it makes
 * keep the XXH3-64 strong checksum.
 */
package com.ixdaria.afc.delta;

/**
 * 64-bit weak checksum as {@link WideChecksumPair}, with the faster XXH3-64 strong checksum.
 */
public class FastChecksumPair extends WideChecksumPair
{
	static final byte TYPE = 2;

	public FastChecksumPair()
	{
	}

	public FastChecksumPair(long checksum, byte[] strong, long offset, int length)
	{
		super(checksum, strong, offset, length);
	}

	@Override
	public byte getType()
	{
		return TYPE;
	}

	@Override
	public byte[] strong(byte[] b, int off, int len)
	{
		return DeltaConstants.ChunkChecksum.compute(b, off, len, DeltaConstants.ChunkChecksum.ChecksumTypes.XXH3_64).getChecksum();
	}

	@Override
	public ChecksumPair create(long checksum, byte[] strong, long offset, int length)
	{
		return new FastChecksumPair(checksum, strong, offset, length);
	}
}
