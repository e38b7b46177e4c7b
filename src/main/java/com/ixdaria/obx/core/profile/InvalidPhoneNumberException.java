/*
 * A profile error whose response constructor builds its text from the "INVALID_PHONE_NUMBER"
 * client message and the response's error detail, then delegates.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class InvalidPhoneNumberException extends ProfileException {

	public InvalidPhoneNumberException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("INVALID_PHONE_NUMBER", resp.getErrorDetail()));
	}

	public InvalidPhoneNumberException(String msg) {
		super(msg);
	}
}
