/*
 * Holds a retention policy (type, unit, period, overlap flag) plus a list of named advanced
 * policies, stored as a configuration key. preWrite writes the four scalars as values and each
 * advanced policy as a sub-key; postRead reads the scalars and rebuilds the list from the
 * sub-keys. The private helpers keep list entries keyed by policy name: indexOfPolicy finds a
 * name, putPolicy replaces or appends, and copyPolicies syncs one list into another while reusing
 * same-named objects.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.KeyNotFoundException;
import com.alrero.backupcmd.BackupUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class RetentionPolicySettings extends Key
{
	private String type = "";
	private String unit = "";
	private int period = 0;
	private boolean overlapSensitive = false;
	private ArrayList advancedPolicies = new ArrayList();
	
	public RetentionPolicySettings()
	{
		// Defaults to a SIMPLE policy of 7 DAYS with no advanced policies.
		this("SIMPLE", "DAYS", 7, false, new ArrayList());
	}
	
	public RetentionPolicySettings(String type, String unit, int period, boolean overlapSensitive, ArrayList advancedPolicies)
	{
		super("com.ixdaria.obx.cxp.cloud.RetentionPolicySettings");
		setAllowMultiple(false);
		
		this.type = type;
		this.unit = unit;
		this.period = period;
		this.overlapSensitive = overlapSensitive;
		// The list reference is stored as given, so later changes by the caller show up here.
		this.advancedPolicies = advancedPolicies;
	}

	public final String getType()
	{
		return type;
	}

	public final String getUnit()
	{
		return unit;
	}
	
	public final int getPeriod()
	{
		return period;
	}
	
	/**
	 * @return index of policy in list if found. Otherwise return -1.
	 */
	private static int indexOfPolicy(ArrayList list, String name)
	{
		// Returns the first entry whose name equals the given name, found by linear scan; entries
		// must be AdvancedRetentionPolicy or the cast fails.
		if (list == null || list.isEmpty() || name == null)
		{
			return -1;
		}
		
		for (int i = 0; i < list.size(); i++)
		{
			AdvancedRetentionPolicy policy = (AdvancedRetentionPolicy) list.get(i);
			if (name.equals(policy.getName()))
			{
				return i;
			}
		}
		return -1;
	}

	private static void putPolicy(ArrayList list, AdvancedRetentionPolicy policy)
	{
		if (list == null || policy == null)
		{
			return;
		}
		
		String name = policy.getName();
		int i = indexOfPolicy(list, name);
		// A same-named entry is replaced at its old index, keeping order; e.g. putting a new b
		// into [a, b] gives [a, new b], while putting c gives [a, b, c].
		if (i != -1)
		{
			list.remove(i);
			list.add(i, policy);
		}
		else
		{
			list.add(policy);
		}
	}

	/**
	 * Copies the source policies into the target list, reusing target entries with the same name.
	 * @return the updated target list, or null if source is null.
	 */
	private static ArrayList copyPolicies(ArrayList source, ArrayList target)
	{
		if (source == null)
		{
			return null;
		}
		
		if (target == null)
		{
			target = new ArrayList(source.size());
		}
		
		// Each source policy is copied into a same-named entry removed from target, or into a
		// fresh copy if none is found; target is then cleared and refilled in source order.
		// Example: source [a, b] with target [b, c] reuses the old b object, makes a new a, drops
		// c and leaves target as [a, b], returning the same list object.
		ArrayList copies = new ArrayList(source.size());
		for (Iterator it = source.iterator(); it.hasNext();)
		{
			AdvancedRetentionPolicy policy = (AdvancedRetentionPolicy) it.next();
			int i = indexOfPolicy(target, policy.getName());
			AdvancedRetentionPolicy copy;
			if (i == -1)
			{
				copy = policy.copy();
			}
			else
			{
				copy = policy.copyInto((AdvancedRetentionPolicy) target.remove(i));
			}
			copies.add(copy);
		}
		target.clear();
		target.addAll(copies);
		return target;
	}
	
	public final ArrayList getAdvancedPolicies()
	{
		return advancedPolicies;
	}

	protected void preWrite()
	{
		// Calls clear() rather than clearValues(), then adds each listed policy as a sub-key; a
		// null list writes no sub-keys.
		clear();
		updateValue("type", type);
		updateValue("unit", unit);
		updateValue("period", period);
		updateValue("overlap-sensitive", overlapSensitive);
		if (advancedPolicies != null)
		{
			for (int i = 0; i < advancedPolicies.size(); i++)
			{
				addSubKey((AdvancedRetentionPolicy) advancedPolicies.get(i));
			}
		}
	}

	protected void postRead() throws ConfigException
	{
		type = getStringValue("type");
		unit = getStringValue("unit");
		period = getIntegerValue("period");
		overlapSensitive = getBooleanValue("overlap-sensitive");
		
		if (advancedPolicies != null)
		{
			// The existing list object is emptied and refilled rather than replaced, so a list
			// obtained earlier from getAdvancedPolicies sees the new contents.
			advancedPolicies.clear();
		}
		else
		{
			advancedPolicies = new ArrayList();
		}
		
		Collection keys = null;
		try
		{
			keys = getSubKeys("com.ixdaria.obx.cxp.cloud.AdvancedRetentionPolicy");
		}
		catch (KeyNotFoundException knfe)
		{
			// No policy sub-keys means the list stays empty.
			return;
		}
		if (keys != null)
		{
			for (Iterator it = keys.iterator(); it.hasNext();)
			{
				Key key = (Key) it.next();
				if (key instanceof AdvancedRetentionPolicy)
				{
					AdvancedRetentionPolicy policy =
							((AdvancedRetentionPolicy) key).copy();
					if (advancedPolicies == null)
					{
						advancedPolicies = new ArrayList();
					}
					// Each sub-key is copied and put by name, so a later sub-key with the same
					// name replaces the earlier one in place.
					RetentionPolicySettings.putPolicy(advancedPolicies, policy);
				}
			}
		}
	}
	
	// =========================================================================
	//   Override Methods from java.lang.Object
	// =========================================================================

	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof RetentionPolicySettings)
		{
			RetentionPolicySettings other = (RetentionPolicySettings) obj;
			if (!StringSplitter.isEqual(this.type, other.type))
			{
				return false; // type is not the same, return false
			}
			
			if (!StringSplitter.isEqual(this.unit, other.unit))
			{
				return false; // unit is not the same, return false
			}
			
			if (this.period != other.period)
			{
				return false; // period is not the same, return false
			}
			
			if (this.overlapSensitive != other.overlapSensitive)
			{
				return false; // overlap sensitive is not the same, return false
			}
			
			if (!BackupUtil.equalLists(this.advancedPolicies, other.advancedPolicies))
			{
				return false; // advanced retention policies are not the same, return false
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Retention Policy Settings: ");
		sb.append("Type = ").append(type);
		sb.append(", Unit = ").append(unit);
		sb.append(", Period = ").append(period);
		sb.append(", Overlap Sensitive = ").append(overlapSensitive);
		sb.append(", Advanced Retention Policy List = [").append(BackupUtil.listToString(advancedPolicies)).append("]");
		
		return sb.toString();
	}

	public final RetentionPolicySettings copy()
	{
		return copyInto(new RetentionPolicySettings());
	}

	public final RetentionPolicySettings copyInto(RetentionPolicySettings other)
	{
		if (other == null)
		{
			return copy();
		}
		else
		{
			other.setAllowMultiple(this.isAllowMultiple());
			other.type = this.type;
			other.unit = this.unit;
			other.period = this.period;
			other.overlapSensitive = this.overlapSensitive;
			// The target's list object is reused and its same-named policies updated in place; a
			// null source list leaves the target with null.
			other.advancedPolicies = copyPolicies(this.advancedPolicies, other.advancedPolicies);

			return other;
		}
	}

	public Object clone()
	{
		return copy();
	}

}
