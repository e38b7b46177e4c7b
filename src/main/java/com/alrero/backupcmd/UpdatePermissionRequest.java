package com.alrero.backupcmd;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * Builds the UpdatePermission command from the request prefix, product code and query string. It
 * is final here.
 */
public class UpdatePermissionRequest extends BackupRequest {

	/**
	 * The engine's transport (user name, domain, password, owner = backup set ID, sequence), built
	 * by its reflective loader.
	 */
	public UpdatePermissionRequest(String userName, String userDomain, String userPassword, String ownerId, int seq, com.ixdaria.obc.core.ProjectInfo context) {
		super(userName, userDomain, userPassword, ownerId, (long) seq, context);
	}

	/** The properties transport form, with an extra (empty) string before the context. */
	public UpdatePermissionRequest(String userName, String userDomain, String userPassword, String ownerId, int seq, String extra, com.ixdaria.obc.core.ProjectInfo context) {
		this(userName, userDomain, userPassword, ownerId, seq, context);
	}


	@Override
	public final String getCommand() {
		String ztCommand = null;
		ztCommand = new StringBuffer().append(ProjectInfo.getProductType().getRequestPrefix()).append("UpdatePermission.")
				.append(Edition.PRODUCT_CODE).toString();

		ztCommand += getQueryString();

		return ztCommand;
	}
}
