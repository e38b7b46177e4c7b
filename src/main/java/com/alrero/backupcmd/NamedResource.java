/*
 * Binds a resource's JSON "name" property and exposes it read-only.
 */
package com.alrero.backupcmd;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A resource with a name.
 */
public class NamedResource
{
	@JsonProperty("name") private String name;

	public final String getName() { return name; }
}
