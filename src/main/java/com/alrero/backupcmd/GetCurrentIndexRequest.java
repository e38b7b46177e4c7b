/*
 * Requests the current index of a backup set and returns it as a decoded stream. The private
 * constructor always asks for a compressed index. openIndexStream is the only place here that
 * creates the request: it sends it through a retrying sender and wraps the reply.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GetCurrentIndexRequest extends BackupRequest {
	private GetCurrentIndexRequest(String clientversion, String username, String backupSetID, int identifier, com.ixdaria.obc.core.ProjectInfo projectinfo, boolean compress) {
		super(clientversion, username, backupSetID, identifier, projectinfo);
		setParameter("COMPRESSED_INDEX", "Y");
	}

	public final String getCommand() {
		String s = null;
		s = (new StringBuffer())
				.append(ProjectInfo.getProductType().getRequestPrefix()).append(
						"GetCurrentIndex.")
				.append(Edition.PRODUCT_CODE).toString();
		s += getQueryString();

		return s;
	}

	public static InputStream openIndexStream(String clientversion,
			String username, String gUID,
			int cuid, com.ixdaria.obc.core.ProjectInfo projectinfo)
			throws IOException {
		
		GetCurrentIndexRequest req = new GetCurrentIndexRequest(clientversion, username, gUID, cuid, projectinfo, true);
					
		RetryingRequestSender req_sender  = new RetryingRequestSender(req);		
		// The raw reply is buffered, decoded by DecodingInputStream and buffered again. The caller
		// owns the returned stream and has to close it.
		BufferedInputStream in = new BufferedInputStream(req_sender.openStream());
		BufferedInputStream dInStream = new BufferedInputStream(new DecodingInputStream(in));
		return dInStream;		
	}
}
