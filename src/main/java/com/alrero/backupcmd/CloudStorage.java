package com.alrero.backupcmd;

import com.ixdaria.afc.event.GeneralEvent;

import java.io.File;

public final class CloudStorage extends com.ixdaria.afc.bfs.cloud.CloudIndexDb {
	static {
		// Runs ProjectInfo.getResources() once when the class loads, as RemoteBackupManager does.
		com.ixdaria.obc.core.ProjectInfo.getResources();
	}

	/**
	 * Creates the cloud storage. The given listener is not passed on;
	 * null is handed to the superclass instead.
	 */
	public CloudStorage(String userName, String password, File diffencryptKeyFilePath, 
			String accessToken, GeneralEvent source,
			com.ixdaria.afc.bfs.cloud.CloudDestinationSet settings, com.ixdaria.afc.event.GeneralEventListener listener) throws com.ixdaria.afc.bfs.cloud.CloudDBException {
		// Every argument except the listener is passed to the superclass unchanged.
		super(userName, password, diffencryptKeyFilePath, accessToken, source, settings, null);
	}

}
