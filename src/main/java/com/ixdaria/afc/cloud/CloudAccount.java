/*
 * Holds the sign-in data of a Microsoft 365 account. Most fields are final; tenant id and
 * organization id can be set later, and the endpoint is set only by the second constructor. Two
 * constructors take the same data in different argument orders. Several getters are aliases that
 * return the same field under a second name.
 */
package com.ixdaria.afc.cloud;

/**
 * The Microsoft 365 account a backup set signs in with (the pages also call it the set's
 * Office 365 access info): user and password, or tokens; the tenant; and the client id and secret
 * of the application registered for the set. The permission is updated (no new registration
 * asked) once the account holds a registered client id and secret.
 */
public class CloudAccount
{
	private final String id;
	private final String userName;
	private final String password;
	private final String region;
	private final String environment;
	private final String authMethod;
	private String tenantId;
	private final String appClientId;
	private final String appClientSecret;
	private final String tenancyDomain;
	private final String certificatePath;
	private final String certificatePassword;
	private final String accessToken;
	private final String refreshToken;
	private final long tokenExpiry;
	private final long lastModified;
	private String endpoint;
	private String organizationId;

	/**
	 * The main constructor. Since nearly every argument is a String, passing them in the wrong
	 * order compiles and silently swaps values, so check the order against the fields. The
	 * endpoint stays null.
	 */
	public CloudAccount(String id, String userName, String password, String region, String environment, String authMethod, String tenantId,
		String appClientId, String appClientSecret, String tenancyDomain, String certificatePath, String certificatePassword, String accessToken,
		String refreshToken, long tokenExpiry, long lastModified)
	{
		this.id = id;
		this.userName = userName;
		this.password = password;
		this.region = region;
		this.environment = environment;
		this.authMethod = authMethod;
		this.tenantId = tenantId;
		this.appClientId = appClientId;
		this.appClientSecret = appClientSecret;
		this.tenancyDomain = tenancyDomain;
		this.certificatePath = certificatePath;
		this.certificatePassword = certificatePassword;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.tokenExpiry = tokenExpiry;
		this.lastModified = lastModified;
	}

	/** The same account in the order the Exchange source page gives it (account type as id). */
	public CloudAccount(String accountType, String userName, String password, String environment, String endpoint, String region, String authMode,
		String appClientId, String appClientSecret, String tenantId, String tenantDomain, String certificatePath, String certificatePassword,
		String accessToken, String refreshToken, long tokenExpiry)
	{
		// Reorders the page's arguments into the main constructor's order: region before
		// environment, and the tenant id after the certificate fields are moved back. It stamps
		// lastModified with the current time.
		this(accountType, userName, password, region, environment, authMode, tenantId, appClientId, appClientSecret, tenantDomain, certificatePath,
			certificatePassword, accessToken, refreshToken, tokenExpiry, System.currentTimeMillis());
		// Only this constructor sets the endpoint.
		this.endpoint = endpoint;
	}

	public boolean isPermissionUpdated()
	{
		// Both values must be non-null and non-empty. A client id "x" with an empty secret gives
		// false.
		return appClientId != null && !appClientId.isEmpty() && appClientSecret != null && !appClientSecret.isEmpty();
	}

	public boolean isAppVerificationSkipped()
	{
		// Always equal to isPermissionUpdated, so the two cannot differ.
		return isPermissionUpdated();
	}

	public String getId()
	{
		return id;
	}

	public String getAccountType()
	{
		// Alias of getId: in this class, the account type and the id are one field.
		return id;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassword()
	{
		return password;
	}

	public String getRegion()
	{
		return region;
	}

	public String getEnvironment()
	{
		return environment;
	}

	public String getAuthMethod()
	{
		return authMethod;
	}

	public String getAuthMode()
	{
		// Alias of getAuthMethod.
		return authMethod;
	}

	public String getTenantId()
	{
		return tenantId;
	}

	/**
	 * One of the few setters: the tenant id can be filled in after construction.
	 */
	public void setTenantId(String tenantId)
	{
		this.tenantId = tenantId;
	}

	public String getAppClientId()
	{
		return appClientId;
	}

	public String getAppClientSecret()
	{
		return appClientSecret;
	}

	public String getTenancyDomain()
	{
		return tenancyDomain;
	}

	public String getTenantDomain()
	{
		// Alias of getTenancyDomain.
		return tenancyDomain;
	}

	public String getEndpoint()
	{
		return endpoint;
	}

	public String getCertificatePath()
	{
		return certificatePath;
	}

	public String getCertificatePassword()
	{
		return certificatePassword;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}

	public long getTokenExpiry()
	{
		return tokenExpiry;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public String getOrganizationId()
	{
		// Null until setOrganizationId is called; no constructor sets it.
		return organizationId;
	}

	public void setOrganizationId(String organizationId)
	{
		this.organizationId = organizationId;
	}
}
