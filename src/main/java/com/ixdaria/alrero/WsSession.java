package com.ixdaria.alrero;

public class WsSession
{
	private String sessionId;

	private String url;

	public WsSession(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public void connect(String endpoint, String endpointUrl) throws Exception
	{
		// The URL is stored even when an existing session ID makes the fetch unnecessary.
		url = endpoint;

		// Do we already have a session ID?
		if (sessionId != null && !"".equals(sessionId))
		{
			return;
		}

		// Create endpoint
		String fullUrl = endpoint;
		// Waits up to 60 * 1000 = 60,000 ms for the ID.
		SessionIdClient sessionIDClient = new SessionIdClient(fullUrl);

		// Perform request
		sessionIDClient.fetchSessionId(this, 60 * 1000);

		// Any exceptions?
		if (sessionIDClient.getError() != null)
		{
			throw sessionIDClient.getError();
		}

		// Get session ID
		sessionId = sessionIDClient.sessionId;
	}

	public void close()
	{

	}

	// PROPERTY: SESSION ID //
	public String getSessionId()
	{
		return sessionId;
	}

	// PROPERTY: URL //
	public String getUrl()
	{
		return url;
	}
}
