/*
 * Rejects null, blank and the literal "INVALID_KEY" change ids; any other text passes.
 */
package com.ixdaria.afc.vmware.vddk;

/**
 * Tells whether a VMware change id can serve as the reference of the next backup.
 */
public class ChangeIdChecker
{
	/** Blank ids and the "INVALID_KEY" marker cannot. */
	public static boolean isInvalid(String changeId)
	{
		return changeId == null || changeId.trim().isEmpty() || "INVALID_KEY".equals(changeId);
	}
}
