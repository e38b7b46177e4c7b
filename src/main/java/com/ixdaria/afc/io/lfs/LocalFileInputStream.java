package com.ixdaria.afc.io.lfs;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implement the <b>IoStream</b> interface to extend from class <b>InputStream</b> for local input file only.
 *
 */
public final class LocalFileInputStream extends java.io.InputStream implements IoStream
{
  private boolean closed = false;
  private InputStream stream = null;

  /**
   * Construct the read file with file name.
   * @param pathName
   *         name of file containing the file record.
   */
  LocalFileInputStream(String pathName) throws FileNotFoundException
	{
    this.stream = new FileInputStream(pathName);
  }

	/**
	 * Construct the read file with file name and read buffer size as a power of 2.
	 * @param pathName
	 * 			  name of file containing the file record.
	 * @param bufferSize
	 * 			  exponent of 2 giving the read buffer size.
	 */
  LocalFileInputStream(String pathName, int bufferSize) throws FileNotFoundException
	{
    // bufferSize is an exponent, so 16 gives a 65536-byte buffer.
    this.stream = new BufferedInputStream(new FileInputStream(pathName), 1<<bufferSize);
  }

	/**
	 * Read next byte.
	 * @return
	 *        -1 if end of stream from file reading, oterwise a byte from file reading.
	 * @throws IOException
	 * 				if invalid stream.
	 */
	public final int read() throws IOException
	{
		int ret;

		byte[] data = new byte[1];

    ret = this.read(data, 0, 1);
    if(ret == -1)
    {
    	return -1;
    }
    else
		{
    	// Masking with 0xff turns a negative byte into 0..255, so a 0xFF byte is returned as 255
    	// and only end of stream returns -1.
    	int v = data[0];
			return v & 0xff;
		}
  }

  public final int read(byte[] buf) throws IOException
	{
		return this.read(buf, 0, buf.length);
  }

	/**
	 * Read the first 'len' bytes from table of file and store the result into the 'buf'.
	 * @param buf
	 * 				target byte table used to store reading data.
	 * @param off
	 * 				index for starting point of reading.
	 * @param len
	 * 				number of bytes need to read.
	 * @return
	 * 				size of number of reading data.
	 * @throws IOException
	 * 				if invalid stream.
	 */
  public final int read(byte[] buf, int off, int len) throws IOException
	{
    return this.stream.read(buf, off, len);
  }

  /**
   * Skips by reading and throwing away chunks of at most 1536 bytes. It stops when d bytes are
   * consumed or the stream ends, and returns the count actually skipped. A d of 0 returns 0.
   */
  public final long skip(long d) throws IOException
	{
    final long MAX = 1536;

    byte[] buf = new byte[(int) MAX];

    long total = 0;
    long len;
    int temp;
    do
		{
      len = d - total;
      if(len > MAX)
			{
        len = MAX;
      }
    }
    while((temp = this.read(buf, 0, (int) len)) != -1 && (total += temp) != d);
    return total;
  }

	public final void close() throws IOException
	{
		// A second close does nothing.
		if(closed)
			return;

    try
		{
      if(stream != null)
      {
        stream.close();
      }
		}
		finally
		{
			// The stream is marked closed even if the close throws, so the close is never retried.
			closed = true;
		}
  }

}
