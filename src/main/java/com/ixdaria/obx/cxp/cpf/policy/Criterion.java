/*
 * An immutable name and value pair, matched against a key's string value.
 */
package com.ixdaria.obx.cxp.cpf.policy;

import com.ixdaria.afc.cxp.Key;

/**
 * A lookup condition on a policy key: the key's value of this name equals this value.
 */
public class Criterion
{
	private final String name;
	private final String value;

	public Criterion(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public boolean matches(Key key)
	{
		// An absent value counts as null, so a criterion with a null value matches keys that lack
		// the name.
		String v = key.hasValue(name) ? key.getStringValue(name, null) : null;
		return value == null ? v == null : value.equals(v);
	}
}
