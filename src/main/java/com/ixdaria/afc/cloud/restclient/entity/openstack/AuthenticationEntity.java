/*
 * Jackson tree for the identity token answer: Access holds the token, the user and the service
 * catalog, and each catalog entry lists its endpoints by region. The nested classes are static so
 * Jackson can build them without an outer instance, and each carries its own ignoreUnknown because
 * the annotation on the outer class does not reach them.
 */
package com.ixdaria.afc.cloud.restclient.entity.openstack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Keystone v2.0 token response (POST /v2.0/tokens): the token, the user and the service catalog
 * with each service's endpoints per region.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationEntity
{
	/**
	 * Null when the JSON has no "access" object; every nested getter may likewise return null.
	 */
	private Access access;

	public Access getAccess() { return access; }
	public void setAccess(Access access) { this.access = access; }

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Access
	{
		private Token token;
		private User user;
		private List<ServiceCatalog> serviceCatalog;

		public Token getToken() { return token; }
		public void setToken(Token token) { this.token = token; }
		public User getUser() { return user; }
		public void setUser(User user) { this.user = user; }
		public List<ServiceCatalog> getServiceCatalog() { return serviceCatalog; }
		public void setServiceCatalog(List<ServiceCatalog> serviceCatalog) { this.serviceCatalog = serviceCatalog; }

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class Token
		{
			private String id;
			/**
			 * The expiry stays as the service's text; nothing here parses or checks it.
			 */
			private String expires;

			public String getId() { return id; }
			public void setId(String id) { this.id = id; }
			public String getExpires() { return expires; }
			public void setExpires(String expires) { this.expires = expires; }
		}

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class User
		{
			private String id;
			private String name;
			/**
			 * The JSON key contains a colon, which no Java name can hold, so it is mapped
			 * explicitly.
			 */
			@com.fasterxml.jackson.annotation.JsonProperty("RAX-AUTH:defaultRegion")
			private String defaultRegion;

			public String getDefaultRegion() { return defaultRegion; }
			public void setDefaultRegion(String defaultRegion) { this.defaultRegion = defaultRegion; }

			public String getId() { return id; }
			public void setId(String id) { this.id = id; }
			public String getName() { return name; }
			public void setName(String name) { this.name = name; }
		}

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class ServiceCatalog
		{
			private String name;
			private String type;
			/**
			 * Endpoints of this service, each tagged with its region; null when the entry lists
			 * none.
			 */
			private List<EndPoint> endpoints;

			public String getName() { return name; }
			public void setName(String name) { this.name = name; }
			public String getType() { return type; }
			public void setType(String type) { this.type = type; }
			public List<EndPoint> getEndpoints() { return endpoints; }
			public void setEndpoints(List<EndPoint> endpoints) { this.endpoints = endpoints; }

			@JsonIgnoreProperties(ignoreUnknown = true)
			public static class EndPoint
			{
				/**
				 * Region code as the catalog names it; the endpoints of one service differ by this
				 * value.
				 */
				private String region;
				private String publicURL;

				public String getRegion() { return region; }
				public void setRegion(String region) { this.region = region; }
				public String getPublicURL() { return publicURL; }
				public void setPublicURL(String publicURL) { this.publicURL = publicURL; }
			}
		}
	}
}
