/*
 * A profile error whose response constructor builds its text from the "EMAIL_CANNOT_BE_SENT"
 * client message and the response's error detail.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class EmailSendException extends ProfileException {

	public EmailSendException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("EMAIL_CANNOT_BE_SENT", resp.getErrorDetail()));
	}

	public EmailSendException(String msg) {
		super(msg);
	}
}
