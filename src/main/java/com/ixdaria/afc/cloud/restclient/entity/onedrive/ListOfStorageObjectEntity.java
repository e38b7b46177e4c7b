/*
 * Jackson bean for a Live API folder listing; the items arrive in "data", which stays null when
 * the property is missing.
 */
package com.ixdaria.afc.cloud.restclient.entity.onedrive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The items of a folder listing of the Live API (GET /{id}/files).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListOfStorageObjectEntity
{
	private List<StorageObjectEntity> data;

	public List<StorageObjectEntity> getData() { return data; }
	public void setData(List<StorageObjectEntity> data) { this.data = data; }
}
