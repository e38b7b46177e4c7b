/*
 * Asks the server to start a backup job for one backup set. run does nothing, so callers invoke
 * sendJobRequest directly. That call sends the profile's credentials, using the mode chosen by
 * RunState.alternateJobMode, and treats only an OK reply as success.
 */
package com.alrero.backup;

import com.alrero.backupcmd.ForceJavaFlags;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.rpc.BackupBlock.BackupJobMode;
import com.ixdaria.obc.core.bset.rpc.BackupJobRequestCmd;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

final public class BackupJobRequestTask extends ProjectTask
{
	private BackupSet backupSet;

	public BackupJobRequestTask(ProjectInfo projectInfo, BackupSet backupSet)
	{
		super(projectInfo);
		this.backupSet = backupSet;
	}

	
	public void run()
	{
	}

	
	public void sendJobRequest() throws Exception
	{
		// When the flag is set no request is sent and the call succeeds silently.
		if (ForceJavaFlags.enabled)
		{
			return;
		}

		// Retrieves user name and password.
		String userName = projectContext.getProfile().getUserName();
		String password = projectContext.getProfile().getPassword();
		// Sends the job request to the server.
		BackupJobRequestCmd blockEngine = new BackupJobRequestCmd(projectContext, userName,
				password, backupSet,
				RunState.alternateJobMode ? BackupJobMode.ALTERNATE
						: BackupJobMode.DEFAULT);
		InputStream is = blockEngine.send();

		// Read the response content.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		// Only the first line is read. Success is one OK element or two back to back; anything
		// else, including null from an empty reply, becomes the exception message.
		String response = br.readLine();

		is.close();

		if ("<Reply><OK/></Reply>".equals(response) || "<Reply><OK/></Reply><Reply><OK/></Reply>".equals(response))
		{
			return;
		}
		else
		{
			throw new Exception(response);
		}
	}
}
