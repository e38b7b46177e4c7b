/*
 * A profile error whose response constructor formats the "PASSCODE_INCORRECT" client message with
 * the response's error detail before delegating to the string constructor.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class IncorrectPasscodeException extends ProfileException {

	public IncorrectPasscodeException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("PASSCODE_INCORRECT", resp.getErrorDetail()));
	}

	public IncorrectPasscodeException(String msg) {
		super(msg);
	}
}
