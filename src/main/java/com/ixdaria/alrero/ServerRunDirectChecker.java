/*
 * Throws unless the project info exists and carries a user profile, with the same message for both
 * cases.
 */
package com.ixdaria.alrero;

import com.ixdaria.obc.core.ProjectInfo;

/** Run-direct from a backup server needs the user to be logged on to the server. */
public final class ServerRunDirectChecker
{
	private ServerRunDirectChecker()
	{
	}

	public static void check(ProjectInfo info) throws Exception
	{
		if (info == null || info.getUserProfile() == null)
			throw new Exception("Not logged on to the backup server");
	}
}
