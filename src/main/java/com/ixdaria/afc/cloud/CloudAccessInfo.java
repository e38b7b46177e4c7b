/*
 * Holds immutable connection details for a mail service and hands them back through getters. The
 * proxy may be null.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.cloud.office365.exchange.Constant;

/**
 * The access to a mail service: host (or EWS URL), account, domain, the service (IConstant's
 * EXCHANGE_SERVICE), whether all users may be listed, the endpoint path ("" for the service's
 * standard one) and the proxy (null for none). A restore into a mailbox reads neither the
 * service nor the listing answer.
 */
public class CloudAccessInfo
{
	private final String host;
	private final String userName;
	private final String password;
	private final String domain;
	private final String endpoint;
	private final ProxyInfo proxy;

	/**
	 * Only host, account name, password, domain, endpoint and proxy are stored. The getters return
	 * them as given, with no checks or defaults.
	 */
	public CloudAccessInfo(String host, String userName, String password, String domain, String service, Constant.ListAllUsersStatus listAllUsers, String endpoint, ProxyInfo proxy)
	{
		this.host = host;
		this.userName = userName;
		this.password = password;
		this.domain = domain;
		this.endpoint = endpoint;
		this.proxy = proxy;
	}

	public String getHost()
	{
		return host;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassword()
	{
		return password;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getEndpoint()
	{
		return endpoint;
	}

	public ProxyInfo getProxy()
	{
		return proxy;
	}
}
