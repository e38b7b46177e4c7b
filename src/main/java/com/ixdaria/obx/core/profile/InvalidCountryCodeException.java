/*
 * A profile error whose response constructor turns the response's error detail into text through
 * the "INVALID_COUNTRY_CODE" client message, then delegates onward.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.ClientMessages;
import com.ixdaria.obcs.ServerResponse;

public class InvalidCountryCodeException extends ProfileException {

	public InvalidCountryCodeException(ServerResponse resp) {
		this(ClientMessages.INSTANCE.getMessage("INVALID_COUNTRY_CODE", resp.getErrorDetail()));
	}

	public InvalidCountryCodeException(String msg) {
		super(msg);
	}
}
