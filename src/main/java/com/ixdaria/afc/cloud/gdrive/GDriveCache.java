/*
 * Adapts the generic cloud cache to Google Drive by supplying its folder iterator, which lists
 * through the Drive manager kept at construction.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CachingCloudManager;
import com.ixdaria.afc.cloud.CloudIteratorException;
import com.alrero.cbs.CacheFolderIterator;
import com.alrero.cbs.CloudCache;

import java.io.File;

class GDriveCache extends CloudCache
{
    final GDriveCloudManager manager;

    GDriveCache( GDriveCloudManager manager, CachingCloudManager cloud, Class clsCachingThread, File localRootDir )
    {
        super( cloud, clsCachingThread, localRootDir );
        this.manager = manager;
    }

    @Override
    protected CacheFolderIterator createFolderIterator( CachingCloudManager cloud, String sFolderPath, boolean isGzip, boolean isEncrypt ) throws CloudIteratorException
    {
        // The cloud argument is not used. The stored Drive manager goes to the iterator instead,
        // with the folder path and the gzip and encryption flags unchanged.
        return new GDriveCacheFolderIterator( manager, sFolderPath, isGzip, isEncrypt );
    }
}
