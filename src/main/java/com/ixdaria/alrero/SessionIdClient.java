package com.ixdaria.alrero;

import com.ixdaria.obx.core.ws.AbstractMessage;
import com.ixdaria.obx.core.ws.RequestSessionId;
import com.ixdaria.obx.core.ws.ResponseSessionId;

import lombok.SneakyThrows;

public class SessionIdClient extends WsEndpoint
{
	/**
	 * Package-private so WsSession can read it after fetchSessionId; stays null if no valid
	 * response arrived.
	 */
	String sessionId = null;

	public SessionIdClient(String endpoint)
	{
		super(endpoint);
	}

	/**
	 * Create a request for getting session ID and then read session ID from response message.
	 *
	 * @param session
	 * @param timeout milli-seconds
	 */
	@SneakyThrows
	public void fetchSessionId(WsSession session, int timeout)
	{
		// Check session
		if (session == null)
		{
			throw new RuntimeException("[WsUtil.SessionId.get] Invalid session");
		}

		// Create request
		if (isDebug())
		{
			log("[WsUtil.SessionId.get] Send request");
		}
		String fullUrl = session.getUrl() + "/id";
		TimedRequest r = new TimedRequest(this, fullUrl, timeout);

		// Perform request
		r.run();

		// Any exceptions?
		if (r.getError() != null)
		{
			throw r.getError();
		}
	}

	@Override
	public void onConnect()
	{
		try
		{
			// Create request message
			RequestSessionId req = new RequestSessionId();

			// Send request message
			send(req);
		}
		catch (Exception e)
		{
			setError(e);
		}
	}

	@Override
	public void onResponseText(String responseText)
	{
		try
		{
			// Parse the response message
			AbstractMessage msg = AbstractMessage.parseJson(responseText);
			if (!(msg instanceof ResponseSessionId))
			{
				throw new Exception("invalid response: " + responseText);
			}
			ResponseSessionId r = (ResponseSessionId) msg;
			sessionId = r.getSessionId();
			if (isDebug())
			{
				log("[WsUtil.SessionId.onResponseText] SessionId = " + r.getSessionId());
			}
		}
		catch (Exception e)
		{
			setError(e);

			// Report
			if (isDebug())
			{
				log("[WsUtil.SessionId.onResponseText] Fail to send data to testing server. " + e.getMessage());
			}
		}
		finally
		{
			// Runs on success and failure alike, so the request ends after a single response.
			completeRequest();
		}
	}

	@Override
	public boolean isDebug()
	{
		return WsSettings.debug;
	}

	public void completeRequest()
	{
		// Completion goes through the same onInterrupt hook used for interruption.
		onInterrupt();
	}

}
