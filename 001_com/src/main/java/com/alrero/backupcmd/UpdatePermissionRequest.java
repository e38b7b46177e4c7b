package com.alrero.backupcmd;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * Builds the UpdatePermission command from the request prefix, product code and query string. It
 * is final here.
 */
public class UpdatePermissionRequest extends BackupRequest {

	@Override
	public final String getCommand() {
		String ztCommand = null;
		ztCommand = new StringBuffer().append(ProjectInfo.getProductType().getRequestPrefix()).append("UpdatePermission.")
				.append(Edition.PRODUCT_CODE).toString();

		ztCommand += getQueryString();

		return ztCommand;
	}
}
