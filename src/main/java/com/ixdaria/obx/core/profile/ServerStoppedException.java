/*
 * A profile error whose response constructor formats the "SERVER_STOPPED" client message with the
 * response's error detail before delegating onward.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class ServerStoppedException extends ProfileException {

	public ServerStoppedException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("SERVER_STOPPED", resp.getErrorDetail()));
	}

	public ServerStoppedException(String msg) {
		super(msg);
	}
}
