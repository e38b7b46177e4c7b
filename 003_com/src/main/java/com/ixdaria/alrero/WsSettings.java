package com.ixdaria.alrero;

/**
 * Settings of the payment web-service client. Debug logging is turned on with the system property
 * "CbkGo.WebService.debug=true".
 */
public class WsSettings
{
	public static boolean debug = Boolean.getBoolean("CbkGo.WebService.debug");
}
