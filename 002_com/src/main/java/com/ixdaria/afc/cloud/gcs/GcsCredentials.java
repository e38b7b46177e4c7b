package com.ixdaria.afc.cloud.gcs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.jets3t.service.security.GSCredentials;

/**
 * Google Cloud Storage credentials of one project: the HMAC key pair read from the destination's
 * credential file, a JSON object {"access_key": ..., "secret": ...}.
 */
public class GcsCredentials extends GSCredentials
{
	private final String projectId;

	public GcsCredentials(String projectId, String credentialFile)
	{
		this(projectId, read(credentialFile));
	}

	private GcsCredentials(String projectId, JsonNode json)
	{
		super(text(json, "access_key"), text(json, "secret"));
		this.projectId = projectId;
	}

	/**
	 * A missing or unreadable file fails as an UncheckedIOException.
	 */
	private static JsonNode read(String credentialFile)
	{
		try {
			if (credentialFile == null) {
				throw new IOException("[GcsCredentials] No credential file");
			}
			return new ObjectMapper().readTree(new File(credentialFile));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String text(JsonNode json, String name)
	{
		JsonNode node = json.get(name);
		return node == null || node.isNull() ? null : node.asText();
	}

	public final String getProjectId()
	{
		return projectId;
	}
}
