package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.io.RandomAccessInput;
import com.ixdaria.afc.io.SeekableInput;
import com.ixdaria.ani.util.BitMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stand-in for the VHD/VHDX parser of Hyper-V disks. It treats every disk as a fixed disk, whose
 * virtual addresses are its file offsets; its required header is the 512-byte footer (and its
 * copy at the start) when the file carries the "conectix" cookie there.
 */
public class VirtualHardDisk
{
	private static final byte[] COOKIE = "conectix".getBytes(StandardCharsets.US_ASCII);

	private final String path;
	private final long size;
	private final SeekableInput input;

	protected VirtualHardDisk(String path, long size, SeekableInput input)
	{
		this.path = path;
		this.size = size;
		this.input = input;
	}

	public static VirtualHardDisk getVirtualDisk(String fileName, long fileSize, SeekableInput in, SeekableInput headerIn)
	{
		return new VirtualHardDisk(fileName, fileSize, headerIn);
	}

	public static VirtualHardDisk getVirtualDisk(String filePath, String fileName, long fileSize, RandomAccessInput in, RandomAccessInput headerIn)
	{
		return new VirtualHardDisk(filePath, fileSize, headerIn);
	}

	public ArrayList<DeltaFileGenerator$CBT$Change> getRequiredHeader() throws IOException
	{
		ArrayList<DeltaFileGenerator$CBT$Change> list = new ArrayList<DeltaFileGenerator$CBT$Change>();
		if (size >= 1024 && input instanceof RandomAccessInput)
		{
			if (hasCookie((RandomAccessInput) input, 0)) list.add(new DeltaFileGenerator$CBT$Change(0, 512));
			if (hasCookie((RandomAccessInput) input, size - 512)) list.add(new DeltaFileGenerator$CBT$Change(size - 512, 512));
		}
		return list;
	}

	private static boolean hasCookie(RandomAccessInput in, long pos) throws IOException
	{
		byte[] b = new byte[COOKIE.length];
		in.seek(pos);
		int n = 0;
		for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0;)
			n += r;
		return n == b.length && java.util.Arrays.equals(b, COOKIE);
	}

	/**
	 * Hands the file ranges that hold the given virtual range to info, in pieces of at most 1 GiB.
	 */
	public void processContentByVirtualAddress(long offset, long length, BitMap.Info info) throws IOException
	{
		if (offset < 0 || offset + length > size) throw new IOException("Range " + offset + "+" + length + " is outside the disk \"" + path + "\"");
		while (length > 0)
		{
			int n = (int) Math.min(length, 1L << 30);
			info.process(offset, n);
			offset += n;
			length -= n;
		}
	}
}
