/*
 * The constructor normalises the base URL once, so every resolved link joins it with exactly one
 * slash.
 */
package com.ixdaria.obc.core;

/**
 * The product web site the client links to: relative links (adverts, help pages) are resolved
 * against its base URL (setting "com.ixdaria.obc.web.url", by default the web host of the
 * licence domain) and get the client's URL parameters appended.
 */
public final class WebConstant
{
	private final String baseUrl;

	public WebConstant(String baseUrl)
	{
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
	}

	public final String getBaseUrl()
	{
		return baseUrl;
	}

	/**
	 * The link as an absolute URL with the parameters ("a=1&b=2") added.
	 */
	public final String resolveUrl(String link, String parameters)
	{
		// A leading slash is dropped to avoid a double slash: link "/help" with parameters "a=1"
		// gives the base plus "help?a=1", while a link already holding '?' gets "&a=1" instead.
		String path = link.startsWith("/") ? link.substring(1) : link;
		String url = baseUrl + path;
		if (parameters == null || parameters.length() == 0) return url;
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + parameters;
	}

	/**
	 * The page (a WebConstantKey) in the given language.
	 */
	public final String getUrl(String page, String locale)
	{
		// An empty or null locale adds no parameter.
		return resolveUrl(page, locale == null || locale.length() == 0 ? null : "lang=" + locale);
	}
}
