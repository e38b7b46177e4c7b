/*
 * A profile error whose response constructor formats the "PASSCODE_NOT_EXIST" client message with
 * the response's error detail before delegating.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class PasscodeNotExistException extends ProfileException {

	public PasscodeNotExistException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("PASSCODE_NOT_EXIST", resp.getErrorDetail()));
	}

	public PasscodeNotExistException(String msg) {
		super(msg);
	}
}
