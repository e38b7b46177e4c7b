/*
 * S3-compatible settings that report themselves as NTT with virtual-hosted addressing off; the
 * only constructor is private and passes null, zero or false for every setting.
 */
package com.ixdaria.afc.cloud;

public final class NttAccessInfo extends S3CompatibleAccessInfo
{
	// not instantiated directly
	private NttAccessInfo()
	{
		super(null, 0, null, null, false, null, null, null, null);
	}

	@Override
	public final String getCloudName()
	{
		return CloudType.NTT.name();
	}

	@Override
	public final boolean isVirtualHosted()
	{
		return false;
	}
}
