/*
 * Signals that an email could not be sent, with a localized or caller-supplied message.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.BackupSetContext;
import com.ixdaria.obcs.ErrorMessages;

public class EmailCannotBeSentException
    extends ProfileException 
{
	public EmailCannotBeSentException(BackupSetContext context)
	    {
		this(ErrorMessages.messages.getMessage("EMAIL_CANNOT_BE_SENT", context.getLocale()));
	    }

	/**
	 * Takes text that is already built; the context constructor also ends up here.
	 */
	public EmailCannotBeSentException(String msg)
	    {
		super(msg);
	    }
}
