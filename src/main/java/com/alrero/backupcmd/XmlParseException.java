/*
 * Checked exception for unreadable or unexpected replies, keeping the underlying parser or I/O
 * cause when one is given.
 */
package com.alrero.backupcmd;

/**
 * A reply of the server is not the XML expected.
 */
public class XmlParseException extends Exception
{
	public XmlParseException(String message)
	{
		super(message);
	}

	public XmlParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
