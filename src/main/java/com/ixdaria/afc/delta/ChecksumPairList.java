/*
 * A list is built from a whole stream by generate or fed block by block by ChecksumGenerator. It
 * is saved in a binary form that read parses back with the matcher named by the leading kind byte.
 */
package com.ixdaria.afc.delta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The block checksums of a version of a file, one pair per block, the last block possibly
 * shorter. Saved beside a backup, they let the next backup send only a delta.
 */
public class ChecksumPairList extends ArrayList<ChecksumPair>
{
	public ChecksumPair getFirst()
	{
		return get(0);
	}

	/** Checksums of every blockSize bytes of in, of the kind of the given pair. */
	public static ChecksumPairList generate(InputStream in, int blockSize, ChecksumPair kind) throws IOException
	{
		ChecksumPairList list = new ChecksumPairList();
		byte[] block = new byte[blockSize];
		long offset = 0;
		while (true)
		{
			int n = 0;
			// Fills the block until it is full or the stream ends, since one read may return fewer
			// bytes. A 10-byte stream with block size 4 gives pairs of 4, 4 and 2 bytes; an 8-byte
			// stream stops on an empty third read without adding a pair.
			for (int r; n < blockSize && (r = in.read(block, n, blockSize - n)) >= 0;)
				n += r;
			if (n == 0) break;
			list.add(kind.create(kind.weak(block, 0, n), kind.strong(block, 0, n), offset, n));
			offset += n;
			if (n < blockSize) break;
		}
		return list;
	}

	/** Saves the list: kind, count, then each pair. */
	public void write(OutputStream os) throws IOException
	{
		DataOutputStream out = new DataOutputStream(os);
		// An empty list is saved under the default kind, so read still finds a valid kind byte.
		out.writeByte(isEmpty() ? DefaultChecksumPair.TYPE : getFirst().getType());
		out.writeInt(size());
		for (ChecksumPair p : this)
		{
			out.writeLong(p.getChecksum());
			out.writeLong(p.getOffset());
			out.writeInt(p.getLength());
			out.writeShort(p.getStrongChecksum().length);
			out.write(p.getStrongChecksum());
		}
		out.flush();
	}

	public static ChecksumPairList read(InputStream is) throws IOException
	{
		DataInputStream in = new DataInputStream(is);
		ChecksumPairList list = new ChecksumPairList();
		try
		{
			ChecksumPair kind = ChecksumPair.getInstance(in.readByte());
			for (int i = in.readInt(); i > 0; i--)
			{
				long checksum = in.readLong();
				long offset = in.readLong();
				int length = in.readInt();
				byte[] strong = new byte[in.readUnsignedShort()];
				in.readFully(strong);
				list.add(kind.create(checksum, strong, offset, length));
			}
		}
		catch (EOFException e)
		{
			// A short file surfaces as DeltaProcessException; an unknown kind byte throws
			// IllegalArgumentException from getInstance.
			throw new DeltaProcessException("[ChecksumPairList.read] Checksum file is truncated", e);
		}
		return list;
	}
}
