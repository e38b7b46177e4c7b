/*
 * Policy key for password rules, with static checks that take the key, which may be null for no
 * policy. The age checks use the last-change time in ms together with DAY. The complexity check
 * sorts each character into one class and then tests the required classes.
 */
package com.ixdaria.obx.cxp.cpf.policy.userSettings;

import com.ixdaria.afc.cxp.Key;

/**
 * The password policy: maximum age in days (0 = never expires), complexity (minimum length, and
 * upper case, lower case, digit and symbol characters required), and whether the password history
 * is enforced. LDAP users' passwords are the directory's, so age rules do not apply to them.
 */
public class PasswordSettings extends Key
{
	/**
	 * One day in milliseconds: 86,400,000.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	public PasswordSettings()
	{
		super(PasswordSettings.class.getName(), false, false);
	}

	public int getMaxPasswordAge()
	{
		return getIntegerValue("MaxPasswordAge", 0);
	}

	public int getMinLength()
	{
		return getIntegerValue("MinLength", 0);
	}

	public boolean isEnforcePasswordHistory()
	{
		return getBooleanValue("EnforcePasswordHistory", false);
	}

	/**
	 * Days left until the password (last changed at lastModified, ms) expires, 0 on the last day;
	 * -1 when it never expires (no policy, no maximum age, LDAP user). Negative days are clamped to 0.
	 */
	public static long getExpiryDays(boolean isLdapUser, PasswordSettings settings, long lastModified)
	{
		if (isLdapUser || settings == null || settings.getMaxPasswordAge() <= 0)
		{
			return -1;
		}
		// The int maximum age is multiplied by the long DAY, so the product is computed as a long.
		// For example, a password changed 10.5 days ago with age 30 leaves 19.5 days, returned as
		// 19.
		long left = lastModified + settings.getMaxPasswordAge() * DAY - System.currentTimeMillis();
		// Integer division rounds down, so the last partial day gives 0.
		return left <= 0 ? 0 : left / DAY;
	}

	public static boolean isPasswordExpired(boolean isLdapUser, PasswordSettings settings, long lastModified)
	{
		if (isLdapUser || settings == null || settings.getMaxPasswordAge() <= 0)
		{
			return false;
		}
		// The password counts as expired from the exact millisecond the maximum age is reached.
		return System.currentTimeMillis() >= lastModified + settings.getMaxPasswordAge() * DAY;
	}

	/** Whether the password meets the complexity rules (no policy: any password does). */
	public static boolean isPasswordMatch(PasswordSettings settings, String password)
	{
		if (settings == null)
		{
			return true;
		}
		// Once a policy exists, a null password always fails.
		if (password == null || password.length() < settings.getMinLength())
		{
			return false;
		}
		boolean upper = false, lower = false, digit = false, symbol = false;
		for (int i = 0; i < password.length(); i++)
		{
			char c = password.charAt(i);
			// Each character counts for one class only. Anything not upper case, lower case or a
			// digit, such as a space, counts as a symbol.
			if (Character.isUpperCase(c))
			{
				upper = true;
			}
			else if (Character.isLowerCase(c))
			{
				lower = true;
			}
			else if (Character.isDigit(c))
			{
				digit = true;
			}
			else
			{
				symbol = true;
			}
		}
		// A class is needed only when its Require... value is true. All of them default to false,
		// so by default only the minimum length applies.
		return (upper || !settings.getBooleanValue("RequireUpperCase", false)) && (lower || !settings.getBooleanValue("RequireLowerCase", false))
			&& (digit || !settings.getBooleanValue("RequireDigit", false)) && (symbol || !settings.getBooleanValue("RequireSymbol", false));
	}
}
