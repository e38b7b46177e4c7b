/*
 * Base for the client's shop requests. A subclass supplies the transport (sendSecureRequest,
 * sendRequest) and how the caller's UUID goes onto a request. This class holds the caller's
 * credentials, proxy and logger, and judges each parsed answer with checkResponse. The fields are
 * set once by the constructor and read by the subclass.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.ixdaria.afc.shop.AbstractShopRespApi;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Client of the shop pages of the backup server: who asks (product id, user name, password), the
 * proxy to go through and the log; subclasses say where a request goes and how the caller's UUID
 * is set on it. A shop answer whose status is not STATUS_OK is refused with its message.
 */
public abstract class AbstractShopManager
{
	/** Status of a successful shop answer. */
	public static final String STATUS_OK = "OK";

	protected String id;
	protected String userName;
	protected String password;
	protected ProxySettings proxySettings;
	protected SystemLogger logger;

	protected AbstractShopManager(String id, String userName, String password, ProxySettings proxySettings, SystemLogger logger)
	{
		this.id = id;
		this.userName = userName;
		this.password = password;
		this.proxySettings = proxySettings;
		// A missing logger is replaced, so checkResponse and subclasses can log without null
		// checks.
		this.logger = (logger != null) ? logger : new SystemLogger(null);
	}

	protected abstract void applyUuid(AbstractShopReqApi req);

	/**
	 * @return the answer, or null when the server could not be reached
	 */
	protected abstract InputStream sendSecureRequest(ProxySettings proxy, String url, HashMap params);

	protected abstract InputStream sendRequest(ProxySettings proxy, String url, HashMap params) throws IOException;

	/**
	 * @throws ShopException when the answer's status is not STATUS_OK
	 */
	protected void checkResponse(AbstractShopRespApi resp, String source) throws ShopException
	{
		String status = resp.getStatus();
		// The status is compared ignoring case, so "ok" passes. A null status fails, and the
		// exception then reads "Shop request failed (null)" when the answer has no message.
		if (!STATUS_OK.equalsIgnoreCase(status))
		{
			String msg = resp.getMessage();
			logger.error(source, "Buy", "Shop request failed. Status=" + status + (msg != null ? ", Message=" + msg : ""));
			throw new ShopException(status, (msg == null || msg.isEmpty()) ? "Shop request failed (" + status + ")" : msg);
		}
	}
}
