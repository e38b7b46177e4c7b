/*
 * Wraps the platform's operation exception as an index exception. The message is the cause's
 * message with the project's login name in brackets before it.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.obc.core.ProjectInfo;

/**
 * An operation on the destination of the index failed on the destination's side. The message names the user of the project.
 */
public class CloudOperationException extends com.ixdaria.obc.core.bset.file.IndexException
{
	public CloudOperationException(ProjectInfo project, com.ixdaria.afc.cloud.CloudOperationException cause)
	{
		// A null project or user profile gives empty brackets, as in "[] message". The cause must
		// be non-null because its message is read here.
		super("[" + (project == null || project.getUserProfile() == null ? "" : project.getUserProfile().getLoginName()) + "] " + cause.getMessage(), cause);
	}
}
