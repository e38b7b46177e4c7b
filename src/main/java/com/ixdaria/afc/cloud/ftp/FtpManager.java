package com.ixdaria.afc.cloud.ftp;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.afc.util.KeepAliveTask;
import com.ixdaria.afc.util.PathUtil;
import com.alrero.backup.AttributeCache;

import java.io.File;

public abstract class FtpManager
    extends CloudManager
{
    /**
     * volatile because the keep-alive thread reads it while close() sets it from another thread.
     */
    protected volatile boolean closed = false;

    /**
     * Calls onKeepAlive on each tick, with a 5000 interval, until closed is set.
     */
    private KeepAliveTask keepAliveTask = new KeepAliveTask( 5000 )
    {
        public void tick()
        {
            if( FtpManager.this.closed )
            {
                return;
            }

            ( FtpManager.this ).onKeepAlive();
        }
    };

    protected FtpManager( File tempDir, FileCacheFactory fileCacheFactory, CloudSettings settings, CloseableSink sink )
    {
        super( tempDir, fileCacheFactory, settings, sink );

        // A daemon thread, so it never keeps the JVM running. It starts inside this constructor,
        // so onKeepAlive may run before a subclass constructor has finished.
        Thread keepAliveThread = new Thread( keepAliveTask, "[FtpManager.KeepAlive]@" + hashCode() );
        keepAliveThread.setDaemon( true );
        keepAliveThread.start();
    }

    /**
     * @see com.ixdaria.afc.cloud.CloudManager#close()
     */
    public void close()
    {
        try
        {
            super.close();
        }
        finally
        {
            // Set in finally so ticks stop even when super.close() throws.
            closed = true;
            keepAliveTask.stop();
        }
    }

    /**
     * Returns the attribute cache FtpFolderIterator writes into. Returning null turns caching off
     * there.
     */
    public abstract AttributeCache getLock();

    /**
     * The character set the server uses for file names, from the system property
     * com.ixdaria.afc.cloud.ftp.encoding; null keeps the names as the control connection reads
     * them.
     */
    protected String getEncoding()
    {
        return System.getProperty( "com.ixdaria.afc.cloud.ftp.encoding" );
    }

    /**
     * The last-modified time of the entry at a full server path.
     */
    public long getLastModified( String path )
        throws CloudException
    {
        return lastModified( PathUtil.getParent( path ), PathUtil.getName( path ) );
    }

    /**
     * Override this method to implement any tasks to be invoked periodically.
     */
    protected abstract void onKeepAlive();
}
