package com.alrero.backupcmd;

/**
 * Class for exception due to cloud server specified error.
 */
public class ServerException extends Exception {
	
    /**
     * Constructor.
     * @param message The error message.
     */
	public ServerException(String message) {
		// Checked, yet doPost throws it undeclared through sneakyThrow.
		super(message);
	}
}
