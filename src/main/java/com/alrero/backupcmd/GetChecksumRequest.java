/*
 * Builds the GetChecksum command for a backup set, passing sequence 1 and the mode to the parent.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

public final class GetChecksumRequest extends BackupRequest {
	public GetChecksumRequest(String clientversion,
			String username, String backupSetID,
			String identifier, String mode,
			int hashFromPos, com.ixdaria.obc.core.ProjectInfo projectinfo, String requestMode, String edn) {
		
		super(clientversion, username, backupSetID, identifier, 1L, mode, projectinfo);
		
		// Only request mode "I" asks for the LAST checksum, while CHK_JOB is set for every mode.
		if ("I".equals(requestMode)) {
			setParameter("CHECKSUM", "LAST");
		}
		setParameter("CHK_JOB", edn);
	}

	public final String getCommand() {
		String s = null;
		s = (new StringBuffer())
				.append(ProjectInfo.getProductType().getRequestPrefix()).append(
						"GetChecksum.")
				.append(Edition.PRODUCT_CODE).toString();
		s += getQueryString();

		return s;
	}
}
