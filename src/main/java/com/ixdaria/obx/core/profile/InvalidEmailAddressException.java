/*
 * Signals an invalid email address, carrying either a localized or a caller-supplied message.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.BackupSetContext;
import com.ixdaria.obcs.ErrorMessages;

public class InvalidEmailAddressException
    extends ProfileException
{
	public InvalidEmailAddressException(BackupSetContext context)
	    {
		// Uses the THE_EMAIL_ADDRESS_ENTERED_IS_INVALID_MSG key, resolved in the context's locale.
		this(ErrorMessages.messages.getMessage("THE_EMAIL_ADDRESS_ENTERED_IS_INVALID_MSG", context.getLocale()));
	    }

	public InvalidEmailAddressException(String msg)
	    {
		super(msg);
	    }
}
