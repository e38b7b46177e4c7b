/*
 * Keeps both version strings unchanged beside a message that names them, so a caller can read them
 * without parsing the text. As an IOException it travels through any method that declares I/O
 * errors.
 */
package com.ixdaria.afc.microsoft;

import java.io.IOException;

/**
 * The change-tracking filter driver has another version than the client expects.
 */
public class CBTException$DriverVersionMismatchExpt extends IOException
{
	private final String expectedVersion;
	private final String currentVersion;

	public CBTException$DriverVersionMismatchExpt(String expectedVersion, String currentVersion)
	{
		super("CBT driver version mismatch (Expected = " + expectedVersion + ", Current = " + currentVersion + ")");
		this.expectedVersion = expectedVersion;
		this.currentVersion = currentVersion;
	}

	public String getExpectedVersion()
	{
		return expectedVersion;
	}

	public String getCurrentVersion()
	{
		return currentVersion;
	}
}
