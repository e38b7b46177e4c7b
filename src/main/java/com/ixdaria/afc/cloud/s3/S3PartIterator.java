/*
 * Splits a repeatable stream into MultipartPart objects of at most partSize bytes. hasNext reads
 * the next part and holds it, and next hands that part over and clears it, so hasNext must come
 * before each next. For example, 12 MiB with 5 MiB parts gives parts of 5, 5 and 2 MiB.
 */
package com.ixdaria.afc.cloud.s3;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.jets3t.service.io.RepeatableInputStream;

final class S3PartIterator implements Iterator
{
	private RepeatableInputStream stream;
	
	private String key;
	private int partSize;
	
	private boolean exhausted;
	
	private MultipartPart nextPart;
	
	public S3PartIterator(String key, RepeatableInputStream stream, int partSize)
	{
		this.key = key;
		this.stream = stream;
		this.partSize = partSize;
		
		exhausted = false;
		nextPart = null;
	}
	
	private S3PartIterator()
	{
	}
	
	@Override
	public boolean hasNext()
	{
		if (stream == null)
			return false;
		
		if (exhausted)
		{
			return false;
		}
		else
		{
			try
			{
				byte partBytes[];
				int total_read = 0;
				int read = 0, mbRead = 1024*1024;
				byte mbBuffer[] = new byte[partSize];
				
				do
				{
					read = stream.read(mbBuffer, total_read,
									   Math.min(mbBuffer.length - total_read, mbRead));
					if (read > 0) total_read += read;
					
					if (read < 0 || total_read >= mbBuffer.length)
					{
						if (read < 0)
						{
							exhausted = true;
						}
						break;
					}
				}
				while (true);

				// When the length is an exact multiple of partSize, no read before this returns
				// -1. A further call then reads 0 bytes and ends here.
				if (total_read > 0)
				{
					// A full buffer is used as-is, and a short final part is copied into an array
					// of the exact length.
					if (total_read == partSize)
					{
						partBytes = mbBuffer;
					}
					else
					{
						partBytes = new byte[total_read];
						System.arraycopy(mbBuffer, 0, partBytes, 0, partBytes.length);
					}
					
					nextPart = new MultipartPart(key, partBytes);
				}
				else
				{
					exhausted = true;
					return false;
				}
				
				return true;
			}
			catch (NoSuchAlgorithmException e)
			{
				// A digest failure ends the iteration as if the stream were exhausted.
				e.printStackTrace();
			}
			catch (IOException e)
			{
				// I/O failures are rethrown unchecked, which stops the upload loop.
				throw new RuntimeException(e);
			}
			
			return false;
		}
	}

	@Override
	public void remove()
	{
		// Removing a part is not supported.
		throw new RuntimeException(new IllegalAccessException());
	}

	@Override
	public Object next()
	{
		MultipartPart part = nextPart;
		nextPart = null;
		return part;
	}
	
}
