/*
 * Platform exception for an unsupported version; the no-argument constructor passes a fixed text
 * to the message constructor.
 */
package com.ixdaria.afc.vssdatabase;

public class UnsupportedVersionException extends InvalidPlatformException
{
	public UnsupportedVersionException() {
		this("Current version does not supported");
	}

	public UnsupportedVersionException(String message) {
		super(message);
	}

	public UnsupportedVersionException(String message, Throwable cause) {
		super(message, cause);
	}
}
