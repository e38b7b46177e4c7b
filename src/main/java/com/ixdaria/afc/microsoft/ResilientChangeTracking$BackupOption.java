/*
 * Callback handed each changed virtual disk range as an offset and a length; it may fail with an
 * I/O error.
 */
package com.ixdaria.afc.microsoft;

import java.io.IOException;

/**
 * Receives the changed ranges (virtual disk addresses) that resilient change tracking reports.
 */
public interface ResilientChangeTracking$BackupOption
{
	void addVirtualDiskChanges(long offset, long length) throws IOException;
}
