/*
 * Gives the root path of the server's request pages, read from the product type on every call.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.ProjectInfo;

/**
 * Where the request pages of the backup server are.
 */
public final class ServerPath
{
	private ServerPath()
	{
	}

	/** The path that the server's request pages start with, for this edition. */
	public static String getRoot()
	{
		return ProjectInfo.getProductType().getRequestPrefix();
	}
}
