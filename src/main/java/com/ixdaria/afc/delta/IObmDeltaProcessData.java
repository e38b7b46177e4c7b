/*
 * Declares the two calls that a delta process needs in order to emit debug lines.
 */
package com.ixdaria.afc.delta;

/**
 * Where a delta process writes its debug lines, and how many (0 = none).
 */
public interface IObmDeltaProcessData
{
	int getDebugLevel();

	void log(String msg);
}
