/*
 * Looks up policy values in three steps. A matcher built from the key and optional ID picks value
 * lists of the named class. The sub-key named by the value type is then taken from a matching
 * list, and valueOf picks the named entry from that set.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.Node;
import com.ixdaria.obx.cxp.cpf.PolicyList;
import com.ixdaria.obx.cxp.cpf.policy.Criterion;

import java.util.function.Predicate;

/**
 * Finds a policy value in the user's policy list: the value list of the given class (e.g. the
 * source FileSettingsList) for a key (the backup-set type) and an ID (the application version, any
 * when null or empty), then its value set of the given type ("default" or "preempted"), and in that set the
 * named value or sub-key (the whole set when no name is given).
 */
public final class PolicyLookup
{
	private PolicyLookup()
	{
	}

	static Node find(PolicyList list, String listItem, String key, String id, String valueName, String valueType)
	{
		if (list == null || listItem == null)
		{
			return null;
		}
		Predicate<Key> matcher = matcher(key, id);
		// The callback answers null for keys that do not match, and for matching keys that lack
		// the wanted set or value.
		return PolicyList.find(list, listItem, k -> matcher.test(k) ? valueOf(k.getSubKey(valueType), valueName) : null);
	}

	/** A value list of the key (the backup-set type) and the ID (the application version, any when null or empty). */
	public static Predicate<Key> matcher(String key, String id)
	{
		Criterion byKey = new Criterion("Key", key);
		Criterion byId = id == null || id.isEmpty() ? null : new Criterion("ID", id);
		return k -> byKey.matches(k) && (byId == null || byId.matches(k));
	}

	private static Node valueOf(Key set, String valueName)
	{
		if (set == null || valueName == null)
		{
			return set;
		}
		// A value of the given name is preferred over a sub-key of the same name; when there is no
		// such value, getSubKey decides the result.
		if (set.hasValue(valueName))
		{
			return set.getValue(valueName);
		}
		return set.getSubKey(valueName);
	}
}
