/*
 * Holds one JAX-RS client, built once in the constructor, that every request of the owning service
 * sends through.
 */
package com.ixdaria.afc.cloud.restclient;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * The HTTP client of a REST service (JAX-RS): one for the life of the service, shared by its
 * requests.
 */
public class RestClient
{
	private final Client client;

	public RestClient()
	{
		client = ClientBuilder.newClient();
	}

	public Client getHttpClient()
	{
		return client;
	}
}
