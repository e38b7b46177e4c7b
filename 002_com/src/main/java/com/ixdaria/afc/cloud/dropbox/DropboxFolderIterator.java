/*
 * Turns a Dropbox folder listing into a FolderIterator of FileAttribute objects, converting each
 * DbxEntry only when next is called. The private inner iterator does the conversion: a file may
 * have its stored compressed name parsed back into the original name and metadata, and a folder is
 * wrapped as it is. Each result is put into the manager's attribute cache under the entry's
 * Dropbox path. setCloudManager must be called before the first next, because both the manager and
 * the cache come from it.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.AttributeCache;
import com.dropbox.core.DbxEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <b>Description:</b> FolderIterator implementation for Dropbox.
 * 
 */
public final class DropboxFolderIterator
    extends FolderIterator
    implements CloudConstants
{
    /**
     * Used when create gets a null listing, so iteration yields nothing instead of failing.
     */
    private static List<DbxEntry> EMPTY_ENTRIES = Collections.unmodifiableList( new ArrayList<DbxEntry>() );

    String folderPath;

    boolean gzip;

    boolean encrypt;

    Iterable<DbxEntry> entries;

    private Iterator<FileAttribute> entryIterator;

    DropboxManager cloudManager;

    AttributeCache cache;

    protected DropboxFolderIterator()
    {
    }

    private DropboxFolderIterator( String folderPath, boolean gzip, boolean encrypt, Iterable<DbxEntry> entries )
    {
        this();

        this.folderPath = folderPath;
        this.gzip = gzip;
        this.encrypt = encrypt;

        if( entries == null )
        {
            this.entries = EMPTY_ENTRIES;
        }
        else
        {
            this.entries = entries;
        }

        // The listing's iterator is taken here, once, so later changes to the entries field do not
        // affect iteration.
        entryIterator = new Iterator<FileAttribute>()
        {
            private final DropboxFolderIterator folderIterator = DropboxFolderIterator.this;

            private final Iterator<DbxEntry> entries = folderIterator.entries.iterator();

            public boolean hasNext()
            {
                return entries.hasNext();
            }

            private FileAttribute nextAttribute()
            {
                // Checked on every call because setCloudManager may not have run yet; the cache
                // set alongside the manager is also used below.
                if( folderIterator.cloudManager == null )
                {
                    throw new NullPointerException( "[DropboxFolderIterator.next] CloudManager is null!" );
                }

                DbxEntry entry;
                if( ( entry = entries.next() ) instanceof DbxEntry.File )
                {
                    DropboxFileAttribute fileAttribute = new DropboxFileAttribute( ( DbxEntry.File ) entry,
                        folderIterator.gzip, folderIterator.encrypt );

                    try
                    {
                        // With gzip on, the stored name encodes the original file; parseZipName
                        // recovers its attributes, and the result is rebuilt under the folder path
                        // joined with the original name.
                        if( folderIterator.gzip )
                        {
                            FileAttribute origin = DropboxManager.parseZipName( fileAttribute.getDbxEntry().name );
                            String zipName = folderIterator.cloudManager.joinPath( folderIterator.folderPath, origin.getName() );
                            fileAttribute = new DropboxFileAttribute( zipName, origin );
                        }
                    }
                    catch( CloudException exp )
                    {
                        // A name that cannot be parsed is reported through the settings' error
                        // event and the unparsed attribute from the entry is kept, so one bad name
                        // does not stop the listing.
                        String message =
                            "[DropboxFolderIterator.hasNext] Failed to parseZipName, "
                                + fileAttribute.getDbxEntry().path + ", in " + folderIterator.folderPath
                                + ". Treating this file as not gzipped ...";
                        CloudSettings settings = folderIterator.cloudManager.getSettings();

                        settings.fireErrorEvent( message );
                    }

                    // Keyed by the entry's own Dropbox path, which for a compressed file is the
                    // stored name, not the original one.
                    folderIterator.cache.put( entry.path, fileAttribute );

                    return fileAttribute;
                }
                else if( entry instanceof DbxEntry.Folder )
                {
                    DropboxFileAttribute fileAttribute = new DropboxFileAttribute( ( DbxEntry.Folder ) entry );

                    folderIterator.cache.put( entry.path, fileAttribute );

                    return fileAttribute;
                }
                else
                {
                    // Any other DbxEntry subtype ends iteration with an unchecked exception.
                    throw new RuntimeException( "[DropboxFolderIterator.next()] Unknown DbxEntry type is found!" );
                }
            }

            public void remove()
            {
                entries.remove();
            }

            public FileAttribute next()
            {
                return nextAttribute();
            }
        };
    }

    /**
     * A null entries argument gives an empty iterator.
     */
    public static DropboxFolderIterator create( String path, boolean recursive, boolean isGzip, boolean isEncrypt,
                                                Iterable<DbxEntry> entries )
    {
        return new DropboxFolderIterator( path, isGzip, isEncrypt, entries );
    }

    public boolean hasNext()
    {
        return entryIterator.hasNext();
    }

    /**
     * Also takes the manager's attribute cache, which every converted entry is written to; any
     * manager other than DropboxManager is rejected with a CloudException.
     */
    public void setCloudManager( CloudManager manager ) throws CloudException
    {
        if( manager instanceof DropboxManager )
        {
            cloudManager = ( DropboxManager ) manager;
            cache = cloudManager.getAttributeCache();
        }
        else
        {
            throw new CloudException( "[DropboxFolderIterator.setCloudManager] DropboxManager is expected!" );
        }
    }

    public Object next()
    {
        return entryIterator.next();
    }

}
