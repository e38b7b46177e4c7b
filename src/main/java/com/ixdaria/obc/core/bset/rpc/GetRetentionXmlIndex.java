/*
 * Requests the server page GetRetentionXmlIndex for one backup set and returns the gzip-decoded
 * response body as a stream. The static openInputStream reads host, port and SSL flag from the
 * project's remote storage manager. It builds a request whose stub URI is the server root, page
 * name, suite name and query string, and passes that request to a retrying sender.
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

public class GetRetentionXmlIndex
	extends IndexPageRequest
{
	private GetRetentionXmlIndex(String clientInfo, String accountID, String password, String backupSetID, int indexSource, 
							   String protocol, String obsHost, String obsPort, ProjectInfo pi)
	{
		super(clientInfo, accountID, password, backupSetID, indexSource, protocol, obsHost, pi);
		
		set("COMPRESSED_INDEX", "Y");
		
		// The superclass constructor has no port parameter, so the port string is applied
		// afterwards.
		setPort(obsPort);
	}

	@Override
	public String getStubURI()
	{
		String serverStubURI = ServerPath.getRoot() + "GetRetentionXmlIndex." + ProductBase.SUITE_NAME;
		return serverStubURI + getQueryString();
	}

	public static InputStream openInputStream(String clientInfo, String accountID, String password, String backupSetID, int indexSource, ProjectInfo pi) throws IOException
	{
		InputStream input = null;
		
		// According to the access type, build the page URL string
		ObsManager obsManager = pi.getObsManager();
		
		// Non-remote managers, and a null manager, are rejected with an unchecked RuntimeException
		// rather than IOException.
		if (!(obsManager instanceof RemoteObsManager))
		{
			throw new RuntimeException("[GetRetentionXmlIndex.getInputStream] ObsManager is in incorrect type.");
		}
		
		ServerSettings obs = ((RemoteObsManager)obsManager).getServer();
		
		String obsHost = obs.getHost();
		String obsPort = Integer.toString(obs.getPort());
		String protocol = obs.isSsl() ? "https" : "http";

		GetRetentionXmlIndex pageURL = new GetRetentionXmlIndex(clientInfo, accountID, password, backupSetID, indexSource, protocol, obsHost, obsPort, pi);

		RetryingRequestSender pageTransfer = new RetryingRequestSender(pageURL);

		input = pageTransfer.openStream();

		input = new BufferedInputStream(input);
		
		// gzip to get real input
		input = new GzipInputStream(input);
		// Raw bytes are buffered, decompressed, then buffered again; the caller must close the
		// result.
		input = new BufferedInputStream(input);

		return input;
	}

}
