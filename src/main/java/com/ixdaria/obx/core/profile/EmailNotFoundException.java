/*
 * A checked profile error whose response constructor looks up the
 * "EMAIL_CANNOT_BE_FOUND_IN_CONTACT" client message, filled with the response's error detail.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class EmailNotFoundException extends ProfileException {

	public EmailNotFoundException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("EMAIL_CANNOT_BE_FOUND_IN_CONTACT", resp.getErrorDetail()));
	}

	public EmailNotFoundException(String msg) {
		super(msg);
	}
}
