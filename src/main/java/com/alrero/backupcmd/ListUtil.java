/*
 * Compares two lists element by element, treating two nulls as equal.
 */
package com.alrero.backupcmd;

import java.util.List;

/**
 * List helpers.
 */
public final class ListUtil
{
	private ListUtil()
	{
	}

	/**
	 * Equal when both are null, or both hold equal elements in the same order.
	 */
	public static boolean equalLists(List a, List b)
	{
		// One list against itself, or two nulls, is equal. For example [a, null] equals [a, null]
		// but not [a].
		if (a == b) return true;
		if (a == null || b == null || a.size() != b.size()) return false;
		for (int i = 0; i < a.size(); i++)
		{
			Object x = a.get(i), y = b.get(i);
			// Null elements match only null; everything else is compared with equals.
			if (x == null ? y != null : !x.equals(y)) return false;
		}
		return true;
	}
}
