/*
 * Checks how an upload stream is cut into multipart parts. S3MultipartUploader refuses a part size
 * one byte under 5 MiB. S3PartIterator reads a RepeatableInputStream and returns parts whose
 * content length is the full part size until a short last part. A read failure in the middle of
 * the stream comes out of hasNext as an exception, and the iterator does not report it as the end
 * of the data.
 */
package com.ixdaria.afc.cloud.s3;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jets3t.service.io.RepeatableInputStream;
import org.junit.jupiter.api.Test;

/**
 * The multipart rule of S3 uploads: parts of at least 5 MiB, a stream cut into full parts and one
 * short last part.
 */
class S3MultipartTest
{
	@Test
	void splitsIntoPartsOfTheGivenSize() throws Exception
	{
		int part = 5 * 1024 * 1024;
		assertThrows(IllegalArgumentException.class, () -> new S3MultipartUploader(part - 1));
		// 2 * part + 3 bytes is 10485763 bytes, which should split as 5242880, 5242880 and 3.
		byte[] data = new byte[2 * part + 3];
		// A fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(data);
		S3PartIterator parts = new S3PartIterator("k", new RepeatableInputStream(new ByteArrayInputStream(data), 1024), part);
		List<Long> sizes = new ArrayList<Long>();
		while (parts.hasNext()) sizes.add(((MultipartPart) parts.next()).getContentLength());
		assertEquals(List.of((long) part, (long) part, 3L), sizes);
	}

	@Test
	void aReadErrorIsNotTakenForTheEndOfTheData() throws Exception
	{
		int part = 5 * 1024 * 1024;
		InputStream failing = new InputStream()
		{
			// The stream returns part + 10 bytes and then throws, so the first part fills
			// completely and the read for the second part fails after 10 bytes.
			int left = part + 10;

			public int read() throws IOException
			{
				if (left == 0) throw new IOException("connection reset");
				left--;
				return 7;
			}
		};
		S3PartIterator parts = new S3PartIterator("k", new RepeatableInputStream(failing, 1024), part);
		assertTrue(parts.hasNext());
		parts.next();
		// hasNext has to pass the IOException on as an unchecked exception; if it returned false,
		// the upload would end after the first part without any error.
		assertThrows(RuntimeException.class, parts::hasNext);
	}
}
