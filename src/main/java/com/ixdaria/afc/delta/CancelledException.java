/*
 * Unchecked, so it passes through callers without throws clauses.
 */
package com.ixdaria.afc.delta;

/**
 * The user interrupted a delta task.
 */
public class CancelledException extends RuntimeException
{
	public CancelledException(String msg)
	{
		super(msg);
	}
}
