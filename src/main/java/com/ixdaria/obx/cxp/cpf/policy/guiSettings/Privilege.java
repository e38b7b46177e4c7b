/*
 * Policy key for one GUI privilege. Each flag reads true when the policy does not set it, and the
 * value reads as an empty string.
 */
package com.ixdaria.obx.cxp.cpf.policy.guiSettings;

import com.ixdaria.afc.cxp.Key;

/**
 * A GUI privilege of the policy: whether the read and write sides of a GUI part are shown and
 * enabled, and a value (e.g. the link a social-media button opens). The ID value names the privilege
 * (PrivilegeConstant.Privilege.getID()).
 */
public class Privilege extends Key
{
	/** The values a privilege can be looked up by (Criterion names). */
	public enum CriteriaType
	{
		/**
		 * The Criterion name for looking up a privilege by its ID value.
		 */
		ID("ID");

		private final String name;

		CriteriaType(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

	public Privilege()
	{
		super(Privilege.class.getName(), true, false);
	}

	public boolean isShowRead()
	{
		return getBooleanValue("ShowRead", true);
	}

	public boolean isEnableRead()
	{
		return getBooleanValue("EnableRead", true);
	}

	public boolean isShowWrite()
	{
		return getBooleanValue("ShowWrite", true);
	}

	public boolean isEnableWrite()
	{
		return getBooleanValue("EnableWrite", true);
	}

	public String getValue()
	{
		return getStringValue("Value", "");
	}
}
