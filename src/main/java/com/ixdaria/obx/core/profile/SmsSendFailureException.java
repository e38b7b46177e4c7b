/*
 * A profile error whose response constructor formats the "SMS_SEND_FAILURE" client message with
 * the response's error detail before delegating onward.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class SmsSendFailureException extends ProfileException {

	public SmsSendFailureException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("SMS_SEND_FAILURE", resp.getErrorDetail()));
	}

	public SmsSendFailureException(String msg) {
		super(msg);
	}
}
