package com.alrero.backupcmd;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * Builds the MovedFile command from the request prefix, product code and query string.
 */
public class MovedFileRequest extends BackupRequest {

	@Override
	public String getCommand() {
		String ztCommand = "";
		ztCommand = new StringBuffer()
				.append(ProjectInfo.getProductType().getRequestPrefix()).append("MovedFile.")
				.append(Edition.PRODUCT_CODE).toString();

		ztCommand += getQueryString();

		return ztCommand;
	}
}
