/*
 * Requests the server page GetCurrentXmlIndex for one backup set and returns the gzip-decoded
 * response body as a stream. The static openInputStream reads host, port and SSL flag from the
 * project's remote storage manager. It builds a request whose stub URI is the server root, page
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

public class GetCurrentXmlIndex
	extends IndexPageRequest
{
	private GetCurrentXmlIndex(String clientInfo, String accountID, String password, String backupSetID, int indexSource, 
							   String protocol, String obsHost, String obsPort, ProjectInfo pi)
	{
		super(clientInfo, accountID, password, backupSetID, indexSource, protocol, obsHost, pi);
		
		set("COMPRESSED_INDEX", "Y");
		
		// The superclass takes host and protocol but not the port, so the port text is applied
		// separately.
		setPort(obsPort);
	}

	@Override
	public String getStubURI()
	{
		String serverStubURI = ServerPath.getRoot() + "GetCurrentXmlIndex." + ProductBase.SUITE_NAME;
		return serverStubURI + getQueryString();
	}

	public static InputStream openInputStream(String clientInfo, String accountID, String password, String backupSetID, int indexSource, ProjectInfo pi) throws IOException
	{
		InputStream input = null;
		
		// According to the access type, build the page URL string
		ObsManager obsManager = pi.getObsManager();
		
		// A null manager or any non-remote manager fails here with an unchecked RuntimeException,
		// not the declared IOException.
		if (!(obsManager instanceof RemoteObsManager))
		{
			throw new RuntimeException("[GetCurrentXmlIndex.getInputStream] ObsManager is in incorrect type.");
		}
		
		ServerSettings obs = ((RemoteObsManager)obsManager).getServer();
		
		String obsHost = obs.getHost();
		String obsPort = Integer.toString(obs.getPort());
		String protocol = obs.isSsl() ? "https" : "http";

		GetCurrentXmlIndex pageURL = new GetCurrentXmlIndex(clientInfo, accountID, password, backupSetID, indexSource, protocol, obsHost, obsPort, pi);

		RetryingRequestSender pageTransfer = new RetryingRequestSender(pageURL);

		input = pageTransfer.openStream();

		input = new BufferedInputStream(input);
		
		// gzip to get real input
		input = new GzipInputStream(input);
		// Buffers sit both under and over the decoder; the caller owns the returned stream and
		// must close it.
		input = new BufferedInputStream(input);
		
		return input;
	}

}
