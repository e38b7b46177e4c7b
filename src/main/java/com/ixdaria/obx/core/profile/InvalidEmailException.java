/*
 * A profile error whose response constructor formats the
 * "THE_EMAIL_ADDRESS_ENTERED_IS_INVALID_MSG" client message with the response's error detail as
 * its argument.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class InvalidEmailException extends ProfileException {

	public InvalidEmailException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("THE_EMAIL_ADDRESS_ENTERED_IS_INVALID_MSG", resp.getErrorDetail()));
	}

	public InvalidEmailException(String msg) {
		super(msg);
	}
}
