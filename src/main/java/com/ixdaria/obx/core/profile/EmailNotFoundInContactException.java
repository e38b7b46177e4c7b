/*
 * Signals an email missing from the contact, with a localized or caller-supplied message.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.BackupSetContext;
import com.ixdaria.obcs.ErrorMessages;

public class EmailNotFoundInContactException
    extends ProfileException 
{
	public EmailNotFoundInContactException(BackupSetContext context)
	    {
		// The EMAIL_CANNOT_BE_FOUND_IN_CONTACT key is looked up with the context's locale.
		this(ErrorMessages.messages.getMessage("EMAIL_CANNOT_BE_FOUND_IN_CONTACT", context.getLocale()));
	    }

	public EmailNotFoundInContactException(String msg)
	    {
		super(msg);
	    }
}
