/*
 * Signals a passcode that does not exist, using a localized or caller-supplied message.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.BackupSetContext;
import com.ixdaria.obcs.ErrorMessages;

public class PasscodeNotExistException
    extends ProfileException 
{
	public PasscodeNotExistException(BackupSetContext context)
	    {
		// The message comes from the PASSCODE_NOT_EXIST entry for the context's locale.
		this(ErrorMessages.messages.getMessage("PASSCODE_NOT_EXIST", context.getLocale()));
	    }

	public PasscodeNotExistException(String msg)
	    {
		super(msg);
	    }
}
