/*
 * Jackson bean for a Live API file or folder; the snake_case field names match the JSON keys
 * directly, and unknown keys are ignored.
 */
package com.ixdaria.afc.cloud.restclient.entity.onedrive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A file or folder of the Live API (GET /{id}, the items of /{id}/files).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StorageObjectEntity
{
	private String id;
	private String name;
	private String parent_id;
	/**
	 * The item kind as the service names it, kept as a string rather than mapped to an enum.
	 */
	private String type;
	/**
	 * Zero when the JSON has no size.
	 */
	private long size;
	/**
	 * Both timestamps are kept as the service's text; nothing here parses them.
	 */
	private String created_time;
	private String updated_time;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getParent_id() { return parent_id; }
	public void setParent_id(String parent_id) { this.parent_id = parent_id; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }
	public String getCreated_time() { return created_time; }
	public void setCreated_time(String created_time) { this.created_time = created_time; }
	public String getUpdated_time() { return updated_time; }
	public void setUpdated_time(String updated_time) { this.updated_time = updated_time; }
}
