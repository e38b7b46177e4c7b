package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.io.RandomAccessInput;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the native reader of an SQL Server database file that the server holds open
 * (opened with backup semantics on Windows); here the file is read directly.
 */
public class DatabaseFileInputStream implements RandomAccessInput
{
	private final RandomAccessFile file;

	public DatabaseFileInputStream(String path) throws IOException
	{
		file = new RandomAccessFile(path, "r");
	}

	public void seek(long pos) throws IOException
	{
		file.seek(pos);
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		return file.read(b, off, len);
	}

	public long length() throws IOException
	{
		return file.length();
	}

	public void close() throws IOException
	{
		file.close();
	}
}
