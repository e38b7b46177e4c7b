/*
 * Uploads the data stream of a StorageObject to a bucket as a series of putObject calls of up to
 * 512 KB each, all under the same object key. readChunk keeps one buffer of read-ahead so it knows
 * whether the chunk it returns is the last one, and it advances offset by the bytes returned.
 * startUpload2 wraps each chunk in a GcsObject carrying the upload id, a Content-Range and the
 * Host value, and stops at the first failed put. The source stream is closed when startUpload2
 * ends, whether it succeeds or fails.
 */
package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.util.DateTimeUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;

public final
class GCSInputStreamUploader
  implements CloudConstants
{
  private String bucket;
  private String uploadId;
  private String host;
  private GcsService service;
  private String objectKey;
  private InputStream inputStream;
  /**
   * eof means the stream has returned -1, and finished means no chunk remains after the current
   * one. offset counts the bytes handed out so far and is the start of the next range.
   */
  private boolean eof;
  private boolean finished;
  private long offset;
  /**
   * chunkBuffer holds the chunk being returned and readBuffer holds the read-ahead data;
   * bufferedLength is how much of readBuffer is filled.
   */
  private byte[] chunkBuffer;
  private byte[] readBuffer;
  private int bufferedLength;
  private HashMap<String, String> metadata;

  public
  GCSInputStreamUploader(
    String bucket,
    StorageObject object,
    String uploadId,
    String host,
                          GcsService service)
    throws ServiceException
  {
    this.bucket = bucket;
	this.service = service;
    this.uploadId = uploadId;
    this.host = host;
    metadata = null;
    eof = false;
    finished = false;
    offset = 0;
    // Both buffers are 524288 bytes (512 KB), the largest chunk sent per request.
    chunkBuffer = new byte[ 524288 ];
    readBuffer = new byte[ 524288 ];
    bufferedLength = 0;

    // Get the input stream.
    if( object == null )
      throw new ServiceException("null StorageObject");
    inputStream = object.getDataInputStream();
    if(inputStream == null)
    {
      throw new ServiceException("null InputStream");
    }
    objectKey = object.getKey();
  }

  private
  int readChunk()
    throws IOException
  {
    int bytesRead = 0;

    // The first call takes the first branch to fill readBuffer and then loops once into the second
    // branch. Later calls go straight to the second branch, which always breaks out.
    while( !finished )
    {
      if( bufferedLength == 0 )
      {
        // Fill up 'readBuffer'.
        int totalBytesRead = 0;
        boolean eofwRead = false;
        while( true )
        {
          // read may return fewer bytes than asked for, so it is repeated until the buffer is full
          // or the stream ends.
          int count = inputStream.read( readBuffer, totalBytesRead, 524288 - totalBytesRead );
          if( count < 0 )
          {
            eofwRead = true;
            break;
          }

          totalBytesRead += count;
          if( totalBytesRead >= 524288 )
            break;
        }
        if( eofwRead )
          eof = true;
        bufferedLength = totalBytesRead;

        // An empty stream is caught here: finished is set and 0 is returned.
        if( bufferedLength <= 0 )
        {
          finished = true;
          return bufferedLength;
        }
      }
      else
      {
        // read available data from 'readBuffer' and cache it until the 'chunkBuffer' is full.
        if( bufferedLength > 0 && eof == true )
        {
          // The stream is already exhausted, so the buffered bytes are the final chunk and nothing
          // is read ahead.
          bytesRead = bufferedLength;
          finished = true;
          offset += bytesRead;

          // Copy the latest data into 'chunkBuffer'.
          System.arraycopy( readBuffer, 0, chunkBuffer, 0, bufferedLength );
        }
        else
        {
          // still more to read

          bytesRead = bufferedLength;
          // For 600000 bytes, the first call returns 524288 with offset 524288 and reads ahead
          // 75712 with eof set. The second call returns 75712 through the branch above, sets
          // finished and leaves offset at 600000.
          offset += bufferedLength;

          // Copy the latest data into 'chunkBuffer'.
          System.arraycopy( readBuffer, 0, chunkBuffer, 0, bufferedLength );

          // Fill up 'readBuffer'.
          int totalBytesRead = 0;
          boolean eofwRead = false;
          while( true )
          {
            int count = inputStream.read( readBuffer, totalBytesRead, 524288 - totalBytesRead );
            if( count < 0 )
            {
              eofwRead = true;
              break;
            }

            totalBytesRead += count;
            if( totalBytesRead >= 524288 )
              break;
          }
          if( eofwRead )
            eof = true;
          bufferedLength = totalBytesRead;

          // A read-ahead of zero bytes means the chunk just copied was the last; for example, a
          // stream of exactly 524288 bytes finishes on the first call.
          if( bufferedLength <= 0 )
            finished = true;
        }
        break;
      }
    }

    return bytesRead;
  }

  /**
   * Uploads the data of the input stream in chunks of up to 512 KB, each sent
   * with its own Content-Range header.
   */
  public final
  void startUpload2()
    throws ServiceException
  {
    try
    {
      while( !finished )
      {
        String sContentRange = null;
        try
        {
		  // offset before readChunk is the first byte of this chunk.
		  long start_write = offset;

          int bytesRead = readChunk();
          if( bytesRead < 0 )
          {
                      continue;
          }

          GcsObject entry;
          // A zero-byte chunk comes from an empty stream and is still sent, as an empty body.
          if( bytesRead == 0 )
          {
            InputStream in = new ByteArrayInputStream( new byte[]{} );
			entry = new GcsObject( objectKey );
			entry.setDataInputStream( in );
			entry.setContentLength( in.available() );
			entry.setContentType("application/octet-stream");
          }
          else
          {
            // create object package
            byte[] data = new byte[ bytesRead ];
            System.arraycopy( chunkBuffer, 0, data, 0, data.length );

			entry = new GcsObject( objectKey );
	        InputStream in = new ByteArrayInputStream( data );
    	    entry.setDataInputStream( in );
			entry.setContentLength( in.available() );
			entry.setContentType("application/octet-stream");
          }

          // replace metadata
          if(metadata == null)
          {
            // The upload_id map is built once and set on every chunk.
            metadata = new HashMap<String, String>();
            metadata.put( "upload_id", uploadId );
	      }
	      entry.setMetadata( metadata );

		  // calculate content range
		  long start = start_write;
		  // The range is inclusive: 524288 bytes from 0 give "bytes 0-524287". The total appears
		  // only on the final chunk, where offset equals the stream length, and "*" stands in
		  // before then; an empty stream sends "bytes 0-0/0".
		  long end = 0L;
		  if( bytesRead > 0 )
            end = start + bytesRead - 1;
		  sContentRange = "bytes " + String.valueOf(start)
				+ "-" + String.valueOf(end)
				+ "/";
            if( finished )
            {
              sContentRange += String.valueOf( offset );
            }
            else
              sContentRange += "*";

		  entry.addMetadata( "Content-Range", sContentRange );
		  entry.addMetadata("Host", host);

          // Chunks are put one after another in stream order.
          service.putObject( bucket, entry );

		  log( "GCSInputStreamUploader.startUpload",
			"object name [" + objectKey + "]"
			+ " content-range [" + sContentRange + "] upload OK" );

        }
        catch( ServiceException se )
        {
          String sErrMsg = "object name [" + objectKey + "]"
			+ " content-range: [" + sContentRange + "] upload failed!";
          if( debugEnabled )
          {
            StringBuilder sb = new StringBuilder( DateTimeUtil.getTimestamp() ).append( " [" ).append( "GCSInputStreamUploader.startUpload" )
              .append( "] service:" ).append( "putObject" ).append( "(), Response Code = " ).append( se.getResponseCode() )
              .append( ", Error Code = " ).append( se.getErrorCode() ).append( ", Error Message = " ).append( se.getErrorMessage() );
            if( sErrMsg != null )
              sb.append( " (" ).append( sErrMsg ).append( ")" );
            System.out.println( sb.toString() );
          }
          // The failure is rethrown, ending the upload with no retry; the finally block still
          // closes the stream.
          throw se;
        }
      }
	  log( "GCSInputStreamUploader.startUpload", "object name [" + objectKey + "] completed successfully." );
    }
    catch( IOException e )
    {
      // Read errors from the source stream surface as ServiceException.
      throw new ServiceException( "IOException during startUpload()", e );
    }
    finally
    {
      try
      {
        // The stream is closed on success and on every failure, and a close error is dropped.
        inputStream.close();
      }
      catch( IOException ex )
      {
        // Ignore error
      }
    }
  }

  private static
  void log(String source, String msg)
  {
    // Prints a timestamped line only when debugEnabled is set.
    if( debugEnabled )
    {
	  StringBuilder sb = new StringBuilder();
	  sb.append( DateTimeUtil.getTimestamp() ).append(" [").append(source).append("] ").append(msg);
	  System.out.println( sb.toString() );
	}
  }
}
