/*
 * Defers one lookup of a channel's files folder: the team and channel ids are fixed at
 * construction, and call returns the DriveItem from fetchChannelFilesFolder.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.DriveItem;

/**
 * Encapsulates the logic for getting the files folder of a channel
 * from a team id and a channel id<br>
 */
class GraphService$ChannelFilesFolderTask extends GraphTask
{

    final String teamId;

    final String channelId;

    final GraphService service;

    GraphService$ChannelFilesFolderTask( GraphService service, String teamId, String channelId )
    {
        this.service = service;
        this.teamId = teamId;
        this.channelId = channelId;
    }

    public DriveItem getDriveItem()
    {
        // Looks up the channel files folder, passing the team id and channel id to
        // fetchChannelFilesFolder unchanged.
        return this.service.fetchChannelFilesFolder( this.teamId, this.channelId );
    }

    /** {@inheritDoc} */
    @Override
    public Object call()
    {
        // call declares no checked exception, so fetchChannelFilesFolder can only fail here with
        // unchecked exceptions, unlike the fetches in the other tasks.
        return this.getDriveItem();
    }
}
