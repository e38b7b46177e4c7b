/*
 * A profile error for rejected credentials; the response constructor formats
 * "INCORRECT_USERNAME_OR_PASSWORD" with the error detail, and LoginLockWarningException extends
 * this class.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class IncorrectCredentialsException extends ProfileException {

	public IncorrectCredentialsException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("INCORRECT_USERNAME_OR_PASSWORD", resp.getErrorDetail()));
	}

	public IncorrectCredentialsException(String msg) {
		super(msg);
	}
}
