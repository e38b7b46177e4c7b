package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.DriveItem;

/**
 * Encapsulates the logic for getting the files folder of a channel
 * from a drive id and an item path<br>
 */
class GraphService$ChannelFilesFolderTask extends GraphTask
{

    final String driveId;

    final String itemPath;

    final GraphService service;

    GraphService$ChannelFilesFolderTask( GraphService service, String driveId, String itemPath )
    {
        this.service = service;
        this.driveId = driveId;
        this.itemPath = itemPath;
    }

    public DriveItem getDriveItem()
    {
        // Looks up the channel files folder, passing the drive id and item path to
        // fetchChannelFilesFolder unchanged.
        return this.service.fetchChannelFilesFolder( this.driveId, this.itemPath );
    }

    /** {@inheritDoc} */
    @Override
    public Object call()
    {
        return this.getDriveItem();
    }
}
