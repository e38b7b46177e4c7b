/*
 * Jackson bean for the identity service's tenant list; each Tenant has an id and a name, and
 * unknown keys are ignored at both levels.
 */
package com.ixdaria.afc.cloud.restclient.entity.openstack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Keystone v2.0 tenant list (GET /v2.0/tenants).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TenantsEntity
{
	/**
	 * Null when the answer has no "tenants" array.
	 */
	private List<Tenant> tenants;

	public List<Tenant> getTenants() { return tenants; }
	public void setTenants(List<Tenant> tenants) { this.tenants = tenants; }

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Tenant
	{
		private String id;
		private String name;

		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}
}
