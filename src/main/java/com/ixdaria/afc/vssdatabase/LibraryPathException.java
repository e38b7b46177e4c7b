/*
 * Exception for a failure to load from the library path; a subtype of InvalidPlatformException
 * with a default message.
 */
package com.ixdaria.afc.vssdatabase;

public final class LibraryPathException extends InvalidPlatformException {
	public LibraryPathException() {
		super(" Unable to load from library path");
	}
	
	public LibraryPathException(String message) {
		super(message);
	}
	
	public LibraryPathException(String message, Throwable cause) {
		super(message, cause);
	}
}
