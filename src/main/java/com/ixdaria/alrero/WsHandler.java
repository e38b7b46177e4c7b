/*
 * Base class of one web-socket exchange. A WsConnection attaches itself, calls the hooks and reads
 * stopped to know when to finish. send goes through the attached connection and fails once it has
 * detached. error holds the first close with an abnormal code that arrived before stop, unless
 * setError replaces it.
 */
package com.ixdaria.alrero;

import com.ixdaria.obx.core.ws.AbstractRequest;

import java.io.IOException;

/**
 * One exchange with the payment web service over a web socket: a WsConnection connects to
 * getUrl(), calls onConnect (where the handler sends its request), passes each text message to
 * onResponseText, and reports the closing of the socket to onError. The exchange ends when the
 * handler is stopped (onInterrupt) or the connection's timeout passes (onTimeout).
 */
public abstract class WsHandler
{
	/** Set when the handler has what it waited for, or was told to stop. */
	protected volatile boolean stopped = false;

	private volatile Exception error;

	private volatile WsConnection connection;

	protected abstract String getUrl();

	public boolean isDebug()
	{
		return WsSettings.debug;
	}

	public void log(String message)
	{
		System.out.println(message);
	}

	/** Called once the socket is open; send the request here. */
	public void onConnect()
	{
	}

	/** Called with each complete text message from the server. */
	public void onResponseText(String responseText)
	{
	}

	/**
	 * Called when the socket closes, with its close code and reason. A close other than a normal
	 * one (1000) while the handler still waited is kept as the error.
	 */
	public void onError(int code, String message)
	{
		// Only the first error is kept. A close with code 1000, or any close after stopping,
		// records nothing.
		if (code != 1000 && !stopped && error == null)
		{
			error = new IOException("Web service connection closed (" + code + "): " + message);
		}
		if (isDebug())
		{
			log("[WsHandler.onError] code=" + code + ", message=" + message);
		}
	}

	/** Called when the connection's time ran out before the handler stopped. */
	public void onTimeout()
	{
	}

	/** Stops the exchange; the connection closes the socket. */
	public void onInterrupt()
	{
		// Nothing is notified; the connection notices the flag on its next wait slice of at most
		// 500 ms.
		stopped = true;
	}

	public boolean isStopped()
	{
		return stopped;
	}

	public Exception getError()
	{
		return error;
	}

	public void setError(Exception e)
	{
		error = e;
	}

	void attach(WsConnection c)
	{
		connection = c;
	}

	/**
	 * Sends a text message on the open socket.
	 */
	protected void send(String text) throws IOException
	{
		// A local copy, because the connection can detach at the same time.
		WsConnection c = connection;
		if (c == null)
		{
			throw new IOException("Not connected: " + getUrl());
		}
		if (isDebug())
		{
			log("[WsHandler.send] " + text);
		}
		c.sendText(text);
	}

	/** Sends a request message as its JSON text. */
	protected void send(AbstractRequest request) throws IOException
	{
		// The request's JSON text goes through the same checks and logging as a plain text
		// message.
		send(request.toJson());
	}
}
