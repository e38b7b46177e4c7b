/*
 * Base for policy value lists: subclasses pass their id, and getValueMode reads the mode.
 */
package com.ixdaria.obx.cxp.cpf.policy.values;

import com.ixdaria.afc.cxp.Key;

/**
 * Base of a policy value list (e.g. the source file settings of a backup set type). Its values
 * come as a default or a preempted set (ValueType); the mode tells whether they override the user's
 * own values or are appended to them (ValueMode).
 */
public abstract class AbstractValueSettings extends Key
{
	public enum ValueMode
	{
		OVERRIDE, APPEND;
	}

	public enum ValueType
	{
		/**
		 * getName gives the lower-case form, e.g. "preempted".
		 */
		DEFAULT("default"), PREEMPTED("preempted");

		private final String name;

		ValueType(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

	protected AbstractValueSettings(String id)
	{
		super(id, true, false);
	}

	/** The mode value (null when the policy sets none). */
	public ValueMode getValueMode()
	{
		String mode = getStringValue("Mode", null);
		// The stored text is upper-cased before the lookup, so "append" gives APPEND. Text that
		// names no mode makes valueOf throw IllegalArgumentException.
		return mode == null || mode.isEmpty() ? null : ValueMode.valueOf(mode.toUpperCase());
	}
}
