/*
 * Wraps the platform's access exception as an index exception. The message is the cause's message
 * with the project's login name in brackets before it.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.obc.core.ProjectInfo;

/**
 * The destination of the index denied access to it. The message names the user of the project.
 */
public class CloudAccessException extends com.ixdaria.obc.core.bset.file.IndexException
{
	public CloudAccessException(ProjectInfo project, com.ixdaria.afc.cloud.CloudAccessException cause)
	{
		// A null project or user profile leaves the brackets empty, as in "[] message". The cause
		// must not be null, since its message is read.
		super("[" + (project == null || project.getUserProfile() == null ? "" : project.getUserProfile().getLoginName()) + "] " + cause.getMessage(), cause);
	}
}
