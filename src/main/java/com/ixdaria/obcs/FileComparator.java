/*
 * Compares two files in order of cost: lengths first, then optionally last-modified times, then
 * byte content in 64 KiB blocks. It throws an IOException naming the first difference and returns
 * normally when every check passes. The monitor, when given, gets a progress line after each
 * block.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.delta.TaskMonitor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that two files are the same: size, optionally last-modified time, and content.
 */
public class FileComparator
{
	/**
	 * @throws IOException naming the first difference found
	 */
	public static void compare(String path1, String path2, boolean checkLastModified, TaskMonitor monitor, boolean checkContent) throws IOException
	{
		File f1 = new File(path1);
		File f2 = new File(path2);
		if (f1.length() != f2.length())
			throw new IOException("Size differs: " + path1 + "=" + f1.length() + ", " + path2 + "=" + f2.length());
		if (checkLastModified && f1.lastModified() != f2.lastModified())
			throw new IOException("Last modified time differs: " + path1 + "=" + f1.lastModified() + ", " + path2 + "=" + f2.lastModified());
		if (!checkContent) return;

		try (InputStream in1 = new BufferedInputStream(new FileInputStream(f1)); InputStream in2 = new BufferedInputStream(new FileInputStream(f2)))
		{
			byte[] b1 = new byte[65536];
			byte[] b2 = new byte[65536];
			long pos = 0;
			while (true)
			{
				int n1 = in1.readNBytes(b1, 0, b1.length);
				// Asks the second stream for exactly as many bytes as the first gave, so both
				// streams advance in step and pos is the same offset in both files.
				int n2 = in2.readNBytes(b2, 0, n1);
				for (int i = 0; i < n1; i++)
				{
					if (i >= n2 || b1[i] != b2[i])
						throw new IOException("Content differs at offset " + (pos + i) + ": " + path1 + ", " + path2);
				}
				pos += n1;
				if (monitor != null) monitor.fireInfoEvent("Compared " + pos + " of " + f1.length() + " bytes");
				// readNBytes returns fewer bytes than asked only at end of stream, so a short
				// block ends the loop. A file of exactly 65536 bytes therefore takes a second,
				// empty pass.
				if (n1 < b1.length) break;
			}
		}
	}
}
