/*
 * Lists the direct children of one Drive folder, page by page. setCloudManager must be called
 * first: it stores the Drive manager and, if no list request was given, builds one for the
 * non-trashed children of parentFileId. hasNext fetches a page when the current one runs out and
 * moves the request's page token forward. nextAttribute turns each Drive File into a
 * GDriveFileAttribute under folderPath, decoding stored names when gzip is on. I/O failures end
 * the listing and are rethrown unchecked.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.ICloudFolderIterator;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GDriveFolderIterator extends FolderIterator implements ICloudFolderIterator
{
    private GDriveCloudManager gManager;
    private String parentFileId;
    private String folderPath;
    private boolean isGzip;
    private boolean isEncrypt;

    /**
     * One request serves every page; after each fetch its page token points to the following page.
     */
    private Drive.Files.List listRequest;

    /**
     * Null until the first page is fetched, then the items of the current page.
     */
    private Iterator itemIterator;
    /**
     * Once true, hasNext answers false without sending any request.
     */
    private boolean isExhausted;

    protected GDriveFolderIterator()
    {
        super();
    }

    protected GDriveFolderIterator( String parentFileId, String folderPath, boolean recursive )
    {
        this( parentFileId, folderPath, recursive, null );
    }

    protected GDriveFolderIterator( String parentFileId, String folderPath, boolean recursive, Drive.Files.List listRequest )
    {
        this( parentFileId, folderPath, recursive, false, false, listRequest );
    }

    protected GDriveFolderIterator( String parentFileId, String folderPath, boolean recursive, boolean isGzip, boolean isEncrypt, Drive.Files.List listRequest )
    {
        this();

        this.parentFileId = parentFileId;
        this.folderPath = folderPath;
        this.isGzip = isGzip;
        this.isEncrypt = isEncrypt;

        this.listRequest = listRequest;
        itemIterator = null;

        isExhausted = false;
    }

    public static GDriveFolderIterator create( String parentFileId, String folderPath )
    {
        return create( parentFileId, folderPath, false );
    }

    public static GDriveFolderIterator create( String parentFileId, String folderPath, boolean recursive )
    {
        return new GDriveFolderIterator( parentFileId, folderPath, recursive );
    }

    /**
     * Must be called with a GDriveManager before hasNext or next, since both use gManager. An
     * iterator made without a list request gets the one for the children of parentFileId here.
     */
    public void setCloudManager( CloudManager cloudManager ) throws CloudException
    {
        if( cloudManager instanceof GDriveCloudManager )
        {
            gManager = ( GDriveCloudManager )cloudManager;

            if( listRequest == null && parentFileId != null )
            {
                try
                {
                    // The query selects entries whose parents include the quoted id and that are
                    // not in the trash; it is built once and paged through later.
                    listRequest = gManager.drive.files().list().setQ( GDriveCloudManager.quote( parentFileId ) + " in parents and trashed = false" );
                }
                catch( IOException e )
                {
                    throw new CloudException( "[GDriveFolderIterator.setCloudManager] " + e.getMessage(), e );
                }
            }

            return;
        }

        throw new CloudException( "[GDriveFolderIterator.setCloudManager] GDriveManager is expected!" );
    }

    @Override
    public boolean hasNext()
    {
        if( isExhausted )
        {
            return false;
        }

        // Without a request there is nothing to list, for example when parentFileId was null and
        // no request was passed in.
        if( listRequest == null )
        {
            isExhausted = true;
            itemIterator = null;

            return false;
        }

        if( itemIterator == null )    // first iteration
        {
            try
            {
                FileList fileList = ( FileList )gManager.executeRequest( listRequest );
                // Storing the next page's token at once lets the later branch tell whether more
                // pages remain.
                listRequest.setPageToken( fileList.getNextPageToken() );

                List< File > items = new ArrayList();
                items.addAll( fileList.getItems() );

                itemIterator = items.iterator();
            }
            catch( IOException e )
            {
                // An I/O failure ends the listing and reaches the caller undeclared, so a partial
                // listing is not taken for a complete one.
                itemIterator = new ArrayList().iterator();
                isExhausted = true;

                throw sneakyThrow( e );
            }
        }
        else
        {
            if( !itemIterator.hasNext() )
            {
                // A null or empty token means the last page has been read.
                if( listRequest.getPageToken() == null || listRequest.getPageToken().length() <= 0 )
                {
                    isExhausted = true;

                    return false;
                }

                try
                {
                    FileList fileList = ( FileList )gManager.executeRequest( listRequest );
                    listRequest.setPageToken( fileList.getNextPageToken() );

                    List< File > items = new ArrayList();
                    items.addAll( fileList.getItems() );

                    itemIterator = items.iterator();
                }
                catch( IOException e )
                {
                    itemIterator = new ArrayList().iterator();
                    isExhausted = true;

                    throw sneakyThrow( e );
                }
            }
        }

        // A fetched page can be empty while a token remains; the recursive call then fetches the
        // next page. E.g. page 1 empty with token T: the call finds no items but a token, fetches
        // page 2 and answers from it. An empty last page with no token gives false.
        return itemIterator.hasNext() || hasNext();
    }

    public FileAttribute nextAttribute()
    {
        // Before the first hasNext there is no page, so this returns null rather than an entry.
        if( itemIterator == null )
        {
            return null;
        }

        // Relies on hasNext having answered true; otherwise the list iterator throws
        // NoSuchElementException.
        File file = ( File )itemIterator.next();

        String sFileName = file.getTitle();
        String sFilePath = gManager.joinPath( folderPath, sFileName );

        GDriveFileAttribute fileAtt = null;

        // With gzip on, file names encode the original attributes, so the path is built from the
        // decoded name. Folders keep their title. A name that fails to decode is skipped.
        if( isGzip && ( !file.getMimeType().equals( "application/vnd.google-apps.folder" ) ) )
        {
            try
            {
                // the stored name encodes the original file attributes
                FileAttribute fileAttrAfcZip = gManager.parseZipName( sFileName );

                // Path, name, type, date and size come from the decoded name, while the id and URL
                // still come from the Drive File.
                fileAtt = new GDriveFileAttribute( parentFileId, file, gManager.joinPath( folderPath, fileAttrAfcZip.getName() ), fileAttrAfcZip );
            }
            catch( CloudException e )
            {
                // The failure is printed and the next readable entry is returned, or null when
                // none is left.
                e.printStackTrace();

                // the entry is skipped
                return hasNext() ? nextAttribute() : null;
            }
        }
        else
        {   // no decode needed
            // Folders, and every entry when gzip is off, use the Drive title. The attribute reads
            // type, date and size from the File and has no checksum.
            fileAtt = new GDriveFileAttribute( parentFileId, file, sFilePath, file.getTitle(), isGzip, isEncrypt );
        }

        return fileAtt;
    }

    @Override
    public Object next()
    {
        return nextAttribute();
    }

    /**
     * Throws a checked exception from methods that cannot declare it: T is inferred as
     * RuntimeException at the call site, and erasure removes the cast at run time. The return type
     * lets callers write throw, so the compiler treats the branch as ended.
     */
    @SuppressWarnings( "unchecked" )
    private static < T extends Throwable > RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        throw ( T )thrown;
    }

}
