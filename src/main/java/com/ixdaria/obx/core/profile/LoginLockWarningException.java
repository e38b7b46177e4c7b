/*
 * A credentials error carrying the "LOGIN_INCORRECT_LOCK_WARNING" message; handlers that catch
 * IncorrectCredentialsException or ProfileException also catch this one.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class LoginLockWarningException extends IncorrectCredentialsException {

	public LoginLockWarningException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("LOGIN_INCORRECT_LOCK_WARNING", resp.getErrorDetail()));
	}

	public LoginLockWarningException(String msg) {
		super(msg);
	}
}
