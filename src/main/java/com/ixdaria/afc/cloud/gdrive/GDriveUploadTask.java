/*
 * Uploads one file to Google Drive as a Runnable and reports failure to the UploadRequest that
 * supplied the data. run registers the task with the manager and builds a Drive file body with the
 * given title under parentId. It tries the insert up to four times, waiting through waitForRetry
 * and rewinding the source stream between attempts. On success the new entry's attribute is put in
 * the manager's cache under path; on failure a CloudException goes to the listener. Either way the
 * stream is closed and the task unregistered.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.ICloudFolderIterator;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.cloud.ResettableInputStream;
import com.alrero.cbs.UploadRequest;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class GDriveUploadTask implements Runnable
{
    /**
     * Cache key for the uploaded entry, also used in log messages.
     */
    final String path;
    final String title;
    final String parentId;
    final UploadRequest listener;
    final GDriveCloudManager owner;
    /**
     * The same object as owner; registration and removal both go through it.
     */
    private GDriveCloudManager manager;
    /**
     * Built over the listener's source so that it can be reset for another attempt; it is closed
     * only when run ends.
     */
    private InputStream inputStream;

    GDriveUploadTask( GDriveCloudManager owner, UploadRequest listener, String title, String parentId, String path )
    {
        this.owner = owner;
        this.listener = listener;
        this.title = title;
        this.parentId = parentId;
        this.path = path;

        inputStream = new ResettableInputStream( listener.getSource(), this.owner.bufferSize );

        manager = this.owner;
    }

    public void run()
    {
        // isSuccess ends the loop, iRetry counts failed attempts up to 4, and isNoRetry marks
        // failures that must not be retried.
        boolean isSuccess = false;
        Exception exception = null;
        int iRetry = 0;
        boolean isNoRetry = false;

        try
        {
            // From here on, the outer finally removes the task whatever happens.
            manager.addUploadTask( this );

            File body = new File();
            body.setTitle( title );
            body.setMimeType( "application/octet-stream" );
            // The content is stored as opaque bytes in a single parent folder.
            body.setParents( Arrays.asList( new ParentReference().setId( parentId ) ) );

            // up to 4 attempts; the input stream is reset before each retry
            do
            {
                try
                {
                    InputStreamContent isc = new InputStreamContent( null, inputStream );
                    // The stream stays open between attempts so it can be reset and sent again;
                    // run closes it at the end.
                    isc.setCloseInputStream( false );

                    // Called with the number of failures so far, which is 0 on the first attempt.
                    owner.waitForRetry( iRetry );

                    owner.logInfo( "GDriveManager.getOutputStream$Runnable.run()", "Start access service for path: " + path );

                    Drive.Files.Insert insert = owner.drive.files().insert( body, isc );
                    // The body is sent as is, without gzip, and is not converted to a Google
                    // format.
                    insert.setDisableGZipContent( true );
                    insert.setConvert( false );

                    GDriveCloudManager.prepareRequest( insert );
                    MediaHttpUploader uploader = insert.getMediaHttpUploader();
                    // Direct upload sends the media in one request instead of a resumable session.
                    uploader.setDirectUploadEnabled( true );
                    uploader.setDisableGZipContent( true );

                    File file = insert.execute();

                    // The cached attribute uses the local path and title together with the id and
                    // URL returned by Drive.
                    GDriveFileAttribute fileAtt = new GDriveFileAttribute( parentId, file, path, title );
                    owner.cache.put( path, fileAtt );

                    isSuccess = true;
                }
                catch( GoogleJsonResponseException ge )
                {
                    // GoogleJsonResponseException extends HttpResponseException, which extends
                    // IOException, so these catches must stay in this order.
                    exception = ge;

                    // Statuses 401, 403, 500 and 503 are retried. Any other status ends the upload
                    // at once by setting iRetry to 4.
                    if( ge.getStatusCode() == 401 || ge.getStatusCode() == 403 || ge.getStatusCode() == 500 || ge.getStatusCode() == 503 )
                    {
                        // A full quota comes back as a 403 that a retry cannot fix. It stops the
                        // loop and is raised as QuotaExceededException, which the finally block
                        // rethrows to the outer handlers.
                        if( ge.getStatusCode() == 403 && ge.getDetails() != null && "The user has exceeded their Drive storage quota".equals( ge.getDetails().getMessage() ) )
                        {
                            iRetry = 4;
                            isNoRetry = true;

                            QuotaExceededException quotaException = new QuotaExceededException( CloudType.GDrive.name(), "GDrive quota exceeded", ge );
                            exception = quotaException;
                            throw quotaException;
                        }
                        iRetry++;
                    }
                    else
                    {
                        iRetry = 4;
                        isNoRetry = true;
                    }

                    // iRetry has already been incremented, so the message gives the attempt
                    // number, e.g. 1 after the first failure.
                    String sMsg = "Failed to get OutputStream of file: " + path + " for the " + iRetry + " times.";
                    owner.logError( "GDriveManager.getOutputStream$Runnable.run()", sMsg, ge );

                    if( ICloudFolderIterator.DEBUG )
                    {
                        ge.printStackTrace();
                    }
                }
                catch( HttpResponseException he )
                {
                    exception = he;

                    // HTTP errors without a JSON body follow the same status rule, with no quota
                    // check.
                    if( he.getStatusCode() == 401 || he.getStatusCode() == 403 || he.getStatusCode() == 500 || he.getStatusCode() == 503 )
                    {
                        iRetry++;
                    }
                    else
                    {
                        iRetry = 4;
                        isNoRetry = true;
                    }

                    String sMsg = "Failed to get OutputStream of file: " + path + " for the " + iRetry + " times.";
                    owner.logError( "GDriveManager.getOutputStream$Runnable.run()", sMsg, he );

                    if( ICloudFolderIterator.DEBUG )
                    {
                        he.printStackTrace();
                    }
                }
                catch( IOException ioe )
                {
                    exception = ioe;
                    // Any other I/O failure is always retried until the limit is reached.
                    iRetry++;

                    String sMsg = "Failed to get OutputStream of file: " + path + " for the " + iRetry + " times." + " (" + ioe.getClass().getCanonicalName() + ": "
                                  + ioe.getMessage() + ")";
                    owner.logInfo( "GDriveManager.getOutputStream$Runnable.run()", sMsg );

                    if( ICloudFolderIterator.DEBUG )
                    {
                        ioe.printStackTrace();
                    }
                }
                finally
                {
                    // Runs after every attempt, including successful ones and failures not caught
                    // above.
                    if( !isSuccess )
                    {
                        // If the stream cannot be reset, the data cannot be sent again, so the
                        // retries end.
                        if( !isNoRetry )
                        {
                            try
                            {
                                inputStream.reset();
                            }
                            catch( IOException ioe )
                            {
                                iRetry = 4;
                                isNoRetry = true;

                                String sMsg = "Content of InputStreamContent is failed to be reset. Error is not recoverable: " + "(" + ioe.getMessage() + "), sPath: "
                                              + path;
                                owner.logInfo( "GDriveManager.getOutputStream$Runnable.run()", sMsg );
                            }
                        }

                        // An iRetry of 0 means no caught failure happened, so any other exception
                        // just carries on to the outer handlers. After the fourth counted failure
                        // iRetry is 4, and the saved exception is thrown, which leaves the loop
                        // through the outer catches.
                        if( iRetry != 0 )
                        {
                            if( isNoRetry || iRetry >= 4 )
                            {
                                throw exception;
                            }
                            else
                            {
                                owner.logInfo( "GDriveManager.getOutputStream$Runnable.run()", "This request will be retry soon, sPath: " + path );
                            }
                        }
                    }
                }
            }
            while( !isSuccess && iRetry < 4 );
        }
        catch( CloudException gme )
        {
            // A CloudException reaches the listener unchanged; a JSON cause is only logged when
            // debugging.
            if( ICloudFolderIterator.DEBUG )
            {
                Throwable cause = gme.getCause();
                if( cause instanceof GoogleJsonResponseException )
                {
                    GoogleJsonResponseException ge = ( GoogleJsonResponseException )cause;

                    String sMsg = "Failed to obtain OutputStream from Google Drive, path: " + path;
                    owner.logError( "GDriveManager.getOutputStream$Runnable.run()", sMsg, ge );

                    String sErrorMsg = sMsg + sMsg + " (HTTP code " + ge.getStatusCode() + ": " + ge.getStatusMessage() + ") Json message: " + ( ge.getDetails() == null ? "null" : ge.getDetails().getMessage() );

                    ge.printStackTrace();
                }
            }

            listener.setException( gme );
        }
        catch( GoogleJsonResponseException ge )
        {
            String sMsg = "Failed to obtain OutputStream from Google Drive, path: " + path;
            owner.logError( "GDriveManager.getOutputStream$Runnable.run()", sMsg, ge );

            GoogleJsonError gjMsg = ge.getDetails();
            String jsonMsg = ( gjMsg == null ) ? "null" : gjMsg.getMessage();
            // HTTP failures are wrapped in a CloudException whose message has the status code and
            // status message, and for JSON errors the error text, or "null" when there are no
            // details.
            sMsg += " (HTTP code " + ge.getStatusCode() + ": " + ge.getStatusMessage() + ") Json message: " + jsonMsg;

            if( ICloudFolderIterator.DEBUG )
            {
                ge.printStackTrace();
            }

            CloudException gme = new CloudException( "[GDriveManager.getOutputStream$Runnable.run()] " + sMsg, ge );
            listener.setException( gme );
        }
        catch( HttpResponseException he )
        {
            String sMsg = "Failed to obtain OutputStream from Google Drive, path: " + path;
            owner.logError( "GDriveManager.getOutputStream$Runnable.run()", sMsg, he );
            sMsg += " (HTTP code " + he.getStatusCode() + ": " + he.getStatusMessage() + ")";

            if( ICloudFolderIterator.DEBUG )
            {
                he.printStackTrace();
            }

            CloudException gme = new CloudException( "[GDriveManager.getOutputStream$Runnable.run()] " + sMsg, he );
            listener.setException( gme );
        }
        catch( Exception e )
        {
            // Any other exception, including one from registration or body setup, is logged with
            // its class and message and then wrapped.
            String sMsg = "Failed to obtain OutputStream from Google Drive, path: " + path + ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
            owner.logInfo( "GDriveManager.getOutputStream$Runnable.run()", sMsg );

            if( ICloudFolderIterator.DEBUG )
            {
                e.printStackTrace();
            }

            CloudException gme = new CloudException( "[GDriveManager.getOutputStream$Runnable.run()] " + sMsg, e );
            listener.setException( gme );
        }
        finally
        {
            try
            {
                // Close errors are ignored so that the task is still unregistered.
                inputStream.close();
            }
            catch( Exception e )
            {
            }
            finally
            {
                // Runs even if closing fails, so the task never stays registered after run ends.
                manager.removeUploadTask( this );
            }

            // Logged after unregistering, with the current size of the manager's upload task list.
            owner.logInfo( "GDriveManager.getOutputStream$Runnable.run()", "Upload path: " + path + ( isSuccess ? " successfully," : " with error!" ) + " still "
                                                                     + owner.uploadTasks.size() + " upload tasks are running." );
        }
    }
}
