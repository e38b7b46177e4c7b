/*
 * Signals an invalid phone number, carrying either a localized or a caller-supplied message.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.BackupSetContext;
import com.ixdaria.obcs.ErrorMessages;

public class InvalidPhoneNumberException
    extends ProfileException
{
	public InvalidPhoneNumberException(BackupSetContext context)
	    {
		// A null context throws NullPointerException here, before the message lookup runs.
		this(ErrorMessages.messages.getMessage("INVALID_PHONE_NUMBER", context.getLocale()));
	    }

	public InvalidPhoneNumberException(String msg)
	    {
		super(msg);
	    }
}
