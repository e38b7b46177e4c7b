/*
 * The checked base of the profile errors. Its response constructor falls back to the
 * "LOGIN_ERROR_UNSPECIFIED_EXCEPTION" message formatted with the error detail.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class ProfileException extends Exception {

	public ProfileException(ServerResponse resp) {
		super(ClientMessages.INSTANCE.getMessage("LOGIN_ERROR_UNSPECIFIED_EXCEPTION", resp.getErrorDetail()));
	}

	public ProfileException(String msg) {
		super(msg);
	}
}
