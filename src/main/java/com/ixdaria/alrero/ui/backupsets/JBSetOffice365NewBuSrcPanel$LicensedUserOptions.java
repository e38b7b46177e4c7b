/*
 * Two options for whether a Microsoft 365 backup leaves out users without a licence.
 */
package com.ixdaria.alrero.ui.backupsets;

/** Whether a Microsoft 365 set's backup leaves out the users without a licence. */
public enum JBSetOffice365NewBuSrcPanel$LicensedUserOptions
{
	EXCLUDE_UNLICENSED, INCLUDE_UNLICENSED
}
