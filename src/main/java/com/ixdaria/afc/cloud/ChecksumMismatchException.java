/*
 * Carries the expected and actual checksum strings of stored data, both readable after the throw.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/** The checksum of what was stored is not the one expected. */
public class ChecksumMismatchException extends CloudException
{
	private final String expected;
	private final String actual;

	public ChecksumMismatchException(String expected, String actual)
	{
		// Both values go into the message too, so a plain log line shows them.
		super("Checksum mismatch, expected = " + expected + ", actual = " + actual);
		this.expected = expected;
		this.actual = actual;
	}

	public String getExpected()
	{
		return expected;
	}

	public String getActual()
	{
		return actual;
	}
}
