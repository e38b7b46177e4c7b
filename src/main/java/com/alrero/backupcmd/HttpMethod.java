package com.alrero.backupcmd;

/**
 * HTTP methods supported by the cloud storage API.
 */
public enum HttpMethod
{
	GET,
	POST,
	PUT,
	DELETE,
	/**
	 * MOVE is not a standard HTTP method; requests send it by name like the others.
	 */
	MOVE,
	HEAD
}
