/*
 * Builds the GetCurrentXmlIndex command: the arguments go straight to the parent, and the parent's
 * query string follows the product prefix and code.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

public final class GetCurrentXmlIndexRequest extends BackupRequest {
	public GetCurrentXmlIndexRequest(String clientVersion, String fpmit, String backupSetID, String indexType, int cuid, com.ixdaria.obc.core.ProjectInfo projectinfo) {
		super(clientVersion, fpmit, backupSetID, indexType, cuid, projectinfo);
	}

	@Override
	public String getCommand() {
		String ztCommand = null;
		ztCommand = (new StringBuffer())
				.append(ProjectInfo.getProductType().getRequestPrefix()).append("GetCurrentXmlIndex.")
				.append(Edition.PRODUCT_CODE).toString();
		ztCommand += getQueryString();

		return ztCommand;
	}
}
