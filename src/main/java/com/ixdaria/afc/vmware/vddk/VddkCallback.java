/*
 * Lets callers receive the VDDK library's informational and error log lines.
 */
package com.ixdaria.afc.vmware.vddk;

/**
 * Receives the log messages of the VDDK library.
 */
public interface VddkCallback
{
	void logInfo(String message);

	void logError(String message);
}
