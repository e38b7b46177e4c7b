/*
 * Wraps the platform's storage exception as an index exception. The message is the cause's message
 * with the project's login name in brackets before it.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.obc.core.ProjectInfo;

/**
 * The destination of the index refused an operation (write, delete) of the user's index. The message names the user of the project.
 */
public class CloudStorageException extends com.ixdaria.obc.core.bset.file.IndexException
{
	public CloudStorageException(ProjectInfo project, com.ixdaria.afc.cloud.CloudStorageException cause)
	{
		// A null project or user profile gives empty brackets, as in "[] message". The cause must
		// be non-null because its message is read here.
		super("[" + (project == null || project.getUserProfile() == null ? "" : project.getUserProfile().getLoginName()) + "] " + cause.getMessage(), cause);
	}
}
