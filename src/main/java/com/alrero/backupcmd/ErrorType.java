/*
 * Error kinds carried in a cloud server's error reply.
 */
package com.alrero.backupcmd;

/**
 * The "ErrorType" of a cloud server error reply, sent as the position of the value.
 */
public enum ErrorType
{
	/**
	 * Sent by position, so General is 0 and IncorrectSessionKey is 1; reordering the constants
	 * changes the values on the wire.
	 */
	General,
	IncorrectSessionKey
}
