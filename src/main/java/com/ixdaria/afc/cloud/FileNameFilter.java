/*
 * A name test, plus isEmpty, which treats only a null filter as accepting every name.
 */
package com.ixdaria.afc.cloud;

/**
 * Chooses the names that a cloud folder listing returns.
 */
public interface FileNameFilter
{
	boolean accept(String name);

	/** True when there is no filter (every name is taken). */
	static boolean isEmpty(FileNameFilter filter)
	{
		return filter == null;
	}
}
