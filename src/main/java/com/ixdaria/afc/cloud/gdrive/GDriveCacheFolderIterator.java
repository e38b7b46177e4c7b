/*
 * Walks a cached folder listing and, for gzip folders, turns each file entry's stored name back
 * into the original attributes. Entries come from the base iterator. Drive file entries are
 * rebuilt with the same ids, download URL and path. Anything that cannot be decoded is passed on
 * as read. next delegates to nextAttribute, so both give the same result.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CachingCloudManager;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudIteratorException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.alrero.cbs.CacheFolderIterator;

public class GDriveCacheFolderIterator extends CacheFolderIterator
{
    public GDriveCacheFolderIterator( CachingCloudManager cloudManager, String sPath, boolean isGZipped, boolean isEncrypted ) throws CloudIteratorException
    {
        super( cloudManager, sPath, isGZipped, isEncrypted );
    }

    @Override
    public FileAttribute nextAttribute()
    {
        try
        {
            FileAttribute locAttr = super.nextAttribute();

            // A null or non-Drive attribute is reported when DEBUG is set and returned unchanged.
            if( locAttr == null || !( locAttr instanceof GDriveFileAttribute ) )
            {
                if( DEBUG )
                {
                    System.out.println( "[GDriveManager$GDriveCacheFolderIterator.next] possible problem with FileAttribute: " + locAttr );
                }
                return locAttr;
            }

            GDriveFileAttribute locGAttr = ( GDriveFileAttribute )locAttr;

            // Folders, and every entry of a folder without gzip, have plain names and are returned
            // as read.
            if( !( isGzip() && ( locGAttr.getFileSystemObjectType() == FileSystemObjectType.FILE ) ) )
            {
                return locGAttr;
            }

            String sAfcZipName = locGAttr.getName();
            try
            {
                FileAttribute zipAttr = getCloudManager().parseZipName( sAfcZipName );
                // The rebuilt attribute takes its name, type, date and size from the decoded name.
                // Because the name changes, the constructor replaces the last path segment with
                // it, e.g. "/docs/stored-name" with decoded name "report.txt" becomes
                // "/docs/report.txt".
                GDriveFileAttribute newAttr = new GDriveFileAttribute( locGAttr.getParentFileId(), locGAttr.getFileId(), locGAttr.getDownloadUrl(), locGAttr.getFullPath(),
                                                                       zipAttr );
                return newAttr;
            }
            catch( CloudException e )
            {
                if( DEBUG )
                {
                    System.out.println( "[GDriveCacheFolderIterator.next] fail to run CloudManager.parseZipName() to file name: " + sAfcZipName );
                    e.printStackTrace();
                }

                // A name that fails to decode keeps its stored form, so the entry is not dropped.
                return locGAttr;
            }
        }
        catch( RuntimeException e )
        {
            // Runtime failures are only printed when debugging, and are rethrown unchanged.
            if( DEBUG )
            {
                e.printStackTrace();
            }

            throw e;
        }
    }

    @Override
    public Object next()
    {
        return nextAttribute();
    }

}
