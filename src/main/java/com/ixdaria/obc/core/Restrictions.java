/*
 * Answers whether restrictions apply; isRestricted returns false on every call.
 */
package com.ixdaria.obc.core;

import com.alrero.backupcmd.ReservedServerSettings;

public final class Restrictions
{
	private static ReservedServerSettings handle = null;

	public static boolean isRestricted()
	{
		return false;
	}
}
