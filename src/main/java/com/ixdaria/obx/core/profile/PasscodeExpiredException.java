/*
 * A profile error whose response constructor formats the "PASSCODE_EXPIRED" client message with
 * the response's error detail before delegating.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class PasscodeExpiredException extends ProfileException {

	public PasscodeExpiredException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("PASSCODE_EXPIRED", resp.getErrorDetail()));
	}

	public PasscodeExpiredException(String msg) {
		super(msg);
	}
}
