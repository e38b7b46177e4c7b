/*
 * Root of the policy settings tree. getEffective looks up a setting by class name through find,
 * which searches depth-first and stops at the first hit. An earlier key therefore shadows any
 * later one with the same name.
 */
package com.ixdaria.obx.cxp.cpf;

import com.ixdaria.afc.cxp.IKey;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.Node;
import com.ixdaria.obx.cxp.cpf.policy.Criterion;

import java.util.function.Function;

/**
 * The policies that apply to the user, as one settings tree (the policy groups and their settings
 * as sub-keys).
 */
public class PolicyList extends Key
{
	public PolicyList()
	{
		super(PolicyList.class.getName(), false, false);
	}

	/**
	 * The setting in effect: the first key of the tree, in document order, whose ID (or class) is the
	 * given class name and that meets the criterion (null when there is none).
	 */
	public Node getEffective(String className, Criterion criterion)
	{
		// The lambda turns a non-matching key into null, so find keeps searching past it.
		return find(this, className, k -> criterion == null || criterion.matches(k) ? k : null);
	}

	/**
	 * Walks the tree below parent in document order and returns the first non-null answer that
	 * the lookup gives for a key whose ID (or class) is the given class name; null when none does.
	 */
	public static <T> T find(Key parent, String className, Function<Key, T> lookup)
	{
		for (IKey sub : parent.getSubKeys())
		{
			// Sub-keys of other kinds are skipped, along with everything below them.
			if (!(sub instanceof Key))
			{
				continue;
			}
			Key k = (Key) sub;
			// A key counts when either its ID or its runtime class name equals className.
			if (className.equals(k.getID()) || className.equals(k.getClass().getName()))
			{
				T found = lookup.apply(k);
				if (found != null)
				{
					return found;
				}
			}
			// A matching key whose lookup gave null is still searched below, before its later
			// siblings.
			T found = find(k, className, lookup);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
