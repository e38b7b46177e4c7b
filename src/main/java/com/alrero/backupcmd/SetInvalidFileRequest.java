/*
 * Builds the SetInvalidFile command for one file of a backup job, handing every identifying field
 * and the EDN to the parent and appending its query string.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

public final class SetInvalidFileRequest extends BackupRequest {
	public SetInvalidFileRequest(String fpmit, String fileid, String username, String password, String backupJob, String fileName,
			com.ixdaria.obc.core.ProjectInfo projectinfo, String edn) {
		super(fpmit, fileid, username, password, backupJob, fileName, projectinfo, edn);
	}

	public final String getCommand() {
		String s = null;

		s = (new StringBuffer()).append(ProjectInfo.getProductType().getRequestPrefix()).append("SetInvalidFile.").append(
				Edition.PRODUCT_CODE).toString();
		s += getQueryString();

		return s;
	}
}
