package com.ixdaria.obcs;

/**
 * Receives the service log lines of a cloud manager.
 */
public interface ServiceLogProvider
{
	void log(String message);
}
