/*
 * Wraps a Dropbox SDK listing entry as the program's FileAttribute. Name, type, modification time
 * and size go into the base class, and the entry is kept so callers such as the folder iterator
 * can read its name and path later. Files take their time and byte count from the entry, while
 * folders take -1 for both. The shorter constructors pass -1 as the CRC and null as the key and
 * row id.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.RowId;
import com.dropbox.core.DbxEntry;

public class DropboxFileAttribute
    extends FileAttribute
{
    private DbxEntry entry;

    public DropboxFileAttribute( DbxEntry.File entry, int iCRC, IKey sKey, RowId oLastRowID, boolean isGzip, boolean isEncrypt )
    {
        super( entry.name, FileSystemObjectType.FILE, entry.lastModified.getTime(), entry.numBytes, iCRC, sKey,
            oLastRowID, isGzip, isEncrypt );

        String s = entry.path;

        this.entry = entry;
    }

    public DropboxFileAttribute( DbxEntry.File entry, boolean isGzip, boolean isEncrypt )
    {
        this( entry, -1, null, null, isGzip, isEncrypt );
    }

    public DropboxFileAttribute( DbxEntry.File entry )
    {
        this( entry, -1, null, null, false, false );
    }

    /**
     * Copies the fields of another attribute but no key, row id or entry, so getDbxEntry returns
     * null for an attribute built this way; sPath is not stored.
     */
    public DropboxFileAttribute( String sPath, FileAttribute pFileAttribute )
    {
        super( pFileAttribute.getName(), pFileAttribute.getFileSystemObjectType(), pFileAttribute.getLastModified(),
            pFileAttribute.getSize(), pFileAttribute.getCRC(), pFileAttribute.isGzip(),
            pFileAttribute.isEncrypt() );
    }

    public DropboxFileAttribute( DbxEntry.Folder entry, int iCRC, IKey sKey, RowId oLastRowID, boolean isGzip,
                                 boolean isEncrypt )
    {
        super( entry.name, FileSystemObjectType.DIRECTORY, -1, -1, iCRC, sKey, oLastRowID, isGzip, isEncrypt );

        String s = entry.path;

        this.entry = entry;

    }

    public DropboxFileAttribute( DbxEntry.Folder entry )
    {
        this( entry, -1, null, null, false, false );
    }

    public DbxEntry getDbxEntry()
    {
        return entry;
    }

}
