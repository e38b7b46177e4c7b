package com.alrero.backupcmd;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The signed-in user's profile as a storage service returns it (the Live API's "me").
 */
public class UserProfile
{
	@JsonProperty("id") private String id;
	@JsonProperty("name") private String name;

	public final String getId() { return id; }

	public final String getName() { return name; }
}
