/*
 * Requests the server page GetRetentionIndex for one backup set and returns the gzip-decoded
 * response body as a stream. The static openInputStream takes host, port and SSL flag from the
 * project's remote storage manager. It builds a request whose stub URI joins server root, page
 * name, suite name and query string, and opens that request through a retrying sender.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.alrero.backupcmd.RetryingRequestSender;
import com.ixdaria.afc.cloud.obs.ObsManager;
import com.ixdaria.afc.cloud.obs.RemoteObsManager;
import com.ixdaria.afc.io.GzipInputStream;
import com.ixdaria.alrero.ProductBase;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.ServerSettings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GetRetentionIndex extends IndexPageRequest
{
	private GetRetentionIndex(String clientInfo, String accountID, String password, String backupSetID, int indexSource,
			String protocol, String obsHost, String obsPort, ProjectInfo pi)
	{
		super(clientInfo, accountID, password, backupSetID, indexSource, protocol, obsHost, pi);
		set("COMPRESSED_INDEX", "Y");
		// Port is not a superclass constructor argument, so it is set here as text.
		setPort(obsPort);
	}

	@Override
	public String getStubURI()
	{
		String serverStubURI = ServerPath.getRoot() + "GetRetentionIndex." + ProductBase.SUITE_NAME;
		return serverStubURI + getQueryString();
	}

	public static InputStream openInputStream(String clientInfo, String accountID, String password, String backupSetID,
			int indexSource, ProjectInfo pi) throws IOException
	{
		InputStream input = null;

		// According to the access type, build the page URL string
		ObsManager obsManager = pi.getObsManager();

		// instanceof is false for null, so a missing manager also lands in this unchecked
		// RuntimeException.
		if (!(obsManager instanceof RemoteObsManager))
		{
			throw new RuntimeException("[GetRetentionIndex.getInputStream] ObsManager is in incorrect type.");
		}

		ServerSettings obs = ((RemoteObsManager) obsManager).getServer();

		String obsHost = obs.getHost();
		String obsPort = Integer.toString(obs.getPort());
		String protocol = obs.isSsl() ? "https" : "http";

		GetRetentionIndex pageURL = new GetRetentionIndex(clientInfo, accountID, password, backupSetID, indexSource,
				protocol, obsHost, obsPort, pi);

		RetryingRequestSender pageTransfer = new RetryingRequestSender(pageURL);

		input = pageTransfer.openStream();

		input = new BufferedInputStream(input);

		// gzip to get real input
		input = new GzipInputStream(input);
		// The second buffer wraps the decoded bytes; closing the returned stream is the caller's
		// job.
		input = new BufferedInputStream(input);

		return input;
	}

}
