/*
 * Stateless comparator shared through INSTANCE; the private constructor keeps it the only one.
 */
package com.alrero.backupcmd;

import java.util.Comparator;

/**
 * Orders paths by name, ignoring case, so a drive or share is listed once in a stable order.
 */
public final class PathComparator implements Comparator
{
	public static final PathComparator INSTANCE = new PathComparator();

	private PathComparator()
	{
	}

	public int compare(Object o1, Object o2)
	{
		String a = (String) o1;
		String b = (String) o2;
		// Case-insensitive first. Names equal apart from case are then ordered case-sensitively,
		// so "C:" sorts before "c:" and distinct strings never compare as 0.
		int c = a.compareToIgnoreCase(b);
		return c != 0 ? c : a.compareTo(b);
	}
}
