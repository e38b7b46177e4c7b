package com.ixdaria.obcs;

import com.ixdaria.afc.cxp.IKey;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.Node;
import com.ixdaria.obx.cxp.cpf.PolicyList;
import com.ixdaria.obx.cxp.cpf.policy.Criterion;

/**
 * Finds a policy value in the user's policy list: the value list of the given class (e.g. the
 * source FileSettingsList) for a key (the backup-set type) and an ID (the application version, any
 * when null), then its value set of the given type ("default" or "preempted"), and in that set the
 * named value or sub-key (the whole set when no name is given).
 */
final class PolicyLookup
{
	private PolicyLookup()
	{
	}

	static Node find(PolicyList list, String listItem, String key, String id, String valueName, String valueType)
	{
		return list == null || listItem == null ? null : find(list, listItem, new Criterion("Key", key), id == null ? null : new Criterion("ID", id), valueName, valueType);
	}

	private static Node find(Key parent, String listItem, Criterion key, Criterion id, String valueName, String valueType)
	{
		for (IKey sub : parent.getSubKeys())
		{
			if (!(sub instanceof Key))
			{
				continue;
			}
			Key k = (Key) sub;
			if ((listItem.equals(k.getID()) || listItem.equals(k.getClass().getName())) && key.matches(k) && (id == null || id.matches(k)))
			{
				Key set = k.getSubKey(valueType);
				if (set != null)
				{
					if (valueName == null)
					{
						return set;
					}
					if (set.hasValue(valueName))
					{
						return set.getValue(valueName);
					}
					Key named = set.getSubKey(valueName);
					if (named != null)
					{
						return named;
					}
				}
			}
			Node found = find(k, listItem, key, id, valueName, valueType);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
