/*
 * Encodes and decodes header values as UTF-8 URL-encoded text, but only for headers whose name
 * starts with PREFIX. Every other header, and any null, passes through unchanged, so a caller can
 * run every header through encode before sending and through decode after receiving.
 */
package com.ixdaria.afc.cloud.obs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The values of the custom-encoded request headers (those named X-RSW-custom-encode-*), which the
 * server reads URL-encoded in UTF-8 so that any text travels in a header; other headers pass as
 * they are.
 */
public final class HeaderEncoder
{
	public static final String PREFIX = "X-RSW-custom-encode-";

	private HeaderEncoder()
	{
	}

	public static String encode(String header, String value)
	{
		// The prefix match is case-sensitive. A header named "x-rsw-custom-encode-user" is left
		// unencoded.
		if (value == null || header == null || !header.startsWith(PREFIX))
		{
			return value;
		}
		try
		{
			// URLEncoder uses form encoding, so "a b" becomes "a+b", and URLDecoder in decode
			// turns "+" back into a space.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public static String decode(String header, String value)
	{
		if (value == null || header == null || !header.startsWith(PREFIX))
		{
			return value;
		}
		try
		{
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
