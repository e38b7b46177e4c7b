/*
 * Read-only view of a licence: whether it is a trial and whether it has expired.
 */
package com.alrero.backupcmd;

/**
 * The state of a licence: trial or not, expired or not.
 */
public interface LicenseStatus
{
	boolean isTrial();

	boolean isExpired();
}
