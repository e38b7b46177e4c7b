/*
 * Collects the entries of one FTP folder into a temporary BlockDB table on disk, then iterates
 * over them, recording each returned entry in the manager's attribute cache under its full path.
 * Callers insert every FtpFileAttribute first, then iterate with hasNext and next, and finally
 * call close, which deletes the table. Database failures are raised as
 * CloudAuthenticationException with the table's file path in the message.
 */
package com.ixdaria.afc.cloud.ftp;

import com.ixdaria.afc.cloud.CloudAuthenticationException;
import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.db.bdb.IBptree.SimpleKey;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.AttributeCache;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.zip.CRC32;

public final class FtpFolderIterator
    extends FolderIterator
    implements CloudConstants
{
    private String path;

    private BlockDB db;

    private Iterator iterator = null;

    private AttributeCache cache;

    private FtpManager manager;

    private int counter = 0;

    public FtpFolderIterator( String sPath, File tempDir, FtpManager manager )
        throws CloudAuthenticationException
    {
        path = sPath;

        CRC32 crc = new CRC32();
        crc.update( sPath.getBytes() );

        // The table name comes from the CRC32 of the path's default-charset bytes, so the same
        // folder path always maps to the same table in tempDir.
        String sTableName = "dest-" + crc.getValue();

        cache = manager.getLock();
        this.manager = manager;

        try
        {
            db = BlockDB.getDefaultBDB( tempDir, sTableName, SimpleKey.class, FtpFileAttribute.class, true, true, 5000,
                500 );
        }
        catch( DatabaseException e )
        {
            String sMsg = "[FtpFolderIterator.init] Failed to initialize BlockDB temporary files ''{0}''";
            sMsg = MessageFormat.format( sMsg, ( Object[] ) new String[] { new File( tempDir, sTableName ).getPath() } );
            throw new CloudAuthenticationException( sMsg, e );
        }
    }

    public final void insert( FtpFileAttribute ffa )
        throws CloudAuthenticationException
    {
        // Keys are the insertion count as text: the first entry gets "0", the next "1", and so on,
        // so keys do not repeat within one iterator.
        String sCounter = Integer.toString( counter++ );
        SimpleKey sKey = new SimpleKey( sCounter );
        try
        {
            db.insert( sKey, ffa );
        }
        catch( DatabaseException e )
        {
            String sMsg = "[FtpFolderIterator.insert] Failed to insert into BlockDB sKey=''{0}'' ffa=''{1}''";
            sMsg = MessageFormat.format( sMsg, new Object[] { sCounter, ffa } );
            throw new CloudAuthenticationException( sMsg, e );
        }
    }

    public final boolean hasNext()
    {
        // The database iterator is created on the first hasNext, after the inserts are done; next
        // relies on hasNext having been called first.
        if( iterator == null )
        {
            iterator = db.iterator();
        }

        return iterator.hasNext();
    }

    public final Object next()
    {
        FtpFileAttribute ffa = ( FtpFileAttribute ) iterator.next();

        // cache comes from manager.getLock() and may be null, in which case nothing is recorded.
        if( cache != null )
        {
            cache.put( manager.joinPath( this.path, ffa.getName() ), ffa );
        }

        return ffa;
    }

    public final void remove()
    {
        iterator.remove();
    }

    /**
     * @see com.ixdaria.ani.fsutil.FolderIterator#close()
     */
    public final void close()
    {
        try
        {
            db.deleteTable();
        }
        catch( IOException e )
        {
            String sMsg = "[FtpFolderIterator.close] Failed to close BlockDB sPath=''{0}'' sTablePath=''{1}''";
            sMsg = MessageFormat.format( sMsg, new Object[] { path, db.getTablePath() } );
            throw new RuntimeException( sMsg, e );
        }
    }

}
