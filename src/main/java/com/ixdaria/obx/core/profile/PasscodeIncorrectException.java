/*
 * Signals an incorrect passcode, carrying either a localized or a caller-supplied message.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.BackupSetContext;
import com.ixdaria.obcs.ErrorMessages;

public class PasscodeIncorrectException
    extends ProfileException 
{
	public PasscodeIncorrectException(BackupSetContext context)
	    {
		// Resolves PASSCODE_INCORRECT for the context's locale and passes the text to the String
		// constructor.
		this(ErrorMessages.messages.getMessage("PASSCODE_INCORRECT", context.getLocale()));
	    }

	public PasscodeIncorrectException(String msg)
	    {
		super(msg);
	    }
}
