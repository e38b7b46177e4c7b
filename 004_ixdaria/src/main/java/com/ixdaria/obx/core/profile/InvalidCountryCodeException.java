/*
 * Signals an invalid country code, carrying either a localized or a caller-supplied message.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.obcs.BackupSetContext;
import com.ixdaria.obcs.ErrorMessages;

public class InvalidCountryCodeException extends ProfileException
{
   public InvalidCountryCodeException(BackupSetContext context)
       {
       // Looks up the INVALID_COUNTRY_CODE text in the context's locale, then delegates.
       this(ErrorMessages.messages.getMessage("INVALID_COUNTRY_CODE", context.getLocale()));
       }

   public InvalidCountryCodeException(String msg)
       {
       super(msg);
       }
}
