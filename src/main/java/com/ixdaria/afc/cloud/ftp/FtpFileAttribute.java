/*
 * Describes one FTP directory entry for the program's row tables, adding the full server path and
 * a last-modified time that is fetched from the server only when first asked for. A time already
 * known is carried in lastModified2, where -1 means not yet known, and getLastModified fills it in
 * through FtpManager.getLastModified. write and parseBytes extend the base row format with that
 * time and the path, in the same order, so a row read back keeps both but not the manager.
 */
package com.ixdaria.afc.cloud.ftp;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.db.bdb.RowException;
import com.ixdaria.afc.util.ByteConverter;
import com.ixdaria.afc.util.StringConverter;

import java.io.UnsupportedEncodingException;

/**
 * <b>Description:</b> This class extends com.ixdaria.afc.cloud.FileAttribute to support getLastModified() feature for
 * Ftp.
 * 
 */
public class FtpFileAttribute
    extends FileAttribute
{
    private FtpManager manager;

    /**
     * -1 marks the time as unknown; any other value is returned as it is, without asking the
     * server.
     */
    private long lastModified2 = -1L;

    public FtpFileAttribute()
    {
    }

    public FtpFileAttribute( FtpManager manager, String path, FileAttribute ff )
    {
        this( manager,
            path,
            ff.getName(),
            ff.getFileSystemObjectType(),
            ff.getLastModified(),
            ff.getSize(),
            ff.getCRC(),
            ff.isGzip(),
            ff.isEncrypt() );

        // Takes the time the base class got from ff, so getLastModified needs no server call
        // unless that time is -1.
        this.lastModified2 = this.lastModified;
    }

    public FtpFileAttribute( FtpManager manager, String path, String sFileName, FileSystemObjectType objectType,
                             long iLastModified, long iSize, int iCRC, boolean isGzip, boolean isEncrypt )
    {
        super( sFileName, objectType, iLastModified, iSize, iCRC, isGzip, isEncrypt );

        this.manager = manager;

        this.path = path;
    }

    private String path;

    /**
     * FTP listings give modified times to the second.
     */
    @Override
    protected boolean hasCoarseModifiedTime()
    {
        return true;
    }

    /**
     * A copy of the same class (the table keeps copies of its rows), with the known time.
     */
    public Object copy()
    {
        // Built from the base lastModified, then given the cached time, key and row id, so the
        // copy neither loses a fetched time nor triggers a new fetch.
        FtpFileAttribute c = new FtpFileAttribute( manager, path, getName(), getFileSystemObjectType(), lastModified, getSize(),
            getCRC(), isGzip(), isEncrypt() );
        c.lastModified2 = lastModified2;
        c.setKey( getKey() );
        c.setRowID( getRowID() );
        return c;
    }

    public long getLastModified()
    {
        // Directories always use the base class value; only files are looked up lazily.
        if( getFileSystemObjectType() == FileSystemObjectType.DIRECTORY )
        {
            return super.getLastModified();
        }
        else if( lastModified2 != -1 )
        {
            return lastModified2;
        }
        else
        {
            try
            {
                // The result is cached in this object only; a CloudException is rethrown unchecked
                // with the path in its message, and the field stays -1, so a later call tries
                // again.
                lastModified2 = manager.getLastModified( path );
                return lastModified2;
            }
            catch( CloudException e )
            {
                String message =
                    "[FtpFileAttribute.getLastModified] Failed to obtain last modified date for ''" + path + "''";

                throw new RuntimeException( message, e );
            }
        }
    }

    public int parseBytes( byte[] b, int start, int length )
        throws RowException
    {
        start = super.parseBytes( b, start, length );

        // These fields follow the base row data in the order write puts them: an 8-byte time, then
        // the UTF8 path; the returned offset points past the path.
        lastModified2 = ByteConverter.readLong( b, start, true );
        start += 8;

        try
        {
            StringBuffer temp = new StringBuffer( 64 );
            start = StringConverter.readString( b, start, true, "UTF8", temp );
            path = temp.toString();
        }
        catch( UnsupportedEncodingException uee )
        {
            // Should never occur
            throw new RowException( "[FtpFileAttribute.parseBytes] UnsupportedEncodingException. This should never be thrown.", uee );
        }

        return start;
    }

    public int write( byte[] b, int start, int length )
    {
        start = super.write( b, start, length );

        // Must stay in step with parseBytes: time first, then path.
        start = ByteConverter.writeLong( lastModified2, b, start, true );

        try
        {
            start = StringConverter.writeString( path, "UTF8", b, start, true );
        }
        catch( UnsupportedEncodingException uee )
        {
            // Should never occur
            throw sneakyThrow( new DatabaseException( "[FtpFileAttribute.write] UnsupportedEncodingException. This should never be thrown.", uee ) );
        }

        return start;
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown )
        throws T
    {
        // T is inferred as an unchecked type at the call in write, so the exception needs no
        // throws clause there; the declared return type only lets the caller write throw, since
        // this line always throws.
        throw ( T ) thrown;
    }

}
