/*
 * Cache folder for Google Drive that reports itself as unsupported and gives no detail text. It
 * only keeps the Drive manager next to the generic folder state.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CacheFolder;
import com.ixdaria.afc.cloud.CloudManager;

class GDriveCacheFolder extends CacheFolder
{
    final GDriveCloudManager manager;

    GDriveCacheFolder( GDriveCloudManager manager, CloudManager cloudManager, String sFolderPath )
    {
        super( cloudManager, sFolderPath );
        this.manager = manager;
    }

    @Override
    public boolean isSupported()
    {
        return false;
    }

    @Override
    public String getDetail()
    {
        return null;
    }
}
