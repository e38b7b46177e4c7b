/*
 * A profile error whose response constructor formats the "RESEND_TOO_FREQUENT" client message with
 * the response's error detail before delegating.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class ResendTooFrequentException extends ProfileException {

	public ResendTooFrequentException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("RESEND_TOO_FREQUENT", resp.getErrorDetail()));
	}

	public ResendTooFrequentException(String msg) {
		super(msg);
	}
}
