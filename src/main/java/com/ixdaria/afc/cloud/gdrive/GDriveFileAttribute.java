/*
 * Describes one Google Drive entry: the generic file attributes plus its full path, Drive file id,
 * parent id, download URL and, for some constructors, the Drive File object. Constructors either
 * read type, date and size from a Drive File or copy them from another FileAttribute, such as one
 * decoded from a stored name. write and parseBytes store and restore the four Drive strings after
 * the base fields in one fixed order, so the two must change together.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.RowException;
import com.ixdaria.afc.db.bdb.RowId;
import com.ixdaria.afc.util.StringUtil;
import com.google.api.services.drive.model.File;

import java.io.UnsupportedEncodingException;

public class GDriveFileAttribute extends FileAttribute
{
    /**
     * Path with "/" separators; when built from another attribute, its last segment is made to
     * match the name.
     */
    private String fullPath;
    private String fileId;
    private String parentFileId;
    /**
     * Set only for entries of type FILE; directories carry null.
     */
    private String downloadUrl;
    /**
     * Null when the attribute was built from ids rather than a Drive File, which includes copies
     * and attributes filled by parseBytes.
     */
    private File file;

    public GDriveFileAttribute()
    {
        super();
    }

    public GDriveFileAttribute( String parentFileId, File file, String sFullPath, String sName, FileSystemObjectType type, long lastModified, long lSize, int crc, IBptree.IKey csKey,
                               RowId bdb, boolean isGzipped, boolean isEncrypted )
    {
        super( sName, type, lastModified, lSize, crc, csKey, bdb, isGzipped, isEncrypted );

        this.fullPath = sFullPath;
        this.fileId = file.getId();
        // Directories get a null URL whatever the Drive File reports.
        this.downloadUrl = ( type == FileSystemObjectType.FILE ) ? file.getDownloadUrl() : null;

        this.parentFileId = parentFileId;
        this.file = file;
    }

    public GDriveFileAttribute( String parentFileId, File file, String sFullPath, String sName, int crc, IBptree.IKey csKey, RowId bdb, boolean isGzipped, boolean isEncrypted )
    {
        // A Drive folder is recognised by its folder MIME type and gets modification time 0 and
        // size 0. Any other MIME type is a FILE, with the Drive modified time in epoch
        // milliseconds and the Drive file size.
        this( parentFileId, file, sFullPath, sName, file.getMimeType().equals( "application/vnd.google-apps.folder" ) ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE,
              file.getMimeType().equals( "application/vnd.google-apps.folder" ) ? 0 : file.getModifiedDate().getValue(),
              file.getMimeType().equals( "application/vnd.google-apps.folder" ) ? 0 : file.getFileSize().longValue(), crc, csKey, bdb,
              isGzipped, isEncrypted );
    }

    public GDriveFileAttribute( String parentFileId, File file, String sFullPath, String sName, boolean isGzipped, boolean isEncrypted )
    {
        // No checksum is known yet, so crc is -1 and there is no key or row id.
        this( parentFileId, file, sFullPath, sName, -1, null, null, isGzipped, isEncrypted );
    }

    public GDriveFileAttribute( String parentFileId, File file, String sFullPath, String sName )
    {
        // A plain entry, neither gzipped nor encrypted.
        this( parentFileId, file, sFullPath, sName, false, false );
    }

    public GDriveFileAttribute( String parentFileId, File file, String sFullPath, FileAttribute attr )
    {
        this( parentFileId, file, sFullPath, attr.getName(), attr );
    }

    public GDriveFileAttribute( String parentFileId, File file, String sFullPath, String sName, FileAttribute attr )
    {
        // The id and URL come from the Drive File. The delegated constructor does not keep the
        // File, so it is set afterwards.
        this( parentFileId, file.getId(), file.getDownloadUrl(), sFullPath, sName, attr );

        this.file = file;
    }

    /**
     * @param fullPath The full path of the File Object, with directory names separated by "/"
     */
    public GDriveFileAttribute( String parentFileId, String googleFileId, String downLoadUrl, String fullPath, FileAttribute attr )
    {
        this( parentFileId, googleFileId, downLoadUrl, fullPath, attr.getName(), attr );
    }

    /**
     * @param fullPath The full path of the File Object, with directory names separated by "/".<br>
     *            If it does not end with the given name, its last part is replaced by the name.
     */
    public GDriveFileAttribute( String parentFileId, String googleFileId, String downLoadUrl, String fullPath, String name, FileAttribute attr )
    {
        // Type, date, size, CRC and flags are copied from attr under the given name; this base
        // constructor takes no key or row id.
        super( name, attr.getFileSystemObjectType(), attr.getLastModified(), attr.getSize(), attr.getCRC(), attr.isGzip(), attr.isEncrypt() );

        this.fullPath = fullPath;
        if( fullPath != null )
        {
            String sNewFullPath = fullPath;
            // Example: "/docs/a.txt" with name "b.txt" becomes "/docs/b.txt", while "/docs/xb.txt"
            // is kept because it already ends with "b.txt".
            if( fullPath.endsWith( name ) )
            {
                sNewFullPath = fullPath;
            }
            else
            {
                int iLastIndex = fullPath.lastIndexOf( "/" );
                // A path with no "/" that does not end with the name is left as given.
                if( iLastIndex >= 0 )
                {
                    sNewFullPath = fullPath.substring( 0, iLastIndex + 1 ) + name;
                }
            }

            this.fullPath = sNewFullPath;
        }

        this.fileId = googleFileId;
        // Only files keep a URL, and attr's type decides this, not the Drive entry's.
        this.downloadUrl = ( attr.getFileSystemObjectType() == FileSystemObjectType.FILE ) ? downLoadUrl : null;

        this.parentFileId = parentFileId;
    }

    public GDriveFileAttribute( GDriveFileAttribute attr )
    {
        // The copy has the same ids, URL and path, but no Drive File object.
        this( attr.getName(), attr );
    }

    /**
     * Copies the given attribute under a new name.
     */
    public GDriveFileAttribute( String sNewName, GDriveFileAttribute gOrgAttr )
    {
        // The original's fields are read directly; the delegated constructor then makes the full
        // path end with the new name.
        this( gOrgAttr.parentFileId, gOrgAttr.fileId, gOrgAttr.downloadUrl, gOrgAttr.fullPath, sNewName, gOrgAttr );
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////// Getters/Setters /////////////////////////////////
    /**
     * @return full path expression, with directory names separated by "/"
     */
    public String getFullPath()
    {
        return this.fullPath;
    }

    public String getFileId()
    {
        return this.fileId;
    }

    public String getParentFileId()
    {
        return this.parentFileId;
    }

    protected void setParentFileId( String sParentFileId )
    {
        this.parentFileId = sParentFileId;
    }

    public String getDownloadUrl()
    {
        return this.downloadUrl;
    }

    protected void setDownloadUrl( String sDownloadUrl )
    {
        this.downloadUrl = sDownloadUrl;
    }

    public File getFile()
    {
        return file;
    }

    protected void setFile( File file )
    {
        this.file = file;
        // Keeps the stored id in step with the new File; the download URL is left as it was.
        this.fileId = file.getId();
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////// Override /////////////////////////////////////
    /**
     * @param byteData - byte[] holding the raw bytes of the file object attribute
     * @param iDataOffsetPointer - offset to start parsing from
     * @param iLen - no. of bytes to parse
     * @return offset after parsing.
     */
    @Override
    public int parseBytes( byte[] byteData, int iDataOffsetPointer, int iLen ) throws RowException
    {

        // The base fields come first, and the Drive strings start at the offset it returns.
        iDataOffsetPointer = super.parseBytes( byteData, iDataOffsetPointer, iLen );

        try
        {
            int curpos;
            StringBuffer stringBuffer = new StringBuffer( 1024 );

            stringBuffer.setLength( 0 );
            curpos = StringUtil.readString( byteData, iDataOffsetPointer, true, "UTF8", stringBuffer );
            // An empty stored path or file id comes back as an empty string, while an empty parent
            // id or URL comes back as null.
            this.fullPath = stringBuffer.toString();

            stringBuffer.setLength( 0 );
            curpos = StringUtil.readString( byteData, curpos, true, "UTF8", stringBuffer );
            this.parentFileId = stringBuffer.length() == 0 ? null : stringBuffer.toString();

            stringBuffer.setLength( 0 );
            curpos = StringUtil.readString( byteData, curpos, true, "UTF8", stringBuffer );
            this.fileId = stringBuffer.toString();

            stringBuffer.setLength( 0 );
            curpos = StringUtil.readString( byteData, curpos, true, "UTF8", stringBuffer );
            this.downloadUrl = stringBuffer.length() == 0 ? null : stringBuffer.toString();

            // The returned offset points just past the fourth string.
            iDataOffsetPointer = curpos;
        }
        catch( UnsupportedEncodingException e )
        {
            // Every Java platform must support UTF8, so this branch is not expected to run.
            throw new RuntimeException( "[GDriveFileAttribute.parseBytes] Unexpected UnsupportedEncodingException", e );
        }

        return iDataOffsetPointer;
    }

    /**
     * Writes this FileAttribute into the given buffer and returns the position after it. A null
     * buffer only counts the length. Null strings are written empty, and read back as null.
     * 
     * @param bytes buffer to write to
     * @return int - position after the last byte written
     */
    @Override
    public int write( byte[] bytes, int start, int length )
    {

        int pos = super.write( bytes, start, length );

        try
        {
            // The order fullPath, parentFileId, fileId, downloadUrl must match the reads in
            // parseBytes.
            pos = StringUtil.writeString( fullPath == null ? "" : fullPath, "UTF8", bytes, pos, true );
            pos = StringUtil.writeString( parentFileId == null ? "" : parentFileId, "UTF8", bytes, pos, true );
            pos = StringUtil.writeString( fileId == null ? "" : fileId, "UTF8", bytes, pos, true );
            pos = StringUtil.writeString( downloadUrl == null ? "" : downloadUrl, "UTF8", bytes, pos, true );
        }
        catch( UnsupportedEncodingException e )
        {
            throw new RuntimeException( "[GDriveFileAttribute.write] Unexpected UnsupportedEncodingException", e );
        }

        return pos;
    }

    @Override
    public Object copy()
    {
        return new GDriveFileAttribute( this );
    }
}
