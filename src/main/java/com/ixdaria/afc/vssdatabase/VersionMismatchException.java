/*
 * Platform exception for a module version that differs from the backup set version; the
 * constructors pass message and cause to InvalidPlatformException.
 */
package com.ixdaria.afc.vssdatabase;

public class VersionMismatchException extends InvalidPlatformException
{
	public VersionMismatchException() {
		super("The module version and the version of Backupset doesn't match");
	}

	public VersionMismatchException(String message) {
		super(message);
	}

	public VersionMismatchException(String message, Throwable cause) {
		super(message, cause);
	}
}
