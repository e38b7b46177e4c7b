/*
 * Holds page links as constants; the private constructor stops instances from being made.
 */
package com.ixdaria.obc.core;

/**
 * Pages of the product web site, as links relative to its base URL (WebConstant).
 */
public final class WebConstantKey
{
	public static final String DOWNLOAD_PAGE = "download";
	public static final String HELP_PAGE = "help";

	private WebConstantKey()
	{
	}
}
