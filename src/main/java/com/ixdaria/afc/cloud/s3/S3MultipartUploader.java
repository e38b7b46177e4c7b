/*
 * Uploads a StorageObject either in one request or as an S3 multipart upload, chosen by whether
 * its data is larger than partSize. Objects without a data stream go to the service's own
 * putObjectMaybeAsMultipart. For a stream, isLargerThanPartSize buffers the first partSize bytes
 * in a RepeatableInputStream and leaves it, rewound, in the stream field; the chosen upload branch
 * then reads the data from that field. The multipart path starts an upload, waits until the
 * service can see it, sends parts from S3PartIterator numbered from 1, and completes it, or aborts
 * it on failure. Checked exceptions escape unchecked through rethrowUnchecked.
 */
package com.ixdaria.afc.cloud.s3;

import com.ixdaria.afc.util.DateTimeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.io.RepeatableInputStream;
import org.jets3t.service.model.MultipartUpload;
import org.jets3t.service.model.StorageObject;

public final class S3MultipartUploader
{
	/**
	 * Every log call goes through this flag; stack traces are printed either way on some failures.
	 */
	private static boolean debug = S3Manager.debugEnabled;

	/**
	 * Bytes per part and the threshold for going multipart. The default is 5242880 (5 MiB).
	 */
	private int partSize;
	
	/**
	 * Set by isLargerThanPartSize and read by the upload branches. It is only valid between the
	 * probe and the upload.
	 */
	private RepeatableInputStream stream = null;
	
	/**
	 * When true, streamed objects are always sent with a single putObject.
	 */
	private boolean multipartDisabled = false;
	
	private static void log(String tag, String msg)
	{
		if (debug)
		{
			StringBuilder build = new StringBuilder(DateTimeUtil.getTimestamp());
			build.append(" [").append(tag).append("] ").append(msg);
			System.out.println(build.toString());
		}
	}
	
	public S3MultipartUploader()
	{
		partSize = 5242880;
	}
	
	public S3MultipartUploader(int maxPartSize)
	{
		this();
		
		// Accepted sizes run from 5 MiB to 1 GiB. Above 32 MiB, multipart is switched off and
		// partSize is capped at 32 MiB: for example, 64 MiB gives a single put, while 10 MiB gives
		// 10 MiB parts.
		if (maxPartSize < 5242880)
		{
			throw new IllegalArgumentException("Maximum part size parameter " + maxPartSize + " is less than the minimum legal part size " + 5242880);
		} 
		else if (maxPartSize > 1073741824L)
		{
			throw new IllegalArgumentException("Maximum part size parameter " + maxPartSize + " is greater than the maximum legal upload object size " + 1073741824);
		} 
		else if (maxPartSize > 33554432)
		{
		    multipartDisabled = true;
		}
		
		partSize = Math.min(Math.max(maxPartSize, 5242880), 33554432);
	}
	
	/**
	 * Returns true only if the stream holds more than partSize bytes. Either way the stream is
	 * rewound to its start and kept in the stream field.
	 */
	private boolean isLargerThanPartSize(InputStream _stream)
	throws IOException
	{
		RepeatableInputStream ris;
		if (_stream instanceof RepeatableInputStream)
		{
			ris = (RepeatableInputStream)_stream;
			ris.reset();
		}
		else
		{
			// The wrapper buffers partSize plus 1024 bytes, enough to rewind after the probe and
			// the extra read below.
			ris = new RepeatableInputStream(_stream, partSize + 1024);
		}

		int count = 0;
		
		byte buffer[] = new byte[1024*1024];
		// The probe reads partSize bytes in 1 MiB slices, with a short last slice. For example,
		// partSize 6000000 gives remainder 757120 and 6 cycles, 5 of 1 MiB and one of 757120
		// bytes.
		int remainder = partSize & 0xFFFFF;
		
		int cycle = (remainder == 0) ? (partSize / buffer.length) : (partSize / buffer.length + 1);
		
		try
		{
			while (cycle > 0)
			{
				int total_read = 0;
				int bufferSize = buffer.length;

				if (remainder != 0 && cycle == 1)
					bufferSize = remainder;
				
				do
				{
					int read = ris.read(buffer, total_read, bufferSize - total_read);
					if (read > 0)
					{
						total_read += read;
						count += read;
					}
					// End of stream stops the current slice. Later cycles then read -1 at once, so
					// count holds the true length up to partSize.
					if (read < 0 || total_read >= bufferSize)
					{
						break;
					}
				} 
				while (true);

				cycle--;
			}
		}
		catch (IOException e)
		{
			stream = null;
			log("MultipartUtils.isFileLargerThanPartSize", "IOException caught for reading first maxPartSize bytes");
			e.printStackTrace();
			throw e;
		}
		
		stream = ris;

		try
		{
			// A stream shorter than partSize is small.
			if (count < partSize)
			{
				stream.reset();
				return false;
			}
			else
			{
				// A stream of exactly partSize bytes reads -1 here and counts as small. Any extra
				// byte makes it large.
				byte extraBuffer[] = new byte[1024];
				int read = stream.read(extraBuffer, 0, extraBuffer.length);
				stream.reset();
				return read >= 0;
			}
		}
		catch (IOException e)
		{
			log("MultipartUtils.isFileLargerThanPartSize", "IOException caught for reading extra bytes");
			e.printStackTrace();
			throw e;
		}
	}
	
	public void putObjectMaybeMultipart(String bucketName, StorageObject object, S3Service service)
	{
		try
		{
			// Without a data stream, the service decides on multipart by itself, using partSize.
			if (object.getDataInputStream() == null)
			{
				service.putObjectMaybeAsMultipart(bucketName, object, partSize);
			}
			else
			{
				InputStream inputStream = object.getDataInputStream();
				
				try
				{
					if (multipartDisabled) 
					{
						log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
						  "Upload object [" + object.getName() + "] without MultipartUpload by forced turn-off");
						service.putObject(bucketName, object);
					} 
					else 
					{
						if (isLargerThanPartSize(inputStream))
						{
							log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
							    "Performing multipart upload for object with data > " + partSize);
							
							MultipartUpload upload = service.multipartStartUpload(
							    bucketName, object.getKey(), object.getMetadataMap(),
							    object.getAcl(), object.getStorageClass());
							
							boolean uploadAvailable = false;
							int attempts = 0;		
							// A new upload may not be visible at once. Listing its parts is
							// retried once a second on "NoSuchUpload", up to 5 attempts. Being
							// interrupted ends the wait, and any other S3 error propagates.
							while (true)
							{
								try
								{
									service.multipartListParts(upload);
									uploadAvailable = true;
								}
								catch (S3ServiceException e)
								{
									if ("NoSuchUpload".equals(e.getErrorCode()))
									{
										attempts++;
										try { Thread.sleep(1000); } catch (InterruptedException i) { attempts = 5; }
									}
									else
									{
										throw e;
									}
								}
								
								if (uploadAvailable || (attempts >= 5))
								{
									break;
								}
							}

							if (uploadAvailable)
							{
								try
								{
									// Parts are cut from the rewound repeatable stream, so they
									// start with the bytes the probe already read.
									S3PartIterator partIterator = new S3PartIterator(object.getName(), stream, partSize);
									Iterator<MultipartPart> iterator = partIterator;
									List<org.jets3t.service.model.MultipartPart> multipartParts = new ArrayList<org.jets3t.service.model.MultipartPart>();
									int partnum = 1;
									
									while (iterator.hasNext())
									{
										MultipartPart important = iterator.next();
										log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
									        "Upload [" + object.getName() + "] Part " + partnum
									            + ", object length = "
									            + important.getContentLength());
										// Part numbers start at 1, and each upload result is kept
										// in order for the completion call.
										multipartParts.add(service.multipartUploadPart(
											      upload, Integer.valueOf(partnum++),
												  important));
									}
									
									service.multipartCompleteUpload(upload,
														multipartParts);
								}
								catch (Exception e)
								{
									log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
									    "Multipart upload failed, attempting clean-up by aborting upload");
									e.printStackTrace();
									
									// Abort is tried after any failure. If the abort itself fails,
									// that is only logged, and the original error is still thrown:
									// ServiceException as it is, anything else wrapped.
									try
									{
										service.multipartAbortUpload(upload);
									}
									catch (S3ServiceException s3)
									{
										log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
										    "Multipart upload failed and could not clean-up by aborting upload");
										s3.printStackTrace();
									}

									if (e instanceof ServiceException)
									{
										throw (ServiceException)e;
									} 
									else
									{
										throw new ServiceException("Multipart upload failed", e);
									}
								}
								finally
								{
									try
									{
										// The repeatable stream is closed whether the upload
										// succeeded or failed.
										stream.close();
									}
									catch (IOException ignore)
									{
									}
								}
							}
							else
							{
								throw new ServiceException("Multipart upload was started but unavailable for use after " + attempts + " attempts, giving up");
							}					
						}
						else
						{
							// read the buffered data back from the repeatable stream
							RepeatableInputStream stream = this.stream;
							// The field is cleared, and the local variable of the same name keeps
							// the stream for draining.
							this.stream = null;
							
							int read = 0, totalRead = 0;
							byte buffer[] = new byte[1048576];
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							
							do
							{
								read = stream.read(buffer, 0, buffer.length);
								if (read > 0)
								{
									totalRead += read;
									baos.write(buffer, 0, read);
								}
							} 
							while (read >= 0);
							
							// The whole object is held in memory so that the exact content length
							// can be set before the single put.
							byte allData[] = baos.toByteArray();
							
							log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
							  "Upload object [" + object.getName() + "] without MultipartUpload, content-length = " + totalRead);
							object.setDataInputStream(new ByteArrayInputStream(allData));
							object.setContentLength(totalRead);
							service.putObject(bucketName, object);
						}
					}
				}
				catch (IOException e)
				{
					log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
					    "IOException during upload object [" + object.getName() + "] " + e.getMessage());
					if (debug) e.printStackTrace();
					throw e;
				}
				catch (RuntimeException e)
				{
					log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
					    "IOException during upload object [" + object.getName() + "] " + e.getMessage());
					if (debug) e.printStackTrace();
					throw e;
				}
				finally
				{
					// The caller's original stream is closed after every outcome of the streamed
					// path.
					if (inputStream != null)
					{
						try
						{
							log("MultipartUtils.putObjectInputStreamMaybeAsMultipart", "Upload object [" + object.getName() + "] completed. Stream closed.");
							inputStream.close();
						} catch (IOException ignore)
						{
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			throw rethrowUnchecked(e);
		}
	}
	
	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
