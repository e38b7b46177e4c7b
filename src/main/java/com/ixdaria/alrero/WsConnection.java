/*
 * Runs one WsHandler exchange on a Java WebSocket. run connects, attaches itself to the handler
 * and calls onConnect. It then waits on lock until the handler stops, the socket closes or the
 * deadline passes, and closes the socket in finally. Listener callbacks on the client's threads
 * set closed or error and notify lock. sendText is the path the handler's send takes while it is
 * attached.
 */
package com.ixdaria.alrero;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

/**
 * Runs one WsHandler exchange on a web socket to the given URL (http/https URLs are taken as
 * ws/wss), waiting at most timeout milliseconds for the handler to finish.
 */
public class WsConnection implements Runnable
{
	protected final WsHandler endpoint;
	protected final String url;
	protected final int timeout;

	/**
	 * Monitor that run waits on and that the close and error callbacks notify.
	 */
	private final Object lock = new Object();
	/**
	 * Set by the listener when the server closes or fails, and by run's clean-up.
	 */
	private volatile boolean closed = false;
	private volatile WebSocket socket;
	private volatile Exception error;

	public WsConnection(WsHandler endpoint, String url, int timeout)
	{
		this.endpoint = endpoint;
		this.url = url;
		this.timeout = timeout;
	}

	protected boolean isDebug()
	{
		return false;
	}

	protected void onTimeout()
	{
	}

	public Exception getError()
	{
		return (error != null) ? error : endpoint.getError();
	}

	static URI toSocketUri(String url)
	{
		String u = url.trim();
		if (u.startsWith("https://"))
			u = "wss://" + u.substring(8);
		else if (u.startsWith("http://"))
			u = "ws://" + u.substring(7);
		return URI.create(u);
	}

	void sendText(String text) throws IOException
	{
		WebSocket ws = socket;
		// Sending before the connection is made, or after it has closed, fails at once.
		if (ws == null || closed)
		{
			throw new IOException("Web socket is not open: " + url);
		}
		try
		{
			// Waits at least one second for the send, even when timeout is smaller.
			ws.sendText(text, true).get(Math.max(1000, timeout), TimeUnit.MILLISECONDS);
		}
		catch (Exception e)
		{
			throw new IOException("Failed to send to " + url + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void run()
	{
		// The deadline is fixed before connecting, so the time spent connecting counts against the
		// timeout.
		long deadline = System.currentTimeMillis() + timeout;
		try
		{
			HttpClient client = HttpClient.newHttpClient();
			WebSocket.Listener listener = new WebSocket.Listener()
			{
				// Joins the fragments of one message until the last one arrives; the buffer is
				// then cleared.
				private final StringBuilder text = new StringBuilder();

				@Override
				public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
				{
					text.append(data);
					if (last)
					{
						String message = text.toString();
						text.setLength(0);
						if (isDebug())
						{
							endpoint.log("[WsConnection.onText] " + message);
						}
						endpoint.onResponseText(message);
					}
					// Asks for the next message; without this request no further messages are
					// delivered.
					webSocket.request(1);
					return null;
				}

				@Override
				public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason)
				{
					closed = true;
					// Reports the server's close to the handler, which keeps any code other than
					// 1000 as its error.
					endpoint.onError(statusCode, reason);
					synchronized (lock)
					{
						lock.notifyAll();
					}
					return null;
				}

				@Override
				public void onError(WebSocket webSocket, Throwable t)
				{
					// Throwables that are not exceptions are wrapped so that getError can return
					// them.
					error = (t instanceof Exception) ? (Exception) t : new IOException(t);
					closed = true;
					synchronized (lock)
					{
						lock.notifyAll();
					}
				}
			};
			// The connect wait is clamped to between 1 and 60 seconds. For example, a timeout of
			// 500 waits 1000 ms and one of 120000 waits 60000 ms.
			socket = client.newWebSocketBuilder()
					.connectTimeout(Duration.ofMillis(Math.max(1000, Math.min(timeout, 60000))))
					.buildAsync(toSocketUri(url), listener)
					.get(Math.max(1000, Math.min(timeout, 60000)), TimeUnit.MILLISECONDS);
			// Attached before onConnect so the handler can send its request from there.
			endpoint.attach(this);
			endpoint.onConnect();

			synchronized (lock)
			{
				long now;
				// Waits in slices of at most 500 ms, because onInterrupt sets stopped without
				// notifying. A stop is therefore seen within half a second.
				while (!endpoint.isStopped() && !closed && (now = System.currentTimeMillis()) < deadline)
				{
					lock.wait(Math.min(500, deadline - now));
				}
			}
			// onTimeout runs only when the handler neither stopped nor saw the socket close.
			if (!endpoint.isStopped() && !closed)
			{
				onTimeout();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (Exception e)
		{
			// The cause is unwrapped so that the exception behind a failed connect future is kept.
			Throwable c = (e.getCause() instanceof Exception) ? e.getCause() : e;
			error = (Exception) c;
		}
		finally
		{
			WebSocket ws = socket;
			// Closes only a socket that neither side has closed yet.
			if (ws != null && !closed)
			{
				try
				{
					ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
				}
				catch (Exception ignore)
				{
					// If the close handshake fails or takes longer than 5 seconds, the socket is
					// aborted.
					ws.abort();
				}
				// The handler still hears a close. Since it is code 1000, no error is recorded.
				if (!closed)
				{
					closed = true;
					endpoint.onError(WebSocket.NORMAL_CLOSURE, "closed");
				}
			}
			// Detaching makes any later send fail with "Not connected".
			endpoint.attach(null);
		}
	}
}
