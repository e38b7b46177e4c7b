package com.ixdaria.obcs;

import com.ixdaria.afc.util.Sleeper;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class sends a request using a request object.
 */
public class RequestHandler 
{
	/**
	 * True only when the system property equals "true", ignoring case. If the property is missing
	 * or has any other value, it is false.
	 */
	public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rpc.SendRequestHandler.debug"));
	
	/** The maximum time-out for request */
	private long timeoutMillis = 5000L;
	
	private ApiRequest request;
	
	private Sleeper helper = new Sleeper();
	
	private static long lastSequence = 0;
	
	/**
	 * Constructor that sets the request.
	 * @param paramRequest Request to send
	 */
	public RequestHandler(ApiRequest paramRequest)
	{
		request = paramRequest;
	}  /* END of #RequestHandler(ApiRequest) */
	
	/**
	 * This method opens the stream of the request.
	 * @return The response received from the server, or null if no host is set.
	 * @throws IOException When connection to server fails
	 */
	public InputStream send() throws IOException
	{
		return request.openStream();
	}  /* END of #send */
	
}  /* END of Class RequestHandler */
