/*
 * A cloud entry for a path that never reports being a link: isLink is false, the link target is
 * null, and the OpenStackManager argument is not kept.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.cloud.CloudEntry;
import com.ixdaria.afc.cloud.CloudManager;

final class OpenStackLinkEntry extends CloudEntry
{
	OpenStackLinkEntry( OpenStackManager manager, CloudManager cloudManager, String sPath )
	{
		super(cloudManager, sPath);
	}

	@Override
	public final boolean isLink()
	{
		return ( false );
	}

	@Override
	public final String getLinkTarget()
	{
		return ( null );
	}
}
