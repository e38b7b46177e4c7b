package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.BackupSetContext;
import com.ixdaria.obcs.ErrorMessages;

/**
 * This exception indicates that the client host quota has been exceeded.
 */
public class ClientHostQuotaExceededException
    extends ProfileException
{
	/**
	 * Builds the message from CLIENT_HOST_QUOTA_EXCEEDED in the context's locale; context must not
	 * be null.
	 */
	public ClientHostQuotaExceededException(BackupSetContext context)
	    {
		this(ErrorMessages.messages.getMessage("CLIENT_HOST_QUOTA_EXCEEDED", context.getLocale()));
	    }

	public ClientHostQuotaExceededException(String msg)
	    {
		super(msg);
	    }
}
