package com.alrero.backupcmd;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * Builds the NewFile command from the request prefix, product code and query string.
 */
public class NewFileRequest extends BackupRequest {

	/**
	 * The engine's transport (user name, domain, password, owner = backup set ID, sequence), built
	 * by its reflective loader.
	 */
	public NewFileRequest(String userName, String userDomain, String userPassword, String ownerId, int seq, com.ixdaria.obc.core.ProjectInfo context) {
		super(userName, userDomain, userPassword, ownerId, (long) seq, context);
	}


	@Override
	public String getCommand() {
		String ztCommand = "";
		ztCommand = new StringBuffer()
				.append(ProjectInfo.getProductType().getRequestPrefix()).append("NewFile.")
				.append(Edition.PRODUCT_CODE).toString();

		ztCommand += getQueryString();

		return ztCommand;
	}
}
