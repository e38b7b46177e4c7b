/*
 * Signals an expired passcode, carrying either a localized or a caller-supplied message.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.BackupSetContext;
import com.ixdaria.obcs.ErrorMessages;

public class PasscodeExpiredException
    extends ProfileException 
{
	public PasscodeExpiredException(BackupSetContext context)
	    {
		// The PASSCODE_EXPIRED key is resolved against the context's locale.
		this(ErrorMessages.messages.getMessage("PASSCODE_EXPIRED", context.getLocale()));
	    }

	public PasscodeExpiredException(String msg)
	    {
		super(msg);
	    }
}
