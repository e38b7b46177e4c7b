/*
 * Uploads one object's bytes, read from a StreamPipe, to OpenStack object storage through the
 * owning storage's REST client, running as a background task. run() first spools a stream of
 * unknown length (size 0) to a temp file. It then sends up to 100 MiB as one object through
 * uploadStream, or cuts larger data into numbered 100 MiB segments through uploadPart and then
 * uploads a manifest. Failures are kept in the shared error field and handed back to the pipe with
 * setException, while success records the file in the owner's attribute cache. The task registers
 * itself with the owner around each transfer, and run() closes the underlying stream in its
 * outermost finally.
 */
package com.ixdaria.afc.cloud.openstack;

import com.ixdaria.afc.bfs.cloud.IConstant;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.alrero.backupcmd.ControlledCloseStream;
import com.ixdaria.afc.cloud.CloudInputStream;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.InterruptedOperationException;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cloud.restclient.SegmentInfo;
import com.ixdaria.afc.cloud.restclient.TransformedInputStream;
import com.ixdaria.afc.io.BufferPool;
import com.ixdaria.afc.io.StreamPipe;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.WakeableTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One task per uploaded file; run() updates only size, error and parts after construction.
 */
class UploadTask implements WakeableTask
{
    /**
     * Supplies the REST client, direct URL, temp folder, stop signal, transfer monitor, quota
     * check and attribute cache used by every upload step.
     */
    final OpenStackStorage owner;

    private String path;

    private String fileName;

    private String folder;
    
    /**
     * Pipe whose input side feeds the upload; any failure is pushed back into it with setException
     * so the writing side can observe it.
     */
    private StreamPipe source;

    /**
     * Wraps the pipe's input so bytes pass through the transfer monitor; closeUnderlying closes
     * the stream beneath it once the upload ends.
     */
    private ControlledCloseStream restStream;

    /**
     * Byte count given by the caller; 0 means the length is unknown, and after spooling it holds
     * the temp file's length.
     */
    private long size;

    /**
     * Last failure from any upload step; null at the end of run() means the upload succeeded and
     * the cache gets the file.
     */
    private IOException error;
    
    /**
     * Segments in upload order; stays empty when the object went up in one piece.
     */
    private List< SegmentInfo > parts;
    
    UploadTask( OpenStackStorage storage, String path, String folder, String fileName, StreamPipe source, long size )
    {
        owner = storage;
        error = null;
        this.path = path;
        this.folder = folder;
        this.fileName = fileName;
        this.source = source;
        this.restStream = new ControlledCloseStream( new CloudInputStream( source.getInputStream(), owner.transferMonitor ) );
        this.size = size;
        this.parts = new ArrayList< SegmentInfo >();
    }

    @Override
    public void wake()
    {
        // Wakes one thread waiting on this task's monitor; notify must be called while holding
        // that monitor.
        synchronized( this )
        {
            notify();
        }
    }

    @Override
    public void run()
    {
        InputStream is = null;
        File f = null;

        try
        {
            // A zero size is treated as unknown, so the whole stream is written to disk before the
            // upload path is chosen.
            if ( size == 0 )
            {
                // We need to write as temp file so that it can decide whether it need to transmit in single or multiple parts. 
                File tempFolder = owner.getTempFolder();
                if ( folder != null )
                    tempFolder = new File( tempFolder, folder );
                // The temp file sits under the owner's temp folder, inside a subfolder named after
                // folder when one is given.
                FileUtil.mkdirs( tempFolder );
                f = new File( tempFolder, fileName );
                FileOutputStream os = new FileOutputStream( f );
                try
                {
                    int len;
                    byte[] temp = BufferPool.DEFAULT.acquire( 65536 );

                    try
                    {
                        // Copies until read returns -1; a 0-byte read just writes nothing and
                        // keeps looping.
                        while( ( len = restStream.read( temp ) ) >= 0 )
                        {
                            os.write( temp, 0, len );
                        }
                        os.flush();
                    }
                    finally
                    {
                        BufferPool.DEFAULT.release( temp );
                    }
                }
                finally
                {
                    os.close();
                }

                is = new FileInputStream( f );
                // The spooled length decides the path below; for example, 30 MiB written here goes
                // up as a single object.
                size = f.length();
            }
            else
            {
                is = restStream;
            }

            // 104857600 is 100 MiB: an 80 MiB object is sent whole, while 250 MiB takes the
            // segmented branch.
            if ( size <= 104857600L )
            {
                uploadStream( is );
            }
            else
            {
                // upload in segments, then create the manifest that joins them
                byte[] buffer = BufferPool.DEFAULT.acquire( 104857600 );
                try
                {
                    boolean isUploadSuccess = false;
                    try
                    {
                        int len = 0;
                        // start is both the next segment number and the marker for whether any
                        // segment has already been sent.
                        int start = 0;
                        while( true )
                        {
                            // Interruption is checked once per buffer, so a stop takes effect
                            // between segments, not in the middle of one.
                            if ( owner.stopSignal.isInterrupted() )
                                throw new InterruptedOperationException();

                            // fill the buffer until it is full or the stream ends
                            int read;
                            do
                            {
                                // Each read is capped by the space left and by MAX_READ_SIZE; the
                                // inner loop ends when the buffer is full or the stream ends.
                                read = is.read( buffer, len, Math.min( buffer.length - len, IConstant.MAX_READ_SIZE ) );
                                if ( read != -1 )
                                    len += read;
                            }
                            while( read != -1 && len < buffer.length );

                            SegmentInfo part = null;
                            if ( read == -1 )
                            { // no more data to read
                                // The stream ended before any full buffer was sent, so the data
                                // goes up whole through uploadStream rather than as segment 0.
                                if ( start == 0 )
                                {
                                    ByteArrayInputStream bais = null;
                                    try
                                    {
                                        bais = new ByteArrayInputStream( buffer, 0, len );
                                        uploadStream( bais );
                                    }
                                    finally
                                    {
                                        if ( bais != null )
                                            bais.close();
                                    }
                                }
                                else
                                {
                                    // The last partial buffer becomes the final segment; 250 MiB
                                    // yields segments 0 and 1 of 100 MiB and segment 2 of 50 MiB.
                                    part = uploadPart( start, buffer, len );
                                    parts.add( part );
                                }
                                isUploadSuccess = true;
                                break;
                            }
                            
                            part = uploadPart( start, buffer, len );
                            parts.add( part );
                            // After a full buffer the number advances and len resets, so the next
                            // fill starts at offset 0 of the same buffer.
                            start++;
                            len = 0;
                        }
                    }
                    finally
                    {
                        // The manifest is written only when the loop ended by break; an exception
                        // from uploadPart leaves the flag false and skips it.
                        if ( isUploadSuccess )
                        {
                            String sDirectUrl = owner.getDirectUrl();
                            owner.getRestClient().uploadManifest( sDirectUrl, path );
                        }
                    }
                }
                finally
                {
                    BufferPool.DEFAULT.release( buffer );
                }
            }
        }
        catch( Throwable e )
        {
            // An error already stored by uploadPart or uploadStream is kept; other throwables that
            // are not IOExceptions are wrapped in CloudException.
            if ( error == null )
            {
                if ( e instanceof IOException )
                {
                    error = ( IOException )e;
                }
                else
                {
                    error = new CloudException( "Unknown exception: " + e.getMessage(), e );
                }
            }
        }
        finally
        {
            try
            {
                // On failure the path's cached attribute is dropped and the error is passed to the
                // pipe.
                if ( error != null )
                {
                    try
                    {
                        // Cache errors are swallowed so they cannot replace the upload error
                        // passed to the pipe.
                        owner.attributeCache.removeFile( path );
                    }
                    catch( Throwable t )
                    {
                    }
                    source.setException( error );
                }
                else
                {
                    try
                    {
                        // The size is the sum of the uploaded segments. When no segments were
                        // uploaded, the object went up whole and its known length is used.
                        long size = parts.isEmpty() ? this.size : 0;
                        // For example, segments reporting 100, 100 and 50 MiB give a cached size
                        // of 250 MiB.
                        for ( SegmentInfo part: parts )
                        {
                            size += part.getSize();
                        }
                        FileAttribute fa = new FileAttribute( fileName, FileSystemObjectType.FILE, 0, size, 0, false, false );
                        OpenStackFileAtttribute ffa = new OpenStackFileAtttribute( path, fileName, fa );
                        owner.attributeCache.addFile( folder, ffa );
                    }
                    catch( Exception e )
                    {
                    }
                }

                // f is set only on the spooled path, where is reads that file and must be closed
                // before the delete.
                if ( f != null )
                {
                    // release the temp file handle before deleting it
                    try
                    {
                        if ( is != null )
                            is.close();
                    }
                    catch( IOException e )
                    {
                    }
                    FileUtil.delete( f );
                }
            }
            finally
            {
                try
                {
                    // Closes the pipe's input beneath the wrapper whether the upload succeeded or
                    // failed.
                    restStream.closeUnderlying();
                }
                catch( Exception e2 )
                {
                }
            }
        }
    }

    /**
     * Sends is as a single object with uploadObject. Every exception is caught and stored in
     * error, so nothing is thrown to run(); the finally block then reports the error to the pipe,
     * closes the underlying stream and unregisters the task.
     */
    private void uploadStream( InputStream is )
    {
        boolean isUploadSuccess = false;
        boolean isTokenExpired = false;
        // Failures here are kept in the task's error, so run() drops the cached attribute of a
        // path whose upload failed.
        error = null;

        try
        {
            // Registration puts the task in the owner's uploadTasks, whose size is logged at the
            // end.
            owner.addUploadTask( this );

            int maxRetry = 0;
            do
            {
                try
                {
                    String sDirectUrl = owner.getDirectUrl();
                    owner.getRestClient().uploadObject( sDirectUrl, path, is );
                    isUploadSuccess = true;
                    error = null;
                    // This cache entry has size 0; on success run() adds the entry again with the
                    // computed size.
                    FileAttribute fa = new FileAttribute( fileName, FileSystemObjectType.FILE, 0, 0, 0, false, false );
                    OpenStackFileAtttribute ffa = new OpenStackFileAtttribute( path, fileName, fa );
                    owner.attributeCache.addFile( folder, ffa );
                }
                catch( RestClientException e )
                {
                    isTokenExpired = true;
                    // Each failure sets maxRetry to 4, which the loop condition treats as
                    // exhausted, so the loop ends after a failed attempt.
                    maxRetry = 4;

                    // A quota failure gets its own exception type; return leaves the loop, but the
                    // finally blocks still run.
                    if ( owner.isQuotaExceeded( e ) )
                    {
                        error = new QuotaExceededException( owner.account.getName(), path, e );
                        return;
                    }
                    else
                    {
                        error = new CloudException( "Failed to get OutputStream of file: " + path + ", " + e.getMessage(), e );
                    }
                }
                catch( Exception e )
                {
                    maxRetry = 4;
                    isTokenExpired = true;
                    owner.logError( "OpenStackManager.getOutputStream$Runnable.run()", "Failed to get OutputStream of file: " + path + ", " + e.getMessage(), e );
                    error = new CloudException( "Failed to get OutputStream of file: " + path + ", " + e.getClass().getSimpleName() + ": " + e.getMessage(), e );
                }
                finally
                {
                    if ( isUploadSuccess == false && maxRetry != 0 && isTokenExpired == false && maxRetry < 4 )
                    {
                        owner.logInfo( "OpenStackManager.getOutputStream$Runnable.run()", "This request will be retry soon, sPath: " + path );
                    }
                }
            }
            while( isUploadSuccess == false && maxRetry < 4 );
        }
        catch( Throwable e )
        {
            // Here throwables that are not IOExceptions are wrapped in a plain IOException, unlike
            // run(), which uses CloudException.
            if ( error == null )
            {
                if ( e instanceof IOException )
                {
                    error = ( IOException )e;
                }
                else
                {
                    error = new IOException( e );
                }
            }
        }
        finally
        {
            if ( error != null )
            {
                source.setException( error );
            }

            try
            {
                restStream.closeUnderlying();
            }
            catch( Exception e2 )
            {
            }

            owner.removeUploadTask( this );

            // The logged count is taken after this task was removed, so it shows only the other
            // running uploads.
            owner.logInfo( "OpenStackManager.getOutputStream$Runnable.run()", "Upload path: " + path + ( isUploadSuccess ? " successfully," : " with error!" ) + " still " + owner.uploadTasks.size()
                + " upload tasks are running." );
        }

    }

    /**
     * Uploads buffer[0, len) as segment partNumber and returns its SegmentInfo. On any failure it
     * stores the exception in error and throws it, so run() skips the manifest.
     */
    private SegmentInfo uploadPart( int partNumber, byte[] buffer, int len ) throws IOException
    {
        if ( owner.stopSignal.isInterrupted() )
            throw new InterruptedOperationException();

        owner.addUploadTask( this );
        
        InputStream is = null;

        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream( buffer, 0, len );
            // The transform is applied inside the monitor wrapper, so the monitor counts the
            // transformed bytes that are sent.
            if ( owner.isTransformEnabled() )
            {
                is = new TransformedInputStream( bais, owner.transformSettings );
                is = new CloudInputStream( is, owner.transferMonitor );
            }
            else
            {
                is = new CloudInputStream( bais, owner.transferMonitor );
            }

            String sDirectUrl = owner.getDirectUrl(); 
            // Segments are named after the object path with an 8-digit zero-padded number; part 2
            // of "a/b.bin" becomes "a/b.bin/00000002".
            String sObjectPath = String.format( "%s/%08d", path, partNumber );
            SegmentInfo part = owner.getRestClient().uploadSegment( sDirectUrl, sObjectPath, is );
            // Clearing error means an earlier failed step does not mark the task failed once this
            // segment succeeds.
            error = null;
            return part;
        }
        catch( Throwable e )
        {
            if ( e instanceof IOException )
            {
                error = ( IOException )e;
            }
            else
            {
                error = new CloudException( "Unknown exception: " + e.getMessage(), e );
            }
            e.printStackTrace();
        }
        finally
        {
            // The task is unregistered and the segment stream closed whether or not the upload
            // succeeded.
            owner.removeUploadTask( this );
            
            if ( is != null )
            {
                is.close();
            }
        }

        System.out.println( "Last exception: " + error );
        // This is reached only after the catch block ran, so error is not null here.
        throw error;
    }
}
