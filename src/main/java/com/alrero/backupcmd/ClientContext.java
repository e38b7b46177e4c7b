/*
 * Holder that bundles a Jersey request, the HttpURLConnection it is sent on and its handler. The
 * fields are final and package-private, set once by the constructor.
 */
package com.alrero.backupcmd;

import com.sun.jersey.api.client.ClientRequest;

import java.net.HttpURLConnection;

/**
 * One request in flight in the {@link JerseyClientHandler}: the request whose headers are sent, the
 * connection whose output stream takes the entity, and the handler that commits the headers.
 */
final class ClientContext
{
	/** The request being sent (its headers, as the entity writer left them). */
	final ClientRequest conn;

	/** The connection the entity is written to. */
	final HttpURLConnection out;

	/** The handler sending the request. */
	final JerseyClientHandler handler;

	ClientContext(ClientRequest conn, HttpURLConnection out, JerseyClientHandler handler)
	{
		this.conn = conn;
		this.out = out;
		this.handler = handler;
	}
}
