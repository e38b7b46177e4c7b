/*
 * Performs one upload: bytes written into the listener's pipe are buffered in memory up to 2^nBits
 * bytes, where nBits is the larger of 13 and the manager's maxMemoryBits. Past that limit they are
 * spilled, with the rest of the stream, to a temp file in the manager's temp folder. The content
 * is then uploaded through the manager's client under its drive id, and the result is cached in
 * the manager's fileCache. Failures reach the listener through setError, and the pipe is released
 * and the temp file deleted at the end.
 */
package com.ixdaria.afc.cloud.office365;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudOperationException;
import com.ixdaria.afc.cloud.UploadContent;
import com.alrero.cbs.PipedUploadStream;
import com.alrero.cbs.ServiceRequestException;
import com.alrero.cbs.UploadResult;
import com.alrero.cbs.UploadStreamHandle;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

/**
 * This runnable class is used by Office365Manager to upload a file.
 */
class Office365UploadTask implements Runnable
{
	/**
	 * Log2 of the 8 KB block size; read >> blockBits is the index of the block the byte count has
	 * reached.
	 */
	private final int blockBits;

	final Office365Manager manager;
	final UploadStreamHandle listener;
	final String path, fileName;

	/**
	 * Reading side of the listener's pipe; it is released in run's finally block.
	 */
	private PipedUploadStream stream;

	Office365UploadTask(Office365Manager manager, UploadStreamHandle listener, String path, String fileName)
	{
		this.manager = manager;
		this.listener = listener;
		this.path = path;
		this.fileName = fileName;
		stream = new PipedUploadStream(listener.getPipe());
		blockBits = 13; // 8k
	}

	@Override
	public void run()
	{
		boolean success = false;
		CloudOperationException cloudError = null;
		// URL-safe Base64 of the path gives each upload path its own temp file name (no "/") in the
		// manager's temp folder.
		String filename = Base64.encodeBase64URLSafeString(this.path.getBytes());
		File file = new File(this.manager.getTempFolder(), filename);
		try
		{
			this.manager.addUploadTask(this);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			int read = 0;
			// at least 13 bits, so the limit is a whole number of 8 KB blocks
			int nBits = Math.max(this.blockBits, this.manager.maxMemoryBits);

			// For example, with maxMemoryBits 20, max is 1048575 and lastBlockIndex is 127, so the
			// memory limit is 1048576 bytes.
			int max = (1 << nBits) - 1;
			int lastBlockIndex = max >> this.blockBits;
			boolean isLastBlock = false;
			// Buffer in memory until the stream ends or the size limit is reached
			while (true)
			{
				// Inside the last block a read is capped at max - read + 1, so the buffer stops at
				// exactly max + 1 bytes; earlier full 8192-byte reads cannot pass that limit
				// because they start below the last block.
				if ((read >> this.blockBits) == lastBlockIndex)
				{
					isLastBlock = true;
				}
				if (isLastBlock)
				{
					n = this.stream.read(buf, 0, Math.min(buf.length, max - read + 1));
					isLastBlock = false;
				}
				else
				{
					n = this.stream.read(buf, 0, buf.length);
				}

				if (n > 0)
				{
					read += n;
					baos.write(buf, 0, n);
				}

				// Leaves at end of stream (n < 0) or once read reaches 2^nBits; a read returning 0
				// just loops again.
				if (n < 0 || (read >> nBits) > 0)
				{
					break;
				}
			}

			BufferedOutputStream bos = null;
			UploadContent s = null;

			// Hitting the limit means more data may follow, so the whole content goes through the
			// temp file instead of memory.
			if (read >= max + 1)
			{

				if (CloudConstants.debugEnabled)
				{
					System.out.println("[Office365Manager.getOutputStream$Runnable.run] Stream length reached the maximum " + read + ". Write all bytes to a temp file.");
				}
				bos = new BufferedOutputStream(new FileOutputStream(file));
				try
				{
					byte[] _buf = baos.toByteArray();
					// The buffer is copied in 8 KB chunks up to max + 1, a multiple of 8192 as
					// nBits >= 13.
					n = 8192;
					int k = 0;
					do
					{
						bos.write(_buf, k, n);
						k += n;
					} while (k < max + 1);

					// Drains the rest of the pipe straight into the file until read returns -1.
					do
					{
						n = this.stream.read(buf, 0, buf.length);
						if (n > 0)
						{
							read += n;
							bos.write(buf, 0, n);
						}
					} while (n >= 0);
					bos.flush();

					if (CloudConstants.debugEnabled)
					{
						System.out.println("[Office365Manager.getOutputStream$Runnable.run] Total read from stream: " + read);
						System.out.println("[Office365Manager.getOutputStream$Runnable.run] File size: " + file.length());
					}
				}
				catch (IOException ioe)
				{
					if (CloudConstants.debugEnabled)
					{
						System.out.println("[Office365Manager.getOutputStream$Runnable.run] Failed to write data to temporary file ");
						ioe.printStackTrace();
					}

					throw ioe;
				}
				finally
				{
					if (bos != null)
					{
						try
						{
							bos.close();
						}
						catch (Exception e)
						{}
					}

				}
			}
			else
			{
				// The stream ended below the limit: the upload uses the in-memory bytes, and
				// available() gives their full length.
				byte[] bytes = baos.toByteArray();
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				s = new UploadContent(bais, this.manager.uploadSettings, bais.available());
			}

			int nRetry = 0;
			do
			{
				try
				{
					String cloudPath = this.manager.getDriveId();
					UploadResult out;
					// s is non-null only on the in-memory path; otherwise the content is built
					// from the temp file here.
					if (s != null)
					{
						out = this.manager.getClient().upload(cloudPath, path, s);
					}
					else
					{
						s = new UploadContent(file, this.manager.uploadSettings);
						out = this.manager.getClient().upload(cloudPath, path, s);
					}
					success = true;
					Office365FileAttribute fa = new Office365FileAttribute(out, path, fileName);
					this.manager.fileCache.put(path, fa);
					cloudError = null;
				}
				catch (ServiceRequestException e)
				{
					nRetry = 4;
					String msg = "Failed to get OutputStream of file: " + path;
					this.manager.log("Office365Manager.getOutputStream$Runnable.run()", msg + ", " + e.getMessage());
					if (CloudConstants.debugEnabled)
						e.printStackTrace();
					cloudError = new CloudOperationException(msg + ", " + e.getMessage(), e);
				}
				catch (CloudOperationException e)
				{
					nRetry = 4;
					String msg = "Failed to get OutputStream of file: " + path;
					this.manager.log("Office365Manager.getOutputStream$Runnable.run()", msg + ", " + e.getMessage());
					if (CloudConstants.debugEnabled)
						e.printStackTrace();
					cloudError = new CloudOperationException(msg + ", " + e.getClass().getCanonicalName() + ": " + e.getMessage(), e);
				}
				catch (Exception e)
				{
					nRetry = 4;
					String msg = "Failed to get OutputStream of file: " + path;
					this.manager.log("Office365Manager.getOutputStream$Runnable.run()", msg + ", " + e.getMessage());
					if (CloudConstants.debugEnabled)
						e.printStackTrace();
					cloudError = new CloudOperationException(msg + ", " + e.getClass().getCanonicalName() + ": " + e.getMessage(), e);
				}
				finally
				{
					// Each catch sets nRetry to 4 and stores a CloudOperationException, and this
					// throw passes it to the outer catch, so a failed upload is not attempted
					// again.
					if (!success)
					{
						throw cloudError;
					}
				}
			} while (!success && nRetry < 4);

		}
		catch (CloudOperationException e)
		{
			// cloudError is the exception just thrown; an IOException from the temp file or the
			// pipe is reported as is.
			this.listener.setError(cloudError);
		}
		catch (IOException e)
		{
			this.listener.setError(e);
		}
		finally
		{
			if (cloudError != null)
			{
				this.listener.setError(cloudError);
			}

			try
			{
				// Exceptions from releasing the pipe and deleting the temp file are ignored, so
				// cleanup still reaches removeUploadTask.
				this.stream.release();
			}
			catch (Exception e)
			{}

			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
			this.manager.removeUploadTask(this);

			String msg = "Upload path: " + this.path + (success ? " successfully," : " with error!");
			this.manager.log("Office365Manager.getOutputStream$Runnable.run()", msg + " still " + this.manager.uploadTasks.size() + " upload tasks are running.");
			this.manager.removeUploadTask(this);
		}
	}
}
