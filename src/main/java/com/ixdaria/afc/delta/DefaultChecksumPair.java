/*
 * Supplies the 16-bit width to the shared rsync sum helpers and uses Bouncy Castle's MD5 for the
 * strong checksum.
 */
package com.ixdaria.afc.delta;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * 32-bit rsync weak checksum (two 16-bit sums) and an MD5 strong checksum; the lookup key is
 * the upper 16-bit sum.
 */
public class DefaultChecksumPair extends ChecksumPair
{
	static final byte TYPE = 0;

	public DefaultChecksumPair()
	{
	}

	public DefaultChecksumPair(long checksum, byte[] strong, long offset, int length)
	{
		super(checksum, strong, offset, length);
	}

	public byte getType()
	{
		return TYPE;
	}

	public long weak(byte[] b, int off, int len)
	{
		return sums(b, off, len, 16);
	}

	public long roll(long sum, byte out, byte in, int blockLength)
	{
		return rollSums(sum, out, in, blockLength, 16);
	}

	public byte[] strong(byte[] b, int off, int len)
	{
		byte[] md5 = new byte[16];
		MD5Digest digest = new MD5Digest();
		digest.update(b, off, len);
		digest.doFinal(md5, 0);
		return md5;
	}

	public int key(long sum)
	{
		// The cast to int comes before the shift, so the high sum is read as signed, and adding
		// 32768 moves it into 0..65535. A high sum of 0 gives 32768, 0x7fff gives 65535 and 0x8000
		// gives 0.
		return 32768 + ((int) sum >> 16);
	}

	public ChecksumPair create(long checksum, byte[] strong, long offset, int length)
	{
		return new DefaultChecksumPair(checksum, strong, offset, length);
	}
}
