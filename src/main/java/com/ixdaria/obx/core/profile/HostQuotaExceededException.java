/*
 * A profile error whose response constructor passes the response's error detail into the
 * "CLIENT_HOST_QUOTA_EXCEEDED" client message and keeps the resulting text.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class HostQuotaExceededException extends ProfileException {

	public HostQuotaExceededException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("CLIENT_HOST_QUOTA_EXCEEDED", resp.getErrorDetail()));
	}

	public HostQuotaExceededException(String msg) {
		super(msg);
	}
}
