/*
 * A profile error whose response constructor builds its text from the "PASSWORD_CHANGE_FORBIDDEN"
 * client message and the response's error detail argument.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class PasswordChangeForbiddenException extends ProfileException {

	public PasswordChangeForbiddenException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("PASSWORD_CHANGE_FORBIDDEN", resp.getErrorDetail()));
	}

	public PasswordChangeForbiddenException(String msg) {
		super(msg);
	}
}
