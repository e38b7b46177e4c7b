/*
 * A static switch for partner branding, read once from a system property when the class loads.
 */
package com.ixdaria.alrero.core;

/**
 * Whether this client carries a partner's branding (its own product name in the messages). Set
 * with the system property "alrero.branding.customized=true".
 */
public final class Branding
{
	/**
	 * A missing or non-"true" property means not customized.
	 */
	private static final boolean customized = Boolean.getBoolean("alrero.branding.customized");

	private Branding()
	{
	}

	public static boolean isCustomized()
	{
		return customized;
	}
}
