/*
 * Builds and sends one authenticated request: the constructor stores the login name, password and
 * sequence as request parameters, and a subclass supplies the request path. openStream uses either
 * a fixed ads connector or a shared connector rebuilt from the proxy settings and protocol, then
 * opens the stream. After the first open that finds one, it keeps the first endpoint address the
 * connector reports in a static field and passes it to later opens. The connectors, that endpoint
 * and the debug block counter are static, so every instance in the process shares them.
 */
package com.ixdaria.obcs;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.afc.adt.IRequestConstant;
import com.ixdaria.afc.adt.RequestMessage;
import com.ixdaria.afc.net.Endpoint;
import com.ixdaria.afc.net.HttpConnector;
import com.ixdaria.afc.net.HttpProxyConnector;
import com.ixdaria.afc.net.HttpsConnector;
import com.ixdaria.afc.net.HttpsProxyConnector;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public abstract class ApiRequest
	extends RequestMessage
	implements IRequestConstant
{
	/**
	 * Guards the rebuild of the shared connection and the read that hands it to openStream's local
	 * variable.
	 */
	private static final Object LOCK = new Object();
	
	/**
	 * Numbers the debug dump files block0, block1 and so on, and advances only when
	 * GlobalConfig.debug is on.
	 */
	private static int blockCounter = 0;
	
	/**
	 * Stays null until an openStream finds an endpoint with an address; it is then passed to every
	 * open call, ads or not.
	 */
	private static String activeEndpoint = null;
	
	protected String protocol = null; /* outbound communication protocol */
	
	protected String host = null; /* outbound communication host address */
	
	protected String port = null; /* outbound communication host port */
	
	/**
	 * Rebuilt by configureConnection on each non-ads openStream, so it reflects the proxy settings
	 * and protocol read by the latest such call.
	 */
	private static HttpConnector connection = null;
	
	public boolean useAdsServer = false;
	
	private static HttpConnector adsConnection = null;
	
	protected ProjectInfo projectInfo = null;
	
	protected AppConfig settings = null;
	
	protected String loginName = "";
	
	protected String password = "";
	
	public ApiRequest(String paramLoginName, String paramPassword, long paramSequence, AppConfig paramSettings)
	{
		super();
		
		ProjectConstant lProjectConst = AppConfig.getProjectConstant();
		// Any other project constant type stops construction with a RuntimeException, so no
		// request is built without ProjectInfo.
		if (lProjectConst instanceof ProjectInfo)
		{
			projectInfo = (ProjectInfo) lProjectConst;
		}
		else
		{
			throw new RuntimeException("[Request.<init>] Invalid project info constant found.");
		}
		
		settings = paramSettings;
		
		loginName = paramLoginName;
		password = paramPassword;
		
		addParameter("LOGIN_NAME", paramLoginName);
		addParameter("PASSWORD", paramPassword);
		addParameter("SEQ", Long.toString(paramSequence));
	}
	
	private String getHost()
	{
		if (host != null)
		{
			return host;
		}
		else
		{
			return null;
		}
	}
	
	private String getPort()
	{
		return port;
	}
	
	private String getProtocol()
	{
		if (protocol != null)
		{
			return protocol;
		}
		else
		{
			return null;
		}
	}
	
	public abstract String getRequestPath();
	
	private String getSubAdminHostname()
	{
		return "";
	}
	
	/**
	 * Returns null without sending when no host is set, unless useAdsServer is true. The ads path
	 * uses a fixed host over HTTPS on port 443 (the request carries the login name and password)
	 * and a connector created lazily once, with a 900000 ms timeout
	 * (900000 / 60000 = 15 minutes).
	 */
	public InputStream openStream()
		throws IOException
	{
		String lHost = null;
		String lPort = null;
		HttpConnector lConnection = null;
		if (useAdsServer)
		{
			lHost = "ads.vendor.example";
			lPort = "443";
			if (adsConnection == null)
			{
				adsConnection = new HttpsConnector(null, null, 900000);
			}
			lConnection = adsConnection;
		}
		else
		{
			lHost = getHost();
			if (lHost == null)
			{
				return null;
			}
			String lProtocol = getProtocol();
			lPort = getPort();
			if (GlobalConfig.debug)
			{
				// Writes the whole request to debug/blockN before sending, creating the debug
				// directory first when it is missing.
				File lBlock = new File("debug" + File.separator + "block" + blockCounter++);
				File lParent = lBlock.getParentFile();
				if (lParent != null && !lParent.exists())
				{
					FileUtil.mkdirs(lParent, true);
				}
				System.out.println(lBlock.getPath() + " header-size=" + Integer.toString(getHeaderSize()));
				OutputStream lBlockStream = new FileOutputStream(lBlock);
				try
				{
					writeTo(lBlockStream);
				}
				finally
				{
					lBlockStream.close();
				}
			}
			// The rebuild and the copy into a local happen under one lock, so this call keeps the
			// connector it built even if another thread rebuilds the shared field right after.
			synchronized (LOCK)
			{
				configureConnection(lProtocol);
				lConnection = connection;
			}
			setParameter("SUB_ADMIN_HOSTNAME", getSubAdminHostname());
		}
		InputStream lResult = lConnection.open(lHost, lPort, getRequestPath(), this, activeEndpoint, true);
		// Only the first call that finds an address sets it; a connector that lists no endpoint
		// with an address leaves it null, and the next call tries again.
		if (activeEndpoint == null)
		{
			for (Iterator iHosts = lConnection.getEndpoints().listIterator(); iHosts.hasNext();)
			{
				String lHost1 = ((Endpoint) iHosts.next()).getAddress();
				if (lHost1 != null)
				{
					activeEndpoint = lHost1;
					System.out.println(Thread.currentThread() + " " + activeEndpoint);
					break;
				}
			}
		}
		return lResult;
	}
	
	public String getVersion()
	{
		return GlobalConfig.getVersion();
	}
	
	/**
	 * Method to configure the HTTP connection as per the proxy settings.
	 *
	 * @param paramProtocol Communication protocol
	 * @see HttpConnector
	 * @see HttpsConnector
	 * @see HttpsProxyConnector
	 */
	private void configureConnection(String paramProtocol)
	{
		ProxySettings lProxySettings = settings.getConfiguration().getProxySettings();
		// Proxy host, port and credentials from the saved configuration are used only when the
		// proxy is enabled; otherwise the connectors get none.
		if (lProxySettings.isEnabled())
		{
			String lHost = lProxySettings.getHost();
			String lPort = lProxySettings.getPort();
			String lUsername = lProxySettings.getUserName();
			String lPassword = lProxySettings.getPassword();
			// Only the exact lowercase string "https" selects a TLS connector; null, "http" or
			// "HTTPS" all get the plain one.
			if ("https".equals(paramProtocol))
			{
				connection = new HttpsProxyConnector(lHost, lPort, lUsername, lPassword, 900000, null, null);
			}
			else
			{
				connection = new HttpProxyConnector(lHost, lPort, lUsername, lPassword, 900000, null, null);
			}
		}
		else
		{
			if ("https".equals(paramProtocol))
			{
				connection = new HttpsConnector(null, null, 900000);
			}
			else
			{
				connection = new HttpConnector(null, null, 900000);
			}
		}
	}  /* #configureConnection */
	
	public void setPort(String paramPort)
	{
		port = paramPort;
	}
	
}  /* END of Class ApiRequest */
