/*
 * Holds one advanced retention rule (name, kind, count) as a repeatable config key. preWrite
 * clears the stored values and writes the three fields, and postRead reads them back under the
 * same names. copy and copyInto share one path: copy hands a fresh instance to copyInto, and
 * copyInto with null falls back to copy, which cannot loop because the target it passes is never
 * null.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.ConfigException;

/**
 * One advanced retention rule of a backup set, kept as a sub key of RetentionPolicySettings and
 * found there by its name: its kind ("daily", "weekly", "monthly", "yearly" or "custom") and how
 * many of those snapshots are kept.
 */
public class AdvancedRetentionPolicy extends Key
{
	private String name = "";
	private String type = "";
	private int occurrence = 0;

	public AdvancedRetentionPolicy()
	{
		this("", "", 0);
	}

	public AdvancedRetentionPolicy(String name, String type, int occurrence)
	{
		super("com.ixdaria.obx.cxp.cloud.AdvancedRetentionPolicy");
		setAllowMultiple(true);
		this.name = name;
		this.type = type;
		this.occurrence = occurrence;
	}

	public final String getName()
	{
		return name;
	}

	/**
	 * A new policy with this one's values.
	 */
	public final AdvancedRetentionPolicy copy()
	{
		return copyInto(new AdvancedRetentionPolicy());
	}

	/**
	 * Copies this policy's values into the target (a new one when null) and returns it.
	 */
	public final AdvancedRetentionPolicy copyInto(AdvancedRetentionPolicy target)
	{
		if (target == null)
		{
			return copy();
		}
		target.name = name;
		target.type = type;
		target.occurrence = occurrence;
		return target;
	}

	protected void preWrite()
	{
		// Clearing first keeps no value from an earlier write that this rule no longer sets.
		clearValues();
		updateValue("name", name);
		updateValue("type", type);
		updateValue("occurrence", occurrence);
	}

	protected void postRead() throws ConfigException
	{
		name = getStringValue("name");
		type = getStringValue("type");
		occurrence = getIntegerValue("occurrence");
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof AdvancedRetentionPolicy)) return false;
		AdvancedRetentionPolicy o = (AdvancedRetentionPolicy) obj;
		return StringSplitter.isEqual(name, o.name) && StringSplitter.isEqual(type, o.type) && occurrence == o.occurrence;
	}

	/**
	 * Hashing by name alone stays consistent with equals, since equal rules always share a name.
	 */
	public int hashCode()
	{
		return name == null ? 0 : name.hashCode();
	}

	public String toString()
	{
		return "Advanced Retention Policy: Name = " + name + ", Type = " + type + ", Occurrence = " + occurrence;
	}
}
